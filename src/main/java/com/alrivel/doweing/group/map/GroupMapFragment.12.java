/*
 * Keeps the group map page's local state and mirrors it onto the map. Group members, chat
 * messages, pins, drawings, routes and posts are cached in id-keyed maps. Members and pins are
 * also mirrored as markers in memberMarkers and clusterMarkers, and a batch of marker changes ends
 * with one updateMarkers or updateLocationClusters refresh. The marker methods return early while
 * map is null, but putMember and putPin still fill their caches, so data can arrive before the map
 * does. Asynchronous GroupApi and PointManager callbacks check isAdded before touching views.
 * Outgoing media messages are sent one at a time, each started from the previous request's success
 * callback.
 */
package com.alrivel.doweing.group.map;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.model2.AudioItem;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInComment;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointManager;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.notification.NotificationHelper;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.ToastHelper;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Group page map
 */
public class GroupMapFragment extends BaseFragment {

    /**
     * Each member and pin marker method returns without changes while this is null, so marker work
     * done before the map exists is dropped and not queued.
     */
    MapProvider map;

    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private View titleBar;
    private View bottomView;
    private View overlayView;
    /**
     * After an auto check-in this panel's check-in list, favorite list and pin info are refreshed
     * only when it is not collapsed.
     */
    GroupPinSlidingUpPanel pinPanel;            // Sliding up panel display group point info
    /**
     * Refreshed with every cache (pins, drawings, routes, posts, members) after a route is
     * created.
     */
    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;             // Bottom chat view
    private ImageView chatIconView;
    private CreateRouteView createRouteView;        // Create route view

    private ImageView locateButton;
    private ImageView layersButton;
    private ImageView filterButton;
    private ImageView navigateButton;
    private ImageView compassButton;
    ImageView compassButton2;

    /**
     * Cleared when the matching member or pin marker is removed; removing the selected pin also
     * releases the route overlay.
     */
    GroupMapItem selectedMarker;
    /**
     * updatePinMarker does nothing while this is null; an existing pin marker whose data changed
     * is redrawn through refreshCluster.
     */
    private GroupMapLayer markerManager;
    private PieProgressDialog progressDialog;
    private ResponsiveScaler responsiveScaler;

    // Helpers and executors
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();
    private GpsManager gpsManager = GpsManager.getInstance(); // GPS location helper class
    ImageLoaderManager appUtils = ImageLoaderManager.getInstance();
    private SpeedCamManager cardManager = SpeedCamManager.getInstance();
    private NotificationHelper notificationHelper = NotificationHelper.getInstance();
    /**
     * Speaks check-in results; any speech already in progress is paused first so the new message
     * is heard.
     */
    private SpeechManager groupDataManager = SpeechManager.getInstance();
    /**
     * putPin adds every pin that has a coordinate both to clusterMarkers and to this helper, so it
     * must be set before putPin is called with addToMap true.
     */
    private PinTracker clusterHelper;
    /**
     * Passed to GroupApi calls and to getMemberIds, which decides which unknown members may get a
     * marker.
     */
    GroupLocation currentUser;
    /**
     * Its user id is always allowed a member marker, even when absent from the group's member ids,
     * and it goes into the check-in notification intent.
     */
    UserItem currentGroup;

    /**
     * Entries are created only by addMemberMarker and dropped by removeMemberMarker; a member
     * without a location has no entry here.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>(); // Member markers on the map by user id

    /**
     * Set/unset selected member
     *
     * @param memberLocation Selected member | null to cancel the selection
     */
    private void setSelectedMember(UserLocation memberLocation) {
        Tracker.start();
        selectedMember = memberLocation;

        // Clearing the selection, or selecting anyone other than currentGroup's user, turns
        // north-up off while a route is being created; selecting that user keeps the current
        // orientation.
        if (memberLocation == null || memberLocation.getUserId() != currentGroup.getUserId()) {
            if (isCreatingRoute()) {
                setNorthUp(false);
            }
        }

    }

    /**
     * Update member marker
     * If the member has no marker and is neither the current user nor in the group, do nothing
     *
     * @param member   Updated member
     * @param location Location info
     */
    private void updateMemberLocation(UserLocation member, GeoLocation location) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }

        // The location is dropped here, not cached; memberMap is not touched by this method.
        if (map == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.get(userId);
        LatLng2 coordinate = new LatLng2(location.getLatitude(), location.getLongitude());

        if (marker != null) {   // This user already added to the memberMarkers on map
            marker.setLatLng(coordinate);
        } else {
            // An unknown member gets a marker only if it is currentGroup's user or listed among
            // currentUser's member ids. Any other id returns here, so no marker refresh or camera
            // move happens for it.
            if (currentGroup.getUserId() == userId ||
                    groupManager.getMemberIds(currentUser).contains(userId)) {
                // false defers the refresh to the single updateMarkers call below, which covers
                // both the moved and the newly added case.
                addMemberMarker(member, location, false);
            } else {
                return;
            }
        }

        updateMarkers();

        // The camera follows the selected member on every location update that reaches this point.
        if (selectedMember != null && selectedMember.equals(member)) {
            moveCameraTo(coordinate, false);
        }

    }

    /**
     * Add member marker to the map
     *
     * @param member   Member
     * @param location Location of the member
     */
    private void addMemberMarker(UserLocation member, GeoLocation location, boolean updateMarkers) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (map == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.get(userId);
        // A second add for an id that already has a marker changes nothing, not even its position;
        // moving a marker is done by updateMemberLocation.
        if (marker == null) {
            marker = new GroupMapItem(
                    member, new LatLng2(location.getLatitude(), location.getLongitude()),
                    -1.0F, false);

            memberMarkers.put(userId, marker);

            // Callers adding many members pass false and refresh once afterwards.
            if (updateMarkers) {
                updateMarkers();
            }
        }
    }

    /**
     * Remove member marker from map
     *
     * @param member User
     */
    private void removeMemberMarker(UserLocation member, boolean updateMarkers) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (map == null) {
            return;
        }

        long userId = member.getUserId();
        // A null result means the member had no marker, so neither the selection nor the markers
        // are touched.
        GroupMapItem marker = memberMarkers.remove(userId);
        if (marker != null) {
            // Prevents the selection from pointing at a marker that is no longer on the map.
            if (selectedMarker != null && selectedMarker.equals(marker)) {
                selectedMarker = null;
            }

            if (updateMarkers) {
                updateMarkers();
            }
        }
    }


    /**
     * Holds every known member, with or without a location, and is the member collection passed to
     * the pin, media and chat panels.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();                // Cached members by user id
    /**
     * Set by setSelectedMember; updateMemberLocation moves the camera when this member's location
     * changes.
     */
    private UserLocation selectedMember;

    /**
     * Store a user location into cache and add a marker
     * If the member's location is null, no marker is added
     */
    private void putMember(UserLocation member, boolean updateMarkers, boolean updateMarkerNow) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        // A repeated user id replaces the earlier entry, and this happens even when the map is
        // null.
        memberMap.put(member.getUserId(), member);

        // updateMarkers decides whether a marker is created, and updateMarkerNow whether
        // addMemberMarker refreshes at once. A member without a location stays cached only, until
        // updateMemberLocation adds a marker for it.
        if (updateMarkers) {
            GeoLocation location = member.getLocation();
            if (location != null) {
                addMemberMarker(member, location, updateMarkerNow);
            }
        }
    }

    private GroupMapLayer chatMarkerAdapter;
    HashMap<Long, Message2> chatsById = new HashMap<>(); // Chat messages by message id
    private HashMap<Long, Message2> bulletinMap = new HashMap<>();

    /**
     * Finds the sender's member marker by the message's user id; a sender without a marker leaves
     * chatMarkerAdapter unchanged.
     */
    private void showChatOnMarker(Message2 msg) {
        Tracker.start();

        if (msg == null) {
            throw new IllegalArgumentException("chat == null");
        }

        // A missing adapter is a quiet no-op, while a null message throws.
        if (chatMarkerAdapter == null) {
            return;
        }

        GroupMapItem marker = memberMarkers.get(msg.getUserId());
        if (marker != null) {
            chatMarkerAdapter.removeItemIfMatches(marker, msg);
        }
    }

    /**
     * Handle chat messages
     *
     * @param message Message2 to handle
     * @param refresh Update the chat or not
     */
    private void addChat(Message2 message, boolean refresh) {
        Tracker.start();

        if (message == null) {
            throw new IllegalArgumentException("chat == null");
        }

        // A message with an id already cached replaces the earlier one.
        chatsById.put(message.getMessageId(), message);

        // Batch loaders pass false and refresh the chat views once at the end.
        if (refresh) {
            updateChat(message);
        }
    }


    HashMap<Long, PointModel> pinMap = new HashMap<>(); // All group pins
    HashMap<Long, PointModel> autoCheckInPins = new HashMap<>(); // Auto check-in points

    /**
     * Only CheckInPoint pins are registered, and only the first time their id is seen, so the
     * connectivity check runs at most once per pin id.
     */
    private void registerAutoCheckIn(PointModel pin) {
        if (pin instanceof CheckInPoint) {
            if (autoCheckInPins.get(pin.getId()) == null) {
                autoCheckInPins.put(pin.getId(), pin);

                // The callback keeps this fragment and the pin, so the check-in outcome can be
                // reported for that pin.
                ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionImageCallback(this, pin));
            }


        }
    }


    HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>(); // Pin id to pin markers

    // Helper method to process Marker
    private void addPinMarker(PointModel pin, LatLng2 coordinate, boolean updateMarkers) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (coordinate == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (map == null) {
            return;
        }

        // As with members, an existing marker is left as is and the new coordinate is ignored.
        long pinId = pin.getId();
        GroupMapItem marker = clusterMarkers.get(pinId);
        if (marker == null) {
            marker = new GroupMapItem(pin, coordinate);

            clusterMarkers.put(pinId, marker);

            if (updateMarkers) {
                updateLocationClusters();
            }
        }
    }

    /**
     * @param pin            Pin
     * @param coordinate     Coordinate
     * @param updatePosition Update marker position
     * @param refreshMarker  Refresh marker on adapter or not
     */
    private void updatePinMarker(PointModel pin, LatLng2 coordinate, boolean updatePosition, boolean refreshMarker) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (coordinate == null) {
            throw new IllegalArgumentException("position == null");
        }

        // Both the map and the marker manager are needed because an existing marker is redrawn
        // through markerManager.
        if (map == null || markerManager == null) {
            return;
        }

        long pinId = pin.getId();

        // The cache takes the new pin object before any early return below, so pinMap stays
        // current even when no marker is created.
        pinMap.remove(pinId); // Remove from pin map
        pinMap.put(pinId, pin);

        GroupMapItem marker = clusterMarkers.get(pinId);
        if (marker != null) {   // This pin already added to the clusterMarkers on map
            // The marker always receives the new pin data; its position moves only when
            // updatePosition is true.
            marker.setPin(pin);
            if (updatePosition) {
                marker.setLatLng(coordinate);
            }

            if (refreshMarker) {
                markerManager.refreshCluster(marker);
            }
        } else {
            // A pin with no marker gets one only while the map-info filter is enabled; otherwise
            // it stays in pinMap only and clusters are not refreshed.
            if (isFilterMapInfoEnabled()) {
                addPinMarker(pin, coordinate, false);
            } else {
                return;
            }
        }

        // Reached both for an updated existing marker and for a newly added one.
        updateLocationClusters();

    }

    private void showCheckInNotification(PointModel pin, String title, String text) {
        Picture overview = null;

        // The first photo, when there is one, becomes the notification's cover picture; the list
        // must not be null.
        ArrayList<Picture> orderedPhotos = pin.getPhotos();
        if (orderedPhotos.size() > 0) {

            Picture photo = orderedPhotos.get(0);
            overview = photo;

        }

        // One id is shared by the notification and both actions, so either action refers to this
        // notification.
        int notifyId = notificationHelper.newNotificationId();

        // "Later" and "check in" actions; the check-in intent carries the pin id and
        // currentGroup's user id.
        NotificationAction[] actions = new NotificationAction[]{
                new NotificationAction(getString(R.string.btn_later), com.alrivel.doweing.notification.NotificationHelper.createLaterIntent(requireContext(), notifyId)),
                new NotificationAction(getString(R.string.title_check_in), com.alrivel.doweing.notification.NotificationHelper.createCheckInIntent(requireContext(), notifyId, pin.getId(), currentGroup.getUserId())),
        };
        // With a cover, the notification is posted only from the loader callback: with the bitmap
        // on success, without one on failure, and not at all on start or cancel.
        if (overview != null) {
            // Create a pseudo view for setting view target
            ImageView target = new ImageView(requireContext());

            // Display cover picture
            appUtils.displayImage(overview, target, new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                @Override
                public void onStarted(Picture data, ImageView view, boolean isThumbnail) {

                }

                @Override
                public void onLoaded(Picture data, ImageView view, Bitmap bitmap, boolean isThumbnail) {
                    notificationHelper.postMessageWithActions(notifyId, false, title, text, bitmap, null, actions);
                }

                @Override
                public void onFailed(Picture data, ImageView view, boolean isThumbnail) {
                    notificationHelper.postMessageWithActions(notifyId, false, title, text, null, null, actions);
                }

                @Override
                public void onCancelled(Picture data, ImageView view, boolean isThumbnail) {

                }
            }, null);

        } else {
            notificationHelper.postMessageWithActions(notifyId, false, title, text, null, null, actions);
        }
    }

    private void removePinMarker(PointModel pin, boolean updateMarkers) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null) {
            return;
        }

        long pinId = pin.getId();

        GroupMapItem marker = clusterMarkers.remove(pinId);
        if (marker != null) {
            // Unlike member removal, losing the selected pin also releases the route overlay.
            if (selectedMarker != null && selectedMarker.equals(marker)) {
                selectedMarker = null;
                releaseRouteOverlay();
            }

            if (updateMarkers) {
                updateLocationClusters();
            }
        }
    }


    HashMap<Long, DrawingItem> drawingsById = new HashMap<>(); // drawing pinId to DrawingItem objects

    /**
     * One outgoing media item for sendMessagesFrom: the data's runtime type picks the event type,
     * flag decides whether it is sent, and caption is set after construction and sent as the
     * message text.
     */
    private class Entry {
        final boolean flag;
        final CachedFile data;
        String caption;

        Entry(boolean flag, CachedFile data) {
            this.flag = flag;
            this.data = data;
        }
    }

    /**
     * Holds PullRouteModel routes keyed by id; createRoute adds new routes to the panels' data
     * through addRoute.
     */
    HashMap<Long, PullRouteModel> mediaById = new HashMap<>(); // Routes by id

    HashMap<Long, Post> postsById = new HashMap<>(); // posts pinId to Post objects

    private void showCheckInResult(PointModel pin, boolean success, final Bitmap bitmap) {
        // A null title becomes empty so the ${PLACE} placeholder below is still replaced.
        String title = pin.getTitle() != null ? pin.getTitle() : "";

        final String msgCheckInSuccess = getString(R.string.msg_auto_check_in_success).replace("${PLACE}", title);
        final String msgCheckInFailed = getString(R.string.msg_check_in_failed);

        int notifyId = notificationHelper.newNotificationId();

        // Built once and shared by both branches as the tap action of the result notification.
        final PendingIntent actionIntent = com.alrivel.doweing.notification.NotificationHelper.createAutoCheckInIntent(requireActivity(), currentUser.getUserId(), pin.getId());
        if (success) {
            // Local success only starts the request: a check-in comment built from
            // CheckInComment.METHODS[1] is posted, and the message shown depends on the API error.
            PointManager.newPointComment(pin, CheckInComment.buildCheckInParams(CheckInComment.METHODS[1]), new LinkAttachmentConsumer() {
                @Override
                public void onDataReady(ApiError error, PointModel point, CommentItem comment) {
                    Tracker.start();

                    // The fragment may have been detached while the request was running.
                    if (!isAdded()) {
                        return;
                    }

                    final String message = error == null ? msgCheckInSuccess : msgCheckInFailed;
                    ToastHelper.showToast(requireContext(), message, Toast.LENGTH_SHORT).show();

                    // Use text to speech
                    if (groupDataManager.isSpeaking()) {
                        groupDataManager.pause();
                    }

                    groupDataManager.speak(SpeechManager.Mode.CHECK_IN, message);

                    // The notification is posted only when MainActivity is not resumed; otherwise
                    // the toast and speech report the result.
                    if (!MainActivity.isResumed()) {
                        notificationHelper.postMessage(notifyId, false, point.getTitle(), message, bitmap, actionIntent);
                    }

                    if (!pinPanel.isCollapsed()) {
                        pinPanel.updateCheckInList(point, memberMap.values());
                        pinPanel.updateFavoriteList(point, memberMap.values());
                        pinPanel.updatePinInfo(point);
                    }

                    // The icon refresh and group event happen only when the server accepted the
                    // comment.
                    if (error == null) {
                        // Update Map UI (check-in icon)
                        refreshCheckInIcon(point.getId());


                        // The name is looked up by the commenter's user id; a member missing from
                        // memberMap gives an empty name.
                        UserLocation user = memberMap.get(comment.getUserId());

                        String displayName = (user != null ? user.getDisplayName() : "");

                        // Combines the display name, the pin title and the pin id in brackets into
                        // the event text.
                        String eventText = displayName + " 在「" + point.getTitle() + "」自動簽到 [" + point.getId() + "]";
                        postGroupEvent(currentUser.getUserId(), comment.getUserId(), eventText);
                    }

                }
            });
        } else {
            // Show toast
            ToastHelper.showToast(requireContext(), getString(R.string.msg_check_in_failed), Toast.LENGTH_SHORT).show();

            // Use text to speech and show notification
            if (groupDataManager.isSpeaking()) {
                groupDataManager.pause();
            }

            groupDataManager.speak(SpeechManager.Mode.CHECK_IN, msgCheckInFailed);

            if (!MainActivity.isResumed()) {
                // Post a message with title & description
                notificationHelper.postMessage(notifyId, false, pin.getTitle(), msgCheckInFailed, bitmap, actionIntent);
            }

        }
    }

    /**
     * Add a pin to the cache and optionally to the map
     *
     * @param pin      Pin
     * @param addToMap Add to map or not
     */
    private void putPin(PointModel pin, boolean addToMap, boolean selectItem, boolean updateMarker) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // The pin is cached whether or not the map exists or addToMap is set.
        pinMap.put(pin.getId(), pin);

        if (addToMap) {
            LatLng2 coordinate = pin.getLatLng();
            // A pin without a coordinate is cached but never drawn or clustered.
            if (coordinate != null) {
                addPinMarker(pin, coordinate, updateMarker);
                clusterHelper.addPin(pin);
            }
        }

        // Pin info is shown even when the pin was not added to the map.
        if (selectItem) {
            showPinInfo(pin);
        }
    }

    private void createRoute(String title, Integer color, String desc, LatLng2[] trackPoints) {

        // color is an Integer, so null can be passed through; the request's third argument is
        // always null here.
        GroupApi.newGroupRoutes(currentUser, title, null, color, desc, trackPoints, new ModelEventConsumer<GroupLocation>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation groupLocation, PullRouteModel group) {
                Tracker.start();

                if (!isAdded()) {
                    return;
                }

                if (error == null) {
                    // The new route is added to the route cache before the panels are rebuilt from
                    // the caches.
                    addRoute(group, true, true);

                    // Refresh panel
                    mediaPanel.updateItems(currentGroup, pinMap.values(), drawingsById.values(), mediaById.values(), postsById.values(), memberMap.values());

                    chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);

                    // Cleared only on success; on failure the route view keeps its input.
                    createRouteView.reset();

                    // Adds a marker for every cached pin that lacks one, each with a deferred
                    // refresh, then clusters once afterwards instead of once per pin.
                    for (PointModel pin : pinMap.values()) {
                        if (!clusterMarkers.containsKey(pin.getId())) {
                            LatLng2 coordinate = pin.getLatLng();
                            if (coordinate != null) {
                                addPinMarker(pin, coordinate, false);
                            }
                        }
                    }
                    updateLocationClusters();


                    // Returns to mode 1, the same value editMode starts with.
                    editMode = 1;
                    updateActionBar();

                    // The progress dialog is closed on both branches before the result dialog
                    // appears.
                    dismissProgressDialog();

                    AlertDialogs.showInfoDialog(requireContext(),
                            getString(R.string.title_create_route),
                            getString(R.string.msg_create_route_success));

                } else {
                    dismissProgressDialog();

                    AlertDialogs.showTextDialog(requireContext(),
                            getString(R.string.msg_create_route_failed),
                            error);
                }
            }
        });

    }

    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    /**
     * The pending items go to the front of audioGuides in their own order, ahead of the existing
     * guides.
     */
    private void prependPendingItems(ArrayList<PinSector> pendingItems) {
        audioGuides.addAll(0, pendingItems);
        // The compass button is scaled in only if it is not already visible and at least one guide
        // exists.
        if (compassButton.getVisibility() != View.VISIBLE && audioGuides.size() > 0) {
            scaleInView(compassButton);
        }
    }

    // Mode contexts
    int editMode = 1;

    /**
     * Sends entries as a chain: entry index is sent, and only its success callback starts index +
     * 1, so requests go out in list order, one at a time. index is the list position, while
     * current and total feed the progress value. An empty list just closes the sending dialog.
     */
    private void sendMessagesFrom(final ArrayList<Entry> dataSet, final int index, final int current, final int total) {
        Tracker.start();

        if (dataSet.size() == 0) {
            dismissSendingDialog();
            return;
        }

        // index must be within dataSet; recursive calls stop before going past the last entry.
        final Entry entry = dataSet.get(index);

        CachedFile data = entry.data;
        if (data instanceof VideoItem) {
            if (entry.flag) {
                GroupApi.newGroupMessage(currentUser, false, EventType.VIDEO_SEND, null, entry.caption, new ModelItemConsumer<GroupLocation>() {
                    @Override
                    public void onDataReady(ApiError error, GroupLocation channel, Message2 message) {
                        Tracker.start();

                        if (!isAdded()) {
                            return;
                        }

                        if (error == null) {
                            // The last entry closes the sending dialog instead of continuing the
                            // chain.
                            if (index < (dataSet.size() - 1)) {
                                float numProcessed = current + 1;
                                // Progress runs from 90 to 100. With current 0 and total 4: 1 / 4
                                // * 10 + 90 = 92.5, cast to 92; the float avoids integer division,
                                // which would give 90.
                                setFilterProgress((int) ((numProcessed / total) * 10 + 90));
                                sendMessagesFrom(dataSet, index + 1, current + 1, total);
                            } else {
                                dismissSendingDialog();
                            }
                        } else {
                            dismissSendingDialog();

                            AlertDialogs.showTextDialog(requireContext(),
                                    getString(R.string.msg_edit_group_pin_failed),
                                    error);
                        }
                    }
                });
            } else {
                return;
            }
        } else if (data instanceof Picture) {
            if (entry.flag) {
                GroupApi.newGroupMessage(currentUser, false, EventType.PICTURE_SEND, null, entry.caption, new ModelItemConsumer<GroupLocation>() {
                    @Override
                    public void onDataReady(ApiError error, GroupLocation channel, Message2 message) {
                        Tracker.start();

                        if (!isAdded()) {
                            return;
                        }

                        if (error == null) {
                            if (index < (dataSet.size() - 1)) {
                                float numProcessed = current + 1;
                                setFilterProgress((int) ((numProcessed / total) * 10 + 90));
                                sendMessagesFrom(dataSet, index + 1, current + 1, total);
                            } else {
                                dismissSendingDialog();
                            }

                            // Append new message to chat list
                            addChat(message, true);

                            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);  // Create message
                            chatPanel.setNewMsgIndicator(true);
                            // Only the picture path makes compassButton2 visible.
                            compassButton2.setVisibility(View.VISIBLE);
                        } else {
                            dismissSendingDialog();

                            AlertDialogs.showTextDialog(requireContext(),
                                    getString(R.string.msg_create_group_pin_failed),
                                    error);
                        }
                    }
                });
            } else {
                return;
            }
        } else if (data instanceof AudioItem) {
            if (entry.flag) {
                GroupApi.newGroupMessage(currentUser, false, EventType.AUDIO_SEND, null, entry.caption, new ModelItemConsumer<GroupLocation>() {
                    @Override
                    public void onDataReady(ApiError error, GroupLocation channel, Message2 message) {
                        Tracker.start();

                        if (!isAdded()) {
                            return;
                        }

                        if (error == null) {
                            if (index < (dataSet.size() - 1)) {
                                float numProcessed = current + 1;
                                setFilterProgress((int) ((numProcessed / total) * 10 + 90));
                                sendMessagesFrom(dataSet, index + 1, current + 1, total);
                            } else {
                                dismissSendingDialog();
                            }

                            // Append new message to chat list
                            addChat(message, true);

                            chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, mediaById, postsById);  // Create message
                            chatPanel.setNewMsgIndicator(true);
                        } else {
                            dismissSendingDialog();

                            AlertDialogs.showTextDialog(requireContext(),
                                    getString(R.string.msg_create_group_pin_failed),
                                    error);
                        }
                    }
                });
            } else {
                return;
            }
        }


    }
}
