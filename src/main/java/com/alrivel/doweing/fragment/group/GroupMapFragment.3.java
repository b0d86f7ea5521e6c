package com.alrivel.doweing.fragment.group;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.geo.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.view.PinItemView;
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
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Map screen of a group. It keeps local copies of the group's members, pins, chat messages,
 * drawings, routes and posts, and the markers drawn for them. It also decides which sliding panel
 * comes back when another one is hidden, using the chatPanelOpened and isTracking flags.
 */
public class GroupMapFragment extends BaseFragment {

    // the item last tapped on the map
    GroupMapItem selectedItem = null;

    private View rootView;
    private RelativeLayout bottomLayout;

    // map module
    private FNMapView mapView2;

    private GpsManager locationManager = GpsManager.getInstance();

    // panels
    GroupPinSlidingUpPanel pinPanel;    // slider for pins
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;
    private PinItemView chatView;

    private ResponsiveScaler dialogHost;

    private Post currentPost = null;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    AudioPlayer dbManager = AudioPlayer.getInstance();

    GroupLocation currentGroup;
    UserItem groupInfo;
    private UserLocation currentMember;

    // use a local list to show the latest information on hashmap while we're on this page
    HashMap<Long, UserLocation> memberMap = new HashMap<>();    // all the members in the group
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();  // all the chat messages in the group
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    // keep track of the markers we added on map
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();   // all the pins on map

    /**
     * Maps a member id to its latest GeoLocation while its marker blinks. A negative direction
     * marks the entry for removal on the next tick.
     */
    private HashMap<Long, GeoLocation> photoMap = new HashMap<>();    // to keep track of the blinking items

    private GroupMapLayer clusterClickHandler;

    private boolean blinkVisible = false;

    // toggles the blinking of the tracked member markers every 2.5 seconds
    Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 1) {
                blinkVisible = !blinkVisible;
                if(clusterClickHandler != null) {
                    // keep a copy down in case we modify it during iteration
                    HashMap<Long, GeoLocation> photoMapCopy = new HashMap<>(photoMap);
                    for (Map.Entry<Long, GeoLocation> item : photoMapCopy.entrySet()) {

                        final long id = item.getKey();
                        // Entries with no member marker yet are skipped but kept in photoMap. They
                        // start blinking as soon as a marker with that id exists.
                        GroupMapItem displayingItem = memberMarkers.get(id);

                        final float direction = item.getValue().getDirection();

                        if(displayingItem != null) {
                            boolean isBlinkOn = blinkVisible;

                            // a negative direction stops the blinking and drops the entry
                            if (direction < 0) {
                                // Removing from photoMap is allowed here because the loop walks
                                // photoMapCopy, not photoMap itself.
                                photoMap.remove(id);
                                isBlinkOn = false;
                            }

                            // Both comparisons read the marker before setDirection changes it.
                            // Moving them below that call would always report no change, and
                            // nothing would be redrawn.
                            boolean isDirUpdated = displayingItem.getDirection() != direction;
                            boolean isBlinkUpdated = displayingItem.isBlinking() != isBlinkOn;

                            // The direction and blink state are written on every tick. Only the
                            // redraw below is skipped when neither has changed.
                            displayingItem.setDirection(direction, isBlinkOn);
                             if(isDirUpdated || isBlinkUpdated) {    // redraw only when the direction or the blink state changed
                                clusterClickHandler.updateItem(displayingItem);
                            }
                        }

                    }
                }

                // Clearing any queued tick before scheduling the next one keeps at most one
                // pending message. Without it, every extra message sent with what == 1 would start
                // another loop, and the blink would speed up.
                removeMessages(1);
                // The tick reschedules itself with no end condition. Once started, it runs every
                // 2500 ms until the messages are removed elsewhere.
                sendEmptyMessageDelayed(1, 2500);
            }

        }
    };

    // for when the user drags the panel down to hidden
    // update the selection style back to normal
    private SlidingUpPanel.PanelSlideListener pinPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getMainActivity().onPanelClosed();

                    // only set the selected item to null when the other panels are all in hidden state
                    if(postPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if(chatPanelOpened) {
                            chatPanelOpened = false;
                            clusterPanel.show();  // show the previous panel
                        } else {
                            if(isTracking) {
                                isTracking = false;
                                mediaPanel.show();
                            } else {
                                setSelectedItem(null); // CAUTION: also handled in the media and cluster panel listeners
                            }
                        }
                    }
                    break;

                case EXPANDED:
                // EXPANDED and ANCHORED fall through to the shared break. DRAGGING changes
                // nothing, and every other state reports the panel as closed.
                case ANCHORED:
                    getMainActivity().onPanelOpened();
                case DRAGGING:
                    break;
                default:
                    getMainActivity().onPanelClosed();
            }
        }
    };

    private SlidingUpPanel.PanelSlideListener mediaPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {

                case HIDDEN:
                    // While tracking, the selection is kept, because the cluster or pin panel
                    // listener will show the media panel again.
                    if(!isTracking) {
                        setSelectedItem(null);
                    }

                    break;

                default:
            }

        }
    };

    boolean chatPanelOpened;
    private SlidingUpPanel.PanelSlideListener clusterPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:

                    // the user finished tracking; and we need to resume the media panel
                    if(isTracking) {
                        isTracking = false;
                        mediaPanel.show();
                    } else {
                        // When chatPanelOpened is set, the pin panel is about to reopen this
                        // panel, so the selection must survive.
                        if(!chatPanelOpened) {
                            setSelectedItem(null); // turn the style of the selected item off
                        }
                    }
                    break;

                default:
            }

        }
    };

    boolean isTracking;

    private SlidingUpPanel.PanelSlideListener groupPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            switch (newState) {
                case HIDDEN:
                    getMainActivity().onPanelClosed();

                    // only restore a panel when the other panels are all in hidden state
                    if(pinPanel.isHidden() && mediaPanel.isHidden() && clusterPanel.isHidden()) {
                        if(chatPanelOpened) {
                            chatPanelOpened = false;
                            clusterPanel.show();  // show the previous panel
                        } else {
                            if(isTracking) {
                                isTracking = false;
                                mediaPanel.show();
                            }
                        }
                    }
                    break;

                case EXPANDED:
                case ANCHORED:
                    getMainActivity().onPanelOpened();
                case DRAGGING:
                    break;
                default:
                    getMainActivity().onPanelClosed();
            }
        }
    };


    /* *********************************************************************************************
     *
     *  panel actions - pins
     *
     * ********************************************************************************************/

    private GroupPinSlidingUpPanel.PinActionListener pinEventListener = new GroupPinSlidingUpPanel.PinActionListener() {


        @Override
        public float getDirection(long itemId) {
            // The direction comes from photoMap, so it reflects the member blink state kept by
            // blinkHandler.
            return SpeedCamManager.getDirection(photoMap, itemId);
        }

        @Override
        public void onDelete(GroupPinSlidingUpPanel panel, PointModel item) {
            Tracker.start();
            // Listener calls can arrive after the fragment is detached. requireContext and
            // getString would then throw, so each handler returns early.
            if(!isAdded()) return;

            // ask the user to confirm the deletion
            FNAlertDialog sweetAlertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointManager.deletePoint(item, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError error, PointModel item) {
                                    // The delete result comes back asynchronously and may arrive
                                    // after the fragment has left the screen.
                                    if(!isAdded()) return;
                                    if (error != null) {
                                        AlertDialogs.showError(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    } else {
                                        // The pin is removed from the local maps before the panels
                                        // are refreshed, so the refreshed panels no longer list
                                        // it.
                                        removePin(item, true);

                                        mediaPanel.update(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);

                                        // hide the pin panel if it shows the deleted pin
                                        if(!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(item)) {
                                            pinPanel.hide();
                                        }

                                    }
                                }
                            });
                        }
                    });

            sweetAlertDialog.show();
        }

        @Override
        public void onMediaClick(GroupPinSlidingUpPanel panel, PointModel pinItem, CachedFile[] clusterItems, CachedFile curItem) {
            Tracker.start();
            if(!isAdded()) return;

            ArrayList<GroupListItem> items = new ArrayList<>();

            // This stays -1 when curItem is not among clusterItems.
            int currentSelection = -1;
            for (int i = 0; i < clusterItems.length; ++i) {
                CachedFile item = clusterItems[i];
                UserItem m = UserItem.findById(pinItem.getUserId());

                // The name is null when the pin's user cannot be found.
                String startTimeDescription = m != null ? m.getName() : null;
                // The counter is one-based. The second of five files reads as "(2/5)" after the
                // formatted time.
                String timeDescription = TimeFormatter.formatMillis(item.getTime(), "yyyy-MM-dd HH:mm") + " (" + (i + 1) + "/" + clusterItems.length + ")";
                final GroupListItem listItem = new GroupListItem(i, startTimeDescription, timeDescription, pinItem.getTitle(), pinItem.getDescription(), item, false);
                items.add(listItem);

                if (item.equals(curItem)) {
                    currentSelection = i;
                }
            }

            // Media can be edited only when the pin belongs to the group shown on this screen.
            boolean editable = pinItem.getGroupId() == currentGroup.getId();
            PreviewFragment.newInstance(currentSelection, currentGroup, editable, items.toArray(new GroupListItem[0]));
        }

        @Override
        public boolean onComment(GroupPinSlidingUpPanel panel, PointModel pinPoint, String msg, boolean speedCam) {
            Tracker.start();
            if(!isAdded()) return false;

            // An empty message sends nothing. Returning false tells the panel that no comment was
            // submitted.
            if(msg.length() == 0) return false; // if the message is empty

            // Speed camera reports go through SpeedCamManager. Its callback has no error argument
            // and no isAdded check.
            boolean isSpeedcamComment = speedCam;
            if (isSpeedcamComment) {
                // we reported a speed cam;
                SpeedCamManager.reportSpeedCam(requireContext(), pinPoint, msg, new SpeedCamManager.ReportCallback() {
                    @Override
                    public void onReported(PointModel pin, CommentItem comment) {
                        Tracker.start();

                        // update the pin, comment count changed
                        pinPanel.updatePin(pin, memberMap.values());

                        UserLocation comMember = memberMap.get(comment.getUserId());

                        // The name part is empty when the commenter is not in memberMap. The pin
                        // id is still added in brackets.
                        final String gcm_message = (comMember != null ? comMember.getName() : "") + " 在測速照相快速報錯 " + "[" + pin.getId() + "]";
                        // The chat message is sent under the commenter's user id, so it reads as
                        // their message.
                        sendChatMessage(currentGroup.getId(), comment.getUserId(), gcm_message);
                    }
                });
            } else {
                PointManager.newPointComment(pinPoint, msg, new LinkAttachmentConsumer() {
                    @Override
                    public void onDataReady(ApiError error, PointModel pinPoint, CommentItem comment) {
                        Tracker.start();
                        if(!isAdded()) return;

                        if (error != null) {
                            AlertDialogs.showError(requireContext(), getString(R.string.msg_add_group_pin_comment_failed), error);
                        } else {
                            // update the pin, comment count changed
                            pinPanel.updatePin(pinPoint, memberMap.values());

                            UserLocation comMember = memberMap.get(comment.getUserId());

                            final String gcm_message = (comMember != null ? comMember.getName() : "") + " 在\uD83D\uDCCD創建一個新的評論 " + "[" + pinPoint.getId() + "]";
                            sendChatMessage(currentGroup.getId(), comment.getUserId(), gcm_message);
                        }
                    }
                });
            }

            // True only means a request was started. Failures are reported later through the
            // callbacks.
            return true;
        }

        // delegate share for pin item
        @Override
        public void onShare(GroupPinSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            // must use the view from fragment
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), dialogHost, currentGroup, groupInfo, item, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onShare() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    // Only the pin's unique key is shared as plain text, under the share title
                    // used as the subject.
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, item.getUniqueKey());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            });
            // The dialog is shown on the fragment's own view, as the comment above requires.
            dialog.show(getView());
        }

        @Override
        public void onEdit(GroupPinSlidingUpPanel panel, PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            editPin(item);
        }

        @Override
        public void onPinClick(PointModel pin) {
            Tracker.start();
            showPinDialog(pin);
        }

        @Override
        public void onCheckIn(PointModel pin, final CommentItem comment) {
            // A manual check-in on a pin is announced in the group chat, with an empty name when
            // the member is unknown.
            UserLocation member = memberMap.get(comment.getUserId());

            String message = (member != null ? member.getName() : "") + " 在「" + pin.getName() + "」手動簽到 [" + pin.getId() + "]";
            sendChatMessage(currentGroup.getId(), comment.getUserId(), message);
        }
    };

    private GroupClusterSlidingUpPanel.Listener clusterEventListener = new GroupClusterSlidingUpPanel.Listener() {
        @Override
        public void onEdit(final GroupClusterSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            editPin(item);
            // The cluster panel is hidden after editing starts, so the editor is not covered by
            // it.
            clusterPanel.hide();
        }

        @Override
        public void onItemClick(GroupClusterSlidingUpPanel panel, PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            GroupMapItem gItem = pinMarkers.get(item.getId());
            if (gItem != null) {
                // A second tap on the already selected pin opens its detail panel. A first tap
                // only selects it and moves the camera.
                if(selectedItem != null && selectedItem.equals(gItem)) {
                    // a second tap on the selected pin opens the pin panel
                    if(!clusterPanel.isHidden()) {
                        // Records that the pin panel was opened over a visible cluster panel.
                        // Hiding the pin panel then shows the cluster panel again instead of
                        // clearing the selection.
                        chatPanelOpened = true;
                    }

                    pinPanel.showPin(item, memberMap.values());
                    chatPanel.collapse();
                    clusterPanel.hide();
                    postPanel.hide();
                } else {
                    // make it selected
                    setSelectedItem(gItem);
                    // Selecting a pin clears any selected member, so only one item is highlighted.
                    setSelectedMember(null);

                    // then move the map to the mapPoint
                    LatLng2 store = gItem.getPosition();

                    // The camera moves only when the pin is outside the visible area, to avoid
                    // jumping the map on every tap.
                    if (isOffScreen(store)) {
                        moveCameraTo(store, false);
                    }
                }
            }
        }

        @Override
        public void onDelete(GroupClusterSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            // ask the user to confirm the deletion
            FNAlertDialog sweetAlertDialog = new FNAlertDialog(requireContext())
                    .setTitleText(getString(R.string.alert_point_delete_title))
                    .setContentText(getString(R.string.alert_point_delete_message))
                    .setCancelText(getString(R.string.confirm_cancel))
                    .setConfirmText(getString(R.string.confirm_delete))
                    .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(FNAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();

                            PointManager.deletePoint(item, new LinkNotifier() {
                                @Override
                                public void onDataReady(ApiError error, PointModel item) {
                                    if(!isAdded()) return;

                                    if (error != null) {
                                        AlertDialogs.showError(requireContext(), getString(R.string.msg_delete_group_pin_failed), error);
                                    } else {
                                        removePin(item, true);

                                        // The cluster panel holds its own list of pins, so it is
                                        // told about the deletion separately.
                                        clusterPanel.removePin(item);

                                        mediaPanel.update(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
                                        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);

                                        // hide the pin panel if it shows the deleted pin
                                        if(!pinPanel.isHidden() && pinPanel.getCurrentPin() != null && pinPanel.getCurrentPin().equals(item)) {
                                            pinPanel.hide();
                                        }

                                    }
                                }
                            });
                        }
                    });
            sweetAlertDialog.show();
        }

        @Override
        public void onShare(GroupClusterSlidingUpPanel panel, final PointModel item) {
            Tracker.start();
            if(!isAdded()) return;

            // must use the view from fragment
            GroupShareDialog dialog = new GroupShareDialog(requireContext(), dialogHost, currentGroup, groupInfo, item, new GroupShareDialog.OnCloseListener() {
                @Override
                public void onShare() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.point_share_link_title));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, item.getUniqueKey());
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.point_share_link_title)));
                }
            });
            dialog.show(getView());
        }

        @Override
        public boolean isSelected(long itemId) {
            // Only pin selections can match. A selected member with the same id returns false.
            return selectedItem != null && selectedItem.type == GroupMapItem.ItemType.TYPE_PIN && selectedItem.getPin().getId() == itemId;
        }

    };

    /**
     * The chat panel's callbacks live in a separate listener class that is given this fragment.
     */
    private GroupBottomChatPanel.GroupPanelListener chatPanelListener = new GroupBottomChatListener(this);

}
