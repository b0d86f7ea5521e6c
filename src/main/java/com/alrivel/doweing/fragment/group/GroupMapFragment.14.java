package com.alrivel.doweing.fragment.group;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.sector.PinTracker;
import com.alrivel.doweing.fragment.group.view.CheckInListDialog;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.FileLoader;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.enums.EventType;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.bulletin.BulletinPopup;
import com.alrivel.doweing.bulletin2.BulletinPullerBar;
import com.alrivel.doweing.detector.CreatePinFragment;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.MultiValueMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView bottomIcon;
    /**
     * The Map frame.
     */
    MapProvider map;

    private PinItemView routeListView;

    private ImageView compassButton;

    private MapOverlay mapMarkerOptions;

    private GroupMapLayer clusterClickHandler;

    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;

    DrawerView drawerView;

    private CheckInListDialog chatPanelView;

    UserItem groupInfo;

    GroupLocation currentGroup;

    private BulletinPullerBar bulletinBoardView;
    private View overlayView;
    private ImageView addPinButton;
    private BulletinPopup bottomListPanel;
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    private HashMap<Long, Message2> bulletinsById = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();
    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    private HashMap<Long, MapOverlay> drawingOverlaysById = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();
    private ArrayList<PinSector> pinItems = new ArrayList<>();

    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    ImageLoaderManager utilHelper = ImageLoaderManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();

    private PinTracker pinAdapter;

    private UserLocation currentMember;

    boolean isTracking;
    private Post currentPost;
    boolean chatPanelOpened;

    GroupPinSlidingUpPanel pinPanel;
    GroupMediaSlidingUpPanel mediaPanel;
    GroupClusterSlidingUpPanel clusterPanel;
    GroupBottomChatPanel chatPanel;
    GroupPostSlidingUpPanel postPanel;

    int cameraLockFlags = 1;
    private boolean filterVisible = false;

    private class PendingGroupEntry {
        final boolean needsUpload;
        final CachedFile groupData;

        String filePath;

        PendingGroupEntry(boolean needsUpload, CachedFile groupData) {
            this.needsUpload = needsUpload;
            this.groupData = groupData;
        }
    }

    private void handleChatDownload(Message2 message, boolean isFinished) {
        if (isFinished) {
            GroupApi.newGroupMessage(currentGroup, false, EventType.TEXT, message.getContent(), null, new DrawingCallback(this, message));
        } else {
            new RealmWorkerThread(new RealmThreadTask() {
                @Override
                public void run() {
                    message.updateSendState(SendStatus.FAIL);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
                        }
                    });
                }
            }).start();
        }
    }

    private void drawPinCircle(PointModel point) {
        if (map == null || point == null || point.getLatLng() == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.dw_primary));

        // The bitmap is a fixed 500x500 canvas; its size on the map comes from the ground
        // overlay's width and height in metres, not from these pixels.
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int range = 0;
        if (point instanceof SpeedCamPoint) {
            SpeedCamPoint speedCamPoint = (SpeedCamPoint) point;
            range = speedCamPoint.getRange();
            // Canvas arcs start at 3 o'clock, so a compass angle is turned back by 90 degrees. For
            // example 30 gives 300 and 120 gives 30; values below 90 wrap by adding 270 so that
            // start stays in 0..360.
            float angle[] = SpeedCamPoint.parseDirectionAngles(speedCamPoint.getDirection());
            float start;
            if (angle[0] - 90 < 0) {
                start = angle[0] + 270;
            } else {
                start = angle[0] - 90;
            }
            // The second parsed value is passed as the sweep angle, counted clockwise from start,
            // not as an end bearing.
            float end = angle[1];
            paint.setAlpha(102);
            // The arc is drawn around the origin, so the canvas is first moved to the bitmap
            // centre (250,250) to put the pie centre in the middle.
            canvas.translate(250, 250);
            canvas.drawArc(new RectF(-250, -250, 250, 250), start, end, true, paint);
        } else if (point instanceof CheckInPoint) {
            CheckInPoint checkInPoint = (CheckInPoint) point;
            range = checkInPoint.getRange();
            paint.setAlpha(51);
            canvas.drawCircle(250, 250, 250, paint);
        } else if (point instanceof AudioGuidePoint) {
            AudioGuidePoint audioGuidePoint = (AudioGuidePoint) point;
            range = audioGuidePoint.getRange();
            paint.setAlpha(51);
            canvas.drawCircle(250, 250, 250, paint);
        }
        // The bitmap is drawn before the range is known to be usable. When the range is zero,
        // negative, or the point is none of the three handled types, it is recycled and no overlay
        // is added.
        if (range <= 0) {
            bitmap.recycle();
            return;
        }

        // Only one range overlay is shown at a time, so any previous one is removed before the new
        // one is stored in mapMarkerOptions.
        removeOverlay();
        //Draw the circle
        MapProvider mapProvider = map;
        GroundOverlayConfig groundOverlayConfig = new GroundOverlayConfig();
        groundOverlayConfig.anchor(0.5f, 0.5f);
        LatLng2 coord = point.getLatLng();
        // The range is a radius. The overlay spans twice that in both directions around the centre
        // anchor, for example a range of 150 gives a 300 x 300 overlay.
        float diameter = range * 2;
        groundOverlayConfig.position(coord, diameter, diameter);

        groundOverlayConfig.image(BitmapDescriptorFactory2.fromBitmap(bitmap));
        mapMarkerOptions = mapProvider.addGroundOverlay(groundOverlayConfig);
    }


    private void removePin(PointModel pointModel, boolean updateList) {
        Tracker.start();
        if (pointModel == null) {
            throw new IllegalArgumentException("pin == null");
        }

        pinsById.remove(pointModel.getId());
        removePinMarker(pointModel, updateList);
        updateClusterPin(pointModel);
        pinAdapter.removePin(pointModel);
    }

    private void addPinItems(ArrayList<PinSector> pinItems) {
        this.pinItems.addAll(0, pinItems);
        if (addPinButton.getVisibility() != View.VISIBLE && hasUnseenPins()) {
            animateIn(addPinButton);
        }
    }

    private void uploadPinMedia(final ArrayList<PendingGroupEntry> sendList, final int itemIndex, final int currentProgress, final int maxProgress) {
        Tracker.start();
        // With no media there is nothing to upload, so the call goes straight to sending.
        if (sendList.size() == 0) {
            sendPendingItems(sendList, 0, 0, sendList.size());
            return;
        }
        final PendingGroupEntry item = sendList.get(itemIndex);
        FileLoader.load(requireContext(), item.groupData.getLocalFile(), new FileProgressListener() {
            @Override
            public void onProgress(int percentage) {
                Tracker.start();
                // Each finished file adds 100 to currentProgress, so the total runs up to
                // maxProgress and is scaled to 0..90. For example, the second of three files at
                // 50% gives (100+50)*90/300 = 45. This leaves the last part of the bar for the
                // send step.
                int totalProgress = (currentProgress + percentage) * 90 / (maxProgress);
                setUnreadCount(totalProgress);
            }

            @Override
            public void onFileReady(ApiError error, File file, CachedFile cachedFile) {
                Tracker.start();
                // The callback can come after the fragment is detached, and requireContext() would
                // then throw, so it returns early.
                if (!isAdded()) {
                    return;
                }
                if (error == null) {
                    item.filePath = cachedFile.getFileName();

                    // Files are uploaded one after another by recursing on the next index; only
                    // after the last one does sending begin.
                    if (itemIndex < sendList.size() - 1) {
                        uploadPinMedia(sendList, itemIndex + 1, currentProgress + 100, maxProgress);
                    } else {
                        sendPendingItems(sendList, 0, 0, sendList.size());
                    }
                } else {
                    dismissUploadProgress();
                    AlertDialogs.showTextDialog(requireContext(), getString(R.string.msg_edit_group_pin_failed), error);
                }
            }
        });
    }

    private void setCompassMode(boolean updateIcon) {
        Tracker.start();
        if(updateIcon) {
            // Bit 0x20 of cameraLockFlags records compass mode. It is set or cleared here, and the
            // other bits are left alone.
            cameraLockFlags |= 0x20;
        } else {
            cameraLockFlags &= ~0x20;
        }
        if (map != null) {
            map.setCompassEnabled(updateIcon);
        }
        int iconId = isPanelFlagSet() ? R.drawable.icon_img_north_niddie : R.drawable.icon_img_my_position;
        compassButton.setImageResource(iconId);
    }

    private MapOverlay addDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return null;
        }
        final long drawingId = drawing.getDrawingId();
        MapOverlay overlay = drawingOverlaysById.get(drawingId);
        if (overlay == null) {
            LatLng2 first = drawing.getFirstPoint();
            LatLng2 third = drawing.getThirdPoint();
            LatLng2 second = drawing.getSecondPoint();

            float distance[] = new float[1];
            // Height is the ground distance from the first to the third corner, and width is the
            // distance from the first to the second. The overlay is centred on the midpoint of the
            // second and third corners, taken as opposite corners.
            Location.distanceBetween(first.latitude, first.longitude, third.latitude, third.longitude, distance);
            int height = (int) distance[0];
            Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, distance);
            int width = (int) distance[0];

            final GroundOverlayConfig overlayConfig = new GroundOverlayConfig();
            overlayConfig.anchor(0.5f, 0.5f);
            LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
            boundsBuilder.include(third);
            boundsBuilder.include(second);
            overlayConfig.position(boundsBuilder.build().getCenter(), width, height);

            overlayConfig.bearing(averageAngle(first, third, second));

            ImageView imageView = new ImageView(requireContext());
            // A placeholder overlay is added first and replaced when the image arrives. onLoaded
            // only swaps it in while an entry for this drawing is still in the map, so a drawing
            // removed during loading is not drawn again.
            boolean loading = utilHelper.displayImage(drawing.getPlace(), imageView, new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                @Override
                public void onFailed(Picture picture, ImageView view, boolean fromMemoryCache) {

                }

                @Override
                public void onStarted(Picture picture, ImageView view, boolean fromMemoryCache) {

                }

                @Override
                public void onLoaded(Picture key, ImageView view, Bitmap bitmap, boolean fromMemoryCache) {
                    overlayConfig.image(BitmapDescriptorFactory2.fromBitmap(bitmap));
                    MapOverlay overlay = drawingOverlaysById.get(drawingId);
                    if (overlay != null) {
                        overlay.remove();
                        if (map != null) {
                            drawingOverlaysById.put(drawingId, map.addGroundOverlay(overlayConfig));
                        }
                    }
                }

                @Override
                public void onCancelled(Picture picture, ImageView view, boolean fromMemoryCache) {

                }
            }, null);
            if (!loading) {
                // When no load is started, a 1x1 transparent bitmap stands in so that the overlay
                // can still be created and registered.
                overlayConfig.image(BitmapDescriptorFactory2.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // set one pixel transparent
            }
            overlay = map.addGroundOverlay(overlayConfig);
            drawingOverlaysById.put(drawingId, overlay);
        }
        // The display flag is written on a Realm worker thread, both when the overlay is newly
        // created and when it already exists.
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                drawing.setDisplay(true);
            }
        }).start();

        return overlay;
    }

    private void updatePostPanels(Post post) {
        // The open state of the media and cluster panels is remembered before all panels are
        // hidden, so they can be restored when the post panel closes.
        if (!mediaPanel.isPanelHidden()) {
            isTracking = true;
        }
        if (!clusterPanel.isHidden()) {
            chatPanelOpened = true;
        }
        postPanel.showPost(post, memberMap.values());
        mediaPanel.hidePanel();
        clusterPanel.hidePanel();
        pinPanel.hidePanel();
    }

    private void updateRouteOverlay(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null || clusterClickHandler == null) {
            return;
        }

        GroupMapItem item = memberMarkers.get(route.getUserId());
        if (item != null) {
            clusterClickHandler.updateRoute(item, route);
        }
    }

    private void removeChannelPosts(GroupLocation group) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (group == null) {
            throw new IllegalArgumentException("group == null");
        }
        long groupId = group.getId();
        // The loop iterates over a copy, because removePost changes postsById during the loop.
        Collection<Post> removePost = new ArrayList<>(postsById.values());
        for (Post post : removePost) {
            if (post.getGroupId().equals(groupId)) {
                removePost(post);
            }
        }
        mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.log(TAG, "removeChannelPostsView: postSize(): "+ removePost.size());
    }

    private void refreshChannelPosts(GroupLocation group, ArrayList<Post> posts) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }
        // The copy ends up holding the posts that were not in the new list. Those from this group
        // are removed, while posts from other groups are kept.
        HashMap<Long, Post> postMap = new HashMap<>(postsById);
        for (Post post : posts) {
            // A post is added only when its id was not already known. Existing entries are not
            // replaced by the incoming object.
            if (postMap.remove(post.getPostId()) == null) {
                addPost(post);
            }
        }
        for (Post post : postMap.values()) {
            if (post.getGroupId().longValue() == group.getId()) {
                removePost(post);
            }
        }
        mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingList, routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.log(TAG, "refreshPostsView: postSize(): "+ posts.size());
    }

    private void removeChat(Message2 message) {
        Tracker.start();
        if (message == null) {
            throw new IllegalArgumentException("chat == null");
        }

        chatMap.remove(message.getMessageId());
        updateChatMarker(message);
    }

    private void addPinMarker(PointModel point) {
        CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder(map.getCameraPosition());
        builder.target(point.getLatLng());
        CameraState cameraState = builder.build();
        CreatePinFragment.open(currentGroup, point, cameraState);
    }

    private void refreshBulletins(ArrayList<Message2> bulletins) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (bulletins == null) {
            throw new IllegalArgumentException("bulletins == null");
        }
        // The bulletin set is replaced as a whole. With an empty list, the old entries are cleared
        // but the board view is left unchanged.
        bulletinsById.clear();
        for (Message2 message : bulletins) {
            bulletinsById.put(message.getMessageId(), message);
        }

        final ArrayList<Message2> list = new ArrayList<>(bulletinsById.values());
        if (list.size() == 0) {
            return;
        }
        // The newest bulletin comes first, and its first line becomes the board title.
        Collections.sort(list, new Comparator<Message2>() {
            @Override
            public int compare(Message2 o1, Message2 o2) {
                return Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
            }
        });
        bulletinBoardView.setMinimize(false);
        bulletinBoardView.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        bottomListPanel.setBulletins(bulletinsById.values());
        Message2 message = list.get(0);
        String[] tokens = message.getContent().split("\n", 2);
        bulletinBoardView.setTitle(tokens.length > 0 ? tokens[0] : "");
        event.log(TAG, "refreshBulletinView: bulletinSize(): "+ bulletins.size());
    }

    private ArrayList<MapPolyline> addRouteLine(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map == null) {
            return null;
        }
        final long routeId = route.getId();
        // Lines are built only once per route id. Later calls only set the display flag and return
        // the stored lines.
        if (routeLines.get(routeId) == null) {
            ArrayList<LatLng2> points = route.getPolyline();
            PolylineOptions2 polylineOptions = new PolylineOptions2();
            polylineOptions.width(9f);
            polylineOptions.color(Color.parseColor(route.getColor()));
            polylineOptions.geodesic(true);
            for (LatLng2 point : points) {
                // A point with a zero latitude or longitude acts as a break. The line so far is
                // closed and a new one is started, so one route can map to several polylines. Two
                // breaks in a row add an empty polyline.
                if (point.latitude != 0 && point.longitude != 0) {
                    polylineOptions.add(point);
                } else {
                    routeLines.put(routeId, map.addPolyline(polylineOptions));
                    polylineOptions = new PolylineOptions2();
                    polylineOptions.width(9f);
                    polylineOptions.color(Color.parseColor(route.getColor()));
                    polylineOptions.geodesic(true);
                }
            }
            routeLines.put(routeId, map.addPolyline(polylineOptions));
        }
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                route.setDisplay(true);
            }
        }).start();

        return routeLines.get(routeId);
    }

    private void applyFilters(int position) {
        boolean mineFilter = false;
        boolean activateFilter = false;
        boolean todayFilter = false;
        ArrayList<String> terms = new ArrayList<>();
        long startDateMillis = -1;
        long endDateMillis = -1;
        for (DatedNote note : mediaPanel.getSearchItems()) {
            // Filters are matched by their localized titles. Any other checked note is either a
            // date range, where the last one checked wins, or a search term.
            if (note.getTitle().equals(getResources().getString(R.string.filter_mine_title))) {
                mineFilter = note.isChecked();
            } else if (note.getTitle().equals(getResources().getString(R.string.filter_visible_title))) {
                filterVisible = note.isChecked();
            } else if (note.getTitle().equals(getResources().getString(R.string.fitler_activated_title))) {
                activateFilter = note.isChecked();
            } else if (note.getTitle().equals(getResources().getString(R.string.filter_today_title))) {
                todayFilter = note.isChecked();
            } else if (note.isChecked()) {
                if (note.getType().equals(DatedNote.ValueType.TYPE_DATE)) {
                    startDateMillis = note.getStartTime();
                    endDateMillis = note.getEndTime();
                } else {
                    terms.add(note.getTitle());
                }
            }
        }
        fetchData(position, mineFilter, filterVisible, activateFilter, todayFilter, startDateMillis, endDateMillis, terms);
    }

    private void removePost(Post post) {
        Tracker.start();
        if (post == null) {
            throw new IllegalArgumentException("post == null");
        }
        postsById.remove(post.getPostId());
    }

    private void removeDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map == null) {
            return;
        }
        MapOverlay overlay = drawingOverlaysById.remove(drawing.getDrawingId());
        if (overlay != null) {
            overlay.remove();
        }
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                drawing.setDisplay(false);
            }
        }).start();
    }

    private void removeChannelRoutes(GroupLocation group) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (group == null) {
            throw new IllegalArgumentException("channel == null");
        }
        long groupId = group.getId();
        // The loop iterates over a copy, because removeRoute changes routeMap during the loop.
        Collection<PullRouteModel> removeRoute = new ArrayList<>(routeMap.values());
        for (PullRouteModel item : removeRoute) {
            if (item.getGroupId().equals(groupId)) {
                removeRoute(item);
            }
        }
        mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingMap.values(), routeMap.values(), postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.log(TAG, "removeChannelRoutesView: routeSize(): "+ removeRoute.size());
    }

    private void refreshChannelRoutes(GroupLocation group, ArrayList<PullRouteModel> routes) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (routes == null) {
            throw new IllegalArgumentException("routes == null");
        }
        // This local map shadows the map field. What is left after the loop is the routes missing
        // from the new list, and only those in this group are removed.
        HashMap<Long, PullRouteModel> map = new HashMap<>(routeMap);
        for (PullRouteModel item : routes) {
            if (map.remove(item.getId()) == null) {
                addRoute(item, item.isDisplay(), false);
            }
        }
        for (PullRouteModel item : map.values()) {
            if (item.getGroupId().longValue() == group.getId()) {
                removeRoute(item);
            }
        }
        mediaPanel.refreshItems(groupInfo, pinsById.values(), drawingList, routeMap.values(), postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatMap.values(), pinsById, drawingMap, routeMap, postsById);
        event.log(TAG, "refreshRoutesView: routeSize(): "+ routes.size());
    }
}
