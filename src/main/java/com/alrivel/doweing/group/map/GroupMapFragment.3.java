/*
 * Runs a group map screen in which keyed maps hold the group's members, pins, chats, drawings,
 * media and posts, and five sliding panels display them. The sheet listeners chain the panels:
 * when a sheet hides, the flags bulletinVisible and bulletinPending choose whether the cluster
 * panel or the media panel opens next, and otherwise the marker selection is cleared. A
 * main-looper handler re-posts itself every DELAY_BLINK milliseconds to toggle member marker
 * visibility and to set marker rotation from cached speeds. The pin and cluster listeners handle
 * showing, editing, sharing, deleting and commenting on pins. After a delete succeeds, the maps
 * are updated first and the media and chat panels are then rebuilt from them.
 */
package com.alrivel.doweing.group.map;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupClusterSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPostSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupShareDialog;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.LinkNotifier;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Group map screen: fields and listeners that wire the bottom sheets and the pin,
// cluster and chat panels to the map, together with the callbacks for pin actions.
public class GroupMapFragment extends BaseFragment {

    /**
     * The message code that blinkHandler both sends and handles; any other code reaching that
     * handler is ignored.
     */
    private static final int MSG_BLINK = 1;
    /**
     * The interval between blink ticks, in milliseconds. Markers therefore switch visibility about
     * every 2.5 s, and a full on-off cycle takes about 5 s.
     */
    private static final int DELAY_BLINK = 2500;

    private ResponsiveScaler colorDialogHelper;
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance();
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
    private SpeedCamManager cardManager = SpeedCamManager.getInstance();
    private View contentView;
    private RelativeLayout rootLayout;

    UserItem currentGroup;
    GroupLocation currentUser;

    /**
     * Group data keyed by id. The delete callbacks pass the value views of these maps to
     * mediaPanel.setData and chatPanel.refresh, so the panels are rebuilt from whatever the maps
     * hold at that moment.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();
    HashMap<Long, Message2> chatsById = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    /**
     * Member markers keyed by user id. The blink handler looks markers up here using the keys of
     * chatMessages.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    /**
     * Pin markers keyed by pin id. onPinClick finds a pin's marker here, and pins that have no
     * entry are ignored.
     */
    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();

    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;

    /**
     * The marker that is currently selected, which may be null. The cluster listener's isSelected
     * compares it by type and pin id, and several HIDDEN branches clear it through
     * selectMemberMarker(null).
     */
    GroupMapItem selectedMarker;

    private ImageView overlayIcon;
    private PinTracker clusterHelper;
    /**
     * The latest location for each user id. Its speed value drives marker rotation in the blink
     * handler and answers getDistance. An entry whose speed is negative is removed on the next
     * blink tick.
     */
    private HashMap<Long, GeoLocation> chatMessages = new HashMap<>();
    /**
     * The phase of the blink, flipped once per tick. Every marker with a non-negative speed takes
     * this value as its visibility.
     */
    private boolean blinkVisible = false;
    /**
     * When set, the cluster panel is reopened once the post, media and cluster sheets are all
     * hidden. onPinClick sets it when it replaces a visible cluster panel with the pin panel.
     */
    boolean bulletinVisible;
    /**
     * When set, the media panel is reopened once the other sheets hide. The flag is cleared when
     * it is used, so it fires only once.
     */
    boolean bulletinPending;

    private BulletinPopup bottomBar;

    private GroupMapLayer chatMarkerAdapter;
    // Toggles the blink state of the member markers every 2.5 s and drops entries with a negative value.
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BLINK) {
                blinkVisible = !blinkVisible;
                if (chatMarkerAdapter != null) {
                    // The loop iterates over a copy because it may remove entries from
                    // chatMessages. Removing from the map it was iterating would make the iterator
                    // throw ConcurrentModificationException.
                    HashMap<Long, GeoLocation> cache = new HashMap<>(chatMessages);

                    Iterator<Map.Entry<Long, GeoLocation>> it = cache.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, GeoLocation> entry = it.next();
                        long userId = entry.getKey();
                        GroupMapItem marker = memberMarkers.get(userId);

                        // The speed is used as the rotation. A negative value acts as a marker
                        // meaning the entry should be hidden and dropped: a speed of -1 gives
                        // visible=false and removes the entry, so later ticks skip that user.
                        float rotation = entry.getValue().getSpeed();
                        if (marker != null) {
                            boolean visible = blinkVisible;
                            if (rotation < 0f) {
                                visible = false;
                                chatMessages.remove(userId);
                            }

                            // The change is computed before setRotation, because after the call
                            // the marker already holds the new values. For example, rotation 30 to
                            // 30 with visibility true to false counts as changed, while identical
                            // values on both do not trigger refreshCluster.
                            boolean changed = marker.getRotation() != rotation
                                    || marker.isVisible() != visible;
                            marker.setRotation(rotation, visible);
                            if (changed) {
                                chatMarkerAdapter.refreshCluster(marker);
                            }
                        }
                    }
                }

                // Pending blink messages are cleared before re-posting so that only one tick is
                // ever queued, even if MSG_BLINK was sent from elsewhere while a tick was already
                // waiting.
                removeMessages(MSG_BLINK);
                sendEmptyMessageDelayed(MSG_BLINK, DELAY_BLINK);
            }
        }
    };

    /**
     * Hides the action bar while the sheet is expanded or anchored. When the sheet hides, the
     * action bar is shown again, and once the post, media and cluster panels are all hidden, the
     * first matching flag reopens a panel; if neither flag is set, the selection is cleared.
     */
    private SlidingUpPanel.PanelSlideListener bottomSheetListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case DRAGGING:
                    break;
                case EXPANDED:
                case ANCHORED:
                    getActionBar().hide();
                    break;
                case HIDDEN:
                    getActionBar().show();
                    // All three panels must be hidden before anything is reopened. This stops a
                    // sheet from opening on top of one that is still visible.
                    if (postPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (bulletinVisible) {
                            bulletinVisible = false;
                            clusterPanel.showPanel();
                        } else if (bulletinPending) {
                            bulletinPending = false;
                            mediaPanel.showPanel();
                        } else {
                            selectMemberMarker(null);
                        }
                    }
                    break;
                default:
                    getActionBar().show();
                    break;
            }
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }
    };

    /**
     * A hidden media sheet clears the selection unless bulletinPending says the media panel is
     * about to be reopened.
     */
    private SlidingUpPanel.PanelSlideListener mediaSheetListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    if (!bulletinPending) {
                        selectMemberMarker(null);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }
    };

    /**
     * When the cluster sheet hides, bulletinPending takes priority and reopens the media panel. If
     * neither flag is set, the selection is cleared. When bulletinVisible is set the selection is
     * kept, because a pin panel opened from the cluster is still showing that pin.
     */
    private SlidingUpPanel.PanelSlideListener clusterSheetListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case DRAGGING:
                    break;
                case EXPANDED:
                case ANCHORED:
                    break;
                case HIDDEN:
                    if (bulletinPending) {
                        bulletinPending = false;
                        mediaPanel.showPanel();
                    } else if (!bulletinVisible) {
                        selectMemberMarker(null);
                    }
                    break;
            }
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }
    };

    /**
     * Has the same action bar and reopen logic as bottomSheetListener. The difference is that when
     * no flag is set, hiding the post sheet leaves the marker selection as it is.
     */
    private SlidingUpPanel.PanelSlideListener postSheetListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case DRAGGING:
                    break;
                case EXPANDED:
                case ANCHORED:
                    getActionBar().hide();
                    break;
                case HIDDEN:
                    getActionBar().show();
                    if (postPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if (bulletinVisible) {
                            bulletinVisible = false;
                            clusterPanel.showPanel();
                        } else if (bulletinPending) {
                            bulletinPending = false;
                            mediaPanel.showPanel();
                        }
                    }
                    break;
                default:
                    getActionBar().show();
                    break;
            }
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }
    };

    /**
     * Handles actions raised by the pin panel. Most handlers return early when the fragment is not
     * added, because they need a context, resources or the map.
     */
    private GroupPinSlidingUpPanel.PinActionListener pinPanelListener2 = new GroupPinSlidingUpPanel.PinActionListener() {

        @Override
        public void onShowPin(GroupPinSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;
            drawPin(pin);
        }

        @Override
        public void onEdit(PointModel pin) {
            Tracker.start();
            showPinDialog(pin);
        }

        @Override
        public void onDelete(GroupPinSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;

            // Deletion waits for the user to confirm. Cancelling the dialog sends no request and
            // leaves every map and panel unchanged.
            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog paramSweetAlertDialog) {
                            paramSweetAlertDialog.dismissWithAnimation();

                            PointManager.deletePoint(pin, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError error, PointModel deletedPin) {
                                    // The request finishes asynchronously, and by then the
                                    // fragment may have been detached. In that case requireContext
                                    // and getString would throw, so the callback returns without
                                    // doing anything.
                                    if (!isAdded()) return;
                                    if (error == null) {
                                        // The pin is removed from the map state before the panels
                                        // are rebuilt, so that the media and chat panels no longer
                                        // list the deleted pin.
                                        removePin(deletedPin, true);
                                        mediaPanel.setData(currentGroup,
                                                pinMap.values(),
                                                drawingsById.values(),
                                                mediaById.values(),
                                                postsById.values(),
                                                memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatsById.values(),
                                                pinMap, drawingsById, mediaById, postsById);

                                        // The pin panel is hidden only if it is showing the pin
                                        // that was deleted. A panel showing any other pin stays
                                        // open.
                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null
                                                && pinPanel.getCurrentPin().equals(deletedPin)) {
                                            pinPanel.hidePanel();
                                        }
                                    } else {
                                        // A failed delete leaves the maps and panels untouched and
                                        // only reports the error.
                                        AlertDialogs.showTextDialog(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onShare(GroupPinSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;
            // The share dialog's onShare callback sends the pin's unique key as plain text through
            // the system chooser, with a localized subject.
            new GroupShareDialog(requireContext(), colorDialogHelper, currentUser, currentGroup, pin,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onShare() {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                            intent.putExtra(Intent.EXTRA_TEXT, pin.getUniqueKey());

                            startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onViewPhotos(GroupPinSlidingUpPanel panel, PointModel pin, CachedFile[] photos, CachedFile selected) {
            Tracker.start();
            if (!isAdded()) return;

            ArrayList<GroupListItem> itemList = new ArrayList<>();

            // The index stays -1 when selected matches none of the photos.
            int index = -1;
            for (int i = 0; i < photos.length; i++) {
                CachedFile cachedFile = photos[i];

                UserItem userItem = UserItem.findById(pin.getUserId());
                String userName = userItem != null ? userItem.getDisplayName() : null;

                String formattedPhotoTime = TimeFormatter.formatMillis(cachedFile.getSize(), "yyyy-MM-dd HH:mm");
                // Builds a caption from the formatted time followed by the photo's position. For
                // example, the second of three photos ends with " (2/3)", because i is zero-based
                // and 1 is added to it.
                String photoCaption = formattedPhotoTime + " (" + (i + 1) + "/" + photos.length + ")";
                GroupListItem item = new GroupListItem(i, userName, photoCaption,
                        pin.getDescription(), pin.getLatLng(), cachedFile, false);
                itemList.add(item);

                if (cachedFile.equals(selected)) {
                    index = i;
                }
            }

            boolean isDownloadable = pin.getGroupId() == currentUser.getUserId();
            PreviewFragment.newInstance(index,
                    currentUser,
                    isDownloadable,
                    itemList.toArray(new GroupListItem[itemList.size()]));
        }

        @Override
        public boolean onSubmitComment(GroupPinSlidingUpPanel panel, PointModel pin, String text, boolean isCam) {
            Tracker.start();
            if (!isAdded()) return false;
            // Empty text is rejected without any request being made, and false tells the caller
            // that nothing was submitted.
            if (text.length() == 0) {
                return false;
            }

            // Speed-camera pins go through the error report dialog, and all other pins post a
            // normal comment. Both paths update the pin panel with the returned pin and pass a log
            // line built from the commenter's display name to loadMemberPosts. When the name is
            // not found, an empty string is used.
            if (isCam) {
                SpeedCamManager.showErrorReportDialog(requireContext(), pin, text, new SpeedCamManager.ReportCallback() {
                    @Override
                    public void onReported(PointModel newPin, CommentItem comment) {
                        Tracker.start();
                        pinPanel.updatePin(newPin, memberMap.values());

                        UserItem userItem = memberMap.get(comment.getUserId());
                        String userName = userItem != null ? userItem.getDisplayName() : "";
                        String logMsg = userName + " 在測速照相快速報錯 [" + newPin.getId() + "]";
                        loadMemberPosts(currentUser.getUserId(), comment.getUserId(), logMsg);
                    }
                });
            } else {
                PointManager.newPointComment(pin, text, new LinkAttachmentConsumer() {
                    @Override
                    public void onDataReady(ApiError error, PointModel updatedPin, CommentItem comment) {
                        Tracker.start();
                        if (!isAdded()) return;

                        if (error == null) {
                            pinPanel.updatePin(updatedPin, memberMap.values());

                            UserItem userItem = memberMap.get(comment.getUserId());
                            String userName = userItem != null ? userItem.getDisplayName() : "";
                            String logMsg = userName + " 在\uD83D\uDCCD創建一個新的評論 [" + updatedPin.getId() + "]";
                            loadMemberPosts(currentUser.getUserId(), comment.getUserId(), logMsg);
                        } else {
                            AlertDialogs.showTextDialog(requireContext(),
                                    getString(R.string.msg_add_group_pin_comment_failed),
                                    error);
                        }
                    }
                });
            }
            // True is returned as soon as a request has been started, before its result is known.
            // Failures are reported later by the callback with an error dialog.
            return true;
        }

        @Override
        public float getDistance(long id) {
            // The value comes from the per-user location cache, the same map that the blink
            // handler reads.
            return SpeedCamManager.speedFromCache(chatMessages, id);
        }

        @Override
        public void onCheckIn(PointModel pin, CommentItem comment) {
            // Logs a manual check-in at the pin, naming the commenter and the pin's title and id.
            UserItem userItem = memberMap.get(comment.getUserId());
            String userName = userItem != null ? userItem.getDisplayName() : "";
            String logMsg = userName + " 在「" + pin.getTitle() + "」手動簽到 [" + pin.getId() + "]";
            loadMemberPosts(currentUser.getUserId(), comment.getUserId(), logMsg);
        }
    };

    /**
     * Handles actions from the cluster list panel. This panel is driven by clusterMarkers and
     * selectedMarker.
     */
    private GroupClusterSlidingUpPanel.Listener clusterPanelListener = new GroupClusterSlidingUpPanel.Listener() {
        @Override
        public void onPinClick(GroupClusterSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;
            GroupMapItem pinMarker = clusterMarkers.get(pin.getId());
            if (pinMarker != null) {
                // A second click on the pin that is already selected opens its detail panel. If
                // the cluster panel was visible, bulletinVisible is set so that the cluster panel
                // comes back once the other sheets hide. The cluster and post panels are then
                // hidden.
                if (selectedMarker != null && selectedMarker.equals(pinMarker)) {
                    if (!clusterPanel.isHidden()) {
                        bulletinVisible = true;
                    }
                    pinPanel.showPin(pin, memberMap.values());
                    chatPanel.resetPanel();

                    clusterPanel.hidePanel();
                    postPanel.hidePanel();
                } else {
                    // A first click only selects the pin's marker and clears the selected member.
                    // The camera moves only when the pin lies off screen, so a pin that is already
                    // visible does not shift the map.
                    selectMemberMarker(pinMarker);
                    setSelectedMember(null);
                    LatLng2 latLng = pinMarker.getLatLng();
                    if (isOffScreen(latLng)) {
                        moveCameraTo(latLng, false);
                    }
                }
            }
        }

        @Override
        public boolean isSelected(long id) {
            // True only when the selected marker is a pin with this id. A selected member marker,
            // or no selection at all, gives false.
            return selectedMarker != null
                    && selectedMarker.type == GroupMapItem.ItemType.TYPE_PIN
                    && selectedMarker.getPin().getId() == id;
        }

        @Override
        public void onShare(GroupClusterSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;
            // Shares the pin in the same way as the pin panel's onShare: the unique key is sent as
            // plain text through the chooser.
            new GroupShareDialog(requireContext(), colorDialogHelper, currentUser, currentGroup, pin,
                    new GroupShareDialog.OnCloseListener() {
                        @Override
                        public void onShare() {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                            intent.putExtra(Intent.EXTRA_TEXT, pin.getUniqueKey());

                            startActivity(Intent.createChooser(intent, getString(R.string.point_share_link_title)));
                        }
                    }).show(getView());
        }

        @Override
        public void onDelete(GroupClusterSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;

            new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog paramSweetAlertDialog) {
                            paramSweetAlertDialog.dismissWithAnimation();

                            PointManager.deletePoint(pin, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError error, PointModel deletedPin) {
                                    if (!isAdded()) return;

                                    if (error == null) {
                                        // Does the same as the pin panel's delete, and also
                                        // removes the pin from the cluster list so the list stops
                                        // showing it.
                                        removePin(deletedPin, true);
                                        clusterPanel.removePin(deletedPin);
                                        mediaPanel.setData(currentGroup,
                                                pinMap.values(),
                                                drawingsById.values(),
                                                mediaById.values(),
                                                postsById.values(),
                                                memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatsById.values(),
                                                pinMap, drawingsById, mediaById, postsById);

                                        if (!pinPanel.isHidden() && pinPanel.getCurrentPin() != null
                                                && pinPanel.getCurrentPin().equals(deletedPin)) {
                                            pinPanel.hidePanel();
                                        }
                                    } else {
                                        AlertDialogs.showTextDialog(requireContext(),
                                                getString(R.string.msg_delete_group_pin_failed),
                                                error);
                                    }
                                }
                            });
                        }
                    }).show();
        }

        @Override
        public void onEdit(GroupClusterSlidingUpPanel panel, PointModel pin) {
            Tracker.start();
            if (!isAdded()) return;
            // Redraws the pin on the map, then hides the cluster panel.
            drawPin(pin);
            clusterPanel.hidePanel();
        }
    };

    /**
     * Chat panel events are handled by a separate listener object that receives this fragment.
     */
    private GroupBottomChatPanel.GroupPanelListener chatPanelListener = new GroupChatPanelListener(this);
}
