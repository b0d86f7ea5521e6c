/*
 * A sliding-up panel that lists one category of a group's content at a time (pins, photos and
 * videos, drawings, routes or posts) and forwards taps, menu actions and filter choices to a
 * Listener. setData keeps copies of the collections and calls loadItems, which bumps loadId and
 * starts an ItemsLoader on a RealmWorkerThread; the loader builds MapObject rows and passes them
 * to ItemsApplier, which drops stale results, fills mainAdapter and shapes the grid. currentFilter
 * holds the category as one bit (2, 4, 8, 16, 32) and both helpers read it. setGroup and setData
 * must have run before a row menu opens, because its permission checks read group and account.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.adapter.MediaCategory;
import com.alrivel.doweing.fragment.group.adapter.MediaCategoryAdapter;
import com.alrivel.doweing.fragment.group.adapter.MediaListAdapter;
import com.alrivel.doweing.fragment.group.adapter.MediaSearchAdapter;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import com.alrivel.doweing.enums.Visibility;
import com.alrivel.doweing.enums.MemberRole2;

public class GroupMediaSlidingUpPanel extends SlidingUpPanel {

    /**
     * Used by ItemsLoader as the tag when it records its timing event.
     */
    static final String TAG = GroupMediaSlidingUpPanel.class.getSimpleName();

    /**
     * Built for a 1080 by 1920 reference size and applied to every menu dialog and to the
     * adapters' rows.
     */
    private ResponsiveScaler scaler;
    /**
     * Set by setData; the menus compare its user id with each item's owner.
     */
    private UserItem account;
    /**
     * Set by setGroup; the menus read its role and visibility type.
     */
    private Group group;
    private MediaSearchAdapter filterAdapter;
    /**
     * Package-private, like the other unmodified fields below, because ItemsApplier reads and
     * writes them directly from its own class.
     */
    LinearLayout emptyLayout;
    ImageView emptyImage;
    RecyclerView mainList;
    private RecyclerView searchList;
    private RecyclerView categoryList;
    TextView emptyText;
    private ImageView modeSwitch;
    private ImageView searchButton;
    private ImageView filterButton;
    private MediaCategoryAdapter categoryAdapter;
    MediaListAdapter mainAdapter;
    FrameLayout contentFrame;
    FrameLayout progressFrame;
    /**
     * Set by setListener; every call made from this class checks it for null first.
     */
    Listener itemListener;

    /**
     * Its span count and orientation are changed by ItemsApplier for each category and display
     * mode, and the scroll-state code reads its first visible position and first child edge.
     */
    GridLayoutManager layoutManager;

    /**
     * One-shot target set by setFocusPin and consumed by the next qualifying panel state change.
     */
    private PointModel focusPin;
    /**
     * Latest copies taken in setData; category switches and state restores pass them to loadItems
     * again so rows can be rebuilt without the caller.
     */
    private Collection<PointModel> pins = new ArrayList<>();
    private Collection<DrawingItem> drawings = new ArrayList<>();
    private Collection<PullRouteModel> routes = new ArrayList<>();
    private Collection<Post> posts = new ArrayList<>();
    private Collection<UserLocation> users = new ArrayList<>();

    /**
     * Keyed by category bit; each value is {first visible position, pixel offset of that row's
     * leading edge}.
     */
    private SparseArray<int[]> scrollStates = new SparseArray<>();
    /**
     * Filter chips shown in searchList; the first four are fixed flags that filterListener and
     * updateFilterStates recognise by their localized text.
     */
    ArrayList<DatedNote> searchItems = new ArrayList<>();
    private ArrayList<MediaCategory> categories = new ArrayList<>();
    /**
     * Post id to expanded flag, read by the adapter through isPostSelected; ItemsApplier resets it
     * to all collapsed whenever posts are loaded.
     */
    HashMap<Long, Boolean> expandedStates = new HashMap<>();

    /**
     * Drives category highlighting through isSelected and is kept in step with currentFilter.
     */
    private MediaCategory.MediaType selectedCategory = MediaCategory.MediaType.TYPE_PIN;

    /**
     * Category bit: 2 photos and videos, 4 drawings, 8 pins, 16 posts, 32 routes. The default 8
     * matches the TYPE_PIN default above.
     */
    int currentFilter = 8;
    /**
     * 0 is list mode and 1 is grid mode; loadItems passes displayMode == 0 to the adapter as list
     * mode.
     */
    int displayMode = 0;
    private boolean selectMode = false;

    /**
     * Generation counter; each loadItems increments it, and ItemsLoader and ItemsApplier quit when
     * their captured id no longer matches.
     */
    int loadId = 0;
    /**
     * Volatile because the title thread reads it between lookups while the UI thread clears it on
     * drag.
     */
    private volatile boolean thumbnailLoading = false;

    /**
     * Read by ItemsLoader on its worker thread to decide whether rows are sorted.
     */
    boolean sortEnabled = true;

    /**
     * The mode switch flips displayMode and falls through to the reload; search and filter only
     * notify the listener and return early.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == R.id.img_mode_switch) {
                displayMode = displayMode == 0 ? 1 : 0;
            } else if (id == R.id.img_search) {
                if (itemListener != null)
                    itemListener.onSearchClick();
                return;
            } else if (id == R.id.img_filter) {
                if (itemListener != null)
                    itemListener.onFilterClick();
                return;
            }

            // With null collections ItemsLoader builds an empty list and ItemsApplier skips
            // setItems, so the rows already shown stay and only the span count, orientation and
            // list mode for the new display mode are applied.
            loadItems(null, null, null, null, null, true, null);
        }
    };

    private PanelSlideListener panelStateListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View view, float v) {

        }

        @Override
        public void onPanelStateChanged(View view, PanelState panelState, PanelState panelState1) {
            // The first state is the previous one; only moves into a resting visible state from
            // anything but HIDDEN reload, because span count and content height depend on whether
            // the panel is EXPANDED.
            if (panelState != PanelState.HIDDEN && (panelState1 == PanelState.COLLAPSED || panelState1 == PanelState.ANCHORED || panelState1 == PanelState.EXPANDED)) {
                loadItems(null, null, null, null, null, false, null);

                if (focusPin != null) {
                    // The search runs over rows already in the adapter, since the reload started
                    // above completes asynchronously.
                    ArrayList<MapObject> items = mainAdapter.getItems();

                    for (int i = 0; i < items.size(); i++) {
                        // Only pin-type rows carry the pin to compare; the first equal one is
                        // scrolled to.
                        if ((items.get(i).type == MapObject.ObjectType.TYPE_NORMAL_PIN || items.get(i).type == MapObject.ObjectType.TYPE_SPEED_CAM_PIN ||
                                items.get(i).type == MapObject.ObjectType.TYPE_AUDIO_GUIDE_PIN || items.get(i).type == MapObject.ObjectType.TYPE_CHECK_IN_PIN) &&
                                focusPin.equals(items.get(i).pin)) {

                            mainList.scrollToPosition(i);
                            break;
                        }
                    }

                    // Cleared even when no row matched, so a stale focus never applies to a later
                    // state change.
                    focusPin = null;
                }
            }
        }
    };

    private MediaSearchAdapter.FilterChangeListener filterListener = new MediaSearchAdapter.FilterChangeListener() {
        @Override
        public void onFilterChanged(ArrayList<DatedNote> notes) {
            Tracker.start();

            ArrayList<String> keywords = new ArrayList<>();
            long startTime = -1;
            long endTime = -1;

            boolean mine = false;
            boolean visible = false;
            boolean today = false;
            boolean activated = false;

            // Fixed notes set the four flags from their selected state; any other selected note is
            // either a date, giving a window from its timestamp to getNextDay, or a keyword. With
            // two selected dates the later one in the list wins, and with none both times stay -1.
            for (DatedNote note : notes) {
                if (note.getText().equals(getResources().getString(R.string.filter_mine_title)))
                    mine = note.isSelected();
                else if (note.getText().equals(getResources().getString(R.string.filter_visible_title)))
                    visible = note.isSelected();
                else if (note.getText().equals(getResources().getString(R.string.fitler_activated_title)))
                    activated = note.isSelected();
                else if (note.getText().equals(getResources().getString(R.string.filter_today_title)))
                    today = note.isSelected();
                else if (note.isSelected()) {
                    if (note.getType().equals(DatedNote.ValueType.TYPE_DATE)) {
                        startTime = note.getTimestamp();
                        endTime = note.getNextDay();
                    } else {
                        keywords.add(note.getText());
                    }
                }
            }

            if (itemListener != null)
                itemListener.onFilterApplied(mine, visible, activated, today, startTime, endTime, keywords);
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Dragging stops title lookups between items; reaching idle starts them again for the
            // rows now on screen.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                cancelThumbnailLoad();
            else if (newState == RecyclerView.SCROLL_STATE_IDLE)
                loadThumbnails();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    private MediaCategoryAdapter.MediaCategoryListener categoryListener = new MediaCategoryAdapter.MediaCategoryListener() {
        @Override
        public void onCategoryClick(MediaCategory category) {
            // Set before the bit check, so a type with no bit is still highlighted although
            // nothing reloads.
            selectedCategory = category.type;

            int newFilter = 0;

            // Maps the tapped type to the same bits as currentFilter; an unmapped type leaves 0
            // and returns below.
            switch (category.type) {
                case TYPE_ROUTE:
                    newFilter = 32;
                    break;
                case TYPE_PHOTO:
                    newFilter = 2;
                    break;
                case TYPE_DRAWING:
                    newFilter = 4;
                    break;
                case TYPE_PIN:
                    newFilter = 8;
                    break;
                case TYPE_POST:
                    newFilter = 16;
                    break;
            }

            if (newFilter == 0)
                return;

            // Tapping the current category scrolls to the top and forgets its saved position, so a
            // later return also starts at the top.
            if (newFilter == currentFilter) {
                mainList.smoothScrollToPosition(0);
                scrollStates.remove(currentFilter);
            } else {
                // remember the scroll position of the category being left
                int key = layoutManager.findFirstVisibleItemPosition();
                int value = 0;

                // The offset is the first child's decorated top in vertical layouts or its left
                // edge in horizontal ones, and stays 0 with no children. Example: if row 12 is
                // first visible and its top sits 40 px above the list, {12, -40} is stored.
                if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL) {
                    if (layoutManager.getChildCount() > 0)
                        value = layoutManager.getDecoratedTop(layoutManager.getChildAt(0));
                } else {
                    if (layoutManager.getChildCount() > 0)
                        value = layoutManager.getDecoratedLeft(layoutManager.getChildAt(0));
                }

                scrollStates.put(currentFilter, new int[] {key, value});
                // Changed before loadItems because ItemsLoader and ItemsApplier read currentFilter
                // to decide what to build and how to lay it out.
                currentFilter = newFilter;

                // Shown until ItemsApplier hides it after the new rows are applied.
                if (progressFrame.getVisibility() != View.VISIBLE)
                    progressFrame.setVisibility(View.VISIBLE);

                // ItemsApplier runs this only when scrolling to a selected row found none, so a
                // selected row takes precedence over the saved position; a category never left
                // before starts at 0.
                loadItems(pins, drawings, routes, posts, users, true, new Runnable() {
                    @Override
                    public void run() {
                        int[] state = scrollStates.get(currentFilter);

                        if (state != null)
                            layoutManager.scrollToPositionWithOffset(state[0], state[1]);
                        else
                            layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                });
            }
        }

        @Override
        public boolean isSelected(MediaCategory category) {
            return selectedCategory.equals(category.type);
        }
    };

    public GroupMediaSlidingUpPanel(Context context) {
        this(context, null);
    }

    public GroupMediaSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the panel layout, makes it both the content and the drag handle and starts with a
     * panel height of 0; in the layout editor it stops there, so no list, adapter or listener gets
     * wired.
     */
    public GroupMediaSlidingUpPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scaler = new ResponsiveScaler(context, 1080, 1920, 0);

        View container = LayoutInflater.from(context).inflate(R.layout.view_group_media_sliding_up, null, false);

        addView(container);
        setDragView(container);
        setPanelHeight(0);

        if (isInEditMode())
            return;

        emptyLayout = (LinearLayout) container.findViewById(R.id.ll_content_empty);
        modeSwitch = (ImageView) container.findViewById(R.id.img_mode_switch);
        emptyImage = (ImageView) container.findViewById(R.id.img_content_empty);
        mainList = (RecyclerView) container.findViewById(R.id.rv_main);
        searchList = (RecyclerView) container.findViewById(R.id.rv_search);
        categoryList = (RecyclerView) container.findViewById(R.id.rv_category);
        emptyText = (TextView) container.findViewById(R.id.txt_content_empty);
        searchButton = (ImageView) container.findViewById(R.id.img_search);
        contentFrame = (FrameLayout) container.findViewById(R.id.fl_content);
        progressFrame = (FrameLayout) container.findViewById(R.id.fl_progress);
        filterButton = (ImageView) container.findViewById(R.id.img_filter);

        // One span to start; ItemsApplier sets the real span count and orientation on the first
        // load.
        layoutManager = new GridLayoutManager(getContext(), 1);
        mainList.setLayoutManager(layoutManager);
        mainList.addOnScrollListener(scrollListener);

        // Rows ask for their selected state through the is...Selected callbacks, so after
        // forwarding an action the adapter is fully refreshed to redraw that state.
        mainAdapter = new MediaListAdapter(scaler, false, new MediaListAdapter.ItemActionListener() {
            @Override
            public void onItemSelect(MapObject item) {
                if (itemListener != null)
                    itemListener.onItemChanged(item);

                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPointMore(PointModel item) {
                showMediaMenu(item);
            }

            @Override
            public void onPointDislike(PointModel item) {

            }

            @Override
            public void onPostClick(Post item) {
                // A missing entry counts as collapsed, so the first tap on a post expands it and
                // the next collapses it.
                Boolean expanded = expandedStates.get(item.getPostId());
                boolean newState = !(expanded != null && expanded);

                expandedStates.put(item.getPostId(), newState);
                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPostMore(Post post) {
                showPostMenu(post);
            }

            @Override
            public void onItemReport(MapObject item) {
                if (itemListener != null)
                    itemListener.onItemSelected(GroupMediaSlidingUpPanel.this, item);
            }

            @Override
            public void onPostFavorite(Post post) {

            }

            @Override
            public void onPostDetailClick(Post post) {
                if (itemListener != null) {
                    itemListener.onPostDetailClick(GroupMediaSlidingUpPanel.this, post);
                }
            }

            @Override
            public void onRouteClick(PullRouteModel item) {
                if (itemListener != null)
                    itemListener.onRouteClick(GroupMediaSlidingUpPanel.this, item);

                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onRouteMore(PullRouteModel item) {
                showPinMenu(item);
            }

            @Override
            public void onDrawingClick(DrawingItem item) {
                if (itemListener != null)
                    itemListener.onDrawingClick(GroupMediaSlidingUpPanel.this, item);

                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawingMore(DrawingItem item) {
                showPhotoMenu(item);
            }

            @Override
            public void onPointClick(PointModel item) {
                if (itemListener != null)
                    itemListener.onPointClick(GroupMediaSlidingUpPanel.this, item);

                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isPostSelected(long id) {
                Boolean expanded = expandedStates.get(id);
                return expanded != null && expanded;
            }

            @Override
            public boolean isRouteSelected(long id) {
                // Route, drawing and point selection come from the listener's isDeletable,
                // isEditable and isSelectable respectively; with no listener nothing shows as
                // selected.
                return itemListener != null && itemListener.isDeletable(id);
            }

            @Override
            public boolean isDrawingSelected(long id) {
                return itemListener != null && itemListener.isEditable(id);
            }

            @Override
            public boolean isPointSelected(long id) {
                return itemListener != null && itemListener.isSelectable(id);
            }

            @Override
            public void onPointPhotoSelect(PointModel pin, CachedFile media) {
                if (itemListener != null)
                    itemListener.onPointPhotoSelect(GroupMediaSlidingUpPanel.this, pin, media);

                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPointPhotoDeselect(PointModel pin, CachedFile media) {
                // Gathers every media row currently in the list, not only the deselected one, each
                // with its pin's description, user id and position.
                ArrayList<MarkerInfo> markers = new ArrayList<>();

                for (MapObject item : mainAdapter.getItems()) {
                    if (item.type == MapObject.ObjectType.TYPE_MEDIA)
                        markers.add(new MarkerInfo(item.media, item.pin.getDescription(), item.pin.getUserId(), item.pin.getLatLng()));
                }

                if (itemListener != null)
                    itemListener.onPointPhotoDeselect(GroupMediaSlidingUpPanel.this, pin, media, markers.toArray(new MarkerInfo[0]));
            }
        });

        mainList.setAdapter(mainAdapter);
        setScrollableView(mainList);

        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getContext());
        searchLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        searchList.setLayoutManager(searchLayoutManager);

        // Four fixed chips; their texts are the keys filterListener and updateFilterStates match
        // on, so they must stay these resource strings.
        searchItems.clear();
        searchItems.add(new DatedNote(getResources().getString(R.string.filter_mine_title), false, true));
        searchItems.add(new DatedNote(getResources().getString(R.string.filter_visible_title), false, true));
        searchItems.add(new DatedNote(getResources().getString(R.string.filter_today_title), false, true));
        searchItems.add(new DatedNote(getResources().getString(R.string.fitler_activated_title), false, false));

        filterAdapter = new MediaSearchAdapter(searchItems, scaler, filterListener);
        searchList.setAdapter(filterAdapter);

        categoryList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Default categories in display order; setCategoryMask can replace this list later.
        categories.clear();

        categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_PHOTO));
        categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_DRAWING));
        categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_PIN));
        categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_POST));
        categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_ROUTE));

        categoryAdapter = new MediaCategoryAdapter(categories, scaler, categoryListener);
        categoryList.setAdapter(categoryAdapter);

        modeSwitch.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
    }

    /**
     * Reverse-geocodes the pin's position to at most one address and returns its admin area
     * followed directly by its locality, with no separator and either part left out when null. It
     * returns an empty string for a null pin, a null position, no result or an IOException.
     * Geocoder.getFromLocation blocks, so this runs only on the thread started by loadThumbnails.
     */
    private String resolveLocation(Context context, PointModel pin) {
        String strAdd = "";

        if (pin != null) {
            LatLng2 point = pin.getLatLng();

            if (point != null) {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);

                    if (addresses != null && addresses.size() > 0) {
                        Address returnedAddress = addresses.get(0);
                        strAdd = "" + (returnedAddress.getAdminArea() != null ? returnedAddress.getAdminArea() : "") + (returnedAddress.getLocality() != null ? returnedAddress.getLocality() : "");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strAdd;
    }

    /**
     * Opens a bottom sheet for a post. Edit and delete work for OWNER or ADMINISTRATOR roles or
     * the post's author; otherwise they are greyed and get no click handler, so taps do nothing.
     * Share works for the author or whenever the group's visibility is not SECRET.
     */
    private void showPostMenu(final Post post) {

        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_post_more_circle, null);
        scaler.scaleTree(contentView);

        dialog.setContentView(contentView);

        TextView txtEdit = (TextView) contentView.findViewById(R.id.txt_edit);
        TextView txtDelete = (TextView) contentView.findViewById(R.id.txt_delete);
        TextView txtShare = (TextView) contentView.findViewById(R.id.txt_share);
        TextView txtCancel = (TextView) contentView.findViewById(R.id.txt_cancel);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        // Stretching the content to the display width makes the bottom sheet span the screen.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        dialog.show();

        // owners, administrators and the author may edit or delete
        boolean canRemove = false;
        MemberRole2 role = group.getRole();

        if (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR || post.getUserId().equals(account.getUserId())) {
            canRemove = true;
        }

        if (canRemove) {
            txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
                        itemListener.onPostEdit(GroupMediaSlidingUpPanel.this, post);

                    dialog.dismiss();
                }
            });

            txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
                        itemListener.onPostDelete(GroupMediaSlidingUpPanel.this, post);
                    dialog.dismiss();
                }
            });
        } else {
            txtEdit.setTextColor(getResources().getColor(R.color.dw_gray5));
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });

        boolean canShare = false;

        // Either condition enables sharing; only a non-author in a SECRET group is refused.
        if (post.getUserId().equals(account.getUserId()))
            canShare = true;

        if (group != null && group.getType() != com.alrivel.doweing.enums.Visibility.SECRET)
            canShare = true;

        if (canShare) {
            txtShare.setVisibility(View.VISIBLE);
            txtShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
                        itemListener.onPostShare(GroupMediaSlidingUpPanel.this, post);

                    dialog.dismiss();
                }
            });
        } else {
            txtShare.setTextColor(getResources().getColor(R.color.dw_gray5));
        }
    }

    /**
     * Opens a bottom sheet for a route, with resend hidden. Edit and delete follow the same
     * role-or-author rule as posts. Share is greyed outright when the route has a parent id and
     * the group is SECRET; otherwise it works for the author or in any non-SECRET group.
     */
    private void showPinMenu(final PullRouteModel mItem) {

        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
        scaler.scaleTree(contentView);

        dialog.setContentView(contentView);

        TextView txtEdit = (TextView) contentView.findViewById(R.id.txt_edit);
        TextView txtReSend = (TextView) contentView.findViewById(R.id.txt_resend);
        TextView txtDelete = (TextView) contentView.findViewById(R.id.txt_delete);
        TextView txtShare = (TextView) contentView.findViewById(R.id.txt_share);
        TextView txtCancel = (TextView) contentView.findViewById(R.id.txt_cancel);

        txtEdit.setVisibility(View.VISIBLE);
        txtReSend.setVisibility(View.GONE);
        txtDelete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        dialog.show();

        // owners, administrators and the author may edit or delete
        boolean canRemove = false;
        MemberRole2 role = group.getRole();

        if (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR || mItem.getUserId().equals(account.getUserId())) {
            canRemove = true;
        }

        if (canRemove) {
            txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
                        itemListener.onRouteEdit(GroupMediaSlidingUpPanel.this, mItem);

                    dialog.dismiss();
                }
            });

            txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
            itemListener.onRouteDelete(GroupMediaSlidingUpPanel.this, mItem);
                    dialog.dismiss();
                }
            });
        } else {
            txtEdit.setTextColor(getResources().getColor(R.color.dw_gray5));
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });

        boolean canShare = false;

        // Example: a route with a parent id in a SECRET group cannot be shared even by its author,
        // while one without a parent id there can be shared by its author only.
        if (mItem.getParentId() != null && group.getType() == com.alrivel.doweing.enums.Visibility.SECRET) {
            txtShare.setTextColor(getResources().getColor(R.color.dw_gray5));
        } else {

            if (mItem.getUserId().longValue() == account.getUserId())
                canShare = true;

            if (group != null && group.getType() != com.alrivel.doweing.enums.Visibility.SECRET)
                canShare = true;

            if (canShare) {
                txtShare.setVisibility(View.VISIBLE);
                txtShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.start();
                        if (itemListener != null)
            itemListener.onRouteShare(GroupMediaSlidingUpPanel.this, mItem);

                        dialog.dismiss();
                    }
                });
            } else {
                txtShare.setTextColor(getResources().getColor(R.color.dw_gray5));
            }
        }
    }

    /**
     * Opens a bottom sheet for a drawing with only delete, share and cancel. Delete follows the
     * role-or-author rule; share depends only on the parent id and group type, not on authorship.
     */
    private void showPhotoMenu(final DrawingItem mItem) {

        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
        scaler.scaleTree(contentView);

        dialog.setContentView(contentView);

        TextView txtEdit = (TextView) contentView.findViewById(R.id.txt_edit);
        TextView txtReSend = (TextView) contentView.findViewById(R.id.txt_resend);
        TextView txtDelete = (TextView) contentView.findViewById(R.id.txt_delete);
        TextView txtShare = (TextView) contentView.findViewById(R.id.txt_share);
        TextView txtCancel = (TextView) contentView.findViewById(R.id.txt_cancel);

        txtEdit.setVisibility(View.GONE);
        txtReSend.setVisibility(View.GONE);
        txtDelete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        dialog.show();

        // owners, administrators and the author may delete
        boolean canRemove = false;
        MemberRole2 role = group.getRole();

        if (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR || mItem.getUserId().equals(account.getUserId())) {
            canRemove = true;
        }

        if (canRemove) {
            txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
            itemListener.onDrawingDelete(GroupMediaSlidingUpPanel.this, mItem);
                    dialog.dismiss();
                }
            });
        } else {
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });

        // Share is refused only when the drawing has a parent id and the group is SECRET.
        if (mItem.getParentId() == null || group.getType() != com.alrivel.doweing.enums.Visibility.SECRET) {
            txtShare.setVisibility(View.VISIBLE);
            txtShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
                        itemListener.onDrawingShare(GroupMediaSlidingUpPanel.this, mItem);

                    dialog.dismiss();
                }
            });
        } else {
            txtShare.setTextColor(getResources().getColor(R.color.dw_gray5));
        }
    }

    /**
     * Opens a bottom sheet for a pin; edit and delete follow the role-or-author rule, and share
     * uses the same parent-id and SECRET test as drawings, written as its inverse.
     */
    private void showMediaMenu(final PointModel mItem) {

        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pin_more_circle, null);
        scaler.scaleTree(contentView);

        dialog.setContentView(contentView);

        TextView txtEdit = (TextView) contentView.findViewById(R.id.txt_edit);
        TextView txtReSend = (TextView) contentView.findViewById(R.id.txt_resend);
        TextView txtDelete = (TextView) contentView.findViewById(R.id.txt_delete);
        TextView txtShare = (TextView) contentView.findViewById(R.id.txt_share);
        TextView txtCancel = (TextView) contentView.findViewById(R.id.txt_cancel);

        txtEdit.setVisibility(View.VISIBLE);
        txtReSend.setVisibility(View.GONE);
        txtDelete.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        dialog.show();

        // owners, administrators and the author may edit or delete
        boolean canRemove = false;
        MemberRole2 role = group.getRole();

        if (role == MemberRole2.OWNER || role == MemberRole2.ADMINISTRATOR || mItem.getUserId().equals(account.getUserId())) {
            canRemove = true;
        }

        if (canRemove) {
            txtEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
            itemListener.onPointEdit(GroupMediaSlidingUpPanel.this, mItem);

                    dialog.dismiss();
                }
            });

            txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
                        itemListener.onPointDelete(GroupMediaSlidingUpPanel.this, mItem);
                    dialog.dismiss();
                }
            });
        } else {
            txtDelete.setTextColor(getResources().getColor(R.color.dw_gray5));
            txtEdit.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });

        if (mItem.getParentId() != null && group.getType() == com.alrivel.doweing.enums.Visibility.SECRET) {
            txtShare.setTextColor(getResources().getColor(R.color.dw_gray5));
        } else {
            txtShare.setVisibility(View.VISIBLE);
            txtShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    if (itemListener != null)
            itemListener.onPointShare(GroupMediaSlidingUpPanel.this, mItem);

                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Presets the fixed chips for a category, then hands states to the chip adapter. For pins,
     * media and posts, visible and today are selected and activated is cleared; for drawings and
     * routes it is the reverse. The notes changed are always those in searchItems, whatever states
     * holds; any other category leaves them untouched.
     */
    void updateFilterStates(ArrayList<DatedNote> states, int category) {
        switch (category) {
            case 8: //pin
            case 2: //media
            case 16: //post
                for (DatedNote note : searchItems) {
                    if (note.getText().equals(getResources().getString(R.string.filter_visible_title)) || note.getText().equals(getResources().getString(R.string.filter_today_title)))
                        note.setSelected(true);
                    else if (note.getText().equals(getResources().getString(R.string.fitler_activated_title)))
                        note.setSelected(false);
                }

                filterAdapter.setItems(states);
                break;
            case 4: //drawing
            case 32: //route
                for (DatedNote note : searchItems) {
                    if (note.getText().equals(getResources().getString(R.string.filter_visible_title)) || note.getText().equals(getResources().getString(R.string.filter_today_title)))
                        note.setSelected(false);
                    else if (note.getText().equals(getResources().getString(R.string.fitler_activated_title)))
                        note.setSelected(true);
                }

                filterAdapter.setItems(states);
                break;
            default:
                filterAdapter.setItems(states);
                break;
        }
    }

    /**
     * Updates the mode icon and the adapter's list and selection modes at once, then rebuilds rows
     * on a worker thread. Null collections produce a layout-only reload; runnable is passed on as
     * the loader's onDone.
     */
    private void loadItems(final Collection<PointModel> pins, final Collection<DrawingItem> drawings, final Collection<PullRouteModel> routes,
                           final Collection<Post> posts, final Collection<UserLocation> users,  final boolean scrollToSelected, final Runnable runnable) {
        Tracker.start();
        modeSwitch.setImageResource(displayMode == 0 ? R.drawable.ic_basic_grid_dk_normal : R.drawable.ic_basic_list_dk_normal);

        mainAdapter.setListMode(displayMode == 0);

        mainAdapter.setSelecting(selectMode);

        // results of older loads are dropped once a newer load has started
        loadId++;
        final int cloneId = loadId;

        // Each call starts a new worker; earlier ones keep running until they notice the changed
        // loadId.
        new RealmWorkerThread(new ItemsLoader(this, pins, cloneId, users, drawings, posts, routes, scrollToSelected, runnable)).start();
    }

    /**
     * Resolves location titles for on-screen rows, only in grid mode and only for normal and
     * audio-guide pins that have no title yet. It returns at once while a previous run is still
     * marked active or when nothing is laid out.
     */
    final void loadThumbnails() {
        if (mainAdapter.getItemCount() == 0 || thumbnailLoading)
            return;

        int fIndex = layoutManager.findFirstVisibleItemPosition();
        int lIndex = layoutManager.findLastVisibleItemPosition();

        if (fIndex == -1 || lIndex == -1)
            return;

        final ArrayList<MapObject> visibleItems = new ArrayList<>();

        for (int i = fIndex; i <= lIndex; i++) {
            MapObject item = mainAdapter.getItem(i);

            if (item != null && !mainAdapter.isListMode() && (item.type == MapObject.ObjectType.TYPE_NORMAL_PIN
                    || item.type == MapObject.ObjectType.TYPE_AUDIO_GUIDE_PIN) && item.title == null)
                visibleItems.add(item);
        }

        // Set before the thread starts, so any call made meanwhile returns at the guard above.
        thumbnailLoading = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                    for (final MapObject item : visibleItems) {
                        // Checked before each lookup, so a cancel takes effect once the current
                        // lookup finishes.
                        if (!thumbnailLoading)
                            return;

                        // Resolved on the background thread, then written into the item and the
                        // row refreshed by posting to the list.
                        final String title = resolveLocation(getContext(), item.pin);

                        mainList.post(new Runnable() {
                            @Override
                            public void run() {
                                item.title = title;
                                // The position is found again on the UI thread because the list
                                // may have been replaced or reordered; if the row is gone the
                                // title is still stored on the item but nothing is refreshed.
                                int position = mainAdapter.getItems().indexOf(item);

                                if (position != -1)
                                    mainAdapter.notifyItemChanged(position);
                            }
                        });
                    }

                // Also reached when the list was empty or cancelled mid-way after the loop ends,
                // so a later idle scroll can start a new run.
                thumbnailLoading = false;
            }
        }).start();
    }

    private void cancelThumbnailLoad() {
        thumbnailLoading = false;
    }

    /**
     * Rebuilds the category bar from the bits in mask, in the fixed order photo, drawing, pin,
     * post, route, and makes the last bit also set in def the current category. Example: mask 14
     * and def 6 show photo, drawing and pin, and drawing (4) ends up current because it is checked
     * after photo. If def shares no bit with mask the current category is kept; no reload happens
     * here.
     */
    public void setCategoryMask(int mask, int def) {
        categories.clear();

        if ((mask & 2) == 2) {
            boolean selected = (def & 2) == 2;
            categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_PHOTO));

            if (selected) {
                currentFilter = 2;
                selectedCategory = MediaCategory.MediaType.TYPE_PHOTO;
            }
        }

        if ((mask & 4) == 4) {
            boolean selected = (def & 4) == 4;
            categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_DRAWING));

            if (selected) {
                currentFilter = 4;
                selectedCategory = MediaCategory.MediaType.TYPE_DRAWING;
            }
        }

        if ((mask & 8) == 8) {
            boolean selected = (def & 8) == 8;
            categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_PIN));

            if (selected) {
                currentFilter = 8;
                selectedCategory = MediaCategory.MediaType.TYPE_PIN;
            }
        }

        if ((mask & 16) == 16) {
            boolean selected = (def & 16) == 16;
            categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_POST));

            if (selected) {
                currentFilter = 16;
                selectedCategory = MediaCategory.MediaType.TYPE_POST;
            }
        }

        if ((mask & 32) == 32) {
            boolean selected = (def & 32) == 32;
            categories.add(new MediaCategory(MediaCategory.MediaType.TYPE_ROUTE));

            if (selected) {
                currentFilter = 32;
                selectedCategory = MediaCategory.MediaType.TYPE_ROUTE;
            }
        }

        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Duplicates are detected by text only, so a chip whose text is already present is ignored.
     */
    public void addFilter(DatedNote filter) {
        for (DatedNote datedNote : searchItems) {
            if (datedNote.getText().equals(filter.getText()))
                return;
        }

        searchItems.add(filter);
        filterAdapter.setItems(searchItems);
    }

    /**
     * Stores the account and copies each collection, so later changes to the caller's collections
     * are not seen, then reloads the current category without scrolling to a selection.
     */
    public void setData(UserItem account, Collection<PointModel> pins, Collection<DrawingItem> drawings, Collection<PullRouteModel> routes,
                        Collection<Post> posts, Collection<UserLocation> users) {
        Tracker.start();

        this.account = account;

        this.pins = new ArrayList<>(pins);
        this.drawings = new ArrayList<>(drawings);
        this.routes = new ArrayList<>(routes);
        this.posts = new ArrayList<>(posts);
        this.users = new ArrayList<>(users);

        // Only the first location whose user id matches the account is given to the adapter as its
        // route.
        for (UserLocation user : this.users) {
            if (user.getUserId() != this.account.getUserId())
                continue;

            if (mainAdapter != null)
                mainAdapter.setRoute(user);

            break;
        }

        loadItems(this.pins, this.drawings, this.routes, this.posts, this.users, false, null);
    }

    /**
     * Removes by equality on the note object, not by its text as addFilter compares.
     */
    public void removeFilter(DatedNote filter) {
        searchItems.remove(filter);
        filterAdapter.setItems(searchItems);
    }

    public void hidePanel() {
        Tracker.start();
        setPanelState(PanelState.HIDDEN);
    }

    public boolean isPanelHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    /**
     * Steps the panel down one level: EXPANDED goes to ANCHORED, ANCHORED or COLLAPSED goes to
     * HIDDEN, and DRAGGING is left alone. It returns true when the panel was in any of those
     * states and false otherwise, such as when already hidden.
     */
    public boolean togglePanelState() {
        Tracker.start();
        switch (getPanelState()) {
            case EXPANDED:
                setPanelState(PanelState.ANCHORED);
                return true;
            case ANCHORED:
            case COLLAPSED:
                setPanelState(PanelState.HIDDEN);
                return true;
            case DRAGGING:
                return true;
            default:
                return false;
        }
    }

    public ArrayList<DatedNote> getSearchItems() {
        return searchItems;
    }

    public void refreshList() {
        Tracker.start();
        // The posts category is skipped, so its expanded rows are not redrawn by this call.
        if (selectedCategory != MediaCategory.MediaType.TYPE_POST)
            mainAdapter.notifyDataSetChanged();
    }

    public void showPanel() {
        Tracker.start();
        // Only reveals a hidden panel, always at the anchor point; other states are left as they
        // are.
        if (getPanelState() == PanelState.HIDDEN)
            setPanelState(PanelState.ANCHORED);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach add and remove the same listener, so a detached panel gets no state
        // callbacks.
        addPanelSlideListener(panelStateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        removePanelSlideListener(panelStateListener);
        super.onDetachedFromWindow();
    }

    /**
     * On a size change, sets the parallax offset to two sevenths of the panel height. Example: a
     * height of 1400 px gives 1400 * 2 / 7 = 400.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            int panelHeight = b - t;

            if (panelHeight != 0) {
                int offset = panelHeight * 2 / 7;

                if (getParallaxOffset() != offset)
                    setParallaxOffset(offset);
            }
        }
    }

    /**
     * Reads back what onSaveInstanceState stored; any other Parcelable goes straight to the
     * superclass.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {

            Bundle bundle = (Bundle) state;

            int newDisplayMode = bundle.getInt("mDisplayMode");
            boolean newSelectMode = bundle.getBoolean("mSelectMode");
            int newFilter = bundle.getInt("mFilter");
            ArrayList<Integer> scrollData = bundle.getIntegerArrayList("mListInstanceState");
            MediaCategory.MediaType newSelectedType = (MediaCategory.MediaType) bundle.getSerializable("mSelectedType");

            // A reload is needed only if display mode or category differ from the current ones; a
            // select mode change alone only updates the field.
            boolean isDirty = newDisplayMode != displayMode || !(newFilter == currentFilter);

            displayMode = newDisplayMode;
            selectMode = newSelectMode;
            currentFilter = newFilter;
            selectedCategory = newSelectedType;
            categoryAdapter.notifyDataSetChanged();

            if (scrollData != null) {
                // Reads the flat list in steps of three: category, position, offset.
                for (int i = 0; i < scrollData.size(); i += 3) {
                    int key = scrollData.get(i);
                    int pos = scrollData.get(i + 1);
                    int offset = scrollData.get(i + 2);

                    scrollStates.put(key, new int[] {pos, offset});
                }
            }

            // The superclass state was nested under this key, so it is unwrapped before the
            // superclass restores it.
            state = bundle.getParcelable("superState");

            super.onRestoreInstanceState(state);

            // Reloads from the collections already held, after the superclass has restored the
            // panel state that ItemsApplier's layout depends on.
            if (isDirty)
                loadItems(pins, drawings, routes, posts, users, false, null);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Wraps the superclass state in a Bundle together with display mode, select mode, category
     * bit, selected type and the saved scroll positions.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        bundle.putInt("mDisplayMode", displayMode);
        bundle.putBoolean("mSelectMode", selectMode);
        bundle.putInt("mFilter", currentFilter);
        bundle.putSerializable("mSelectedType", selectedCategory);

        // stored as flat triples: category, position, offset
        ArrayList<Integer> scrollData = new ArrayList<>();

        // SparseArray iterates keys in ascending order. Example: {8: [12, -40], 2: [0, 0]} is
        // written as 2, 0, 0, 8, 12, -40.
        for (int i = 0; i < scrollStates.size(); i++) {
            int key = scrollStates.keyAt(i);
            int[] scrollState = scrollStates.valueAt(i);

            scrollData.add(key);
            scrollData.add(scrollState[0]);
            scrollData.add(scrollState[1]);
        }

        bundle.putIntegerArrayList("mListInstanceState", scrollData);

        return bundle;
    }

    /**
     * Uses one value as both mask and default. Example: 8 shows only the pin category and makes it
     * current; a value with several bits makes the highest one current.
     */
    public void setDisplayFilter(int filter) {
        setCategoryMask(filter, filter);
    }

    public void setFocusPin(PointModel pin) {
        focusPin = pin;
    }

    public void setGroup(Group mGroup) {
        this.group = mGroup;
    }

    public void setListener(Listener listener) {
        this.itemListener = listener;
    }

    /**
     * Takes effect on the next load; rows already shown keep their order.
     */
    public void setOrderItemsEnabled(boolean value) {
        sortEnabled = value;
    }

    /**
     * The adapter may not exist yet during construction, hence the null check; a change is redrawn
     * at once without reloading.
     */
    public void setSelectMode(boolean value) {
        selectMode = value;

        if (mainAdapter != null) {
            mainAdapter.setSelecting(selectMode);
            mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks for everything the panel cannot handle itself: menu actions, row taps, search and
     * filter requests, applied filters and the selected-state queries rows use to draw themselves.
     */
    public interface Listener {
        void onPointDelete(GroupMediaSlidingUpPanel slidingUpPanel,PointModel mItem);
        void onPointShare(GroupMediaSlidingUpPanel slidingUpPanel,PointModel mItem);
        void onPointEdit(GroupMediaSlidingUpPanel slidingUpPanel,PointModel mItem);
        void onPostDelete(GroupMediaSlidingUpPanel slidingUpPanel,Post mPost);
        void onPostShare(GroupMediaSlidingUpPanel slidingUpPanel,Post mPost);
        void onPostEdit(GroupMediaSlidingUpPanel slidingUpPanel,Post mPost);
        void onPostDetailClick(GroupMediaSlidingUpPanel slidingUpPanel, Post item);

        void onItemChanged(MapObject obj);
        void onItemSelected(GroupMediaSlidingUpPanel slidingUpPanel,MapObject obj);

        void onSearchClick();
        void onFilterClick();

        void onRouteDelete(GroupMediaSlidingUpPanel slidingUpPanel,PullRouteModel mItem);
        void onRouteEdit(GroupMediaSlidingUpPanel slidingUpPanel,PullRouteModel mItem);
        void onRouteShare(GroupMediaSlidingUpPanel slidingUpPanel,PullRouteModel mItem);
        void onRouteClick(GroupMediaSlidingUpPanel slidingUpPanel,PullRouteModel mItem);

        void onDrawingShare(GroupMediaSlidingUpPanel slidingUpPanel, DrawingItem item);
        void onDrawingDelete(GroupMediaSlidingUpPanel slidingUpPanel,DrawingItem item);
        void onDrawingClick(GroupMediaSlidingUpPanel slidingUpPanel,DrawingItem item);
        
        void onPointClick(GroupMediaSlidingUpPanel slidingUpPanel,PointModel mItem);
        void onPointPhotoSelect(GroupMediaSlidingUpPanel slidingUpPanel, PointModel pin, CachedFile media);
        void onPointPhotoDeselect(GroupMediaSlidingUpPanel slidingUpPanel, PointModel pin, CachedFile media, MarkerInfo[] markers);

        void onFilterApplied(boolean mine, boolean visible, boolean activated, boolean today, long startTime, long endTime, ArrayList<String> keywords);

        boolean isSelectable(long id);
        boolean isDeletable(long id);
        boolean isEditable(long id);
    }
}
