package com.alrivel.doweing.fragment.group;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.audio.AudioPlayer;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.gps.GpsManager;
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
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.notification.NotificationAction;
import com.alrivel.doweing.notification.NotificationHelper;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.tracking.SpeechManager;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ToastHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    MapProvider mapView; //map
    private FNMapView mapView2; //map
    private ImageView imageView;
    private ImageView backButton;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GpsManager locationManager = GpsManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();
    private SpeedCamManager viewManager = SpeedCamManager.getInstance();
    private NotificationHelper notificationManager = NotificationHelper.getInstance();
    private SpeechManager chatManager = SpeechManager.getInstance();
    AudioPlayer dbManager = AudioPlayer.getInstance();

    UserItem groupInfo; //目前使用者
    private ImageView addIcon;
    GroupLocation currentGroup; //通道資訊
    private UserLocation currentMember;
    private PinTracker pinAdapter;
    private Post currentPost;

    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();
    HashMap<Long, PointModel> pendingPins = new HashMap<>();

    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    private GroupMapLayer clusterLayer;
    private GroupMapLayer clusterClickHandler;

    private View overlayView;
    private CreateRouteView createRouteView;
    private PinItemView routeListView;
    private RelativeLayout topLayout;//上方排版
    private RelativeLayout bottomLayout;//下方排版

    GroupPinSlidingUpPanel pinPanel; //巡航點滑動面板
    GroupMediaSlidingUpPanel mediaPanel; //資源滑動面板
    GroupBottomChatPanel chatPanel; //群組聊天滑動面板
    GroupPostSlidingUpPanel postPanel; //貼文滑動面板

    private ImageView compassButton;

    GroupMapItem selectedItem;//目前選取的Marker
    PieProgressDialog loadingDialog; //Loading Dialog

    int cameraLockFlags = 1;
    private void updateDrawing(DrawingItem drawing) {
        Tracker.start();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        if (mapView == null || clusterClickHandler == null) {
            return;
        }

        GroupMapItem marker = memberMarkers.get(drawing.getUserId());
        if (marker != null) {
            clusterClickHandler.removeItemIfMatches(marker, drawing);
        }
    }

    private void cacheDrawing(DrawingItem drawing, boolean addMarker, boolean refreshCluster) {
        Tracker.start();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        drawingMap.put(drawing.getDrawingId(), drawing);

        // Add to map

        if (addMarker) {
            addDrawingOverlay(drawing);
        }
        if (refreshCluster) {
            refreshDrawing(drawing);
        }
    }

    private void removeDrawingsOfGroup(GroupLocation group) {
        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }

        long groupId = group.getGroupId();
        // Snapshot of the values so removeDrawing can take entries out of drawingMap while this
        // loop runs, avoiding a ConcurrentModificationException.
        Collection<DrawingItem> drawings = new ArrayList<>(drawingMap.values());
        for (DrawingItem drawing : drawings) {
            if (drawing.getGroupId().equals(groupId)) {
                removeDrawing(drawing);
            }
        }

        mediaPanel.refreshItems(
                groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(),
                postsById.values(), memberMap.values()
        );

        chatPanel.refresh(
                memberMap.values(), chatMap.values(),
                pinsById, drawingMap, routeMap, postsById
        );

        event.log(TAG, "removeChannelDrawingsView: drawingSize(): " + drawings.size());
    }

    private void refreshDrawings(GroupLocation group, ArrayList<DrawingItem> drawings) {
        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (drawings == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        // Drawings left in this copy afterwards are no longer in the given list
        HashMap<Long, DrawingItem> allDrawings = new HashMap<>(drawingMap);
        for (DrawingItem drawing : drawings) {
            // A null result means the drawing was not cached yet, so only new drawings are cached;
            // already cached ones are left as they are and not refreshed here.
            if (allDrawings.remove(drawing.getDrawingId()) == null) {
                // The drawing's own display flag decides whether an overlay is added; the cluster
                // refresh is skipped here.
                cacheDrawing(drawing, drawing.isDisplay(), false);
            }
        }

        // Only leftovers of the given group are removed, so drawings cached for other groups
        // survive a refresh of this one. The group must not be null here.
        for (DrawingItem drawing : allDrawings.values()) {
            if (drawing.getGroupId().longValue() == group.getGroupId()) {
                removeDrawing(drawing);
            }
        }

        // Unlike removeDrawingsOfGroup, this passes drawingList and routeList rather than the map
        // values, so the panel gets whatever those lists hold.
        mediaPanel.refreshItems(
                groupInfo, pinsById.values(), drawingList, routeList,
                postsById.values(), memberMap.values()
        );

        chatPanel.refresh(
                memberMap.values(), chatMap.values(),
                pinsById, drawingMap, routeMap, postsById
        );

        event.log(TAG, "refreshDrawingsView: drawingSize(): " + drawings.size());
    }

    private void onMemberSelected(UserLocation member) {
        Tracker.start();

        currentMember = member;

        // Clears the panel flag when the selection is cleared or moves to a member other than the
        // current user; selecting oneself keeps it.
        if ((member == null || member.getUserId() != groupInfo.getUserId())
                && isPanelFlagSet()) {
            setPanelFlag(false);
        }
    }

    private void updateMemberLocation(UserLocation member, GeoLocation geoLocation) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (geoLocation == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (mapView == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.get(userId);
        LatLng2 latlng = new LatLng2(geoLocation.getLatitude(), geoLocation.getLongitude());
        // An existing marker is only moved. A missing one is created only for the current user or
        // a subscriber of the current group, so locations of anyone else never get a marker.
        if (marker != null) {
            marker.setLatLng(latlng);
        } else if (groupInfo.getUserId() == userId
                || groupManager.getSubscriberIds(currentGroup).contains(userId)) {
            addMemberMarker(member, geoLocation, false);
        } else {
            // Unknown users end here, so neither the clusters are refreshed nor the camera moved.
            return;
        }

        updateMemberClusters();

        // The camera follows only the member that is currently selected.
        if (currentMember != null && currentMember.equals(member)) {
            moveCameraTo(latlng, false);
        }
    }

    private void addMemberMarker(UserLocation member, GeoLocation geoLocation, boolean refreshCluster) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (geoLocation == null) {
            throw new IllegalArgumentException("location == null");
        }

        if (mapView == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.get(userId);
        if (marker == null) {
            // New member markers start with a heading of -1.0F and the flag off; an existing
            // marker is kept as is, so a second call for the same user never replaces it.
            marker = new GroupMapItem(member, new LatLng2(geoLocation.getLatitude(), geoLocation.getLongitude()), -1.0F, false);

            memberMarkers.put(userId, marker);

            // Refresh clusters
            if (refreshCluster) {
                updateMemberClusters();
            }
        }
    }

    private void removeMemberMarker(UserLocation member, boolean refreshCluster) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        if (mapView == null) {
            return;
        }

        long userId = member.getUserId();
        GroupMapItem marker = memberMarkers.remove(userId);
        if (marker != null) {
            // A removed marker must not stay selected, otherwise later code would act on a marker
            // no longer on the map.
            if (selectedItem != null && selectedItem.equals(marker)) {
                selectedItem = null;
            }

            // Refresh clusters
            if (refreshCluster) {
                updateMemberClusters();
            }
        }
    }

    private void putMember(UserLocation member, boolean addMarker, boolean refreshCluster) {
        Tracker.start();

        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        memberMap.put(member.getUserId(), member);

        if (addMarker) {
            GeoLocation geoLocation = member.getLocation();
            if (geoLocation != null) {
                addMemberMarker(member, geoLocation, refreshCluster);
            }
        }
    }

    private void updateChatMarker(Message2 chat) {
        Tracker.start();

        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }

        if (clusterClickHandler == null) {
            return;
        }

        // The member marker is looked up by the chat's group id, not by a user id, since
        // memberMarkers is keyed the same way as the lookup here.
        GroupMapItem marker = memberMarkers.get(chat.getGroupId());
        if (marker != null) {
            clusterClickHandler.removeItemIfMatches(marker, chat);
        }
    }

    private void putChat(Message2 chat, boolean refreshCluster) {
        Tracker.start();

        if (chat == null) {
            throw new IllegalArgumentException("chat == null");
        }

        chatMap.put(chat.getMessageId(), chat);

        if (refreshCluster) {
            refreshChat(chat);
        }
    }

    /**
     * Synchronized because pendingPins is read and written here and may also be touched from the
     * connectivity callback.
     */
    private synchronized void registerPinReceiver(PointModel pin) {
        // Only check-in points are registered, and each pin id only once while it is still
        // pending; duplicates return at once.
        if (!(pin instanceof CheckInPoint) || pendingPins.get(pin.getId()) != null) {
            return; // Do nothing
        }

        pendingPins.put(pin.getId(), pin);

        // The pin is stored before the connectivity check so a second call made before the
        // callback finishes is already rejected.
        ConnectionReceiver.checkConnectivity(requireContext(), new ThumbnailCallback(this, pin));
    }

    private void addPinMarker(PointModel pin, LatLng2 latLng, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (latLng == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (mapView == null) {
            return;
        }

        long pinId = pin.getId();
        GroupMapItem marker = pinMarkers.get(pinId);
        // A pin that already has a marker is left untouched; updatePinMarker is the path for
        // changing one.
        if (marker == null) {
            marker = new GroupMapItem(pin, latLng);

            pinMarkers.put(pinId, marker);

            // Refresh clusters
            if (refreshCluster) {
                updateClusterItems();
            }
        }
    }

    private void updatePinMarker(PointModel pin, LatLng2 latLng, boolean updateMarker, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (latLng == null) {
            throw new IllegalArgumentException("position == null");
        }

        if (mapView == null || clusterLayer == null) {
            return;
        }

        long pinId = pin.getId();

        // Remove then put so the newest pin object replaces the old one under the same id.
        pinsById.remove(pinId);
        pinsById.put(pinId, pin);

        GroupMapItem marker = pinMarkers.get(pinId);
        if (marker != null) {
            marker.setPin(pin);

            if (updateMarker) {
                marker.setLatLng(latLng);
            }

            // Refresh clusters
            if (refreshCluster) {
                // Only this marker's cluster is refreshed here; updateClusterItems below still
                // runs for every path that reaches it.
                clusterLayer.refreshCluster(marker);
            }
        } else if (hasMapInfoFilter()) {
            addPinMarker(pin, latLng, false);
        } else {
            return; // Do nothing
        }

        updateClusterItems();
    }

    private void showPinNotification(PointModel point, String title, String message) {
        ArrayList<Picture> pictures = point.getPhotos();
        // Only the first photo is used as the notification image; with no photos the notification
        // is posted without one.
        final Picture picture = pictures.size() > 0
                ? pictures.get(0)
                : null;

        // One id is shared by the notification and its two actions, so "later" and "check in" both
        // act on this same notification.
        final int notificationId = notificationManager.newNotificationId();

        NotificationAction[] actions;
        actions = new NotificationAction[]{
                new NotificationAction(getString(R.string.btn_later),
                        NotificationHelper.createLaterIntent(requireContext(), notificationId)),
                new NotificationAction(getString(R.string.title_check_in),
                        NotificationHelper.createCheckInIntent(requireContext(),
                                notificationId, point.getId(), groupInfo.getUserId()))
        };

        final NotificationAction[] actionList = actions;

        if (picture != null) {
            // The image is loaded into a throwaway ImageView only to get a bitmap; on failure the
            // notification is still posted without a picture, while a cancelled load posts
            // nothing.
            utilHelper.displayImage(
                    picture, new ImageView(requireContext()),
                    new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                        @Override
                        public void onStarted(Picture item, ImageView view, boolean fromCache) {
                            // Do nothing
                        }

                        @Override
                        public void onFailed(Picture item, ImageView view, boolean fromCache) {
                            notificationManager.postMessageWithActions(
                                    notificationId, false, title, message,
                                    null, null, actionList);
                        }

                        @Override
                        public void onLoaded(Picture item, ImageView view, Bitmap bitmap,
                                             boolean fromCache) {
                            notificationManager.postMessageWithActions(
                                    notificationId, false, title, message,
                                    bitmap, null, actionList);
                        }

                        @Override
                        public void onCancelled(Picture item, ImageView view, boolean fromCache) {
                            // Do nothing
                        }
                    }, null
            );
        } else {
            notificationManager.postMessageWithActions(
                    notificationId, false, title, message, null, null, actionList);
        }

    }

    private void removePinMarker(PointModel pin, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (mapView == null) {
            return;
        }

        long pinId = pin.getId();

        GroupMapItem marker = pinMarkers.remove(pinId);

        if (marker != null) {
            // If the removed pin was selected, the selection and its overlay go too, so no overlay
            // stays open for a pin that is gone.
            if (selectedItem != null && selectedItem.equals(marker)) {
                selectedItem = null;
                removeOverlay();
            }

            // Refresh clusters
            if (refreshCluster) {
                updateClusterItems();
            }
        }
    }

    private void checkInPin(final PointModel point, boolean success, final Bitmap thumbnail) {

        // A missing title becomes empty text so the "${PLACE}" placeholder is still replaced, e.g.
        // a title "Park" turns the template into a message naming Park.
        final String title = point.getTitle() != null ? point.getTitle() : "";
        String msgName = getString(R.string.msg_auto_check_in_success);

        final String message = msgName.replace("${PLACE}", title);
        final String failedMessage = getString(R.string.msg_check_in_failed);

        // The id and the pending intent are made before the request so the callback can post with
        // them later.
        final int notificationId = notificationManager.newNotificationId();

        final PendingIntent intent = NotificationHelper.createAutoCheckInIntent(
                requireActivity(), currentGroup.getGroupId(), point.getId());

        if (success) {
            PointManager.newPointComment(point,
                    CheckInComment.buildCheckInParams(CheckInComment.METHODS[1]),
                    new LinkAttachmentConsumer() {
                        @Override
                        public void onDataReady(ApiError error, PointModel point, CommentItem comment) {
                            Tracker.start();

                            // The success text is shown only when the server accepts the comment;
                            // any error switches to the generic failure message.
                            String content = error == null ? message : failedMessage;

                            // Toast
                            ToastHelper.showToast(requireContext(), content, Toast.LENGTH_SHORT).show();

                            // Chat (speech)
                            if (chatManager.isSpeaking()) {
                                chatManager.pause();
                            }
                            chatManager.speak(SpeechManager.Mode.CHECK_IN, content);

                            // Notification
                            if (!MainActivity.isResumed()) {
                                notificationManager.postMessage(
                                        notificationId, false,
                                        point.getTitle(),
                                        content, thumbnail, intent);
                            }

                            // The pin panel is refreshed only while it is visible.
                            if (!pinPanel.isHidden()) {
                                pinPanel.showPinPanel(point, memberMap.values());
                                pinPanel.showPinMembers(point, memberMap.values());
                                pinPanel.updatePinPanel(point);
                            }

                            // The tracked pin is removed only after a successful comment, so a
                            // failed check-in leaves it tracked for a later try.
                            if (error == null) {
                                // Remove check-in pin
                                removeTrackedPin(point.getId());

                                // The member is looked up by the comment's type value, and an
                                // unknown member gives an empty name in the message.
                                UserItem user = memberMap.get(comment.getType());
                                String name = user != null ? user.getDisplayName() : "";
                                String msg = name + " 在「"
                                        + point.getTitle() + "」自動簽到 [" + point.getId() + "]";
                                requestFromServer(currentGroup.getGroupId(), comment.getType(), msg);
                            }
                        }
                    });
        } else {
            // Toast
            ToastHelper.showToast(requireContext(),
                    getString(R.string.msg_check_in_failed),
                    Toast.LENGTH_SHORT).show();

            // Chat (speech)
            if (chatManager.isSpeaking()) {
                chatManager.pause();
            }
            chatManager.speak(SpeechManager.Mode.CHECK_IN, failedMessage);

            // Notification
            if (!MainActivity.isResumed()) {
                notificationManager.postMessage(
                        notificationId, false,
                        point.getTitle(),
                        failedMessage, thumbnail, intent);
            }
        }
    }

    private void putPin(PointModel pin, boolean addMarker, boolean refreshPin, boolean refreshCluster) {
        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // The pin is always cached even when no marker can be placed; a pin with no position gets
        // neither a marker nor an adapter entry.
        pinsById.put(pin.getId(), pin);

        if (addMarker) {
            LatLng2 latLng = pin.getLatLng();
            if (latLng != null) {
                // Add
                addPinMarker(pin, latLng, refreshCluster);
                pinAdapter.addPin(pin);
            }
        }

        if (refreshPin) {
            refreshPinMarker(pin);
        }
    }

    private void createRoute(String routeName, Integer routeType, String desc, LatLng2[] latLng) {
        GroupApi.newGroupRoutes(currentGroup, routeName, null, routeType, desc, latLng, new ModelEventConsumer<GroupLocation>() {
            @Override
            public void onDataReady(ApiError error, GroupLocation group, PullRouteModel route) {
                Tracker.start();

                // The fragment may have been detached while the request ran; touching views or
                // requireContext then would throw.
                if (!isAdded()) {
                    return;
                }

                if (error == null) {
                    addRoute(route, true, true);

                    mediaPanel.refreshItems(
                            groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(),
                            postsById.values(), memberMap.values()
                    );

                    chatPanel.refresh(
                            memberMap.values(), chatMap.values(),
                            pinsById, drawingMap, routeMap, postsById
                    );
                    createRouteView.reset();

                    // Markers are added for cached pins that still lack one, with a single cluster
                    // update after the loop instead of one per pin.
                    for (PointModel pin : pinsById.values()) {
                        if (!pinMarkers.containsKey(pin.getId())) {
                            LatLng2 latLng = pin.getLatLng();
                            if (latLng != null) {
                                addPinMarker(pin, latLng, false);
                            }
                        }
                    }
                    updateClusterItems();

                    // Resets the camera lock to its starting value of 1 before the view state is
                    // applied again.
                    cameraLockFlags = 1;
                    applyViewState();

                    hideRouteProgress();
                    AlertDialogs.showInfoDialog(requireContext(),
                            getString(R.string.title_create_route),
                            getString(R.string.msg_create_route_success));
                } else {
                    hideRouteProgress();
                    AlertDialogs.showErrorDialog(requireContext(),
                            getString(R.string.msg_create_route_failed), error);
                }
            }
        });
    }

    private void addSlidingPanelItems(ArrayList<PinSector> items) {
        // New guides go to the front of the list in their given order.
        audioGuides.addAll(0, items);
        // The back button is animated in only once, when it is not yet visible and at least one
        // guide exists.
        if (backButton.getVisibility() != View.VISIBLE && audioGuides.size() > 0) {
            animateIn(backButton);
        }
    }

}
