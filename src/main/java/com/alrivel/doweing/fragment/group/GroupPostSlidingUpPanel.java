/*
 * A sliding-up panel that shows one group post: a cover image with hide and more buttons sits
 * above a RecyclerView whose first row is an inflated header (title, date, author, action row),
 * followed by rows built from the post's content blocks and, for members with a role, its
 * comments. showPost stores the post and members, and refreshPost renders the header and list and
 * measures the collapsed height. showPost also fetches the post again through PostService, which
 * triggers a second refresh. While the list scrolls, two PopupWindows stand in for the title bar
 * and the action row once those rows leave the screen; panel state changes toggle the floating
 * buttons and popups. User actions are forwarded to a PostActionListener, and stateChanged records
 * whether the list position is worth saving.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.adapter.CommentEntry;
import com.alrivel.doweing.fragment.group.adapter.DetailItem;
import com.alrivel.doweing.fragment.group.adapter.GroupDetailAdapter;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.ErrorDetail;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.AttachmentNotifier;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNCropImageView;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class GroupPostSlidingUpPanel extends SlidingUpPanel {

    /**
     * Callbacks through which the panel hands edits, deletions, comment submissions, link taps and
     * map-object taps to its host; the panel itself does not change the post.
     */
    public interface PostActionListener {
        void onEditPost(GroupPostSlidingUpPanel panel, Post post);
        void onDeletePost(GroupPostSlidingUpPanel panel, Post post);
        /**
         * Its return value is passed back unchanged as the adapter's onCommentSubmit result.
         */
        boolean onLinkClicked(GroupPostSlidingUpPanel panel, Post post, String url);
        /**
         * groupId and userId come from the displayed post (its group and its author), not from the
         * member who writes the comment.
         */
        void onCommentSubmitted(GroupPostSlidingUpPanel panel, long groupId, long userId, CachedFile[] files, CachedFile text);
        void onPointCommentSubmitted(GroupPostSlidingUpPanel panel, PointModel point, CachedFile[] files, CachedFile text);

        void onRouteClicked(Post post, PullRouteModel route);
        void onDrawingClicked(Post post, DrawingItem drawing);
        void onPointClicked(Post post, PointModel point);
        void onMapClicked(Post post);
    }

    /**
     * Null until setListener is called; every call through it is null-checked, so actions are
     * dropped without a listener.
     */
    private PostActionListener listener;

    public GroupPostSlidingUpPanel(Context context) {
        this(context, null);
    }

    public GroupPostSlidingUpPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupPostSlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The same scaler is applied to every view tree this panel builds or inflates: the cover
        // header, the list header, both popups and the more dialog.
        designScaler = new ResponsiveScaler(context, 1080, 1920, 0);

        // init views
        View layout = buildHeader(context);
        // buildHeader runs here, before setGroup can have been called, so group is still null and
        // isReadOnly() returns false inside it; the more button is therefore always added.
        designScaler.scaleTree(layout);
        addView(layout);

        contentContainer = new FrameLayout(context);
        contentContainer.setBackgroundResource(R.color.dw_gray7);
        recyclerView = new RecyclerView(context);
        contentContainer.addView(recyclerView);
        // After addView the RecyclerView carries the FrameLayout's default params; they are copied
        // so only the bottom margin changes, and the 162 is applied as given because
        // contentContainer is never passed to designScaler.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(recyclerView.getLayoutParams());
        lp.bottomMargin = 162;
        recyclerView.setLayoutParams(lp);
        addView(contentContainer);

        // Drags start on the content container, and the superclass is told which view scrolls so
        // that list scrolling and panel dragging can be told apart.
        setDragView(contentContainer);
        setScrollableView(recyclerView);

        // headerView is not added to this layout; the adapter shows it as its first row through
        // getMainLayout. It is measured unattached so the collapsed height is known before layout.
        headerView = LayoutInflater.from(context).inflate(R.layout.adapter_group_post_sliding_up_item1, null, false);
        headerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        collapseView = headerView.findViewById(R.id.collapse_view);
        setPanelHeight(collapseView.getMeasuredHeight());

        // In the layout editor the constructor stops here, so bindViews never runs, adapter stays
        // null and adapterItems stays empty.
        if (isInEditMode()) {
            return;
        }
        // bindViews reads headerView and collapseView, so those fields must be assigned before
        // this call.
        bindViews(headerView);

        // init adapter
        adapter = new GroupDetailAdapter(adapterItems, designScaler);
        layoutManager = new LinearLayoutManager(context);
        adapter.setListener(adapterListener);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The main-layout item must sit at index 0: setPostContent reads adapterItems.get(0) and
        // keeps it across rebuilds.
        adapterItems.add(DetailItem.createMainLayout());
    }

    /**
     * Builds the cover strip: a centre-cropped cover image with a hide button at the top left and
     * a more button at the top right, each a 115 by 115 circle inset by 46.
     */
    private View buildHeader(Context context) {
        FrameLayout layout = new FrameLayout(context);

        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImage.setImageResource(R.drawable.post_cover_place_holder);

        hideContainer = new FrameLayout(context);
        ImageView hideIcon = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(115, 115, Gravity.START | Gravity.TOP);
        lp.leftMargin = 46;
        lp.topMargin = 46;
        hideContainer.setLayoutParams(lp);
        hideIcon.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        hideContainer.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        hideIcon.setImageResource(R.drawable.ic_basic_arrow_down_dk_normal);
        hideContainer.addView(hideIcon);

        moreContainer = new FrameLayout(context);
        ImageView moreIconView = new ImageView(context);
        lp = new FrameLayout.LayoutParams(115, 115, Gravity.END | Gravity.TOP);
        lp.rightMargin = 46;
        lp.topMargin = 46;
        moreContainer.setLayoutParams(lp);
        moreIconView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        moreContainer.setBackgroundResource(R.drawable.circle_dw_gray1_op50);
        moreIconView.setImageResource(R.drawable.ic_basic_more_dk_normal);
        moreContainer.addView(moreIconView);

        layout.addView(coverImage);
        layout.addView(hideContainer);
        if (!isReadOnly()) {
            layout.addView(moreContainer);
        }

        hideContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
            }
        });
        moreContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog();
            }
        });
        return layout;
    }

    /**
     * Resolves the header row's views, wires its buttons, hides the features this panel does not
     * offer, then measures the header again to set the collapsed height.
     */
    private void bindViews(View layout) {
        functionLayout = layout.findViewById(R.id.ll_function);
        titleView = (TextView) layout.findViewById(R.id.tv_title);
        dateView = (TextView) layout.findViewById(R.id.tv_creation_date);
        tagView = (TextView) layout.findViewById(R.id.tv_tag);
        ownerNameView = (TextView) layout.findViewById(R.id.tv_owner_name);
        ownerRegionView = (TextView) layout.findViewById(R.id.tv_owner_region);
        infoLayout = (LinearLayout) layout.findViewById(R.id.ll_info);
        ratingLayout = (LinearLayout) layout.findViewById(R.id.ll_rating_info);
        avatarView = (FNCropImageView) layout.findViewById(R.id.iv_avatar);

        favoriteIcon = (ImageView) layout.findViewById(R.id.img_favorite);
        moreIcon = (ImageView) layout.findViewById(R.id.img_more);

        favoriteButton = (FrameLayout) layout.findViewById(R.id.fl_favorite);
        commentButton = (FrameLayout) layout.findViewById(R.id.fl_comment);
        shareButton = (FrameLayout) layout.findViewById(R.id.fl_share);
        mapButton = (FrameLayout) layout.findViewById(R.id.fl_map);
        topButton = (FrameLayout) layout.findViewById(R.id.fl_top);

        avatarView.setCircleCrop(0.5f, 0.5f, 0.5f, Path.Direction.CW);

        // A tap on the collapsed strip is forwarded as a click on contentContainer, so it is
        // handled by whatever click handling that container has.
        collapseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentContainer.callOnClick();
            }});

        // In read-only mode the comment button is hidden rather than left without a listener.
        if (isReadOnly()) {
            commentButton.setVisibility(GONE);
        } else {
            commentButton.setOnClickListener(clickListener);
        }

        moreIcon.setOnClickListener(clickListener);
        mapButton.setOnClickListener(clickListener);
        topButton.setOnClickListener(clickListener);

        // Favorite, share, tag, info and rating are always hidden here; showFunctionPopup hides
        // favorite and share as well, so the header and its popup copy stay alike.
        dateView.setVisibility(VISIBLE);
        tagView.setVisibility(GONE);
        infoLayout.setVisibility(GONE);
        ratingLayout.setVisibility(GONE);
        favoriteIcon.setVisibility(GONE);
        favoriteButton.setVisibility(GONE);
        shareButton.setVisibility(GONE);

        // Measured again because the visibility changes above can change the collapsed height set
        // in the constructor.
        headerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setPanelHeight(collapseView.getMeasuredHeight());

        designScaler.scaleTree(layout);
    }

    /**
     * Passes a saved bundle to the adapter's map state; adapter is null in edit mode, so this
     * needs a normally constructed panel.
     */
    public void restoreAdapterState(Bundle bundle) {
        adapter.setMapState(bundle);
    }

    /**
     * Number of comment rows shown inline; later comments are reached through the more button.
     */
    private static final int MAX_COMMENT_ITEMS = 10;
    private static final String STATE_KEY = "superState";
    private static final String RV_LAYOUT_MANAGER_KEY = "recyclerViewState";
    /**
     * Saved as -999 when no position was kept; restore ignores any value that is not positive.
     */
    private static final String SCROLL_POSITION_KEY = "scrollYPosition";

    private Post post;
    private Collection<UserLocation> members;
    private Group group;
    private UserLocation userMember;

    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    private ResponsiveScaler designScaler;
    private FrameLayout contentContainer;
    private RecyclerView recyclerView;
    private View headerView;
    private View collapseView;
    private TextView titleView;
    private LinearLayout infoLayout;
    private LinearLayout ratingLayout;
    private TextView dateView;
    private TextView tagView;
    private TextView ownerNameView;
    private TextView ownerRegionView;
    private FNCropImageView avatarView;
    private ImageView favoriteIcon;
    private ImageView moreIcon;
    private FrameLayout favoriteButton;
    private FrameLayout commentButton;
    private FrameLayout shareButton;
    private FrameLayout mapButton;
    private FrameLayout topButton;
    private View functionLayout;
    private PopupWindow actionPopup;
    private PopupWindow functionPopup;
    private GroupDetailAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageView coverImage;
    private FrameLayout hideContainer;
    private FrameLayout moreContainer;

    /**
     * Every comment that matched a member, including those beyond MAX_COMMENT_ITEMS, in display
     * order; handed whole to PinCommentFragment by the more button.
     */
    private ArrayList<CommentEntry> postItems = new ArrayList<>();
    /**
     * Backing list of the adapter, shared by reference; any change must be followed by a notify
     * call on the adapter.
     */
    private ArrayList<DetailItem> adapterItems = new ArrayList<>();
    /**
     * Running vertical scroll distance of the list in pixels, kept by summing scroll deltas rather
     * than read from the list.
     */
    private int scrollOffset = 0;
    /**
     * Set when the user leaves the panel for an action (map, route, drawing, pin, comment, edit,
     * more list); only then does onSaveInstanceState keep the list position.
     */
    private boolean stateChanged = false;
    private boolean titleOutOfView = false;
    private boolean functionOutOfView = false;
    /**
     * True while the comment input is being touched; the scroll listener keeps the function popup
     * closed during that time.
     */
    private boolean touchActive = false;

    /**
     * Rebuilds every row after the header from the post's blocks and comments; the header row is
     * kept as is and the adapter is refreshed once at the end.
     */
    public void setPostContent(Post post, Collection<UserLocation> members) {
        Tracker.start();

        if (post == null)
            return;

        // Throws if adapterItems is empty, which happens only when the constructor stopped early
        // in edit mode.
        DetailItem item1 = adapterItems.get(0);

        postItems.clear();
        adapterItems.clear();
        adapterItems.add(item1);

        // Each block type adds exactly one row; a type with no case here adds none.
        for (ContentWrapper block : post.getBlocks()) {
            switch (block.getType()) {
                case TITLE: {
                    String value = block.getValue();
                    adapterItems.add(DetailItem.createTitle(value));
                    break;
                }
                case ARRAY: {
                    // collect the picture blocks of the array into one photo item
                    ArrayList<Picture> attachmentList = new ArrayList<>();
                    ArrayList<ContentWrapper> items = block.getValue();
                    for (ContentWrapper item : items) {
                        if (item.getValue() instanceof Picture) {
                            Picture photo = item.getValue();
                            attachmentList.add(photo);
                        }
                    }
                    // An array with no Picture entries still adds a photos row, with an empty
                    // list.
                    adapterItems.add(DetailItem.createPhotos(attachmentList));
                    break;
                }
                case ERROR: {
                    ErrorDetail errorDetail = block.getValue();
                    adapterItems.add(DetailItem.createError(errorDetail));
                    break;
                }
                case BODY: {
                    String value = block.getValue();
                    adapterItems.add(DetailItem.createBody(value));
                    break;
                }
                case POINT: {
                    PointModel value = block.getValue();
                    adapterItems.add(DetailItem.createPin(value));
                    break;
                }
                case ROUTE: {
                    PullRouteModel value = block.getValue();
                    adapterItems.add(DetailItem.createRoute(value));
                    break;
                }
                case DRAWING: {
                    DrawingItem value = block.getValue();
                    adapterItems.add(DetailItem.createDrawing(value));
                    break;
                }
            }
        }

        // Read-only viewers get neither the add-comment row nor any comment rows.
        if (!isReadOnly()) {
            // comments
            ArrayList<CommentItem> comments = post.getComments();
            // Sorts the list returned by getComments() by created time, newest first.
            Collections.sort(comments, new Comparator<CommentItem>() {
                @Override
                public int compare(CommentItem o1, CommentItem o2) {
                    return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
                }
            });
            adapterItems.add(DetailItem.createAddComment(userMember));
            int numComments = 0;
            for (CommentItem comment : comments) {
                DetailItem commentItem = null;
                // A comment becomes a row only if its author is among members and it is not a
                // CheckInComment; unmatched comments are skipped and do not count toward the
                // limit. Requires members to be non-null whenever comments exist.
                for (UserLocation member : members) {
                    if (member.getUserId() == comment.getUserId() && !(comment instanceof CheckInComment)) {
                        postItems.add(new CommentEntry(member, comment));
                        commentItem = DetailItem.createComment(comment, member);
                        break;
                    }
                }
                // With 14 matching comments: numComments 0 to 9 add ten comment rows, 10 adds the
                // more button, 11 to 13 add nothing, and postItems holds all 14.
                if (commentItem != null) {
                    if (numComments < MAX_COMMENT_ITEMS) {
                        adapterItems.add(commentItem);
                    }
                    else if (numComments == MAX_COMMENT_ITEMS) {
                        adapterItems.add(DetailItem.createMoreButton());
                    }
                    numComments++;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the header from the post and the author's member entry: cover image, avatar, title,
     * date, name and region.
     */
    public void updateHeader(Post post, Collection<UserLocation> members) {
        Tracker.start();

        if (post == null)
            return;

        Picture authorPicture = null;
        String name = "";
        String region = "";
        if (members != null) {
            // The loop does not stop at the first match, so if several members share the author's
            // id the last one wins; with null members the name and region stay empty.
            for (UserItem m : members) {
                if (post.getUserId() == m.getUserId()) {
                    authorPicture = m.getPicture();
                    name = m.getDisplayName();
                    region = m.getRegionName(getContext());
                }
            }
        }
        // The placeholder is used both when the post has no picture and when the image loader
        // reports that it could not display it.
        if (post.getPicture() == null || !imageLoader.displayImage(post.getPicture(), coverImage)) {
            coverImage.setImageResource(R.drawable.post_cover_place_holder);
        }
        boolean isValidPhoto = false;
        if (authorPicture != null) {
            isValidPhoto = imageLoader.displayImage(authorPicture, avatarView);
        }
        if (!isValidPhoto) {
            avatarView.setImageResource(R.drawable.group_avatar_guest);
        }
        titleView.setText(post.getTitle());
        // Uses the post's updated time, not its creation time, printed as year-month-day.
        dateView.setText(TimeFormatter.formatMillis(post.getUpdatedTime(), "yyyy-MM-dd"));
        ownerNameView.setText(name);
        ownerRegionView.setText(region);
    }

    /**
     * Matches the floating buttons to the panel state: collapsed shows the small more icon in the
     * header, anchored and expanded show the hide and more circles instead. Other states leave
     * everything unchanged.
     */
    private void updateControls() {
        if (getPanelState() == PanelState.COLLAPSED) {
            titleOutOfView = false;
            dismissActionPopup(true);
            moreIcon.setVisibility(VISIBLE);
            hideContainer.setVisibility(GONE);
            moreContainer.setVisibility(GONE);
        }
        else if (getPanelState() == PanelState.ANCHORED) {
            // Collapsing or anchoring clears titleOutOfView and closes the title popup; expanded
            // keeps both, since there the list can scroll the title away.
            titleOutOfView = false;
            dismissActionPopup(true);
            moreIcon.setVisibility(INVISIBLE);
            hideContainer.setVisibility(VISIBLE);
            moreContainer.setVisibility(VISIBLE);
        }
        else if (getPanelState() == PanelState.EXPANDED) {
            moreIcon.setVisibility(INVISIBLE);
            hideContainer.setVisibility(VISIBLE);
            moreContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the function popup without animation when the action row is off screen, otherwise
     * removes it, so the popup follows functionOutOfView.
     */
    private void dismissPopups() {
        if (functionOutOfView) {
            showFunctionPopup(false);
        }
        else {
            dismissFunctionPopup(false);
        }
    }

    public void showPostCollapsed(Post post, Collection<UserLocation> members) {
        showPost(post, members, PanelState.COLLAPSED);
    }

    public void showPostAnchored(Post post, Collection<UserLocation> members) {
        showPost(post, members, PanelState.ANCHORED);
        // A zero panel height overrides the height just measured by showPost; if the pushPost
        // callback later succeeds, refreshPost restores the measured height.
        setPanelHeight(0);
    }

    public void showPostExpanded(Post post, Collection<UserLocation> members) {
        showPost(post, members, PanelState.EXPANDED);
    }

    /**
     * Renders the given post at once, opens the panel to dstState only if it is hidden (a visible
     * panel keeps its state), and asks PostService for the post again to render a second time.
     */
    private void showPost(Post post, Collection<UserLocation> members, PanelState dstState) {
        Tracker.start();
        // Both arguments are required; a null post or member list leaves the panel and its stored
        // post unchanged.
        if (post == null || members == null)
            return;

        this.post = post;
        this.members = members;

        refreshPost();

        boolean isHidden = getPanelState() == PanelState.HIDDEN;
        if (isHidden) {
            setPanelState(dstState);
        }

        PostService.pushPost(post, new AttachmentNotifier() {
            @Override
            public void onDataReady(ApiError error, Post data) {
                // On error the first render stays as it is.
                if (error != null)
                    return;

                // The callback ignores its data argument and renders whatever this.post holds when
                // it runs, which is a later post if showPost was called again in between.
                refreshPost();
            }
        });
    }

    /**
     * Header first, then list, then the collapsed height; the height is measured from collapseView
     * after the header text is set, since the title length can change it.
     */
    private void refreshPost() {
        updateHeader(post, members);
        setPostContent(post, members);

        collapseView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setPanelHeight(collapseView.getMeasuredHeight());
    }

    public void hidePanel() {
        Tracker.start();
        // Popups are closed without animation before hiding so they do not stay on screen over a
        // hidden panel.
        dismissActionPopup(false);
        dismissFunctionPopup(false);
        setPanelState(PanelState.HIDDEN);
    }

    public boolean isExpanded() {
        return getPanelState() == PanelState.EXPANDED;
    }

    public boolean isHidden() {
        return getPanelState() == PanelState.HIDDEN;
    }

    public Post getCurrentPost() {
        return post;
    }

    /**
     * Returns true when the back press was consumed: first by scrolling a scrolled list to the
     * top, then by stepping the panel down one state at a time until it is hidden.
     */
    public boolean handleBackPressed() {
        Tracker.start();
        // a scrolled list goes back to the top first
        if (scrollOffset > 10) {
            recyclerView.smoothScrollToPosition(0);
            scrollOffset = 0;
            return true;
        }

        switch (getPanelState()) {
            case EXPANDED: {
                setPanelState(PanelState.ANCHORED);
                return true;
            }
            case ANCHORED: {
                setPanelState(PanelState.COLLAPSED);
                return true;
            }
            case COLLAPSED: {
                hidePanel();
                return true;
            }
            // A press while dragging is swallowed without changing state.
            case DRAGGING: {
                return true;
            }
            default: {
                // For a hidden panel the press is left to the caller.
                return false;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are added on attach and removed on detach, so repeated attach cycles do not
        // stack them.
        addPanelSlideListener(panelStateListener);
        recyclerView.addOnScrollListener(scrollListener);

        // Restores the popups the flags call for, since onDetachedFromWindow dismissed them.
        if (titleOutOfView) {
            showActionPopup(false);
        }
        dismissPopups();
        updateControls();
    }

    @Override
    protected void onDetachedFromWindow() {
        removePanelSlideListener(panelStateListener);
        recyclerView.removeOnScrollListener(scrollListener);

        // PopupWindows are shown against contentContainer's window, so they are dismissed before
        // the view leaves that window.
        dismissActionPopup(false);
        dismissFunctionPopup(false);

        super.onDetachedFromWindow();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle produced by onSaveInstanceState is unpacked; any other state goes to the
        // superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            Parcelable layoutState = bundle.getParcelable(RV_LAYOUT_MANAGER_KEY);
            int scrollPosition = bundle.getInt(SCROLL_POSITION_KEY);
            if (layoutState != null && recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
            }

            // Skips the -999 marker and zero, so scrollOffset keeps its current value unless a
            // real position was saved.
            if (scrollPosition > 0) {
                scrollOffset = scrollPosition;
            }

            // The superclass gets back exactly the state it produced in onSaveInstanceState.
            state = bundle.getParcelable(STATE_KEY);
        }

        super.onRestoreInstanceState(state);

        // Posted rather than run inline, so updateControls runs from the message queue after this
        // restore call returns.
        post(new Runnable() {
            @Override
            public void run() {
                updateControls();
            }
        });
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable( STATE_KEY, super.onSaveInstanceState());
        int scrollPosition = -999;

        // The list position is kept only after the user left through an action; the flag is then
        // cleared, so the next save without a new action stores nothing. Example: tapping the map
        // sets the flag, the save keeps position and offset, and a second save writes null and
        // -999.
        if (recyclerView.getLayoutManager() != null && stateChanged) {
            stateChanged = false;
            bundle.putParcelable(RV_LAYOUT_MANAGER_KEY, recyclerView.getLayoutManager().onSaveInstanceState());
            scrollPosition = scrollOffset;
        }
        else {
            bundle.putParcelable(RV_LAYOUT_MANAGER_KEY, null);
        }

        bundle.putInt(SCROLL_POSITION_KEY, scrollPosition);
        return bundle;
    }

    /**
     * A user with no role in the group (a public channel seen from outside) only reads: no
     * check-in, comments or item actions.
     */
    private boolean isReadOnly() {
        // Returns false while group is null, so a panel without a group behaves as writable.
        return group != null && group.getRole() == MemberRole2.EMPTY;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    public void setUserMember(UserLocation member) {
        this.userMember = member;
    }

    /**
     * One handler for the header buttons, the action popup and the function popup; it tells them
     * apart by view id, so popup and header ids map to the same action.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fl_comment:
                case R.id.fl_popup_comment: {
                    // The panel expands first so there is room to scroll to the comment entry.
                    if (getPanelState() != PanelState.EXPANDED) {
                        setPanelState(PanelState.EXPANDED);
                    }
                    // Scrolls to the first add-comment row; in read-only mode there is none and
                    // the loop ends without scrolling.
                    for (int index = 0; index < adapterItems.size(); index++) {
                        DetailItem item = adapterItems.get(index);
                        if (item.type == DetailItem.DetailItemType.TYPE_ADD_COMMENT) {
                            recyclerView.smoothScrollToPosition(index);
                            break;
                        }
                    }
                    dismissPopups();
                    break;
                }

                case R.id.fl_map: {
                    stateChanged = true;
                    if (listener != null)
                        listener.onMapClicked(post);
                    break;
                }

                case R.id.fl_top:
                    recyclerView.smoothScrollToPosition(0);
                    break;

                case R.id.iv_hide:
                    hidePanel();
                    break;

                case R.id.img_close:
                    dismissPopups();
                    break;

                case R.id.img_more:
                case R.id.iv_more:
                    showMoreDialog();
                    break;
            }
        }
    };

    /**
     * Connects the adapter's row events to this panel: it supplies the header row, forwards
     * map-object taps and comment submissions to the listener, and tracks typing focus.
     */
    private GroupDetailAdapter.GroupDetailListener adapterListener = new GroupDetailAdapter.GroupDetailListener() {
        @Override
        public View getMainLayout(ViewGroup parent) {
            // The adapter always receives this one header instance, so the views bound in
            // bindViews are the ones on screen.
            return headerView;
        }

        @Override
        public void onMoreClicked() {
            stateChanged = true;
            PinCommentFragment.show(postItems, false);
        }

        @Override
        public void onRouteClicked(PullRouteModel route) {
            stateChanged = true;
            if (listener != null)
                listener.onRouteClicked(post, route);
        }

        @Override
        public void onDrawingClicked(DrawingItem drawing) {
            stateChanged = true;
            if (listener != null)
                listener.onDrawingClicked(post, drawing);
        }

        @Override
        public void onPinClicked(PointModel point) {
            stateChanged = true;
            if (listener != null)
                listener.onPointClicked(post, point);
        }

        @Override
        public void onPinPhotoClicked(PointModel point, ArrayList<CachedFile> photos, CachedFile text) {
            // Read-only viewers cannot submit; the call returns before stateChanged or the popups
            // are touched.
            if (isReadOnly()) {
                return;
            }
            stateChanged = true;

            // Both popups are closed without animation before the host takes over.
            dismissActionPopup(false);
            dismissFunctionPopup(false);
            if (listener != null)
                listener.onPointCommentSubmitted(GroupPostSlidingUpPanel.this, point, photos.toArray(new CachedFile[0]), text);
        }

        @Override
        public void onPhotoClicked(ArrayList<CachedFile> photos, CachedFile text) {
            if (isReadOnly()) {
                return;
            }
            stateChanged = true;

            dismissActionPopup(false);
            dismissFunctionPopup(false);
            if (listener != null)
                listener.onCommentSubmitted(GroupPostSlidingUpPanel.this, post.getGroupId(), post.getUserId(), photos.toArray(new CachedFile[0]), text);
        }

        @Override
        public void onCommentFocusChanged(View view, boolean isTouched) {
            // While typing the function popup is closed; when focus leaves it is shown or removed
            // according to functionOutOfView.
            touchActive = isTouched;
            if (isTouched) {
                dismissFunctionPopup(false);
            }
            else {
                dismissPopups();
            }
        }

        @Override
        public boolean onCommentSubmit(String url) {
            if (listener != null) {
                return listener.onLinkClicked(GroupPostSlidingUpPanel.this, post, url);
            }
            return false;
        }
    };

    /**
     * Shows a title bar at the top of the window when the header title has scrolled away; it is
     * built again on each show and reads post, so post must be set.
     */
    private void showActionPopup(boolean animated) {
        if (actionPopup != null && actionPopup.isShowing()) {
            return;
        }

        View layout = LayoutInflater.from(getContext())
                .inflate(R.layout.adapter_popup_post_actionbar_item, null);
        // Created non-focusable so the panel underneath keeps input focus.
        actionPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        actionPopup.setAnimationStyle(animated? R.style.fade_in_fade_out_animation : 0);
        actionPopup.showAtLocation(contentContainer, Gravity.TOP, 0, 0);
        actionPopup.setOutsideTouchable(true);

        TextView title = (TextView) layout.findViewById(R.id.tv_title);
        title.setText(post.getTitle());
        if (isReadOnly()) {
            layout.findViewById(R.id.iv_more).setVisibility(GONE);
        }
        else {
            layout.findViewById(R.id.iv_more).setOnClickListener(clickListener);
        }
        layout.findViewById(R.id.iv_hide).setOnClickListener(clickListener);

        // Scaled after it is shown, so sizes apply on the next layout of the popup.
        designScaler.scaleTree(layout);
    }

    private void dismissActionPopup(boolean animated) {
        if (actionPopup == null) {
            return;
        }

        // The animation style is set before dismiss so it decides how the popup leaves; the field
        // is then nulled so the next show builds a fresh popup.
        actionPopup.setAnimationStyle(animated? R.style.fade_in_fade_out_animation : 0);
        actionPopup.dismiss();
        actionPopup = null;
    }

    /**
     * Bottom counterpart of showActionPopup, standing in for the header's action row while that
     * row is off screen; it carries map, top and, for members with a role, comment buttons.
     */
    private void showFunctionPopup(boolean animated) {
        if (functionPopup != null && functionPopup.isShowing()) {
            return;
        }

        View layout = LayoutInflater.from(getContext())
                .inflate(R.layout.adapter_popup_post_function_item, null);
        functionPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        functionPopup.setAnimationStyle(animated? R.style.fade_in_fade_out_animation : 0);
        functionPopup.showAtLocation(contentContainer, Gravity.BOTTOM, 0, 0);
        functionPopup.setOutsideTouchable(true);

        if (isReadOnly()) {
            layout.findViewById(R.id.fl_popup_comment).setVisibility(GONE);
        }
        else {
            layout.findViewById(R.id.fl_popup_comment).setOnClickListener(clickListener);
        }

        layout.findViewById(R.id.fl_map).setOnClickListener(clickListener);
        layout.findViewById(R.id.fl_top).setOnClickListener(clickListener);

        layout.findViewById(R.id.fl_favorite).setVisibility(GONE);
        layout.findViewById(R.id.fl_share).setVisibility(GONE);

        designScaler.scaleTree(layout);
    }

    private void dismissFunctionPopup(boolean animated) {
        if (functionPopup == null) {
            return;
        }

        functionPopup.setAnimationStyle(animated? R.style.fade_in_fade_out_animation : 0);
        functionPopup.dismiss();
        functionPopup = null;
    }

    /**
     * Tracks scroll distance and, after each scroll step, shows or hides the two popups according
     * to where the title and the action row are in the window.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Clamped at zero so upward scrolls past the top cannot go negative: offset 30 with dy
            // -50 gives 0.
            scrollOffset = Math.max(0, scrollOffset + dy);

            int[] location1 = new int[2];
            titleView.getLocationInWindow(location1);
            // A (0,0) window position also counts as out of view; otherwise the title is out only
            // when it is higher above the window than its own height, e.g. height 120 and y -130.
            if ((location1[0] == 0 && location1[1] == 0) || location1[1] < -titleView.getHeight()) {
                titleOutOfView = true;
            }
            else {
                titleOutOfView = false;
            }

            int[] location2 = new int[2];
            functionLayout.getLocationInWindow(location2);
            if ((location2[0] == 0 && location2[1] == 0) || location2[1] < -functionLayout.getHeight()) {
                functionOutOfView = true;
            }
            else {
                functionOutOfView = false;
            }

            if (titleOutOfView) {
                showActionPopup(true);
            }
            else {
                dismissActionPopup(true);
            }

            // The function popup appears only when its row is off screen and the comment input is
            // not being touched.
            if (touchActive == false && functionOutOfView) {
                showFunctionPopup(true);
            }
            else {
                dismissFunctionPopup(true);
            }
        }
    };

    /**
     * Adjusts the title and popups on each settled panel state, then updates the floating buttons.
     */
    private PanelSlideListener panelStateListener = new PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
            switch (newState) {
                case ANCHORED:
                case EXPANDED: {
                    // Anchored and expanded show the full title with no truncation.
                    titleView.setMaxLines(Integer.MAX_VALUE);
                    titleView.setEllipsize(null);
                    break;
                }
                // Collapsed clears stateChanged, so a later save does not keep the list position,
                // and limits the title to two lines with an ellipsis.
                case COLLAPSED: {
                    stateChanged = false;
                    titleView.setMaxLines(2);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    dismissFunctionPopup(true);
                    break;
                }
                case HIDDEN: {
                    stateChanged = false;
                    // The list is reset to the top so the next post opens at its header; this case
                    // returns before updateControls.
                    recyclerView.scrollToPosition(0);
                    dismissFunctionPopup(true);
                    return;
                }
                default: {
                    // Any other state, such as dragging, leaves the controls as they are.
                    return;
                }
            }
            updateControls();
        }
    };

    /**
     * Opens a full-width bottom dialog with edit, delete and cancel; edit and delete work only for
     * owners, administrators and the post's author.
     */
    private void showMoreDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.BottomDialog);
        View content = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_post_more_circle, null);
        designScaler.scaleTree(content);

        dialog.setContentView(content);

        final TextView edit = (TextView) content.findViewById(R.id.txt_edit);
        TextView delete = (TextView) content.findViewById(R.id.txt_delete);
        TextView cancel = (TextView) content.findViewById(R.id.txt_cancel);

        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        content.setLayoutParams(layoutParams);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        dialog.show();

        // Both group and userMember are dereferenced here, so they must be set before the dialog
        // opens.
        MemberRole2 role = group.getRole();
        boolean isStaff = role == MemberRole2.ADMINISTRATOR ||
                          role == MemberRole2.OWNER ||
                          post.getUserId().equals(userMember.getUserId());

        if (isStaff) {
            edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();

                    // Editing sets stateChanged so the list position is kept while the host shows
                    // the editor; deleting does not.
                    stateChanged = true;
                    if (listener != null)
                        listener.onEditPost(GroupPostSlidingUpPanel.this, post);
                    dialog.dismiss();
                }
            });

            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();

                    if (listener != null)
                        listener.onDeletePost(GroupPostSlidingUpPanel.this, post);
                    dialog.dismiss();
                }
            });
        }
        else {
            // For other users edit and delete are only greyed and get no click listener, so
            // tapping them does nothing.
            edit.setTextColor(getResources().getColor(R.color.dw_gray5));
            delete.setTextColor(getResources().getColor(R.color.dw_gray5));
        }

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                dialog.dismiss();
            }
        });
    }
}
