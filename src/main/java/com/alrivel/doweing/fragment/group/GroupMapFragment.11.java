package com.alrivel.doweing.fragment.group;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.MapUtils;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.map.GroupMapRenderer;
import com.alrivel.doweing.fragment.group.sector.PinSector;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.fragment.group.view.CreateTrackingView;
import com.alrivel.doweing.fragment.group.view.PinItemView;
import com.alrivel.doweing.fragment.group.view.SpeedCamDialog;
import com.alrivel.doweing.fragment.group.view.SpeedCamManager;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.ContentWrapper;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GeoLocation;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.TrackingSession;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.RecordFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.tracking.GuideManager;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.widget.MultiValueMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupMapFragment extends BaseFragment {
    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView locateButton;
    private ImageView compassButton;

    private ImageView backButton;

    private ImageView trackingIndicator;
    private ImageView imageViewC;

    private RelativeLayout bottomLayout;

    private View panelView;
    UserItem groupInfo;
    Group currentGroup;

    MapProvider map;
    private FNMapView mapView;
    private FNMapView mapView2;
    private MapProvider mapMarkerLayerB;

    private GroupMapLayer clusterLayer;
    private GroupMapLayer clusterClickHandler;

    private CreateRouteView createRouteView;
    private CreateTrackingView createTrackingView;
    private PinItemView routeListView;

    private TrackingSession selectedUser = null;
    GroupMapItem selectedItem;

    private CameraState cameraPosition;
    private Post currentPost;


    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager cacheManager = CheckInManager.getInstance();
    private GuideManager cacheManager2 = GuideManager.getInstance();


    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinsById = new HashMap<>();
    HashMap<Long, Message2> chatMap = new HashMap<>();
    HashMap<Long, DrawingItem> drawingMap = new HashMap<>();

    HashMap<Long, PullRouteModel> routeMap = new HashMap<>();
    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();
    private ArrayList<Group> channelList = new ArrayList<>();
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    private MultiValueMap<Long, MapPolyline> routeLines = new MultiValueMap<>();

    private HashMap<Long, GeoLocation> photoMap = new HashMap<>();

    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    private boolean dataRequested = false;

    private boolean destroyedFlag = false;

    private Long groupIdB = null;

    private Long groupIdD = null;

    private MapProvider.OnMarkerClickListener markerClickListener = new MapProvider.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(MapMarker marker) {
            if (clusterLayer != null && clusterLayer.onMarkerClick(marker)) {
                return true;
            }
            if (clusterClickHandler != null && clusterClickHandler.onMarkerClick(marker)) {
                return true;
            }
            return false;
        }
    };

    private void fetchData(int listType, boolean hiddenFlag, boolean areaFlag, boolean refreshFlag, boolean isLive, long startTime, long endTime, ArrayList<String> entryList) {
        // listType is a bit mask: 0x01 pins, 0x02 chats, 0x04 members, 0x08 sensor records; any
        // combination may be requested in one call, e.g. 0x05 fetches pins and members only.
        boolean bPinList = (listType & 0x01) == 0x01;
        boolean bChatList = (listType & 0x02) == 0x02;
        boolean bMember = (listType & 0x04) == 0x04;
        boolean bSensorList = (listType & 0x08) == 0x08;

        // A non-positive endTime means "up to now", so the range always has a real upper bound.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }

        long startTimeMs = 0;
        // In live mode the start is midnight of the current day, found by formatting now as a date
        // and parsing it back, so any passed startTime is ignored; otherwise a startTime of zero
        // or less leaves the start at 0, the beginning of time.
        if (isLive) {
            String startTimeStr = TimeFormatter.formatNow("yyyy-MM-dd");
            startTimeMs = TimeFormatter.parseToMillis(startTimeStr, "yyyy-MM-dd");
        } else if (startTime > 0) {
            startTimeMs = startTime;
        }

        // Both lists are emptied before any fetch is issued, so results from an earlier request
        // cannot mix with the new ones.
        routeList.clear();
        drawingList.clear();

        dataRequested = true;

        if (bPinList) {
            long[] timeValue = new long[]{startTimeMs, endTime};

            ItemFilter.Builder filterBuilder = new ItemFilter.Builder();
            // Flags are passed as true or null rather than true or false, so an unset flag leaves
            // the filter's own default in place.
            filterBuilder.setIncludeHidden(hiddenFlag ? true : null);
            filterBuilder.setTimeRange(timeValue);
            // The visible-region bounds are only applied when the map exists; before the map is
            // ready an area request silently falls back to no area limit.
            filterBuilder.setBounds(areaFlag && this.map != null ? this.map.getProjection().getVisibleRegion().latLngBounds : null);
            // entryList must not be null; it is converted to an array for every list type that
            // filters by id.
            filterBuilder.setIds(entryList.toArray(new String[0]));

            ItemFilter ms = filterBuilder.build();

            GroupApi.fetch(this.currentGroup, ms, pinsRefreshListener);
        }

        if (bChatList) {
            SearchFilter.Builder filterBuilder2 = new SearchFilter.Builder();
            filterBuilder2.setIncludeHidden(hiddenFlag ? true : null);
            filterBuilder2.setTimeRange(new long[]{startTimeMs, endTime});
            filterBuilder2.setIds(entryList.toArray(new String[0]));
            filterBuilder2.setIncludeDeleted(refreshFlag ? true : null);
            SearchFilter mediaFilter = filterBuilder2.build();
            GroupApi.fetch(currentGroup, mediaFilter, mediaRefreshListener);
        }

        if (bMember) {
            long[] timeValue = new long[]{startTimeMs, endTime};

            TimeRangeFilter.Builder filterBuilder = new TimeRangeFilter.Builder();
            filterBuilder.setIncludeHidden(hiddenFlag ? true : null);
            filterBuilder.setTimeRange(timeValue);
            filterBuilder.setIncludeDeleted(refreshFlag ? true : null);

            TimeRangeFilter ms = filterBuilder.build();

            GroupApi.fetch(currentGroup, ms, membersRefreshListener);
        }

        if (bSensorList) {

            RecordFilter.Builder filterBuilder = new RecordFilter.Builder();
            filterBuilder.setIncludeHidden(hiddenFlag ? true : null);
            filterBuilder.setTimeRange(new long[]{startTimeMs, endTime});
            filterBuilder.setIds(entryList.toArray(new String[0]));

            RecordFilter ms = filterBuilder.build();

            GroupApi.fetch(currentGroup, ms, chatsRefreshListener);
        }
        // Each channel contained in the current group repeats the same requests, still addressed
        // to currentGroup, so the listeners can receive the same kind of result several times per
        // call. A null entry in channelList is skipped, but currentGroup itself must be non-null
        // here.
        for (Group gi : channelList) {
            if (gi != null && this.currentGroup.contains(gi)) {
                if (bPinList) {
                    long[] timeValue = new long[]{startTimeMs, endTime};

                    ItemFilter.Builder filterBuilder = new ItemFilter.Builder();
                    filterBuilder.setIncludeHidden(hiddenFlag ? true : null);
                    filterBuilder.setTimeRange(timeValue);
                    filterBuilder.setBounds(areaFlag && this.map != null ? this.map.getProjection().getVisibleRegion().latLngBounds : null);
                    filterBuilder.setIds(entryList.toArray(new String[0]));

                    ItemFilter ms = filterBuilder.build();

                    GroupApi.fetch(this.currentGroup, ms, pinsRefreshListener);
                }

                if (bChatList) {
                    SearchFilter.Builder filterBuilder2 = new SearchFilter.Builder();
                    filterBuilder2.setIncludeHidden(hiddenFlag ? true : null);
                    filterBuilder2.setTimeRange(new long[]{startTimeMs, endTime});
                    filterBuilder2.setIds(entryList.toArray(new String[0]));
                    filterBuilder2.setIncludeDeleted(refreshFlag ? true : null);
                    SearchFilter mediaFilter = filterBuilder2.build();
                    GroupApi.fetch(currentGroup, mediaFilter, mediaRefreshListener);
                }

                if (bMember) {
                    long[] timeValue = new long[]{startTimeMs, endTime};

                    TimeRangeFilter.Builder filterBuilder = new TimeRangeFilter.Builder();
                    filterBuilder.setIncludeHidden(hiddenFlag ? true : null);
                    filterBuilder.setTimeRange(timeValue);
                    filterBuilder.setIncludeDeleted(refreshFlag ? true : null);

                    TimeRangeFilter ms = filterBuilder.build();

                    GroupApi.fetch(currentGroup, ms, membersRefreshListener);
                }

                if (bSensorList) {

                    RecordFilter.Builder filterBuilder = new RecordFilter.Builder();
                    filterBuilder.setIncludeHidden(hiddenFlag ? true : null);
                    filterBuilder.setTimeRange(new long[]{startTimeMs, endTime});
                    filterBuilder.setIds(entryList.toArray(new String[0]));

                    RecordFilter ms = filterBuilder.build();

                    GroupApi.fetch(currentGroup, ms, chatsRefreshListener);
                }
            }
        }
    }

    /**
     * Only the last matching sector is removed if several share the id; the back button is hidden
     * once no sectors remain.
     */
    private void removeMemberById(long userId) {
        PinSector toRemove = null;

        for (PinSector s : audioGuides) {
            if (s.id == userId) {
                toRemove = s;
            }
        }

        if (toRemove != null) {
            audioGuides.remove(toRemove);

            if (backButton.getVisibility() == View.VISIBLE && audioGuides.size() == 0) {
                hideWithAnimation(backButton);
            }
        }
    }

    private void requestFromServer(long voiceId, long photoId, String note) {
        new RealmWorkerThread(new CreateDrawingTask(this, photoId, voiceId, note)).start();
    }

    /**
     * destroyedFlag stays true from animation start to end, so a second call during a running hide
     * returns early instead of restarting the animation.
     */
    private void hideWithAnimation(final View view) {
        if (destroyedFlag)
            return;

        Animation animation = AnimationUtils.loadAnimation(requireContext(), com.zenlavik.nv.camera.R.anim.scale_down_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                destroyedFlag = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                destroyedFlag = false;
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Must run after createRouteView, createTrackingView, trackingIndicator and currentGroup are
     * set, since all are dereferenced here without checks.
     */
    private void initMapFunction(MapProvider map) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        MapUiSettings mapGUI = map.getUiSettings();
        mapGUI.setZoomControlsEnabled(false);
        mapGUI.setCompassEnabled(false);
        mapGUI.setMapToolbarEnabled(false);

        this.createRouteView.attachMap(mapView, map);
        this.createTrackingView.attachMap(mapView, map);
        // The tracking indicator shows only when tracking is active, the tracking view is gone,
        // and the selected user's id equals the current group's id; any other case hides it.
        this.trackingIndicator.setVisibility(this.createTrackingView.getTrackingState() == 0 || this.createTrackingView.getVisibility() != View.GONE || this.selectedUser == null || this.selectedUser.getId() != this.currentGroup.getId() ? View.GONE : View.VISIBLE);

        CameraState cameraPosition = this.cameraPosition;
        // With no saved camera, the map starts on the current location, or on a fixed fallback
        // point when that is unknown, at zoom 8.
        if (cameraPosition == null) {
            CameraState.CameraPositionBuilder b = new CameraState.CameraPositionBuilder();

            LatLng2 point = this.getCurrentLocationFilter();
            LatLng2 point2 = point != null ? point : new LatLng2(25.040038, 121.560245);
            b.target(point2);
            b.zoom(8.0f);
            cameraPosition = b.build();
        }
        map.moveCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));
        map.setOnMapClickListener(mapClickListener);
        map.setOnMapLongClickListener(mapLongClickListener);

        map.setOnCameraMoveListener(cameraMoveListener);
        map.setOnCameraIdleListener(cameraIdleListener);
        map.setOnMarkerClickListener(markerClickListener);
        map.setInfoWindowAdapter(markerViewAdapter);

        // Two cluster layers are kept: clusterLayer holds non-member items and clusterClickHandler
        // holds members, as setSelectedItem shows; the second renderer gets an extra false
        // argument.
        this.clusterLayer = new GroupMapLayer(requireContext(), map);
        this.clusterLayer.setRenderer(new GroupMapRenderer(requireContext(), map, clusterLayer));
        this.clusterLayer.setOnClusterClickListener(clusterTapListener);
        this.clusterLayer.setOnClusterItemClickListener(clusterItemTapListener);

        this.clusterClickHandler = new GroupMapLayer(requireContext(), map);
        this.clusterClickHandler.setRenderer(new GroupMapRenderer(requireContext(), map, clusterClickHandler, false));
        this.clusterClickHandler.setOnClusterClickListener(clusterTapListener);
        this.clusterClickHandler.setOnClusterItemClickListener(clusterItemTapListener);

        // Markers are rebuilt from the cached maps because the map may be created after data
        // arrived; only members still subscribed to the group and with a known location get a
        // marker.
        ArrayList<Long> subIds = groupManager.getSubscriberIds(currentGroup);
        for (UserLocation item : memberMap.values()) {
            if (subIds.contains(item.getUserId())) {
                GeoLocation gl = item.getLocation();
                if (gl != null) {
                    addMemberMarker(item, gl, false);
                }
            }
        }
        updateMemberClusters();

        // When no map info filter is set, no pin markers are added at all.
        boolean pinFilterSet = this.hasMapInfoFilter();
        for (PointModel item : pinsById.values()) {
            if (pinFilterSet) {
                LatLng2 location = item.getLocation();
                if (location != null) {
                    this.addPinMarker(item, location, false);
                }
            }
        }
        updateClusterItems();

        for (DrawingItem item : drawingMap.values()) {
            if (item.isVisible())
                this.addDrawingOverlay(item);
        }

        for (PullRouteModel item : routeMap.values()) {
            if (item.isVisible())
                this.addRouteLine(item);
        }

        if (isPanelFlagSet()) {
            map.setMyLocationEnabled(true);
        }

        // A route requested by zoomToFitRoute before the map existed is applied now and then
        // cleared so it runs only once.
        if (currentPost != null) {
            zoomToFitRoute(currentPost);
            currentPost = null;
        }

        event.log(TAG, "initMapFunction: memberSize(): " + memberMap.values().size() + ", pinSize(): " + pinsById.size());
    }

    private void moveCameraTo(LatLng2 point, boolean keepZoom) {
        this.moveCameraToWithCallback(point, keepZoom, null);
    }

    private void moveCameraToWithCallback(LatLng2 point, boolean keepZoom, MapProvider.CancelableCallback callback) {
        Tracker.start();
        if (map == null) {
            return;
        }
        CameraUpdateBuilder update = null;

        CameraState cp = map.getCameraPosition();
        // With keepZoom, a zoom outside 11 to 19 is reset to 15; otherwise the camera only pans,
        // and only when the target moved more than 1 (in the unit MapUtils.computeDistance
        // returns), avoiding redundant animations.
        if (keepZoom && (cp.zoom < 11 || cp.zoom > 19)) {
            update = CameraUpdateFactory2.latLngZoom(point, 15.0f);
        } else if (MapUtils.computeDistance(cp.target, point) > 1) {
            update = CameraUpdateFactory2.latLng(point);
        }

        if (update != null) {
            if (callback != null) {
                map.animateCamera(update, callback);
            } else {
                map.animateCamera(update);
            }
        }
    }

    /**
     * Selecting the item already selected does nothing; otherwise the old selection is cleared
     * from the layer matching its type, its overlay removed, and the new one marked read and
     * circled.
     */
    private void setSelectedItem(GroupMapItem item) {
        Tracker.start();
        if (clusterLayer == null || clusterClickHandler == null) {
            return;
        }

        if (selectedItem == null || !selectedItem.equals(item)) {
            if (selectedItem != null) {
                if (selectedItem.type == GroupMapItem.ItemType.TYPE_MEMBER) {
                    clusterClickHandler.setSelected(selectedItem, false);
                } else {
                    clusterLayer.setSelected(selectedItem, false);
                }

                selectedItem.reset();
                selectedItem = null;

                removeOverlay();
            }

            if (item != null) {
                if (item.type == GroupMapItem.ItemType.TYPE_MEMBER) {
                    clusterClickHandler.setSelected(item, true);
                } else {
                    clusterLayer.setSelected(item, true);
                }

                item.setUnread(false);

                selectedItem = item;
                drawPinCircle(selectedItem.getPosition());
            }

            // Both cluster sets are refreshed so the selected and deselected markers redraw.
            updateClusterItems();
            updateMemberClusters();
        }
    }

    private void showSpeedCamInfo(PinSector sector, float distance) {
        Tracker.start();
        PointModel pm = sector.pin;
        // Callers must pass a speed camera sector; anything else throws before any UI change.
        if (pm == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (pm.getType() != PoiType.SPEED_CAM) {
            throw new IllegalArgumentException("pin is not speed cam");
        }

        // When the speed cam view is not showing, the call returns quietly after validation.
        if (!isSpeedCamShowing()) {
            return;
        }

        SpeedCamManager.refreshMap2(requireContext(), sector, mapMarkerLayerB, distance);

        ((SpeedCamDialog) routeListView).show(pm, mapView2, SpeedCamManager.distanceFromCache(photoMap, groupInfo.getUserId()), distance);
    }

    private void zoomToFitRoute(Post post) {
        // Without a map the post is stored and zoomed to later in initMapFunction; only the latest
        // post is kept.
        if (map == null) {
            currentPost = post;
            return;
        }

        boolean hasRoute = false;

        LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
        for (ContentWrapper wrapper : post.getBlocks()) {
            switch (wrapper.getType()) {
                case POINT:
                    final PointModel pin = (PointModel) wrapper.getValue();
                    boundsBuilder.include(pin.getLocation());
                    hasRoute = true;
                    break;

                case DRAWING:
                    final DrawingItem drawing = (DrawingItem) wrapper.getValue();
                    LatLng2 topLeftPoint = drawing.getTopLeft();
                    LatLng2 bottomRightPoint = drawing.getBottomRight();
                    LatLng2 topRightPoint = drawing.getTopRight();

                    // the fourth corner of the drawing's parallelogram
                    LatLng2 bottomLeftPoint = new LatLng2(
                            bottomRightPoint.latitude + (topRightPoint.latitude - topLeftPoint.latitude),
                            topRightPoint.longitude - (topLeftPoint.longitude - bottomRightPoint.longitude));
                    boundsBuilder.include(topLeftPoint);
                    boundsBuilder.include(bottomRightPoint);
                    boundsBuilder.include(topRightPoint);
                    boundsBuilder.include(bottomLeftPoint);
                    hasRoute = true;
                    break;

                case ROUTE:
                    final PullRouteModel route = (PullRouteModel) wrapper.getValue();
                    final List<LatLng2> points = route.getPoints();
                    // A route with no points leaves hasRoute unchanged, so a post with only empty
                    // routes causes no camera move.
                    for (LatLng2 point : points) {
                        boundsBuilder.include(point);
                        hasRoute = true;
                    }
                    break;
            }
        }
        if (!hasRoute) {
            return;
        }

        final LatLngBounds2 bounds = boundsBuilder.build();
        final int mapViewWidth = mapView.getWidth();
        final int mapViewHeight = mapView.getHeight();

        // Padding is one fifth of the shorter view side, e.g. 1080x1920 pixels gives 216.
        final int boundsPadding = (mapViewWidth > mapViewHeight ? mapViewHeight : mapViewWidth) / 5;
        map.animateCamera(CameraUpdateFactory2.latLngBounds(bounds, boundsPadding));
    }

    private void zoomToRoute(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            return;
        }

        // The route's polylines are created on demand when not yet drawn; if that also yields
        // nothing, the zoom is skipped.
        ArrayList<MapPolyline> lineList = routeLines.get((long) route.getId());
        if (lineList == null) {
            lineList = addRouteLine(route);
        }

        if (lineList != null) {
            // Clearing both selections first keeps an open marker or member highlight from
            // competing with the route view.
            setSelectedItem(null);
            onMemberSelected(null);

            final LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();

            for (MapPolyline line : lineList) {
                // The map may be null here; the loop stops, yet the bounds are still built and
                // animateCamera is called below.
                if (map == null) {
                    break;
                }
                if (line.getPoints().size() > 0) {
                    for (LatLng2 point : line.getPoints()) {
                        boundsBuilder.include(point);
                    }
                }
            }
            final LatLngBounds2 bounds = boundsBuilder.build();
            final int mapViewWidth = mapView.getWidth();
            final int mapViewHeight = mapView.getHeight();

            final int boundsPadding = (mapViewWidth > mapViewHeight ? mapViewHeight : mapViewWidth) / 5;
            map.animateCamera(CameraUpdateFactory2.latLngBounds(bounds, boundsPadding));
            groupIdB = null;
        }

    }

    private void addRoute(PullRouteModel route, boolean isUploadedData, boolean isDatabaseData) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        // The route is always cached, so initMapFunction can draw it later, even when neither flag
        // asks for drawing now.
        this.routeMap.put(route.getId(), route);

        if (isUploadedData)
            addRouteLine(route);

        if (isDatabaseData)
            updateRouteOverlay(route);
    }

    private void updateComment(CommentItem comment) {
        Tracker.start();
        if (comment == null) {
            throw new IllegalArgumentException("comment == null");
        }
        // Without a map or member layer the comment is dropped, not queued.
        if (this.map == null || clusterClickHandler == null) {
            return;
        }

        // Comments are only shown for users who already have a member marker.
        GroupMapItem item = this.memberMarkers.get(comment.getUserId());
        if (item != null) {
            clusterClickHandler.showComment(item, comment);
        }
    }

}
