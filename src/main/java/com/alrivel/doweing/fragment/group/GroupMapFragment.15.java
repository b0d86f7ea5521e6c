package com.alrivel.doweing.fragment.group;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMap;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.GroupPanelDialog;
import com.alrivel.doweing.fragment.group.view.SpeedCamDialog;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.manager.DataManager;
import com.alrivel.doweing.manager.StateManager;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PostService;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.model2.VideoItem;
import com.alrivel.doweing.data.callback.ListKeyCallback;
import com.alrivel.doweing.model2.callback.PostCallback;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNUnreadImageView;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    FNMap map;

    private ImageView actionIcon;

    private ImageView addIcon;

    private FNUnreadImageView unreadIcon;

    private GroupLocationController locationController;

    private GroupFilterPopup bottomSheet;

    private GroupMapLayer clusterLayer;

    private GroupDrawerController drawerListener;

    private GroupMapLayer clusterClickHandler;

    private MapOverlay mapMarkerOptions;

    private PieProgressDialog progressView;

    boolean isTracking;

    boolean chatPanelOpened;

    private GroupPanelDialog chatView;

    private GroupPanelDialog audioGuidePanel;

    private GroupPanelDialog routeListView;

    private CheckInListDialog chatPanelView;

    UserItem groupInfo;

    GroupLocation currentGroup;

    private FNMapView mapView;

    GroupPinSlidingUpPanel pinPanel;

    GroupMediaSlidingUpPanel mediaPanel;

    private Post currentPost;

    GroupClusterSlidingUpPanel clusterPanel;

    GroupBottomChatPanel chatPanel;

    GroupPostSlidingUpPanel postPanel;

    private RelativeLayout topLayout;

    private RelativeLayout bottomLayout;

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();

    private DataManager dataManager = DataManager.getInstance();

    private GpsManager locationManager = GpsManager.getInstance();

    ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance();

    private StateManager stateManager = StateManager.getInstance();

    HashMap<Long, UserLocation> memberMap = new HashMap<>();

    HashMap<Long, PointModel> pinsById = new HashMap<>();

    HashMap<Long, Message2> chatMap = new HashMap<>();

    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();

    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();

    HashMap<Long, Post> postsById = new HashMap<>();

    private ArrayList<PullRouteModel> routeList = new ArrayList<>();

    private ArrayList<DrawingItem> drawingList = new ArrayList<>();

    private ArrayList<CachedFile> clusterList = new ArrayList<>();

    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();

    private HashMap<Long, GroupMapItem> clusterMarkers = new HashMap<>();

    HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();

    private HashMap<Long, MapOverlay> drawingOverlaysById = new HashMap<>();

    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();

    int cameraLockFlags = 1;

    private Long groupIdA = null;

    private Long focusedDrawingId = null;

    private int expectantCount = 0;

    private void removeChat2(Message2 message) {
        showPhotoAlbum(chatMap.values(), message);
    }

    private void removePin(final PointModel pin) {

        Tracker.start();

        if (pin == null) {
            return;
        }

        GroupMapItem item = pinMarkers.get(pin.getId());

        if (item == null) {
            return;
        }

        setSelectedItem(item);
        onMemberSelected((UserLocation) null);

        LatLng2 position = item.getPosition();

        // Auto move camera to pin location.
        if (isOffScreen(position)) {
            moveCameraTo(position, false);
        }

        pinPanel.showPin(pin, memberMap.values());

        mediaPanel.hidePanel();
        clusterPanel.hidePanel();
        postPanel.hidePanel();

        // Clear groupIdA whenever a pin is shown.
        groupIdA = null;

    }

    private void removeMapItems(ArrayList<GroupLocation> groupList) {

        for (GroupLocation groupItem : groupList) {

            // For the current group, every listener is removed before it is added again. This
            // keeps repeated calls from registering the same listener twice.
            if (groupItem != null && currentGroup.isSame(groupItem)) {

                GroupApi.removeListener(groupItem, null, channelPinsListener);
                GroupApi.removeListener(groupItem, null, channelMembersListener);
                GroupApi.removeListener(groupItem, null, channelMediaListener);
                GroupApi.removeListener(groupItem, null, channelChatsListener);

                GroupApi.addListener(groupItem, null, channelPinsListener);
                GroupApi.addListener(groupItem, null, channelMembersListener);
                GroupApi.addListener(groupItem, null, channelMediaListener);
                GroupApi.addListener(groupItem, null, channelChatsListener);

            }
            else if (groupItem != null && !currentGroup.isSame(groupItem)) {

                removeGroupPins(groupItem);

                removeDrawingsOfGroup(groupItem);

                removeChannelRoutes(groupItem);

                removeChannelPosts(groupItem);

            }
        }

    }

    private void setUnreadCount(int count) {

        Tracker.start();

        if (progressView != null) {
            progressView.setPercentage(count);
        }

    }

    private void updatePostCache(Post post) {

        Tracker.start();

        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }

        long postId = post.getPostId();

        // Removing first means the new Post object replaces the old key and value instead of only
        // the value.
        postsById.remove(postId);
        postsById.put(postId, post);

    }

    private void removeRouteOverlay(final PullRouteModel route) {

        Tracker.start();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        if (map == null) {
            return;
        }

        // This detaches every polyline drawn for the route. A route with no lines returns null and
        // is skipped.
        ArrayList<MapPolyline> polylineList = routeLines.removeValues(route.getId());

        if (polylineList != null) {
            for (MapPolyline item : polylineList) {
                item.remove();
            }
        }

        // The display flag is changed on a Realm worker thread, not on the calling thread.
        RealmWorkerThread realmThread = new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {

                route.setDisplay(false);

            }
        });

        realmThread.start();

    }

    private void removeDrawing(DrawingItem drawing) {

        Tracker.start();

        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        // Remove item from map.
        drawingMap.remove(drawing.getId());

        removeDrawingOverlay(drawing);

        updateDrawing(drawing);

    }

    private void refreshChatsView(ArrayList<Message2> chatList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        // A null list is rejected. An empty list removes every chat currently shown.
        if (chatList == null) {
            throw new IllegalArgumentException("chats == null");
        }

        // Work on a copy of chatMap. Every chat still in the list is taken out of the copy, so
        // whatever is left afterwards is a chat that has disappeared.
        HashMap<Long, Message2> tempMap = new HashMap<>(chatMap);

        for (Message2 chat : chatList) {

            long chatId = chat.getMessageId();

            Message2 oldChat = tempMap.remove(chatId);

            // A new message.
            if (oldChat == null) {

                putChat(chat, false);

            }

        }

        for (Message2 chat : tempMap.values()) {

            // Message is no longer in the list, remove it from map.
            removeChat(chat);

        }

        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);

        event.log(TAG, "refreshChatsView: chatSize(): " + chatList.size());

    }

    private boolean isFilteredPin(PointModel pin) {

        ArrayList<GroupFilterPopup.FilterType> filters = bottomSheet.getSelectedFilters();

        GroupFilterPopup.FilterType type = GroupFilterPopup.FilterType.FILTER_MAP_INFO;

        String phone = pin.getPhone();

        // The pin's phone value chooses its filter type. Any value that is not one of these three
        // counts as map info.
        if (phone.equals("\ud83d\udcf7")) {
            type = GroupFilterPopup.FilterType.FILTER_PHOTO;
        }
        else if (phone.equals("\ud83c\udf9e\ufe0f")) {
            type = GroupFilterPopup.FilterType.FILTER_VIDEO;
        }
        else if (phone.equals("\ud83d\udcfc")) {
            type = GroupFilterPopup.FilterType.FILTER_VOICE;
        }

        // Returns true when the pin's type is among the selected filters.
        return filters.contains(type);

    }

    private void removeRoute(PullRouteModel route) {

        Tracker.start();

        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        // Remove item from map.
        routeMap.remove(route.getId());

        removeRouteOverlay(route);

        refreshRoute(route);

    }

    private void focusDrawing(DrawingItem drawing) {

        Tracker.start();

        if (drawing == null) {
            return;
        }

        MapOverlay overlay = drawingOverlaysById.get(drawing.getId());

        if (overlay == null) {
            overlay = addDrawingOverlay(drawing);
        }

        // The camera moves only if an overlay exists or could be created. Otherwise nothing
        // changes.
        if (overlay != null) {

            setSelectedItem((GroupMapItem) null);
            onMemberSelected((UserLocation) null);

            // Move camera manually to fit overlay.
            if (map != null) {

                LatLng2 p1 = drawing.getFirstPoint();
                LatLng2 p3 = drawing.getThirdPoint();
                LatLng2 p2 = drawing.getSecondPoint();
                // The fourth corner completes a parallelogram from the three stored points. For
                // example, p1 = (0, 0), p2 = (0, 2) and p3 = (1, 0) give p4 = (1 + 0, 2 - 0) = (1,
                // 2).
                LatLng2 p4 = new LatLng2(p3.latitude + (p2.latitude - p1.latitude),
                        p2.longitude - (p1.longitude - p3.longitude));

                // All four corners go into the bounds, so a tilted drawing still fits entirely on
                // screen.
                LatLngBounds2.Builder builder = new LatLngBounds2.Builder();

                builder.include(p1);
                builder.include(p2);
                builder.include(p3);
                builder.include(p4);

                LatLngBounds2 rect = builder.build();
                // Padding is 0, so the drawing's edges touch the edges of the view.
                map.moveCamera(CameraUpdateFactory2.latLngBounds(rect, 0));

            }

            // The focus request is cleared once the camera has moved, so it is not applied again.
            focusedDrawingId = null;

        }

    }

    private void updateClusterPin(PointModel pin) {

        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        // If the map or cluster handler has been released, there is nothing to update.
        if (map == null || clusterClickHandler == null) {
            return;
        }

        // The marker is looked up by the pin's user id, not by its pin id.
        GroupMapItem item = memberMarkers.get(pin.getUserId());

        if (item != null) {
            clusterClickHandler.removeItemIfMatches(item, pin);
        }

    }

    private void refreshMembersView(ArrayList<UserLocation> memberList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (memberList == null) {
            throw new IllegalArgumentException("members == null");
        }

        // Same diffing as for chats. Members left in the copy after the loop are removed from the
        // map.
        HashMap<Long, UserLocation> tempMap = new HashMap<>(memberMap);

        ArrayList<Long> subscriberList = groupManager.getSubscriberIds(currentGroup);

        long sourceId = groupInfo.getUserId();

        // Reset before counting, so the count reflects only this list and does not add to earlier
        // calls.
        expectantCount = 0;

        for (UserLocation member : memberList) {

            // Expectant members are never put on the map. Only the unread ones add to the count
            // that shows the new-approve marker.
            if (member.getMemberRole() == MemberRole2.EXPECTANT) {

                if (!member.isRead()) {
                    expectantCount++;
                }

                continue;

            }

            UserLocation oldMember = tempMap.remove(member.getUserId());

            // A new member.
            if (oldMember == null) {

                long memberId = member.getUserId();

                // A new member is displayed if it is the current user or if its id is among the
                // subscribers of the current group.
                boolean display = (sourceId == memberId) || subscriberList.contains(memberId);

                // Add new member to map.
                putMember(member, display, false);

                // The current user's own entry is handed to every panel and controller that needs
                // it. This happens only the first time it appears, not when it is updated.
                if (memberId == sourceId) {
                    pinPanel.setUserMember(member);
                    locationController.setCurrentGroup(member);
                    chatPanel.setUserMember(member);
                    drawerListener.setSelectedMember(member);
                    postPanel.setUserMember(member);
                }

            }
            // An existing member.
            else {
                oldMember.update();
            }
        }

        for (UserLocation member : tempMap.values()) {

            // Member is no longer in the list, remove it from map.
            removeMember(member, false);

        }

        updateMemberClusters();

        if (locationController.isShowing()) {
            locationController.updateMembers(currentGroup, memberMap.values());
        }

        drawerListener.updateMembers(memberMap.values());
        drawerListener.setNewApproveVisible(expectantCount > 0);

        applyViewState();

        event.log(TAG, "refreshMembersView: memberSize(): " + memberList.size());

    }

    private void refreshPinMarker(PointModel pin) {

        Tracker.start();

        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }

        if (map == null || clusterClickHandler == null) {
            return;
        }

        // Same as updateClusterPin: the marker is keyed by user id, and the call is skipped when
        // the map is gone.
        GroupMapItem item = memberMarkers.get(pin.getUserId());

        if (item != null) {
            clusterClickHandler.setItemValue(item, pin);
        }

    }

    private void refreshSearchDrawingsView(ArrayList<DrawingItem> drawingList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (drawingList == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        mediaPanel.refreshSearchResults(groupInfo, pinsById.values(), drawingList, routeList, postsById.values(), memberMap.values());

        event.log(TAG, "refreshSearchRoutesView: routeSize(): " + drawingList.size());

    }

    private void showPinDialog(PointModel pin) {

        // At most one check-in dialog is shown at a time.
        if (isPinDialogShowing()) {
            return;
        }

        chatPanelView = new CheckInListDialog(requireContext());
        chatPanelView.setData(memberMap.values(), pin);
        chatPanelView.show();

    }

    private void refreshSearchRoutesView(ArrayList<PullRouteModel> routeList) {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        if (routeList == null) {
            throw new IllegalArgumentException("routes == null");
        }

        mediaPanel.refreshSearchResults(groupInfo, pinsById.values(), drawingList, routeList, postsById.values(), memberMap.values());

        event.log(TAG, "refreshSearchRoutesView: routeSize(): " + routeList.size());

    }

    private void removeOverlay() {

        if (mapMarkerOptions == null) {
            return;
        }

        // The overlay is removed from the map and its reference is dropped, so a second call
        // returns early.
        mapMarkerOptions.remove();
        mapMarkerOptions = null;

    }

    private void dismissPostDialog() {

        Tracker.start();

        if (routeListView != null) {

            if (routeListView.isShowing()) {
                // This cast requires routeListView to be a SpeedCamDialog whenever it is showing.
                // It is cleared either way.
                SpeedCamDialog dialog = (SpeedCamDialog) routeListView;
                dialog.onSpeedCamPassed();
            }

            routeListView = null;
        }

    }

    private void destroyMapFunction() {

        Tracker.start();

        Tracker.Event event = Tracker.newEvent();

        // Release map.
        map = null;

        // Release cluster manager & layer.
        clusterClickHandler = null;
        clusterLayer = null;

        // Release map items.
        memberMarkers.clear();
        clusterMarkers.clear();
        pinMarkers.clear();
        drawingOverlaysById.clear();
        routeLines.clear();

        event.log(TAG, "destroyMapFunction");

    }

    private LatLng2 getCurrentLocationFilter() {

        Tracker.start();

        UserLocation member = memberMap.get(groupInfo.getUserId());

        // A live GPS fix is preferred. The member's stored location is used only when there is no
        // fix.
        Location location = locationManager.getLastLocation();
        GeoLocation filter = null;

        if (location != null) {
            filter = GeoLocation.fromLocation(location);
        }

        if (filter == null && member != null) {
            filter = member.getLocation();
        }

        // The chosen location is written back to the current user's member entry.
        if (member != null && filter != null) {
            updateMemberLocation(member, filter);
        }

        if (filter != null) {
            return filter.toPosition();
        }

        // Returns null when neither GPS nor the stored member location is available.
        return null;

    }

    private void toggleMapType() {

        Integer satelliteId = R.drawable.icon_img_satellite;
        Integer streetId = R.drawable.icon_img_street_view;

        // The icon tag records the map type in use. Boxed Integer equals compares values, so the
        // resource ids match. Tag "satellite" switches to type 2, and tag "street" switches to
        // type 1.
        if (addIcon.getTag().equals(satelliteId)) {

            addIcon.setImageResource(R.drawable.icon_img_street_view);
            addIcon.setTag(streetId);

            map.setMapType(2);

        }
        else if (addIcon.getTag().equals(streetId)) {

            addIcon.setImageResource(R.drawable.icon_img_satellite);
            addIcon.setTag(satelliteId);

            map.setMapType(1);

        }

    }

    private void refreshAllPanels() {

        pinPanel.hidePanel();
        postPanel.hidePanel();
        clusterPanel.hidePanel();
        mediaPanel.hidePanel();
        chatPanel.resetPanel();

    }

    private boolean isMediaPanelShowing() {
        return audioGuidePanel != null && audioGuidePanel.isShowing();
    }

    private boolean hasMessageFilter() {

        ArrayList<GroupFilterPopup.FilterType> filters = bottomSheet.getSelectedFilters();

        return filters.contains(GroupFilterPopup.FilterType.FILTER_MESSAGE);

    }

    private boolean isPostPanelShowing() {
        return chatView != null && chatView.isShowing();
    }

    private boolean isPinDialogShowing() {
        return chatPanelView != null && chatPanelView.isShowing();
    }

    private boolean isPanelFlagSet() {
        // This tests bit 0x20 (32) of cameraLockFlags. The field starts at 1, so this returns
        // false until that bit is set.
        return ((cameraLockFlags & 0x20) == 32);
    }

    private boolean hasMapInfoFilter() {

        ArrayList<GroupFilterPopup.FilterType> filters = bottomSheet.getSelectedFilters();

        return filters.contains(GroupFilterPopup.FilterType.FILTER_MAP_INFO);

    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled. Cancelled or failed results leave everything unchanged.
        switch (resultCode) {

            // Load captured media file paths.
            case Activity.RESULT_OK:

                switch (requestCode) {

                    case 2:

                        // Remove old videos from list.
                        for (int i = 0; i < clusterList.size(); i++) {

                            CachedFile cachedItem = clusterList.get(i);

                            if (cachedItem instanceof VideoItem) {

                                clusterList.remove(i);

                                // Prevent missing remove.
                                i--;

                            }

                        }

                        // The result must carry this path array. A null array would fail in the
                        // loop below.
                        String[] videoPathList = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");

                        ArrayList<File> videoFiles = new ArrayList<>();

                        // Generate video queue.
                        for (String path : videoPathList) {
                            videoFiles.add(new File(path));
                        }

                        FileProcessor.queryFiles(videoFiles.toArray(new File[0]), new ListKeyCallback() {
                            @Override
                            public void onDataReady(ApiError error, ArrayList<CachedFile> cacheList) {

                                // On error the old videos have already been removed and nothing
                                // replaces them.
                                if (error != null) {
                                    return;
                                }

                                // Load video queue -> add only VideoItem to new queue.
                                for (CachedFile cacheItem : cacheList) {

                                    // Only VideoItem results are queued, so the pictures in
                                    // clusterList are kept apart.
                                    if (cacheItem instanceof VideoItem) {
                                        clusterList.add(cacheItem);
                                    }

                                }

                                sendPendingPhotos();

                            }
                        });

                        break;

                    case 1:

                        // Remove old pictures from list.
                        for (int i = 0; i < clusterList.size(); i++) {

                            CachedFile cacheItem = clusterList.get(i);

                            if (cacheItem instanceof Picture) {

                                clusterList.remove(i);

                                // Prevent missing remove.
                                i--;

                            }

                        }

                        String[] photoPathList = data.getStringArrayExtra("EXTRA_MULTI_MEDIA_PATH");

                        ArrayList<File> photoFiles = new ArrayList<>();

                        // Generate picture queue.
                        for (String path : photoPathList) {
                            photoFiles.add(new File(path));
                        }

                        FileProcessor.queryFiles(photoFiles.toArray(new File[0]), new ListKeyCallback() {
                            @Override
                            public void onDataReady(ApiError error, ArrayList<CachedFile> cacheList) {

                                // On error the old pictures are already gone and nothing replaces
                                // them.
                                if (error != null) {
                                    return;
                                }

                                // Load photo queue -> add only Picture to new queue.
                                for (CachedFile cacheItem : cacheList) {

                                    if (cacheItem instanceof Picture) {
                                        clusterList.add(cacheItem);
                                    }

                                }

                                sendPendingPhotos();

                            }
                        });

                        break;

                    case 99:

                        // -1 marks a missing extra, so a post is loaded only for ids of 0 or more.
                        long postId = data.getLongExtra("EXTRA_POST_SAVE", -1L);

                        if (postId > -1L) {

                            // Load post from post ID.
                            PostService.queryPost(postId, new PostCallback() {
                                @Override
                                public void onDataReady(ApiError error, Post post) {

                                    Tracker.start();

                                    if (error != null) {
                                        return;
                                    }

                                    // The flags record which panels were open before they were
                                    // hidden for the post.
                                    if (!mediaPanel.isPanelHidden()) {
                                        isTracking = true;
                                        mediaPanel.hidePanel();
                                    }

                                    if (!clusterPanel.isHidden()) {
                                        chatPanelOpened = true;
                                        clusterPanel.hidePanel();
                                    }

                                    // The post is shown if the panel is hidden or holds a
                                    // different post. Short-circuiting skips getCurrentPost()
                                    // while the panel is hidden.
                                    if (postPanel.isHidden() || postPanel.getCurrentPost().getPostId() != post.getPostId()) {

                                        // Show panel.
                                        postPanel.showPostCollapsed(post, memberMap.values());

                                    }

                                    // The camera is fitted to the post even when its panel was
                                    // already showing.
                                    zoomToFitRoute(post);

                                }
                            });

                        }

                        break;
                }

                break;
        }

    }
}
