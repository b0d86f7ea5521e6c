/*
 * Runs the group map screen: keyed maps hold the group's members, pins, chats, bulletins,
 * drawings, routes, posts and map markers, and listener objects turn user actions into panel,
 * camera and service calls. Post panel callbacks build attachment previews, open post detail or
 * edit screens, and send comments or deletions through PostService, then refresh panels from the
 * shared maps. A click listener routes taps on map controls by view id. Member popup and filter
 * popup listeners select members on the map or add and remove pin markers from pinMap.
 */
package com.alrivel.doweing.group.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupFilterPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMemberPopup;
import com.alrivel.doweing.fragment.group.GroupPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.group.post.PostDetailFragment;
import com.alrivel.doweing.group.post.PostEditFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.AttachmentEventNotifier;
import com.alrivel.doweing.data.callback.AttachmentFilterConsumer;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Its fields are shared by the listener objects below, so each callback reads the same maps,
 * panels and current user and group.
 */
public class GroupMapFragment extends BaseFragment {
    /**
     * The member currently selected on the map; the position button compares it with the user's
     * own location to choose between toggling tracking and selecting themselves.
     */
    private UserLocation selectedMember;
    private RelativeLayout rootLayout;
    private ImageView zoomButton;
    private ImageView chatIconView;
    private View emptyView;
    private RelativeLayout bulletinBar;
    private FNUnreadImageView imgBulletinBoard;
    private GroupMemberPopup memberPanel;
    private GroupFilterPopup filterPanel;
    private GroupPanel memberListPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupPostSlidingUpPanel postPanel;
    GroupBottomChatPanel chatPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    private BulletinPopup bottomBar;
    private BulletinPullerBar bulletinPanel;
    private GroupMapLayer chatMarkerAdapter;
    GroupPinSlidingUpPanel pinPanel;
    private GroupLocationSearchView locationSearchView;

    private ImageView overlayIcon;
    private PieProgressDialog loadingDialog;
    private PinTracker clusterHelper;
    private ResponsiveScaler colorDialogHelper;

    /**
     * The manager fields are filled from getInstance() when the fragment is constructed, so every
     * callback uses the same shared instances.
     */
    private RealtimeGroupManager groupManagerRef = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
    private SpeedCamManager cardManager = SpeedCamManager.getInstance();

    private ImageView autoTrackingIcon;
    /**
     * Keyed by user id; the position button finds the user's own location here and comment
     * callbacks find the author's name here.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, Message2> chatsById = new HashMap<>();
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> pullRouteById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    /**
     * Marker maps are keyed by member id and pin id; a key in clusterMarkers means that pin
     * already has a marker on the map.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<Long, GroupMapItem>();
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<Long, GroupMapItem>();
    /**
     * Both flags are cleared before refreshBulletinState runs when the bulletin board is opened.
     */
    boolean bulletinVisible;
    boolean bulletinPending;
    UserItem currentUser;
    Group group;

    /**
     * Handles actions from the post sliding panel; most callbacks return early when the fragment
     * is no longer attached.
     */
    private GroupPostSlidingUpPanel.PostActionListener postPanelListener = new GroupPostSlidingUpPanel.PostActionListener() {
        @Override
        public void onAttachmentClick(GroupPostSlidingUpPanel slidingUpPanel, long groupId, long userId, CachedFile[] attachments, CachedFile attachment) {
            com.alrivel.doweing.util.Tracker.trace();

            // requireContext and getString throw when the fragment is detached, so callbacks that
            // use them stop here first.
            if (!isAdded()) {
                return;
            }

            ArrayList<GroupListItem> models = new ArrayList<>();
            // Stays -1 if the tapped attachment is not in the array, so the preview gets -1 as its
            // focus index.
            int focus = -1;

            for (int i = 0; i < attachments.length; i++) {
                CachedFile file = attachments[i];

                // The lookup uses the same userId on every pass, so every item gets the same name,
                // or null when the user is unknown.
                UserItem item = UserItem.findById(userId);
                String name = item != null ? item.getName() : null;

                String time = TimeFormatter.format(file.getTime(), "yyyy-MM-dd HH:mm");
                // The label is the formatted time followed by the position, so the second of three
                // files ends in " (2/3)".
                String numbering = time + " (" + (i + 1) + "/" + attachments.length + ")";

                // Post attachments carry no title or location, so those two arguments are null.
                models.add(new GroupListItem(i, name, numbering, null, null, file, false));

                // If the tapped attachment equals more than one file, the last match becomes the
                // focus.
                if (file.equals(attachment))
                    focus = i;
            }

            // Compares the post's group with the fragment's group, which must already be set, to
            // tell the preview whether the media belongs to the current group.
            boolean isCurrentGroup = groupId == group.getId();

            PreviewFragment.show(focus, group, isCurrentGroup,  models.toArray(new GroupListItem[0]));
        }

        @Override
        public void onPostClick(GroupPostSlidingUpPanel slidingUpPanel, Post post) {
            com.alrivel.doweing.util.Tracker.trace();

            if (!isAdded()) {
                return;
            }

            PostDetailFragment.open(currentUser, group, post);
        }

        @Override
        public void onPinAttachmentClick(GroupPostSlidingUpPanel slidingUpPanel, PointModel model, CachedFile[] attachments, CachedFile attachment) {
            com.alrivel.doweing.util.Tracker.trace();

            if (!isAdded()) {
                return;
            }

            ArrayList<GroupListItem> models = new ArrayList<>();
            int focus = -1;

            for (int i = 0; i < attachments.length; i++) {
                CachedFile file = attachments[i];

                // The name comes from the pin's creator rather than from a user id passed in by
                // the panel.
                UserItem item = UserItem.findById(model.getCreatorId());
                String name = item != null ? item.getName() : null;

                String time = TimeFormatter.format(file.getTime(), "yyyy-MM-dd HH:mm");
                String numbering = time + " (" + (i + 1) + "/" + attachments.length + ")";
                // Unlike post attachments, pin attachments pass the pin's title and location to
                // each preview item.
                models.add(new GroupListItem(i, name, numbering, model.getTitle(), model.getLocation(), file, false));

                if (file.equals(attachment))
                    focus = i;
            }

            // The group is taken from the pin model itself.
            boolean isCurrentGroup = model.getGroupId() == group.getId();

            PreviewFragment.show(focus, group, isCurrentGroup,  models.toArray(new GroupListItem[0]));
        }

        // Each edit callback passes the current user and group, plus the route, drawing or pin
        // where given, to the matching PostEditFragment opener.
        @Override
        public void onEditPost(Post post) {
            PostEditFragment.open(currentUser, group, post, null);
        }

        @Override
        public void onEditPostWithRoute(Post post, PullRouteModel historyRoute) {
            PostEditFragment.openWithRoute(currentUser, group, post, historyRoute);
        }

        @Override
        public void onEditPostWithDrawing(Post post, DrawingItem drawing) {
            PostEditFragment.openWithDrawing(currentUser, group, post, drawing);
        }

        @Override
        public void onEditPostWithPin(Post post, PointModel pointModel) {
            PostEditFragment.openWithPin(currentUser, group, post, pointModel);
        }

        // Returns false when detached or when the text is empty. True only means the request was
        // sent; success or failure arrives later in the callback.
        @Override
        public boolean onCommentSend(GroupPostSlidingUpPanel slidingUpPanel, Post post, String text) {
            com.alrivel.doweing.util.Tracker.trace();

            if (!isAdded()) {
                return false;
            }

            if (text.length() == 0)
                return false;

            PostService.addComment(post, text, new AttachmentFilterConsumer() {
                @Override
                public void onResult(ApiError apiError, Post model, CommentItem commentItem) {
                    com.alrivel.doweing.util.Tracker.trace();

                    // The result arrives after the request completes, by which time the fragment
                    // may be detached, so attachment is checked again.
                    if (!isAdded()) {
                        return;
                    }

                    if (apiError == null) {
                        // The panel is redrawn from the returned post, which includes the new
                        // comment, and the current member list.
                        postPanel.updatePost(model, memberMap.values());

                        UserLocation member = memberMap.get(commentItem.getUserId());
                        // Falls back to an empty name when the commenter is not in memberMap, so
                        // the notice still starts with the post title text.
                        String memberName = member != null ? member.getName() : "";
                        String text = memberName + " 在貼文創建一個新的評論 [" + model.getTitle() + "]";

                        // The group is notified with the commenter's id and a text naming the
                        // member and the post title.
                        notifyGroup(group.getId(), commentItem.getUserId(), text);
                    } else {
                        AlertDialogs.showError(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), apiError);
                    }
                }
            });

            return true;
        }

        @Override
        public void onPostDelete(GroupPostSlidingUpPanel slidingUpPanel, Post model) {
            com.alrivel.doweing.util.Tracker.trace();

            if (!isAdded()) {
                return;
            }

            // Deletion only starts when the user confirms; cancelling just closes the dialog.
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            // The dialog closes before the delete request, so the user does not
                            // wait on it.
                            sweetAlertDialog.dismissWithAnimation();

                            PostService.delete(model, new AttachmentEventNotifier() {
                                @Override
                                public void onResult(ApiError apiError, Post post) {
                                    if (!isAdded()) {
                                        return;
                                    }

                                    if (apiError == null) {
                                        // After removePost, the media and chat panels are rebuilt
                                        // from the shared maps so they stop showing the deleted
                                        // post.
                                        removePost(post);
                                        mediaPanel.update(currentUser, pinMap.values(), drawingsById.values(), pullRouteById.values(), postsById.values(), memberMap.values());
                                        chatPanel.update(memberMap.values(), chatsById.values(), pinMap, drawingsById, pullRouteById, postsById);

                                        // The post panel is hidden only when it is visible and
                                        // showing the deleted post; the null check avoids calling
                                        // equals on a missing post.
                                        if (!postPanel.isHidden() && postPanel.getCurrentPost() != null && postPanel.getCurrentPost().equals(post))
                                            postPanel.hide();
                                    } else {
                                        AlertDialogs.showError(requireContext(), getString(R.string.msg_delete_post_failed), apiError);
                                    }
                                }
                            });
                        }
                    })
                    .show();
        }
    };

    /**
     * Dispatches taps on map controls by view id; ids that match no branch are ignored.
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            com.alrivel.doweing.util.Tracker.trace();

            final int id = v.getId();

            if (id == R.id.img_position) {
                // Nothing happens when the user's own location is not yet in memberMap.
                final UserLocation myItem = memberMap.get(currentUser.getId());

                if (myItem != null) {
                    // Tapping the already selected own position toggles tracking
                    if (selectedMember != null && selectedMember.equals(myItem)) {
                        setTracking(!isTracking());
                    } else {
                        // The own marker is highlighted first; the member is selected in both
                        // onFinish and onCancel, so an interrupted camera animation still ends
                        // with the member selected.
                        selectMarker(memberMarkers.get(myItem.getId()));

                        LatLng2 latLng2 = getMyLocation();
                        // With no current location, the marker is highlighted but the camera does
                        // not move and selectMember is not called.
                        if (latLng2 != null) {
                            animateCamera(latLng2, true, new MapProvider.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    selectMember(myItem);
                                }

                                @Override
                                public void onCancel() {
                                    selectMember(myItem);
                                }
                            });
                        }
                    }
                }
            } else if (id == R.id.img_more) {
                // The chat panel is collapsed before the media panel is shown.
                chatPanel.collapse();
                mediaPanel.show();
            } else if (id == R.id.img_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                openLocationSearch();
            } else if (id == R.id.img_show_all_member) {
                showAllMembers();
            } else if (id == R.id.img_map_switch) {
                switchMapType();
            } else if (id == R.id.txt_sned_loc) {
                sendLocation();
            } else if (id == R.id.view_emergency_call) {
                emergencyCall();
            } else if (id == R.id.img_bulletin_board) {
                // The bulletin board opens only when at least one bulletin is held; otherwise the
                // tap does nothing.
                if (bulletinMap.size() > 0) {
                    bulletinPanel.setMinimize(false);
                    bulletinBar.setVisibility(View.GONE);
                    // The runnable goes on the panel's message queue, so it runs after the
                    // minimize and visibility changes above have been applied.
                    bulletinPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            bulletinVisible = false;
                            bulletinPending = false;

                            refreshBulletinState();

                            // Every held bulletin is passed to the bottom bar at once.
                            bottomBar.show(bulletinMap.values());
                        }
                    });
                }
            } else if (id == R.id.img_check_in) {
                checkIn();
            } else if (id == R.id.img_audio_guide) {
                openAudioGuide();
            } else if (id == R.id.view_chat) {
                chatPanel.expand();
            } else if(id == R.id.img_auto_tracking){
                startAutoTracking();
                // The auto tracking button hides itself once tracking starts.
                autoTrackingIcon.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Handles a member picked in the member popup; a member with no marker on the map is ignored
     * and the popup stays open.
     */
    private GroupMemberPopup.OnMemberSelectedListener pinPanelListener = new GroupMemberPopup.OnMemberSelectedListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup groupPanel, UserLocation member) {
            com.alrivel.doweing.util.Tracker.trace();

            GroupMapItem item = memberMarkers.get(member.getId());

            if (item != null) {
                memberPanel.dismiss();
                selectMarker(item);
                selectMember(member);
                // The camera moves to the marker's position, which may differ from the member's
                // stored location.
                moveCamera(item.getPosition(), true);
            }
        }
    };

    /**
     * Re-syncs pin markers after the filter changes; the filters argument is not read, because
     * isPinVisible decides each pin's visibility.
     */
    private GroupFilterPopup.OnFilterChangedListener clusterListener = new GroupFilterPopup.OnFilterChangedListener() {
        @Override
        public void onFilterChanged(GroupFilterPopup sheet, ArrayList<GroupFilterPopup.FilterType> filters) {
            com.alrivel.doweing.util.Tracker.trace();

            // Add markers for pins that pass the filter and remove the others
            for (PointModel model : pinMap.values()) {
                if (isPinVisible(model)) {
                    // The containsKey check keeps a pin that already has a marker from getting a
                    // second one.
                    if (!clusterMarkers.containsKey(model.getId())) {
                        LatLng2 latLng2 = model.getLocation();

                        // A pin with no location gets no marker even when it passes the filter.
                        if (latLng2 != null) {
                            addPinMarker(model, latLng2, false);
                        }
                    }
                } else {
                    removePinMarker(model, false);
                }
            }

            // Map items are refreshed once after all pins are processed, not once per pin.
            refreshMapItems();

            // The chat marker layer is refreshed only when an update is not in progress and the
            // layer exists.
            if (!isUpdating()) {
                if (chatMarkerAdapter != null)
                    chatMarkerAdapter.refresh();
            }
        }
    };
}
