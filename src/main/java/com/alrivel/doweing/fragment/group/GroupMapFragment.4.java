package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider.CancelableCallback;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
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
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.ui.post.ChooseFragment;
import com.alrivel.doweing.ui.post.PostDetailFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {
    private ImageView compassButton;
    private ImageView addIcon;
    private ImageView trackingIndicator;
    private GroupMemberPopup locationController;
    private GroupFilterPopup bottomSheet;

    private GroupPanel drawerListener;
    private GroupMapLayer clusterClickHandler;

    private View bottomBar;
    private View bottomSecondaryBar;
    private BulletinPopup bottomListPanel;
    private BulletinPullerBar bulletinBoardView;

    // 地圖狀態控制變數
    boolean isTracking;
    boolean chatPanelOpened;

    // 群組資訊
    UserItem groupInfo;
    GroupLocation currentGroup;
    private UserLocation currentMember;

    // 管理元件
    private FNMapView mapView2;
    GroupMediaSlidingUpPanel mediaPanel;
    private Post currentPost;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    private RelativeLayout bottomLayout;

    // 物件管理
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    AudioPlayer dbManager = AudioPlayer.getInstance();

    // 使用者列表
    HashMap<Long, UserLocation> memberMap = new HashMap<>();

    // 標記點堆疊
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();

    // 留言板
    private HashMap<Long, Message2> bulletinsById = new HashMap<>();

    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    // 物件標記點位置資訊
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();

    private PinItemView routeListView;
    private GroupLocationSearchView locationSearchView;

    private GroupPostSlidingUpPanel.PostActionListener postActionListener = new GroupPostSlidingUpPanel.PostActionListener() {
        @Override
        public void onPostImageClicked(GroupPostSlidingUpPanel view, long gid, long userId, CachedFile[] files, CachedFile current) {
            Tracker.start();
            if (!isAdded()) return;
            ArrayList<GroupListItem> imageList = new ArrayList<>();
            // imageIndex stays -1 when no file equals current, and that value is passed on to the
            // preview unchanged.
            int imageIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                UserItem item = UserItem.findById(userId);
                String nickname = null;
                if (item != null) nickname = item.getDisplayName();
                // The file's getSize() value is formatted as a millisecond time. The counter is
                // 1-based, so the third of five files reads "(3/5)".
                String time = TimeFormatter.formatMillis(file.getSize(), "yyyy-MM-dd HH:mm");
                time += " (" + (i + 1) + "/" + files.length + ")";
                GroupListItem imageItem = new GroupListItem(i, nickname, time, null, null, file, false);
                imageList.add(imageItem);
                if (file.equals(current)) imageIndex = i;
            }
            // Deletion in the preview is offered only when the post's group id matches the group
            // currently shown.
            boolean showDelete = (gid == currentGroup.getGroupId());

            PreviewFragment.newInstance(imageIndex, currentGroup, showDelete, imageList.toArray(new GroupListItem[0]));
        }

        @Override
        public void onPostClicked(GroupPostSlidingUpPanel view, Post post) {
            Tracker.start();
            if (!isAdded()) return;
            PostDetailFragment.open(groupInfo, currentGroup, post);
        }

        @Override
        public void onPinImageClicked(GroupPostSlidingUpPanel view, PointModel pin, CachedFile[] files, CachedFile current) {
            Tracker.start();
            if (!isAdded()) return;
            ArrayList<GroupListItem> imageList = new ArrayList<>();
            int imageIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                UserItem item = UserItem.findById(pin.getUserId());
                String nickname = null;
                if (item != null) nickname = item.getDisplayName();
                String time = TimeFormatter.formatMillis(file.getSize(), "yyyy-MM-dd HH:mm");
                time += " (" + (i + 1) + "/" + files.length + ")";
                // Unlike post images, pin images carry the pin's address and position so the
                // preview can show where the pin was placed.
                GroupListItem imageItem = new GroupListItem(i, nickname, time, pin.getAddress(), pin.getLatLng(), file, false);
                imageList.add(imageItem);
                if (file.equals(current)) imageIndex = i;
            }

            // Same rule as for post images: the delete option appears only when the pin belongs to
            // the current group.
            boolean showDelete = (pin.getGroupId() == currentGroup.getGroupId());

            PreviewFragment.newInstance(imageIndex, currentGroup, showDelete, imageList.toArray(new GroupListItem[0]));
        }

        @Override
        public void onMapClicked(Post post) {
            ChooseFragment.openPost(groupInfo, currentGroup, post, null);
        }

        @Override
        public void onRouteClicked(Post post, PullRouteModel route) {
            ChooseFragment.openPost(groupInfo, currentGroup, post, route);
        }

        @Override
        public void onDrawingClicked(Post post, DrawingItem drawing) {
            ChooseFragment.openPost(groupInfo, currentGroup, post, drawing);
        }

        @Override
        public void onPointClicked(Post post, PointModel pin) {
            ChooseFragment.openPost(groupInfo, currentGroup, post, pin);
        }

        @Override
        public boolean onLinkClicked(GroupPostSlidingUpPanel view, Post post, String comment) {
            Tracker.start();
            if (!isAdded()) return false;
            // An empty comment is rejected before any request is sent; returning false tells the
            // panel that nothing was submitted, while true only means the request was started, not
            // that it succeeded.
            if (comment.length() == 0) return false;
            PostService.newPostComment(post, comment, new AttachmentFilterConsumer() {
                @Override
                public void onDataReady(ApiError error, Post post, CommentItem comment) {
                    Tracker.start();
                    // The comment request is asynchronous; if the fragment was detached meanwhile,
                    // updating the panel or showing a dialog would fail, so the result is dropped.
                    if (!isAdded()) return;
                    if (error == null) {
                        postPanel.setPostContent(post, memberMap.values());

                        // The author name comes from memberMap; when the commenter is not in it
                        // the nickname stays empty and the notification text begins with the
                        // bracketed post id.
                        UserItem location = memberMap.get(comment.getUserId());
                        String nickname = "";
                        if (location != null) nickname = location.getDisplayName();
                        String msg = nickname + " 在貼文創建一個新的評論 [" + post.getPostId() + "]";
                        requestFromServer(currentGroup.getGroupId(), comment.getUserId(), msg);
                    } else {
                        AlertDialogs.showTextDialog(requireContext(),
                                getString(R.string.msg_add_group_pin_comment_failed), error);
                    }
                }
            });

            return true;
        }

        @Override
        public void onPostDeleteClicked(GroupPostSlidingUpPanel view, Post post) {
            Tracker.start();
            if (!isAdded()) return;
            FNAlertDialog dialog = new FNAlertDialog(requireContext());
            dialog.setTitleText(getString(R.string.alert_post_delete_title))
                    .setContentText(getString(R.string.alert_post_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            PostService.deletePost(post, new AttachmentEventNotifier() {
                                @Override
                                public void onDataReady(ApiError error, Post post) {
                                    // This callback can arrive after the fragment has been
                                    // detached; every later step calls requireContext() or touches
                                    // views, so it stops here when the fragment is no longer
                                    // added.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        removePost(post);
                                        // After removePost drops the post from the local maps,
                                        // both the media panel and the chat panel are rebuilt from
                                        // those same maps so neither keeps listing the deleted
                                        // post.
                                        mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(),
                                                                routeMap.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatMap.values(),
                                                pinsById, drawingMap, routeMap, postsById);
                                        // Close the post panel if it shows the deleted post
                                        if (!postPanel.isHidden()) {
                                            if (postPanel.getCurrentPost() != null) {
                                                if (postPanel.getCurrentPost().equals(post)) postPanel.hide();
                                            }
                                        }
                                    } else {
                                        AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_delete_post_failed), error);
                                    }
                                }
                            });
                        }
                    }).show();
        }
    };

    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Tracker.start();
            int id = view.getId();
            if (id == R.id.img_position) {
                // The position button acts on the signed-in user's own member entry; if that user
                // has no location in memberMap yet, the tap does nothing.
                final UserLocation member = memberMap.get(groupInfo.getUserId());
                if (member == null) return;
                // A second tap while the own marker is already selected toggles compass mode
                // instead of moving the camera again.
                if (currentMember != null && currentMember.equals(member)) {
                    setCompassMode(!isPanelFlagSet());
                } else {
                    setSelectedItem(memberMarkers.get(member.getUserId()));
                    LatLng2 loc = getCurrentLocationFilter();
                    if (loc != null) {
                        // onMemberSelected runs whether the camera animation finishes or is
                        // cancelled, so the selection is always applied even when another gesture
                        // interrupts the move.
                        moveCameraToWithCallback(loc, true, new CancelableCallback() {
                            @Override
                            public void onCancel() {
                                onMemberSelected(member);
                            }

                            @Override
                            public void onFinish() {
                                onMemberSelected(member);
                            }
                        });
                    }
                }
            } else if (id == R.id.img_more) {
                chatPanel.resetPanel();
                mediaPanel.showPanel();
            } else if (id == R.id.img_search_loc) {
                locationSearchView.setVisibility(View.VISIBLE);
                applyViewState();
            } else if (id == R.id.img_show_all_member) {
                showAllMembers();
            } else if (id == R.id.img_map_switch) {
                toggleMapType();
            } else if (id == R.id.img_bulletin_board) {
                // The bulletin board opens only when there is at least one bulletin.
                if (bulletinsById.size() > 0) {
                    bulletinBoardView.setMinimize(false);
                    bottomLayout.setVisibility(View.GONE);
                    // Panel flags are reset and the list is shown on the next pass of the view's
                    // message queue, after setMinimize(false) and hiding the bottom layout have
                    // been queued.
                    bulletinBoardView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatPanelOpened = false;
                            isTracking = false;
                            refreshAllPanels();
                            bottomListPanel.show(bulletinsById.values());
                        }
                    });
                }
            } else if (id == R.id.img_check_in) {
                showMemberPopup();
            } else if (id == R.id.img_audio_guide) {
                showRoutePanel();
            } else if (id == R.id.img_auto_tracking) {
                startTracking();
                trackingIndicator.setVisibility(View.GONE);
            }
        }
    };

    private GroupMemberPopup.OnMemberSelectedListener memberSelectedListener = new GroupMemberPopup.OnMemberSelectedListener() {
        @Override
        public void onMemberSelected(GroupMemberPopup view, UserLocation user) {
            Tracker.start();
            // Members without a marker on the map cannot be selected: the popup stays open and the
            // camera does not move.
            GroupMapItem item = memberMarkers.get(user.getUserId());
            if (item != null) {
                // The popup is dismissed before selecting so the camera move that follows is not
                // covered by it.
                locationController.dismiss();
                setSelectedItem(item);
                GroupMapFragment.this.onMemberSelected(user);
                moveCameraTo(item.getPosition(), true);
            }
        }
    };

    private GroupFilterPopup.OnFilterChangedListener filterChangedListener = new GroupFilterPopup.OnFilterChangedListener() {
        @Override
        public void onFilterChanged(GroupFilterPopup view, ArrayList<GroupFilterPopup.FilterType> filters) {
            Tracker.start();
            // Every known pin is checked against the new filters: pins that now pass get a marker
            // if they have none, and pins that fail lose theirs. The false argument is passed to
            // both calls so that clustering is refreshed once, afterwards.
            for (PointModel p : pinsById.values()) {
                if (isFilteredPin(p)) {
                    if (!pinMarkers.containsKey(p.getId())) {
                        LatLng2 latLng = p.getLatLng();
                        // Pins without a position are skipped, so they never get a marker even
                        // when they pass the filter.
                        if (latLng != null)
                            addPinMarker(p, latLng, false);
                    }
                } else {
                    removePinMarker(p, false);
                }
            }
            // The cluster items are rebuilt once, after all markers have been added or removed.
            updateClusterItems();
            // When no message filter is active, values stored on the cluster layer are cleared;
            // the null check covers the case where the layer has not been created yet.
            if (!hasMessageFilter() && clusterClickHandler != null) {
                clusterClickHandler.clearItemValues();
            }
        }
    };
}
