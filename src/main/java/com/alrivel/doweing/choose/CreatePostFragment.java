/*
 * Runs the screen for writing a new group post or editing an existing one as an ordered list of
 * content slides (titles, body text, photo arrays, points, routes, drawings), with placeholder
 * "content creator" slides from which the user picks what to add. Row callbacks record the row in
 * editPosition and open a child screen, and handleActivityResult replaces that row with what comes
 * back. Saving first validates the title and slides. It then checks connectivity, processes each
 * local-only picture in turn, swaps the results into the cover and slides, and creates or updates
 * the post. Enabled objects are deleted on destroy unless saving has started, and finish() asks
 * for confirmation before leaving and hands a saved post id back to a map screen.
 */
package com.alrivel.doweing.choose;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.enums.ContentSection;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.DrawingSync;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.AttachmentCallback;
import com.alrivel.doweing.data.callback.EventDispatcher;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.data.callback.LinkNotifier;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.data.callback.ModelAttachmentConsumer;
import com.alrivel.doweing.data.callback.NodeLinkConsumer;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.mediaselect.ContentSlide;
import com.alrivel.doweing.mediaselect.PostContentAdapter;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.fragment.drawing.CreateRouteFragment;
import com.alrivel.doweing.f.gallery.GalleryFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.EllipsizingEditText;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Fields are filled in two stages: openCreate or openEdit sets owner, group, title, cover and
 * original post on a fresh instance before it is shown, and onCreateView binds the views and
 * listeners each time the view is built.
 */
public class CreatePostFragment extends BaseFragment {
    /**
     * Used as the tag when refreshMembers records its tracker event.
     */
    private static final String TAG = CreatePostFragment.class.getSimpleName();
    // UI references
    private NestedScrollView scrollView;
    private ImageView coverImage;
    private View addCoverButton;
    private EllipsizingEditText titleEdit;
    private TextView creationDateText;
    private LinearLayout postInfoLayout;
    private LinearLayout ratingInfoLayout;
    private RecyclerView objectList;
    private FrameLayout previewButton;
    private FrameLayout mapButton;
    private FrameLayout topButton;
    private GroupPostSlidingUpPanel slidingPanel;
    // Objects references
    private UserItem owner;
    private GroupLocation group;
    /**
     * Cover picture, which may be local-only until saving, when applyUploadResults replaces it
     * with the processed file taken from the head of the upload list.
     */
    private Picture coverMedia;
    /**
     * Non-null only when opened through openEdit; it chooses updatePost over newGroupPost, the
     * edit wording of error and success messages, the slides loaded in onCreate and the date shown
     * in onCreateView.
     */
    private Post originalPost;

    /**
     * Built in onCreateView over the items list itself; the size checks on items right after
     * adapter.removeItem in this class read that same list.
     */
    private PostContentAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Created in onCreate, before onCreateView hands it to the adapter and scales the inflated
     * view tree with it.
     */
    private ResponsiveScaler scaler;
    /**
     * Null whenever no save is running: showLoading creates it on demand and hideLoading dismisses
     * and drops it, so setProgress does nothing outside a save.
     */
    private PieProgressDialog loadingDialog;
    /**
     * Shared loader used for the cover, both in onCreateView and after a gallery pick.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Set only in a success dialog's dismiss handler; finish() forwards it to a map screen with
     * request code 99 when it is non-null.
     */
    private Intent resultIntent;
    // Cached data
    private String title;
    /**
     * Set and cleared together with selectedItem in selectItem and onDestroyView; the holder
     * carries the highlight and the 1.12 drag scale, while the item carries modified = true for
     * the adapter.
     */
    private RecyclerView.ViewHolder selectedHolder;
    private ContentSlide selectedItem;
    /**
     * Group members keyed by user id, filled by refreshMembers without expectant members. It
     * outlives view recreation, so onCreateView can pass the owner to the panel before the new
     * query answers.
     */
    private HashMap<Long, UserLocation> memberMap = new HashMap<>();
    /**
     * Slides shown by the adapter. onCreate may replace this list with the edited post's blocks,
     * which must happen before the adapter is built. Content creator slides are placeholders and
     * are skipped wherever post content is built or counted.
     */
    private ArrayList<ContentSlide> items = new ArrayList<>();
    /**
     * Row index of the slide a child screen is editing; handleActivityResult removes that row and
     * inserts the result there. Only one edit is tracked, so it holds the most recent tap.
     */
    private int editPosition;
    /**
     * Post that was open in the panel when the view was destroyed; onCreateView shows it again
     * anchored and then clears it.
     */
    private Post pendingPost;
    /**
     * While true, onDestroy releases every slide, deleting the enabled points, routes and drawings
     * on the server. Save sets it false once validation passes, and from then on onDestroy keeps
     * them whatever the upload outcome.
     */
    private boolean saveOnDestroy = true;
    /**
     * finish() shows the exit confirmation while this is false; the confirm button and a
     * successful create or update set it.
     */
    private boolean finishConfirmed = false;
    // Callback
    private PairListConsumer<GroupLocation, UserLocation> groupCallback = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation model, final ArrayList<UserLocation> members) {
            Tracker.start();
            // check if fragment is still attached or not
            if (!isAdded()) return;
            if (error == null) {
                refreshMembers(members);
            }
        }
    };
    /**
     * Handles the cover, preview, map and back-to-top buttons registered in onCreateView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add_cover:
                    // Request code 0 matches the cover branch of handleActivityResult, which loads
                    // the picked file and shows it as the cover.
                    GalleryFragment.start(
                            CreatePostFragment.this,
                            0,
                            18,
                            GalleryFragment.LayoutType.GRID
                    );
                    break;
                case R.id.fl_preview:
                    // The draft is built inside a RealmWorkerThread task and the panel is only
                    // touched in the runnable handed to post(). Creator slides are skipped, so a
                    // list holding only the placeholder gives a draft with no blocks.
                    RealmWorkerThread worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            ArrayList<ContentWrapper> blocks = new ArrayList<>();
                            for (ContentSlide item : items) {
                                if (item.contentCreator) continue;
                                blocks.add(item.content);
                            }
                            // The draft goes only to the panel; nothing here stores it, and the
                            // two trailing arguments are left null.
                            final Post draft = Post.create(
                                    owner.getUserId(),
                                    group.getId(),
                                    title,
                                    Post.blocksToText(blocks),
                                    coverMedia,
                                    null,
                                    null
                            );
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    slidingPanel.showPostAnchored(draft, memberMap.values());
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case R.id.fl_map:
                    // Builds the same draft as the preview branch from the cached title, cover and
                    // real slides, then opens the group map with it and no selected object.
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            ArrayList<ContentWrapper> blocks = new ArrayList<>();
                            for (ContentSlide item : items) {
                                if (item.contentCreator) continue;
                                blocks.add(item.content);
                            }
                            final Post draft = Post.create(
                                    owner.getUserId(),
                                    group.getId(),
                                    title,
                                    Post.blocksToText(blocks),
                                    coverMedia,
                                    null,
                                    null
                            );
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    GroupMapFragment.open(
                                            owner,
                                            group,
                                            draft,
                                            null
                                    );
                                }
                            });
                        }
                    });
                    worker.start();
                case R.id.fl_top:
                    scrollView.scrollTo(0, 0);
                    break;
            }
        }
    };
    private EllipsizingEditText.FocusListener focusListener = new EllipsizingEditText.FocusListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The full text is cached on every focus change. Preview and map read this cached
            // title.
            title = titleEdit.getFullText();
        }
    };
    /**
     * Hides the action bar while the panel is ANCHORED or EXPANDED, leaves it as it is while
     * DRAGGING or COLLAPSED, and shows it again on any other state.
     */
    private SlidingUpPanel.PanelSlideListener slidingListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // do nothing
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case ANCHORED:
                case EXPANDED:
                    // Hide the action bar while the panel is open
                    getActionBar().hide();
                    break;
                case DRAGGING:
                case COLLAPSED:
                    break;
                default:
                    getActionBar().show();
                    break;
            }
        }
    };
    /**
     * Receives actions from the panel showing a draft. Edit and delete do nothing and link clicks
     * return false, while map, route, drawing and point clicks all open the group map with the
     * post and the tapped object.
     */
    private GroupPostSlidingUpPanel.PostActionListener panelListener = new GroupPostSlidingUpPanel.PostActionListener() {

        @Override
        public void onEditPost(GroupPostSlidingUpPanel panel, Post post) {
            // do nothing
        }

        @Override
        public void onDeletePost(GroupPostSlidingUpPanel panel, Post post) {
            // do nothing
        }

        // Builds preview entries with footers such as "(2/5)" after the timestamp. selectedIndex
        // stays -1 when selectedFile is not among the files. Delete is offered only for the
        // current group.
        @Override
        public void onCommentSubmitted(GroupPostSlidingUpPanel panel, long groupId, long creatorId, CachedFile[] files, CachedFile selectedFile) {
            Tracker.start();
            // check if fragment is still attached or not
            if (!isAdded()) return;
            ArrayList<GroupListItem> listItems = new ArrayList<>();
            int selectedIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                // The lookup uses creatorId, not the file, so every entry gets the same name; a
                // creator missing from memberMap gives a null name.
                UserItem creator = memberMap.get(creatorId);
                String nickName = creator != null ? creator.getDisplayName() : null;
                String footer = TimeFormatter.formatMillis(file.getLastModified(), "yyyy-MM-dd HH:mm");

                footer += " (" + (i + 1) + "/" + files.length + ")";
                listItems.add(new GroupListItem(
                        i,
                        nickName,
                        footer,
                        null,
                        null,
                        file,
                        false
                ));
                // If several files equal selectedFile, the last matching index is kept.
                if (file.equals(selectedFile)) {
                    selectedIndex = i;
                }
            }
            final boolean allowDelete = groupId == group.getId();
            PreviewFragment.newInstance(
                    selectedIndex,
                    group,
                    allowDelete,
                    (listItems.toArray(new GroupListItem[0]))
            );
        }

        // Works like onCommentSubmitted, but every entry also carries the point's description and
        // location, and the creator is the point's user.
        @Override
        public void onPointCommentSubmitted(GroupPostSlidingUpPanel panel, PointModel point, CachedFile[] files, CachedFile selectedFile) {
            Tracker.start();
            // check if fragment is still attached or not
            if (!isAdded()) return;
            ArrayList<GroupListItem> listItems = new ArrayList<>();
            int selectedIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                UserItem creator = memberMap.get(point.getUserId());
                String nickName = creator != null ? creator.getDisplayName() : null;
                String footer = TimeFormatter.formatMillis(file.getLastModified(), "yyyy-MM-dd HH:mm");

                footer += " (" + (i + 1) + "/" + files.length + ")";
                listItems.add(new GroupListItem(
                        i,
                        nickName,
                        footer,
                        point.getDescription(),
                        point.getLatLng(),
                        file,
                        false
                ));
                if (file.equals(selectedFile)) {
                    selectedIndex = i;
                }
            }
            final boolean allowDelete = point.getGroupId() == group.getId();
            PreviewFragment.newInstance(
                    selectedIndex,
                    group,
                    allowDelete,
                    (listItems.toArray(new GroupListItem[0]))
            );
        }

        @Override
        public void onMapClicked(Post post) {
            GroupMapFragment.open(
                    owner,
                    group,
                    post,
                    null
            );
        }

        @Override
        public void onRouteClicked(Post post, PullRouteModel route) {
            GroupMapFragment.open(
                    owner,
                    group,
                    post,
                    route
            );
        }

        @Override
        public void onDrawingClicked(Post post, DrawingItem drawing) {
            GroupMapFragment.open(
                    owner,
                    group,
                    post,
                    drawing
            );
        }

        @Override
        public void onPointClicked(Post post, PointModel point) {
            GroupMapFragment.open(
                    owner,
                    group,
                    post,
                    point
            );
        }

        // Returning false leaves the link click unhandled by this fragment.
        @Override
        public boolean onLinkClicked(GroupPostSlidingUpPanel panel, Post post, String link) {
            return false;
        }
    };
    /**
     * Dragging in any of the four directions reorders slides; the swipe flags are 0, so rows
     * cannot be swiped away.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0
    ) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // The adapter performs the move, and its boolean tells ItemTouchHelper whether the
            // swap took place.
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            return adapter.moveItem(from, to);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // do nothing
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            switch (actionState) {
                // IDLE arrives when the drag ends; the selected row goes back to normal size but
                // stays selected.
                case ItemTouchHelper.ACTION_STATE_IDLE:
                    if (selectedHolder == null) {
                        return;
                    }
                    // Restore the selected holder's view scale
                    selectedHolder.itemView.setScaleX(1f);
                    selectedHolder.itemView.setScaleY(1f);
                    break;
                case ItemTouchHelper.ACTION_STATE_DRAG:
                    // Select and enlarge the dragged item
                    int first = layoutManager.findFirstVisibleItemPosition();
                    int last = layoutManager.findLastVisibleItemPosition();
                    for (int i = first; i <= last; i++) {
                        final RecyclerView.ViewHolder holder = objectList.findViewHolderForAdapterPosition(i);
                        if (holder != null && holder.equals(viewHolder)) {
                            if (!viewHolder.equals(selectedHolder)) {
                                updateHolderBackground(viewHolder, selectedHolder);
                                // Passing false skips notifyDataSetChanged during the drag.
                                // selectItem toggles, so it is only called when the dragged row is
                                // not already the selected one.
                                selectItem(viewHolder, false);
                            }
                            // selectedHolder can be null here only if selectItem returned early
                            // for a position past the end of items.
                            if (selectedHolder != null) {
                                selectedHolder.itemView.setScaleX(1.12f);
                                selectedHolder.itemView.setScaleY(1.12f);
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    });
    /**
     * Row callbacks from the adapter. Each add or edit callback records editPosition before
     * opening a child screen, and the request code it passes picks the handleActivityResult branch
     * that replaces that row.
     */
    private PostContentAdapter.ItemActionListener itemListener = new PostContentAdapter.ItemActionListener() {
        @Override
        public void onAddClick(View view, int position) {
            // The new placeholder goes directly below the tapped row. The scroll to a fixed offset
            // is posted to the list so it runs after the insert.
            adapter.insertItem(position + 1, ContentSlide.createContentCreator());
            objectList.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, 158);
                }
            });
        }

        @Override
        public boolean isPinned(long pinnerId) {
            // True only for the screen's owner; a null owner gives false instead of throwing.
            return owner != null && owner.getUserId() == pinnerId;
        }

        @Override
        public void onDeleteClick(View view, int position) {
            // A list holding just one placeholder is kept as it is; with the refill below, a
            // delete never leaves the list empty.
            if (items.size() == 1 && items.get(0).contentCreator) {
                String message = getString(R.string.msg_create_post_keep_one_item);
                ToastHelper.showToast(requireContext(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            // Release any relation item if needed
            ContentSlide slide = adapter.removeItem(position);
            releaseItem(slide);

            // Deleting the last real slide leaves items empty, so a fresh placeholder is put back
            // at row 0.
            if (items.size() == 0) {
                slide = ContentSlide.createContentCreator();
                adapter.insertItem(0, slide);
            }
        }

        @Override
        public void onItemClick(View view, int position, RecyclerView.ViewHolder holder) {
            // Tapping a row toggles its selection and rebinds every row; tapping the selected row
            // again clears the selection.
            selectItem(holder, true);
            String message = getString(R.string.msg_create_post_change_order_remind);
            ToastHelper.showToast(requireContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTitleClick(View view, int position) {
            editPosition = position;
            // Opens an empty title editor; request code 1 makes the result replace the row at
            // editPosition with a title slide.
            TextEditFragment.start(
                    TextEditFragment.TextField.TITLE,
                    null,
                    CreatePostFragment.this,
                    1
            );
        }

        @Override
        public void onBodyClick(View view, int position) {
            editPosition = position;
            // Opens an empty body editor; request code 2 makes the result replace the row at
            // editPosition with a body slide.
            TextEditFragment.start(
                    TextEditFragment.TextField.BODY,
                    null,
                    CreatePostFragment.this,
                    2
            );
        }

        @Override
        public void onPinClick(View view, int position) {
            editPosition = position;
            // Pin, route and drawing rows open the same object picker with a different type; the
            // point, route or drawing branch of handleActivityResult that receives the result
            // replaces the row at editPosition.
            AddObjectFragment.show(
                    owner,
                    group,
                    AddObjectFragment.ObjectType.PIN,
                    CreatePostFragment.this
            );
        }

        @Override
        public void onRouteClick(View view, int position) {
            editPosition = position;
            AddObjectFragment.show(
                    owner,
                    group,
                    AddObjectFragment.ObjectType.ROUTE,
                    CreatePostFragment.this
            );
        }

        @Override
        public void onDrawingClick(View view, int position) {
            editPosition = position;
            AddObjectFragment.show(
                    owner,
                    group,
                    AddObjectFragment.ObjectType.DRAWING,
                    CreatePostFragment.this
            );
        }

        @Override
        public void onPhotoClick(View view, int position) {
            editPosition = position;
            // Starts the media chooser with an empty selection. Code 3 turns the row into a photo
            // array, or back into a placeholder if nothing was chosen.
            ArrayList<Picture> medias = new ArrayList<>();
            ChooseMediaFragment.start(
                    CreatePostFragment.this,
                    3,
                    medias
            );
        }

        @Override
        public void onEditClick(View view, int position) {
            editPosition = position;
            ContentWrapper tempContent = items.get(position).content;
            // A slide without content cannot be edited; the early return keeps the switch from
            // reading a type off null.
            if (tempContent == null) return;
            // Each type reopens its editor with the current value, using codes 1 for title, 2 for
            // body, 6 for a point, 9 for a route and 3 for photos. Any other type, DRAWING
            // included, falls out of the switch and nothing opens.
            switch (tempContent.getType()) {
                case TITLE:
                    TextEditFragment.start(
                            TextEditFragment.TextField.TITLE,
                            (String) tempContent.getValue(),
                            CreatePostFragment.this,
                            1
                    );
                    break;
                case BODY:
                    TextEditFragment.start(
                            TextEditFragment.TextField.BODY,
                            (String) tempContent.getValue(),
                            CreatePostFragment.this,
                            2
                    );
                    break;
                case POINT:
                    final PointModel source = (PointModel) tempContent.getValue();
                    // Edits the existing point; branch 6 keeps the slide's enabled flag, so an
                    // object created in this screen stays deletable.
                    CreatePinFragment.openForResult(
                            group,
                            source,
                            source.getType(),
                            CreatePostFragment.this,
                            6
                    );
                    break;
                case ROUTE:
                    final PullRouteModel route = (PullRouteModel) tempContent.getValue();
                    CreateRouteFragment.open(
                            owner,
                            group,
                            route,
                            CreatePostFragment.this,
                            9
                    );
                    break;
                case ARRAY:
                    // Local list of the array's pictures that shadows the items field; non-picture
                    // entries are left out of the chooser's starting selection.
                    ArrayList<Picture> items = new ArrayList<>();
                    for (ContentWrapper item : (ArrayList<ContentWrapper>) tempContent.getValue()) {
                        if (item.getValue() instanceof Picture) {
                            items.add((Picture) item.getValue());
                        }
                    }
                    ChooseMediaFragment.start(CreatePostFragment.this, 3, items);
                    break;
            }
        }
    };

    /**
     * Gives the first holder the primary border and the second holder the gray6 border with its
     * scale reset to 1. Callers pass the row to highlight first and the row to clear second, and
     * either may be null. Holders of any other type keep their background, though the second still
     * has its scale reset.
     */
    private void updateHolderBackground(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder) {
        if (oldHolder != null) {
            if (oldHolder instanceof PostContentAdapter.ContentCreatorViewHolder) {
                PostContentAdapter.ContentCreatorViewHolder holder = (PostContentAdapter.ContentCreatorViewHolder) oldHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (oldHolder instanceof PostContentAdapter.TextViewHolder) {
                PostContentAdapter.TextViewHolder holder = (PostContentAdapter.TextViewHolder) oldHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (oldHolder instanceof PostContentAdapter.PhotoArrayViewHolder) {
                PostContentAdapter.PhotoArrayViewHolder holder = (PostContentAdapter.PhotoArrayViewHolder) oldHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (oldHolder instanceof PostContentAdapter.MapItemViewHolder) {
                PostContentAdapter.MapItemViewHolder holder = (PostContentAdapter.MapItemViewHolder) oldHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
            } else if (oldHolder instanceof PostContentAdapter.ErrorViewHolder) {
                PostContentAdapter.ErrorViewHolder holder = (PostContentAdapter.ErrorViewHolder) oldHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_primary);
            }
        }

        if (newHolder != null) {
            if (newHolder instanceof PostContentAdapter.ContentCreatorViewHolder) {
                PostContentAdapter.ContentCreatorViewHolder holder = (PostContentAdapter.ContentCreatorViewHolder) newHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (newHolder instanceof PostContentAdapter.TextViewHolder) {
                PostContentAdapter.TextViewHolder holder = (PostContentAdapter.TextViewHolder) newHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (newHolder instanceof PostContentAdapter.PhotoArrayViewHolder) {
                PostContentAdapter.PhotoArrayViewHolder holder = (PostContentAdapter.PhotoArrayViewHolder) newHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (newHolder instanceof PostContentAdapter.MapItemViewHolder) {
                PostContentAdapter.MapItemViewHolder holder = (PostContentAdapter.MapItemViewHolder) newHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            } else if (newHolder instanceof PostContentAdapter.ErrorViewHolder) {
                PostContentAdapter.ErrorViewHolder holder = (PostContentAdapter.ErrorViewHolder) newHolder;
                holder.mainLayout.setBackgroundResource(R.drawable.border_corner_dw_gray6);
            }
            // Restore newHolder's view scale
            newHolder.itemView.setScaleX(1f);
            newHolder.itemView.setScaleY(1f);
        }
    }

    /**
     * Toggles selection. Choosing the selected slide again clears both fields; choosing another
     * moves modified = true from the old slide to the new one. Example: with A selected, tapping B
     * sets A.modified false and B true, and tapping B again leaves nothing selected.
     */
    private void selectItem(RecyclerView.ViewHolder holder, boolean shouldNotify) {
        int position = holder.getAdapterPosition();
        if (position >= items.size()) return;

        ContentSlide newItem = items.get(position);

        if (selectedItem != null && selectedItem.equals(newItem)) {
            selectedItem.modified = false;
            selectedItem = null;
            selectedHolder = null;
        } else {
            if (selectedItem != null) {
                selectedItem.modified = false;
            }
            selectedItem = newItem;
            selectedHolder = holder;
            selectedItem.modified = true;
        }
        if (shouldNotify) {
            // Data change event will be fire
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the server object behind an enabled point, route or drawing slide, and the callbacks
     * ignore the outcome. Null, disabled and contentless slides and other types are left
     * untouched.
     */
    private void releaseItem(ContentSlide slide) {
        if (slide == null) return;
        if (!slide.enabled) return;
        if (slide.content != null) {
            switch (slide.content.getType()) {
                case ROUTE:
                    RouteService.deleteRoute((PullRouteModel) slide.content.getValue(), new EventDispatcher() {
                        @Override
                        public void onDataReady(ApiError error, PullRouteModel model) {
                            // do nothing now
                        }
                    });
                    break;
                case POINT:
                    PointManager.deletePoint((PointModel) slide.content.getValue(), new LinkNotifier() {
                        @Override
                        public void onDataReady(ApiError error, PointModel model) {
                            // do nothing now
                        }
                    });
                    break;
                case DRAWING:
                    DrawingSync.deleteDrawing((DrawingItem) slide.content.getValue(), new NodeLinkConsumer() {
                        @Override
                        public void onDataReady(ApiError error, DrawingItem model) {
                            // do nothing now
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Starts a new post with no original post and no cover, and a default title made of the
     * owner's display name plus a fixed suffix. Slides start empty, so onCreateView adds one
     * placeholder.
     */
    public static void openCreate(UserItem user, GroupLocation group) {
        // Parse data
        final CreatePostFragment fragment = new CreatePostFragment();
        fragment.owner = user;
        fragment.group = group;
        fragment.title = user.getDisplayName() + "的貼文";

        // Show fragment
        final FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.showFragment(fragment, false, 2);
    }

    /**
     * Edit mode copies the post's title and cover here. onCreate turns its blocks into slides
     * through loadItems, and submitting then goes through updatePost.
     */
    public static void openEdit(UserItem user, GroupLocation group, Post post) {
        // Parse data
        final CreatePostFragment fragment = new CreatePostFragment();
        fragment.owner = user;
        fragment.group = group;
        fragment.originalPost = post;
        fragment.title = post.getTitle();
        fragment.coverMedia = post.getPicture();

        // Show fragment
        final FragmentNavigator navigator = FragmentNavigator.getInstance();
        navigator.showFragment(fragment, false, 2);
    }

    /**
     * Puts the member under its user id, replacing any earlier entry; a null member throws rather
     * than being stored.
     */
    private void addMember(UserLocation member) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        // Add to member list
        memberMap.put(member.getUserId(), member);
    }

    /**
     * Last step of a save, reached once every upload has been processed. applyUploadResults must
     * run first so the blocks text refers to processed pictures rather than local files. It then
     * creates a post when originalPost is null and updates it otherwise; each callback hides the
     * loading dialog and reports success or the API error.
     */
    private void submitPost(ArrayList<MediaUpload> uploadedList) {
        // Apply upload result
        if (!applyUploadResults(uploadedList)) {
            hideLoading();
            String title = getString(R.string.msg_create_post_failed);
            String content = getString(R.string.msg_upload_file_error);
            AlertDialogs.showTextDialog(requireContext(), title, content);
            return;
        }
        // Parse data
        ArrayList<ContentWrapper> blocks = new ArrayList<>();
        for (ContentSlide item : items) {
            if (item.contentCreator) continue;
            blocks.add(item.content);
        }
        final String content = Post.blocksToText(blocks);
        if (originalPost == null) {
            GroupApi.newGroupPost(
                    group,
                    title,
                    content,
                    coverMedia != null ? coverMedia.getFileName() : null,
                    new ModelAttachmentConsumer<GroupLocation>() {
                        @Override
                        public void onDataReady(ApiError error, GroupLocation model, final Post post) {
                            Tracker.start();
                            // check if fragment is still attached or not
                            if (!isAdded()) return;
                            hideLoading();
                            if (error == null) {
                                // Update submitted flag.
                                finishConfirmed = true;
                                String title = getString(R.string.point_post_title);
                                String content = getString(R.string.msg_create_post_success);
                                // finish() runs when the dialog is dismissed, and since
                                // finishConfirmed is already true it skips the exit prompt and
                                // goes on to hand back resultIntent.
                                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Puts the post id on the activity intent. finish()
                                        // passes that intent on to GroupFragment or MapFragment
                                        // with request code 99.
                                        resultIntent = requireActivity().getIntent();
                                        resultIntent.putExtra("EXTRA_POST_SAVE", post.getPostId());

                                        // Close this overlay
                                        finish();
                                    }
                                };
                                AlertDialogs.showDialogWithListeners(requireContext(), title, content, null, listener);
                            } else {
                                String title = getString(R.string.msg_create_post_failed);
                                AlertDialogs.showApiErrorDialog(requireContext(), title, error);
                            }
                        }
                    }
            );
        } else {
            PostService.updatePost(
                    originalPost,
                    title,
                    content,
                    coverMedia != null ? coverMedia.getFileName() : null,
                    new AttachmentCallback() {
                        @Override
                        public void onDataReady(ApiError error, Post model) {
                            Tracker.start();
                            // check if fragment is still attached or not
                            if (!isAdded()) return;
                            hideLoading();

                            if (error == null) {
                                // Update submitted flag.
                                finishConfirmed = true;
                                // Success alert dialog
                                String title = getString(R.string.point_post_title);
                                String content = getString(R.string.msg_edit_post_success);
                                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Same hand-back as the create branch, using the updated
                                        // model's id.
                                        resultIntent = requireActivity().getIntent();
                                        resultIntent.putExtra("EXTRA_POST_SAVE", model.getPostId());

                                        // Close this overlay
                                        finish();
                                    }
                                };
                                AlertDialogs.showDialogWithListeners(requireContext(), title, content, null, listener);
                            } else {
                                String title = getString(R.string.msg_edit_post_failed);
                                AlertDialogs.showApiErrorDialog(requireContext(), title, error);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Processes uploads one at a time by recursion: each onFileReady stores its result in the
     * entry and calls this method with offset + 1 and baseProgress + 100, and after the last entry
     * calls submitPost. An empty list goes straight to submitPost. Any error ends the chain, hides
     * the loading dialog and shows a create or edit failure.
     */
    private void uploadMedia(final ArrayList<MediaUpload> uploadables, int offset, final int baseProgress, final int maxProgress) {
        Tracker.start();
        if (uploadables.size() == 0) {
            // Submit
            submitPost(uploadables);
            return;
        }
        final MediaUpload upload = uploadables.get(offset);
        final int position = offset;

        FileProcessor.compressFile(requireContext(), upload.source.getLocalFile(), new FileProgressListener() {

            @Override
            public void onProgress(int i) {
                Tracker.start();
                // Use 90% to animate compress progress
                int progress = (baseProgress + i) * 90 / maxProgress;
                setProgress(progress);
            }

            @Override
            public void onFileReady(ApiError error, File file, CachedFile cached) {
                Tracker.start();
                // check if fragment is still attached or not
                if (!isAdded()) return;
                if (error == null) {
                    upload.uploadFile = cached;
                    // Only at the last index does every entry hold a result, so that is when
                    // submitPost can apply them.
                    if (position < uploadables.size() - 1) {
                        uploadMedia(uploadables, position + 1, baseProgress + 100, maxProgress);
                    } else {
                        submitPost(uploadables);
                    }
                } else {
                    hideLoading();
                    if (originalPost == null) {
                        AlertDialogs.showApiErrorDialog(requireContext(),
                                getString(R.string.msg_create_post_failed),
                                error);
                    } else {
                        AlertDialogs.showApiErrorDialog(requireContext(),
                                getString(R.string.msg_edit_post_failed),
                                error);
                    }
                }
            }
        });
    }

    /**
     * Merges a member list into memberMap: expectant users are skipped, new ones are added, and
     * ones already present get refresh() on the stored object instead of being replaced. The owner
     * is passed to the panel only when first added. A null list throws.
     */
    private void refreshMembers(ArrayList<UserLocation> members) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        // Populate card members data first
        if (members == null) {
            throw new IllegalArgumentException("members == null");
        }
        // Members already known before this refresh
        HashMap<Long, UserLocation> removedItems = new HashMap<>(memberMap);
        // Add other member to adapter
        long ownerId = owner.getUserId();
        for (UserLocation memberItem : members) {
            // Don't show expectant user.
            if (memberItem.getRole() == MemberRole2.EXPECTANT) continue;
            // Removing from the copy means a repeated user id later in the same list finds nothing
            // there and is added again, replacing the stored entry.
            UserLocation removedItem = removedItems.remove(memberItem.getUserId());
            if (removedItem == null) {
                long newMemberId = memberItem.getUserId();

                addMember(memberItem);
                if (newMemberId == ownerId) {
                    slidingPanel.setUserMember(memberItem);
                }
            } else {
                removedItem.refresh();
            }
        }
        event.record(TAG, "refreshMembersView: memberSize(): " + members.size());
    }

    /**
     * Consumes uploads from the head of the list in the order collectUploadables produced them:
     * the cover first if it was local-only, then each local-only picture of each photo array in
     * slide order. Returns false when an expected upload is missing. Example: a local cover plus
     * an array [remote A, local B] gives uploads [cover, B]; the cover takes the first, B the
     * second, and A is kept as it is.
     */
    private boolean applyUploadResults(ArrayList<MediaUpload> uploadables) {
        if (coverMedia != null && coverMedia.isLocalOnly()) {
            MediaUpload upload = uploadables.size() > 0 ? uploadables.remove(0) : null;
            if (upload == null) {
                return false;
            }
            // A result that is not a Picture leaves the local cover in place.
            if (upload.uploadFile instanceof Picture) {
                coverMedia = (Picture) upload.uploadFile;
            }
        }
        for (ContentSlide item : items) {
            if (item.contentCreator) continue;
            if (item.content.getType() == ContentSection.ARRAY) {
                ArrayList<ContentWrapper> originalList = (ArrayList<ContentWrapper>) item.content.getValue();
                ArrayList<ContentWrapper> newList = new ArrayList<>();
                for (ContentWrapper content : originalList) {
                    if (content.getValue() instanceof Picture) {
                        Picture original = (Picture) content.getValue();
                        if (original.isLocalOnly()) {
                            MediaUpload upload = uploadables.size() > 0 ? uploadables.remove(0) : null;
                            if (upload == null) {
                                return false;
                            }
                            if (upload.uploadFile instanceof Picture) {
                                content = ContentWrapper.ofPicture((Picture) upload.uploadFile);
                            }
                        }
                    }
                    newList.add(content);
                }
                // Every photo array slide gets a rebuilt wrapper, whether or not any of its
                // pictures changed.
                item.setContent(ContentWrapper.ofArray(newList));
            }
        }
        return true;
    }

    private void setProgress(int progress) {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.setPercentage(progress);
        }
    }

    /**
     * Lists local-only pictures in the order applyUploadResults expects: the cover first, then the
     * photo arrays in slide order. Placeholders and slides that are not arrays add nothing.
     */
    private ArrayList<CachedFile> collectUploadables() {
        ArrayList<CachedFile> uploadables = new ArrayList<>();
        if (coverMedia != null && coverMedia.isLocalOnly()) {
            uploadables.add(coverMedia);
        }
        for (ContentSlide item : items) {
            if (item.contentCreator) continue;
            if (item.content.getType() == ContentSection.ARRAY) {
                ArrayList<ContentWrapper> mediaItems = (ArrayList<ContentWrapper>) item.content.getValue();
                for (ContentWrapper content : mediaItems) {
                    if (content.getValue() instanceof Picture) {
                        Picture picture = (Picture) content.getValue();
                        if (picture.isLocalOnly()) {
                            uploadables.add(picture);
                        }
                    }
                }
            }
        }
        return uploadables;
    }

    /**
     * Turns the edited post's blocks into disabled slides, so releasing them never deletes the
     * post's existing objects. With no original post or null blocks, items stays as it was.
     */
    private void loadItems() {
        // Load post data
        if (originalPost != null) {
            // Store original blocks
            ArrayList<ContentWrapper> blocks = originalPost.getBlocks();
            if (blocks != null) {
                ArrayList<ContentSlide> slides = new ArrayList<>();
                for (ContentWrapper wrapper : blocks) {
                    slides.add(ContentSlide.create(wrapper, false));
                }
                items = slides;
            }
        }
    }

    /**
     * Called from onDestroy while saveOnDestroy is true; each slide goes through releaseItem's
     * enabled check.
     */
    private void releaseAllItems() {
        for (ContentSlide slide : items) {
            releaseItem(slide);
        }
    }

    /**
     * Cancel only closes the dialog, leaving the screen open with finishConfirmed still false.
     */
    private void confirmExit() {
        FNAlertDialog confirmDialog = new FNAlertDialog(requireActivity(), 3);
        confirmDialog.setTitleText("");
        confirmDialog.setContentText(getString(R.string.msg_exit_create_post_content_pages));
        confirmDialog.setCancelText(getString(R.string.confirm_cancel));
        confirmDialog.setConfirmText(getString(R.string.btn_exit));
        confirmDialog.showCancelButton(true);
        confirmDialog.setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(FNAlertDialog sweetAlertDialog) {
                // Set before finish() so that the call pops the screen rather than showing this
                // dialog again.
                finishConfirmed = true;
                confirmDialog.dismiss();

                finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Shows the loading dialog, takes the list of local files, then checks connectivity. If the
     * network is reachable, it wraps each file in a MediaUpload and starts the chain with 100
     * units per file, so three files give 300. With no files maxProgress is 0, but uploadMedia
     * submits before it divides by it. Otherwise it hides the dialog and reports the missing
     * network in create or edit wording.
     */
    private void startUpload() {
        showLoading();

        final ArrayList<CachedFile> uploadables = collectUploadables();
        ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {
            @Override
            public void onConnectionChecked(boolean reachable) {
                if (reachable) {
                    ArrayList<MediaUpload> uploads = new ArrayList<>();
                    for (CachedFile file : uploadables) {
                        uploads.add(new MediaUpload(file));
                    }
                    uploadMedia(uploads, 0, 0, uploads.size() * 100);
                    return;
                }
                hideLoading();

                if (originalPost == null) {
                    String title = getString(R.string.msg_create_post_failed);
                    String message = getString(R.string.msg_no_network);
                    AlertDialogs.showTextDialog(requireContext(), title, message);
                } else {
                    String title = getString(R.string.msg_edit_post_failed);
                    String message = getString(R.string.msg_no_network);
                    AlertDialogs.showTextDialog(requireContext(), title, message);
                }
            }
        });
    }

    private void showLoading() {
        Tracker.start();
        // Reuses an existing dialog and creates one only when none is held.
        if (loadingDialog == null) {
            loadingDialog = new PieProgressDialog(requireContext());
            loadingDialog.show();
        } else {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog.dismiss();
            // Clearing the field makes the next save build a new dialog and stops setProgress from
            // updating this one.
            loadingDialog = null;

        }
    }

    /**
     * Applies a child screen's result to the row at editPosition, keyed by request code; anything
     * but RESULT_OK is ignored. Text and photo results change the list directly, while point,
     * route and drawing results look their objects up by id in a RealmWorkerThread task and post
     * the list change back. New objects (5, 8, 11) get enabled slides, chosen ones (4, 7, 10)
     * disabled ones, and edits (6, 9) keep the old flag.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    File localFile = new File(data.getStringExtra("EXTRA_MEDIA_PATH"));
                    // A missing file leaves the cover unchanged; when the file exists, the cover
                    // is set later, once queryFiles calls back with a Picture.
                    if (localFile.exists()) {
                        FileProcessor.queryFiles(new File[]{localFile}, new ListKeyCallback() {
                            @Override
                            public void onDataReady(ApiError error, ArrayList<CachedFile> models) {
                                if (error != null) return;
                                CachedFile result = models.get(0);
                                if (result instanceof Picture) {
                                    coverMedia = (Picture) result;
                                    imageLoader.displayFile(coverMedia, coverImage);
                                }
                            }
                        });
                    }
                    // Continues into the title result handling below
                case 1:
                    String newTitle = data.getStringExtra("EXTRA_CREATE_TEXT");

                    // A missing or empty text leaves the row as it was.
                    if (newTitle == null || newTitle.isEmpty()) {
                        return;
                    }
                    // Removing and then inserting at the same index keeps the new slide at the
                    // edited row's position.
                    adapter.removeItem(editPosition);
                    adapter.insertItem(editPosition, ContentSlide.create(ContentWrapper.ofTitle(newTitle), false));
                    break;
                case 2:
                    String newText = data.getStringExtra("EXTRA_CREATE_TEXT");
                    if (newText == null || newText.isEmpty()) {
                        return;
                    }

                    adapter.removeItem(editPosition);
                    adapter.insertItem(editPosition, ContentSlide.create(ContentWrapper.ofBody(newText), false));
                    break;
                case 3:
                    ArrayList<Picture> media = (ArrayList<Picture>) data.getSerializableExtra("EXTRA_CHOOSE_MEDIA_FILES");
                    // A non-empty selection becomes one photo array slide and returns, skipping
                    // the placeholder reset below. Example: choosing two pictures replaces the row
                    // with an array of two picture wrappers. An empty selection turns the row back
                    // into a placeholder.
                    if (media.size() > 0) {
                        adapter.removeItem(editPosition);
                        ArrayList<ContentWrapper> contents = new ArrayList<>();
                        for (Picture picture : media) {
                            contents.add(ContentWrapper.ofPicture(picture));
                        }
                        adapter.insertItem(editPosition, ContentSlide.create(ContentWrapper.ofArray(contents), false));
                        return;
                    }
                    adapter.removeItem(editPosition);
                    adapter.insertItem(editPosition, ContentSlide.createContentCreator());
                    break;
                case 4:
                    RealmWorkerThread worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            // Ids that no longer resolve are skipped, and if none resolve the row
                            // is left unchanged.
                            long[] pointIds = data.getLongArrayExtra("EXTRA_CHOOSE_POST_ITEMS");
                            final ArrayList<PointModel> sources = new ArrayList<>();
                            for (long id : pointIds) {
                                PointModel model = PointModel.findByIdDeprecated(id);
                                if (model != null) {
                                    sources.add(model);
                                }
                            }
                            // Update ui
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sources.size() == 0) {
                                        return;
                                    }
                                    // Points go in starting at the edited row, in the order of the
                                    // ids. Example: editPosition 2 with three points puts them at
                                    // rows 2, 3 and 4 and pushes the later rows down by two.
                                    int insertPosition = editPosition;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Insert points then
                                    for (PointModel item : sources) {
                                        adapter.insertItem(insertPosition, ContentSlide.create(ContentWrapper.ofPoint(item), false));
                                        insertPosition++;
                                    }
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 6:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            // An id of 0 or less, including the -1 default when the extra is
                            // missing, ends the task with no change.
                            final long objectId = data.getLongExtra("EXTRA_EDIT_PIN", -1);
                            if (objectId <= 0) return;
                            final PointModel created = PointModel.findByIdDeprecated(objectId);
                            if (created == null) return;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    int insertPosition = editPosition;
                                    // Remove old position
                                    ContentSlide oldSlide = items.get(insertPosition);
                                    boolean enabled = oldSlide.enabled;
                                    adapter.removeItem(insertPosition);
                                    // Update ui
                                    adapter.insertItem(
                                            insertPosition,
                                            ContentSlide.create(ContentWrapper.ofPoint(created), enabled)
                                    );
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 5:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            final long objectId = data.getLongExtra("EXTRA_CREATE_PIN", -1);
                            if (objectId <= 0) return;
                            final PointModel created = PointModel.findByIdDeprecated(objectId);
                            if (created == null) return;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The point was just created for this post, so its slide is
                                    // enabled and abandoning the screen deletes it.
                                    int insertPosition = editPosition;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Update ui
                                    adapter.insertItem(
                                            insertPosition,
                                            ContentSlide.create(ContentWrapper.ofPoint(created), true)
                                    );
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 8:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            final long objectId = data.getLongExtra("EXTRA_CREATE_ROUTE", -1);
                            // Same guard as the point branches: a missing or non-positive route id
                            // changes nothing.
                            if (objectId <= 0) return;
                            final PullRouteModel created = PullRouteModel.loadById(objectId);
                            if (created == null) return;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The new route's slide is enabled, so it is deleted if the
                                    // screen is left without saving.
                                    int insertPosition = editPosition;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Update ui
                                    adapter.insertItem(
                                            insertPosition,
                                            ContentSlide.create(ContentWrapper.ofRoute(created), true)
                                    );
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 9:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            final long objectId = data.getLongExtra("EXTRA_EDIT_ROUTE", -1);
                            if (objectId <= 0) return;
                            final PullRouteModel created = PullRouteModel.loadById(objectId);
                            if (created == null) return;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    int insertPosition = editPosition;

                                    // Remember old enabled status to restore
                                    ContentSlide oldSlide = items.get(insertPosition);
                                    boolean enabled = oldSlide.enabled;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Update ui
                                    adapter.insertItem(
                                            insertPosition,
                                            ContentSlide.create(ContentWrapper.ofRoute(created), enabled)
                                    );
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 7:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            // Works like the chosen-points branch but for routes, which are
                            // inserted disabled from the edited row onward.
                            long[] routeIds = data.getLongArrayExtra("EXTRA_CHOOSE_POST_ITEMS");

                            final ArrayList<PullRouteModel> sources = new ArrayList<>();
                            for (long id : routeIds) {
                                PullRouteModel model = PullRouteModel.loadById(id);
                                if (model != null) {
                                    sources.add(model);
                                }
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sources.size() == 0) {
                                        return;
                                    }
                                    int insertPosition = editPosition;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Insert routes then
                                    for (PullRouteModel item : sources) {
                                        adapter.insertItem(insertPosition, ContentSlide.create(ContentWrapper.ofRoute(item), false));
                                        insertPosition++;
                                    }
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 11:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            final long objectId = data.getLongExtra("EXTRA_CREATE_DRAWING", -1);
                            if (objectId <= 0) return;
                            final DrawingItem created = DrawingItem.loadById(objectId);
                            if (created == null) return;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The new drawing's slide is enabled, so it is deleted if the
                                    // screen is left without saving.
                                    int insertPosition = editPosition;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Update ui
                                    adapter.insertItem(
                                            insertPosition,
                                            ContentSlide.create(ContentWrapper.ofDrawing(created), true)
                                    );
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
                case 10:
                    worker = new RealmWorkerThread(new RealmThreadTask() {
                        @Override
                        public void run() {
                            // Works like the chosen-points branch but for drawings, which are
                            // inserted disabled from the edited row onward.
                            long[] routeIds = data.getLongArrayExtra("EXTRA_CHOOSE_POST_ITEMS");

                            final ArrayList<DrawingItem> sources = new ArrayList<>();
                            for (long id : routeIds) {
                                DrawingItem model = DrawingItem.loadById(id);
                                if (model != null) {
                                    sources.add(model);
                                }
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sources.size() == 0) {
                                        return;
                                    }
                                    int insertPosition = editPosition;
                                    // Remove the edited item first
                                    adapter.removeItem(insertPosition);
                                    // Insert drawings then
                                    for (DrawingItem item : sources) {
                                        adapter.insertItem(insertPosition, ContentSlide.create(ContentWrapper.ofDrawing(item), false));
                                        insertPosition++;
                                    }
                                }
                            });
                        }
                    });
                    worker.start();
                    break;
            }
        }

    }

    /**
     * Order matters here. The open panel consumes back first, then an unconfirmed exit asks for
     * confirmation. Otherwise the stack pops to the group map, then the post map, and falls back to
     * the default finish.
     */
    @Override
    public void finish() {
        if (slidingPanel.handleBackPressed()) return;
        if (!finishConfirmed) {
            confirmExit();
            return;
        }
        // Check result
        if (hasFragment(com.alrivel.doweing.fragment.group.GroupMapFragment.class)) {
            if (resultIntent != null) {
                BaseFragment fragment = findFragment(com.alrivel.doweing.fragment.group.GroupMapFragment.class);
                if (fragment != null) {
                    fragment.dispatchActivityResult(99, Activity.RESULT_OK, resultIntent);
                }
            }
            popTo(com.alrivel.doweing.fragment.group.GroupMapFragment.class);
        } else if (hasFragment(com.alrivel.doweing.choose.GroupMapFragment.class)) {
            // Check result
            if (resultIntent != null) {
                BaseFragment fragment = findFragment(com.alrivel.doweing.choose.GroupMapFragment.class);
                if (fragment != null) {
                    fragment.dispatchActivityResult(99, Activity.RESULT_OK, resultIntent);
                }
            }
            popTo(com.alrivel.doweing.choose.GroupMapFragment.class);
        } else {
            // With neither map screen in the stack, the default finish handles leaving.
            super.finish();
        }
    }

    // Life cycles
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView needs both the scaler and the slide list. loadItems must run here, before
        // the adapter is built, because it replaces the items list.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);

        // Load post items
        loadItems();
    }

    /**
     * Builds the screen each time the view is created. It sets up the action bar with close and
     * save actions, binds views, fills in title, date and cover, and attaches the adapter and drag
     * helper. It then starts the member query and restores member and panel state kept from the
     * previous view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Force portrait orientation
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Lock the drawer closed
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Customize toolbar
        FNActionBar bar = getActionBar();
        bar.reset();
        bar.setCoverMode(false);
        bar.setAllowIndicatorShown(false);

        // Close goes through finish(), so it gets the panel handling and the exit confirmation.
        bar.setStartImage(R.drawable.ic_basic_close_normal, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                finish();
            }
        });

        String title = getString(R.string.title_edit_content);
        bar.setTitleDefaultColor(title, Gravity.CENTER, null);

        String cancel = getString(R.string.confirm_save);
        bar.setEndText(cancel, getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Content creator slides do not count as content. Saving needs a non-empty title
                // and at least one real slide.
                boolean existsItem = false;
                for (ContentSlide item : items) {
                    if (item.contentCreator) continue;
                    existsItem = true;
                    break;
                }
                // The title is read from the edit field before the check; its full text is only
                // taken on blur, so a field still focused gives its shown text.
                CreatePostFragment.this.title = titleEdit.hasFocus() ? titleEdit.getText().toString() : titleEdit.getFullText();
                if (CreatePostFragment.this.title == null || CreatePostFragment.this.title.isEmpty()) {
                    ToastHelper.showToast(requireContext(), getString(R.string.msg_create_group_pin_title_required), Toast.LENGTH_SHORT).show();
                    titleEdit.requestFocus();
                    return;
                }
                if (!existsItem) {
                    ToastHelper.showToast(requireContext(), getString(R.string.msg_post_content_create_warning), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set false to disallow releaseItem() after submit
                saveOnDestroy = false;

                Tracker.start();
                startUpload();
            }
        });
        bar.show();

        View root = inflater.inflate(R.layout.fragment_create_post_content, container, false);

        scrollView = (NestedScrollView) root.findViewById(R.id.nested_scroll_view);
        coverImage = (ImageView) root.findViewById(R.id.iv_cover);
        addCoverButton = root.findViewById(R.id.btn_add_cover);
        titleEdit = (EllipsizingEditText) root.findViewById(R.id.et_title);
        creationDateText = (TextView) root.findViewById(R.id.tv_creation_date);
        postInfoLayout = (LinearLayout) root.findViewById(R.id.ll_post_info);
        ratingInfoLayout = (LinearLayout) root.findViewById(R.id.ll_rating_info);
        objectList = (RecyclerView) root.findViewById(R.id.rv_object_list);
        previewButton = (FrameLayout) root.findViewById(R.id.fl_preview);
        mapButton = (FrameLayout) root.findViewById(R.id.fl_map);
        topButton = (FrameLayout) root.findViewById(R.id.fl_top);
        slidingPanel = (GroupPostSlidingUpPanel) root.findViewById(R.id.post_sliding_up_panel);

        // Only edits show a date, taken from the post's update time.
        if (originalPost != null) {
            String time = TimeFormatter.formatMillis(originalPost.getUpdatedTime(), "yyyy-MM-dd");
            creationDateText.setText(time);
        }
        // The placeholder image shows when there is no cover or displayFile reports failure.
        if (coverMedia == null || !imageLoader.displayFile(coverMedia, coverImage)) {
            coverImage.setImageResource(R.drawable.post_cover_place_holder);
        }
        titleEdit.setText(this.title);
        titleEdit.setLineLimits(2, 4);

        // The same items list is handed to the adapter, and the checks on items after adapter
        // calls elsewhere in this class depend on that sharing.
        adapter = new PostContentAdapter(items, scaler);
        adapter.setListener(itemListener);

        layoutManager = new LinearLayoutManager(getContext());

        objectList.setAdapter(adapter);
        objectList.setLayoutManager(layoutManager);
        // Attaching the helper turns on drag reordering through the callbacks declared above.
        itemTouchHelper.attachToRecyclerView(objectList);

        addCoverButton.setOnClickListener(clickListener);

        previewButton.setOnClickListener(clickListener);
        mapButton.setOnClickListener(clickListener);
        topButton.setOnClickListener(clickListener);

        titleEdit.setOnFocusChangeListener(focusListener);

        slidingPanel.addPanelSlideListener(slidingListener);
        slidingPanel.setListener(panelListener);
        // Load data from backend.
        GroupApi.queryGroupUsers(group, groupCallback);

        // memberMap still holds members from an earlier view of this instance, so the owner can go
        // to the panel before the new query answers.
        if (memberMap.size() > 0) {
            // Set sliding up panel card member data
            Collection<UserLocation> queryMembers = memberMap.values();
            for (UserLocation item : queryMembers) {
                if (item.getUserId() == owner.getUserId()) {
                    slidingPanel.setUserMember(item);
                }
            }
        }

        // Add first empty slide
        if (items.size() == 0) {
            // A new post, or an edit whose post had no blocks, starts with one placeholder slide.
            adapter.insertItem(0, ContentSlide.createContentCreator());
        }
        // Restore the post shown in the panel before the view was destroyed
        if (pendingPost != null) {
            slidingPanel.showPostAnchored(pendingPost, memberMap.values());
            pendingPost = null;
            getActionBar().hide();
        }

        // Only the creation date is shown; the post info and rating rows stay hidden on this
        // screen.
        creationDateText.setVisibility(View.VISIBLE);
        postInfoLayout.setVisibility(View.GONE);
        ratingInfoLayout.setVisibility(View.GONE);

        // Scale views
        scaler.scaleTree(root);
        return root;
    }

    /**
     * Runs when the fragment itself is destroyed, not just its view. After Save it skips the
     * release, so submitted objects survive.
     */
    @Override
    public void onDestroy() {
        if (saveOnDestroy) {
            // All created items are going to be deleted
            releaseAllItems();
        }
        super.onDestroy();
    }

    /**
     * Clears the drag selection, since its holders belong to the view being destroyed, and keeps
     * the panel's post so the next onCreateView can show it again. The slide listener is removed
     * here and added back in onCreateView.
     */
    @Override
    public void onDestroyView() {
        // Clear selection
        if (selectedHolder != null) {
            // Passing the holder second gives it the gray border and normal scale.
            updateHolderBackground(null, selectedHolder);
            if (selectedItem != null) {
                selectedItem.modified = false;
                adapter.notifyDataSetChanged();
            }
            selectedItem = null;
            selectedHolder = null;
        }
        // Set current displayed panel data
        if (!slidingPanel.isHidden()) {
            pendingPost = slidingPanel.getCurrentPost();
        }
        slidingPanel.removePanelSlideListener(slidingListener);
        super.onDestroyView();
    }

    /**
     * Pulls the member list again on every resume through the same callback, and rebinds all rows
     * so changes applied while the screen was away show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload group members when returning.
        GroupApi.pullGroupUsers(group, groupCallback);
        // Update view
        adapter.notifyDataSetChanged();
    }

    /**
     * Pairs a local-only file with its processed result. uploadFile stays null until onFileReady
     * fills it, and applyUploadResults reads the entries in list order.
     */
    private class MediaUpload {

        final CachedFile source;
        CachedFile uploadFile;

        MediaUpload(CachedFile source) {
            this.source = source;
        }
    }
}
