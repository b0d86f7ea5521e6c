/*
 * Displays a group's shared map content (member locations, pins, routes, drawings and posts) by
 * keeping id-keyed caches and rendering them into two clustered marker layers plus route and
 * drawing overlays. loadMapData sends filtered queries whose callbacks feed the caches.
 * initMapFunction configures a map once it is available and replays everything already cached,
 * including a post that showPendingPosts stored while the map was still null. selectedMarker
 * records the one highlighted marker, and its item type decides which layer owns it. The camera
 * helpers either pan, zoom, or fit bounds with padding of one fifth of the map view's shorter
 * side.
 */
package com.alrivel.doweing.group.map;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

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
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.GroupBottomChatPanel;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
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
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.ModelBatchConsumer;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.RecordFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.enums.PoiType;
import com.alrivel.doweing.tracking.CheckInManager;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.MultiValueMap;
import com.alrivel.doweing.widget.PieProgressDialog;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupMapFragment extends BaseFragment {

    static final String TAG = GroupMapFragment.class.getSimpleName();

    private ImageView compassButton;
    private ImageView overlayIcon;

    private ImageView actionImageView;

    MapProvider map;

    private ImageView clearRouteButton;
    private ImageView footerImageView;
    private RealtimeGroupManager groupManager = RealtimeGroupManager.getInstance();
    private CheckInManager accountManager = CheckInManager.getInstance();

    /**
     * Members keyed by id; initMapFunction draws only those the group manager reports as
     * subscribers of currentUser.
     */
    HashMap<Long, UserLocation> memberMap = new HashMap<>();
    HashMap<Long, PointModel> pinMap = new HashMap<>();

    HashMap<Long, Message2> chatsById = new HashMap<>();
    HashMap<Long, DrawingItem> drawingsById = new HashMap<>();
    HashMap<Long, PullRouteModel> routesById = new HashMap<>();
    HashMap<Long, Post> postsById = new HashMap<>();

    private ArrayList<PullRouteModel> routeList = new ArrayList<>();
    private ArrayList<DrawingItem> drawingList = new ArrayList<>();

    /**
     * Map items for members keyed by user id, used to attach comments and drawings to a member's
     * marker in the chat layer.
     */
    private HashMap<Long, GroupMapItem> memberMarkers = new HashMap<>();
    /**
     * Polylines per route id; focusRoute reuses these and only builds lines when none are cached
     * for that id.
     */
    private MultiValueMap<Long, MapPolyline> markerCache = new MultiValueMap<>();
    /**
     * Passed with the current group's user id to SpeedCamManager.speedFromCache to obtain the
     * speed shown in the speed-camera dialog.
     */
    private HashMap<Long, GeoLocation> chatMessages = new HashMap<>();

    /**
     * Pin sectors in use; the compass button is faded out when the last one is removed.
     */
    private ArrayList<PinSector> audioGuides = new ArrayList<>();

    UserItem currentGroup;
    GroupLocation currentUser;

    private View pendingView;

    GroupPinSlidingUpPanel pinPanel;

    private FNMapView mapView, secondMapView;

    GroupMediaSlidingUpPanel mediaPanel;
    GroupBottomChatPanel chatPanel;
    private GroupMapLayer markerManager, chatMarkerAdapter;

    private MapProvider mapOverlay;
    private ImageView autoTrackingIcon, chatIconView;
    private PieProgressDialog loadingDialog;
    /**
     * Saved camera; when null, initMapFunction falls back to the current location or a fixed
     * coordinate.
     */
    private CameraState cameraPosition;
    private PinItemView pinInfoView;
    private CreateTrackingView createTrackingView;
    private CreateRouteView createRouteView;

    GroupMapItem selectedMarker;

    /**
     * animating is shared by every fadeOutView call, so only one fade can run at a time.
     */
    private boolean isMediaMode = false, animating = false;

    private Long focusRouteId = null;

    private Group focusedGroup = null;

    /**
     * Post waiting to be shown because no map existed yet; initMapFunction shows it and clears it.
     */
    private Post selectedLocation;

    //Server Callback
    private ModelBatchConsumer<GroupLocation> memberCallback = new ModelBatchConsumer<GroupLocation>() {
        // Drops the result when the fragment is no longer added or the request returned an error,
        // so refreshPins only runs with a successful list on an attached fragment.
        @Override
        public void onDataReady(ApiError api, GroupLocation group, ArrayList<PointModel> list) {
            Tracker.start();
            if (!isAdded()) {
                return;
            } if (api != null) {
                return;
            }
            refreshPins(list);
        }
    };

    // lets either marker layer handle the clicked marker
    private MapProvider.OnMarkerClickListener mapClickListener2 = new MapProvider.OnMarkerClickListener() {
        // markerManager gets the click first and chatMarkerAdapter only if it declines; returning
        // false lets the map apply its default marker behaviour.
        @Override
        public boolean onMarkerClick(MapMarker h_) {
            return (markerManager != null && markerManager.handleMarkerClick(h_))
                    || (chatMarkerAdapter != null && chatMarkerAdapter.handleMarkerClick(h_));
        }
    };

    /**
     * The first argument acts as the north component and the second as the east component, and the
     * result is in degrees within 0 to 360. For example (1, 1) gives atan(1)=45, ang=-45, and then
     * 315; (-1, 1) gives ang=45, plus 180 for the negative first argument, which is 225. The
     * axis-aligned cases return fixed values and avoid dividing by zero.
     */
    private double bearing(double lat1, double long1) {
        double brng;
        if (long1 == 0.0) {
            return lat1 >= 0 ? 0 : 180;
        } if (lat1 == 0.0) {
            return long1 >= 0 ? 270 : 90;
        } else {
            double ang = -(Math.atan(long1 / lat1) / Math.PI * 180);
            brng = (lat1 > 0) ? ang : ang + 180;
        }
        return (brng + 360) % 360;
    }

    /**
     * 計算 xy 與 xz 兩直線方位角的平均值
     */
    private float averageBearing(LatLng2 center_coord, LatLng2 xy_coord,  LatLng2 xz_coord) {
        // bearing receives the longitude difference first and the latitude difference second, for
        // both rays from the centre.
        float brng1 = (float) bearing(xz_coord.longitude - center_coord.longitude, xz_coord.latitude - center_coord.latitude);
        float brng2 = (float) bearing(xy_coord.longitude - center_coord.longitude, xy_coord.latitude - center_coord.latitude);

        // real average
        brng2 = (brng2 + 270) % 360;
        // When the two bearings are less than 180 degrees apart the plain mean is returned, e.g.
        // 20 and 60 give 40. Otherwise 360 is added before halving so the mean falls on the short
        // arc, e.g. 350 and 10 give 360, which is the same direction as 0.
        float cw_degree = Math.abs(brng1 - brng2);
        if (cw_degree < 180) {
            return (brng1 + brng2) / 2;
        } else {
            return (brng1 + brng2 + 360) / 2;
        }
    }

    /**
     * tabId is a bit mask: 1 points, 2 routes, 4 drawings, 8 posts. For example 5 loads points and
     * drawings. Each enabled kind starts its own asynchronous query, and the results arrive
     * through the matching callback. checked_user_ids must not be null when points, routes or
     * posts are requested, because toArray is called on it.
     */
    private void loadMapData(int tabId, boolean include_hidden, boolean in_loaded_frame, boolean include_deleted, long from_time, long to_time, boolean for_today_only, ArrayList<String> checked_user_ids) {
        boolean show_points = (tabId & 1) == 1;
        boolean show_routes = (tabId & 2) == 1 << 1;
        boolean show_drawings = (tabId & 4) == 1 << 2;
        boolean show_posts = (tabId & 8) == 1 << 3;

        // load data for specific time range
        if (to_time <= 0) {
            to_time = System.currentTimeMillis();
        }
        long start_time;
        // 若有 today 請求參數則使用自今日零點起的時間範圍，否則使用指定的 from 時間
        if (for_today_only) {
            String todayDateString = TimeFormatter.formatNow("yyyy-MM-dd");
            start_time = TimeFormatter.formatDate(todayDateString, "yyyy-MM-dd");
        } else if (from_time > 0) {
            start_time = from_time;
        } else {
            start_time = 0;
        }

        // reset view current data
        routeList.clear();
        drawingList.clear();

        isMediaMode = true;

        if (show_points) {

            // query points
            ItemFilter.Builder builder1 = new ItemFilter.Builder();
            // The flags are passed as true or null, so an unset option leaves that filter out
            // instead of sending false.
            builder1.setOwn(include_hidden? true : null);

            // query data for time range between start and end
            builder1.setTimeRange(new long[]{start_time, to_time});
            // The bounds filter is used only when requested and a map exists; otherwise the points
            // query is not limited to an area.
            builder1.setBounds(in_loaded_frame && map != null ? map.getProjection().getVisibleRegion().latLngBounds : null);
            builder1.setKeywords(checked_user_ids.toArray(new String[0]));
            ItemFilter f = builder1.build();
            GroupApi.queryGroupPoints(currentUser, f, memberCallback);

        }

        if (show_routes) {

            // load route list
            SearchFilter.Builder builder2 = new SearchFilter.Builder();
            builder2.setOwn(include_hidden? true : null);

            // query data for time range between start and end
            builder2.setTimeRange(new long[]{start_time, to_time});
            builder2.setKeywords(checked_user_ids.toArray(new String[0]));
            builder2.setDisplay(include_deleted? true : null);
            SearchFilter f = builder2.build();
            GroupApi.queryGroupRoutes(currentUser, f, routeCallback);

        }

        if (show_drawings) {

            // load drawing list
            TimeRangeFilter.Builder builder3 = new TimeRangeFilter.Builder();
            builder3.setOwn(include_hidden? true : null);

            // query data for time range between start and end
            builder3.setTimeRange(new long[]{start_time, to_time});
            builder3.setDisplay(include_deleted? true : null);

            TimeRangeFilter f = builder3.build();
            GroupApi.queryGroupDrawings(currentUser, f, drawingCallback);
        }

        if (show_posts) {

            // load post list
            RecordFilter.Builder builder4 = new RecordFilter.Builder();
            builder4.setOwn(!include_hidden ? null : true);

            // query data for time range between start and end
            builder4.setTimeRange(new long[]{start_time, to_time});
            builder4.setKeywords(checked_user_ids.toArray(new String[0]));
            RecordFilter f = builder4.build();
            GroupApi.queryGroupPosts(currentUser, f, postCallback);
        }
    }

    /**
     * Scans the whole list, so if several sectors share the pin id the last one is removed. The
     * compass fades out only when it is visible and no sectors remain.
     */
    private void removePinMarker(long id_) {

        PinSector target = null;
        for (PinSector sector : audioGuides) {
            if (sector.pinId == id_) target = sector;
        }

        if (target != null) {
            audioGuides.remove(target);
            if (compassButton.getVisibility() == View.VISIBLE && audioGuides.size() == 0) {
                this.fadeOutView(compassButton);
            }
        }

    }

    private void loadMemberPosts(long firstId, long secondId, String mode) {
        // The ids are passed to DrawingSaveTask as secondId and then firstId, and the task runs on
        // a new RealmWorkerThread instead of the calling thread.
        new RealmWorkerThread(new DrawingSaveTask(this, secondId, firstId, mode)).start();
    }

    private void fadeOutView(final View view_) {
        // A fade already running makes further calls return immediately, so those views keep their
        // current visibility.
        if (animating) return;

        Animation anim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_down_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // INVISIBLE keeps the view's layout space, unlike GONE.
                view_.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        view_.startAnimation(anim);
    }

    /**
     * Must run after the route and tracking views and the icons are bound, because they are used
     * without null checks. It replays the cached members, pins, drawings and routes onto the new
     * map.
     */
    private void initMapFunction(MapProvider map_) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();

        MapUiSettings uiSettings = map_.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        createRouteView.attachMap(mapView, map_);
        createTrackingView.attachMap(mapView, map_);
        // The tracking icon shows only when tracking state is non-zero, the tracking view is GONE,
        // and the focused group's id equals the current user's user id; any other case hides it.
        autoTrackingIcon.setVisibility(createTrackingView.getTrackingState() == 0
                || createTrackingView.getVisibility() != View.GONE ||
                (this.focusedGroup == null || this.focusedGroup.getId() != currentUser.getUserId())
                ? View.GONE : View.VISIBLE);

        CameraState cameraState = this.cameraPosition;

        // no saved camera: use the current location or a default position
        if (cameraState == null) {
            LatLng2 to_here = resolveCurrentLocation();
            if (to_here == null)
                to_here = new LatLng2(25.040038, 121.560245);
            CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
            builder.setTarget(to_here);
            builder.setZoom(8f);
            cameraState = builder.build();
        }
        CameraUpdateBuilder cameraBuilder = CameraUpdateFactory2.cameraPosition(cameraState);
        map_.updateCamera(cameraBuilder);
        map_.setOnMapClickListener(mapClickListener);
        map_.setOnMapLongClickListener(mapLongClickListener);
        map_.setOnCameraMoveStartedListener(cameraMoveStartListener);
        map_.setOnCameraIdleListener(cameraIdleListener);
        map_.setOnMarkerClickListener(mapClickListener2);
        map_.setInfoWindowAdapter(markerViewFactory);

        // init map layers
        markerManager = new GroupMapLayer(requireContext(), map_);
        markerManager.setRenderer(new GroupMapRenderer(requireContext(), map_, markerManager));
        markerManager.setClusterClickListener(clusterClickListener);
        markerManager.setClusterItemClickListener(clusterItemClickListener);

        // The second layer holds member items (TYPE_MEMBER) and uses a renderer built with false;
        // both layers share the same cluster click listeners.
        chatMarkerAdapter = new GroupMapLayer(requireContext(), map_);
        GroupMapRenderer renderer = new GroupMapRenderer(requireContext(), map_, chatMarkerAdapter, false);
        chatMarkerAdapter.setRenderer(renderer);
        chatMarkerAdapter.setClusterClickListener(clusterClickListener);
        chatMarkerAdapter.setClusterItemClickListener(clusterItemClickListener);

        // add locations of subscribed members in map
        ArrayList<Long> subscribers = groupManager.getSubscriberIds(currentUser);
        for (UserLocation member : memberMap.values()) {
            if (subscribers.contains(member.getUserId())) {

                GeoLocation theNote = member.getLastLocation();
                if (theNote != null) {
                    addMemberMarker(member, theNote, false);
                }

            }
        }

        // Clusters are refreshed once after all member markers are added, not per marker.
        updateLocationClusters();

        // add point markers in map
        boolean shouldShowLocation = isFilterMapInfoEnabled();
        for (PointModel pin : pinMap.values()) {
            if (shouldShowLocation) {
                LatLng2 coord = pin.getPosition();
                if (coord != null) {
                    addPinMarker(pin, coord, false);
                }
            }
        }

        // update cluster views
        updateMarkers();

        // add drawing overlay in map
        for (DrawingItem drawing : drawingsById.values()) {
            if (drawing.isVisible()) {
                createDrawingOverlay(drawing);
            }
        }

        // add route overlay in map
        for (PullRouteModel route : routesById.values()) {
            if (route.isVisible()) {
                createRouteLines(route);
            }
        }

        // 若尚在記錄軌跡中，則顯示自身位置
        if (isCreatingRoute()) {
            // The my-location dot is enabled only while a route is being recorded.
            map_.setMyLocationEnabled(true);
        }

        if (selectedLocation != null) {
            showPendingPosts(selectedLocation);
            selectedLocation = null;
        }

        event.log(TAG, "initMapFunction: memberSize(): " + memberMap.values().size() + ", pinSize(): " + pinMap.size());
    }

    private void moveCameraTo(LatLng2 center_, boolean more_zoom) {
        moveCameraTo(center_, more_zoom, null);
    }

    /**
     * With more_zoom, a zoom outside 11 to 19 jumps to zoom 15 on the target. Otherwise the camera
     * only pans, and only when MapUtils.distance to the current target exceeds 1, so small offsets
     * leave the camera still. A callback makes the move animated; without one it is instant.
     */
    private void moveCameraTo(LatLng2 center_, boolean more_zoom, MapProvider.CancelableCallback callback) {
        Tracker.start();
        if (map == null) return;
        CameraUpdateBuilder cameraBuilder = null;
        CameraState cameraPosition = map.getCameraPosition();
        if (more_zoom && (cameraPosition.zoom < 11 || cameraPosition.zoom > 19)) {
            cameraBuilder = CameraUpdateFactory2.latLngZoom(center_, 15f);
        } else { // current zoom is ok
            double latImagePadding = MapUtils.distance(cameraPosition.target, center_);
            if (latImagePadding > 1) {
                cameraBuilder = CameraUpdateFactory2.latLng(center_);
            }
        }
        if (cameraBuilder == null) return;
        MapProvider map_ = this.map;
        if (callback != null) {
            map_.animateCamera(cameraBuilder, callback);
        } else {
            map_.moveCamera(cameraBuilder);
        }
    }

    /**
     * Passing null only clears the selection. Selecting the already selected item does nothing.
     * Both layers' clusters are refreshed afterwards so the highlight change is drawn.
     */
    private void selectMemberMarker(GroupMapItem item) {
        Tracker.start();
        if (markerManager == null || chatMarkerAdapter == null)
            return;

        if (selectedMarker != null && selectedMarker.equals(item))
            return;

        if (selectedMarker != null) {
            // Member items live in chatMarkerAdapter and all other types live in markerManager, so
            // deselection must target the layer that owns the item.
            GroupMapLayer layer = selectedMarker.type == GroupMapItem.ItemType.TYPE_MEMBER ? this.chatMarkerAdapter : this.markerManager;
            layer.setSelected(selectedMarker, false);
            selectedMarker.updateHighlighted();
            selectedMarker = null;
            clearPinOverlay();
        }
        if (item != null) {
            GroupMapLayer markerManager1 = item.type == GroupMapItem.ItemType.TYPE_MEMBER ? chatMarkerAdapter : markerManager;
            markerManager1.setSelected(item, true);
            item.setHighlighted(false);
            selectedMarker = item;
            updatePinOverlay(selectedMarker.getPin());
        }
        updateMarkers();
        updateLocationClusters();
    }

    /**
     * Throws for a missing pin or a pin that is not a speed camera. It returns quietly when the
     * panel is hidden, and requires pinInfoView to be a SpeedCamDialog because of the cast.
     */
    private void showSpeedCamInfo(PinSector sector_, float bearing_) {
        Tracker.start();
        PointModel pin = sector_.pin;
        if (pin == null)
            throw new IllegalArgumentException("pin == null");
        if (pin.getPoiType() != PoiType.SPEED_CAM)
            throw new IllegalArgumentException("pin is not speed cam");

        if (!isPanelShowing()) return;
        SpeedCamManager.refreshMap(requireContext(), sector_, mapOverlay, bearing_);
        SpeedCamDialog info = (SpeedCamDialog) pinInfoView;
        info.show(pin, secondMapView, SpeedCamManager.speedFromCache(chatMessages, currentGroup.getUserId()), bearing_);
    }

    /**
     * When no map exists the post is stored and shown later by initMapFunction. Otherwise the
     * camera fits every point, drawing corner and route point in the post. With nothing to
     * include, the camera stays where it is.
     */
    private void showPendingPosts(Post theRecord) {
        if (map == null) {
            selectedLocation = theRecord;
            return;
        }
        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
        boolean hasPoints = false;
        for (ContentWrapper wrapper : theRecord.getContents()) {
            switch (wrapper.getType()) {
                case POINT: {
                    PointModel point = (PointModel) wrapper.getContent();
                    LatLng2 coord = point.getPosition();
                    builder.include(coord);
                    hasPoints = true;
                    break;
                }
                case DRAWING: {
                    DrawingItem r = (DrawingItem) wrapper.getContent();
                    LatLng2 tl = r.getTopLeft();
                    LatLng2 tr = r.getTopRight();
                    LatLng2 br = r.getBottomRight();
                    // The fourth corner is derived from the three known corners so the whole
                    // drawing area is included in the bounds.
                    LatLng2 bl = new LatLng2(
                            tr.latitude + (br.latitude - tl.latitude),
                            br.longitude - (tl.longitude - tr.longitude)
                    );
                    builder.include(tl);
                    builder.include(tr);
                    builder.include(br);
                    builder.include(bl);
                    hasPoints = true;
                    break;
                }
                case ROUTE: {
                    PullRouteModel r = (PullRouteModel) wrapper.getContent();
                    for (LatLng2 points : r.getPoints()) {
                        builder.include(points);
                        hasPoints = true;
                    }
                    break;
                }
            }
        }
        if (hasPoints) {
            int width = mapView.getWidth(), height = mapView.getHeight();
            // Padding is a fifth of the shorter side, e.g. a 1080x1920 view gives 216 pixels.
            int padding = (width > height ? height : width) / 5;
            map.moveCamera(CameraUpdateFactory2.latLngBounds(builder.build(), padding));
        }
    }

    /**
     * Uses the cached polylines for the route, creating them when absent, and gives up if none can
     * be made. It clears both selections before fitting the camera.
     */
    private void focusRoute(PullRouteModel r_) {
        Tracker.start();
        if (r_ == null) return;
        ArrayList<MapPolyline> overlays = markerCache.getValues(r_.getId());
        if (overlays == null) {
            overlays = createRouteLines(r_);
        }
        if (overlays == null) return;
        this.selectMemberMarker(null);
        this.selectedMember(null);
        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
        boolean hasPoints = false;
        for (MapPolyline overlay : overlays) {
            // Empty polylines are skipped; with no map no points are gathered, so the method
            // returns before touching the camera.
            if (map == null || overlay.getPoints().size() <= 0) continue;
            for (LatLng2 r : overlay.getPoints()) {
                builder.include(r);
                hasPoints = true;
            }
        }
        if (!hasPoints) return;
        LatLngBounds2 bounds = builder.build();

        int width = mapView.getWidth(), height = mapView.getHeight();
        int padding = (width > height ? height : width) / 5;
        map.moveCamera(CameraUpdateFactory2.latLngBounds(bounds, padding));
        // The pending route focus is cleared only after the camera has actually moved.
        this.focusRouteId = null;
    }

    // add route overlay in map
    private void addRoute(PullRouteModel r_, boolean create_overlay, boolean focus_) {
        Tracker.start();
        if (r_ == null)
            throw new IllegalArgumentException("route == null");
        // An existing route with the same id is replaced; the overlay is drawn only when
        // create_overlay is set.
        routesById.put(r_.getId(), r_);
        if (create_overlay) {
            createRouteLines(r_);
        }
        if (focus_) {
            updateRoute(r_);
        }
    }

    /**
     * Attaches the comment to its author's marker in the member layer; comments from users without
     * a marker, or arriving before the map exists, are ignored.
     */
    private void showComment(CommentItem comment) {
        Tracker.start();
        if (comment == null)
            throw new IllegalArgumentException("comment == null");
        if (map == null || chatMarkerAdapter == null) return;
        GroupMapItem member = memberMarkers.get(comment.getUserId());
        if (member != null) {
            chatMarkerAdapter.setItemValue(member, comment);
        }
    }

    private void removeDrawing(DrawingItem theDrawing) {
        Tracker.start();
        if (theDrawing == null)
            throw new IllegalArgumentException("drawing == null");
        if (map == null || chatMarkerAdapter == null) return;
        GroupMapItem member = memberMarkers.get(theDrawing.getUserId());
        if (member != null) {
            // The layer removes the drawing from the member's marker only when it matches what
            // that marker holds.
            chatMarkerAdapter.removeItemIfMatches(member, theDrawing);
        }
    }

    private void addDrawing(DrawingItem theDrawing, boolean needRemove, boolean focus) {
        Tracker.start();
        if (theDrawing == null)
            throw new IllegalArgumentException("drawing == null");
        // Cached by id, replacing any earlier drawing with the same id; an overlay is created only
        // when needRemove is true.
        drawingsById.put(theDrawing.getId(), theDrawing);
        if (needRemove) {
            createDrawingOverlay(theDrawing);
        }
        if (focus) {
            updateDrawing(theDrawing);
        }
    }

    /**
     * Diffs the incoming posts against postsById. New ids are added, ids present in both are left
     * alone, and cached posts missing from the list are removed only when their group id equals
     * u's user id. For example, cached {1,2,3} and incoming {2,4} add 4 and remove 1 and 3 if they
     * belong to that group.
     */
    private void refreshPostsView(GroupLocation u, ArrayList<Post> posts) {
        Tracker.start();
        Tracker.Event event = Tracker.newEvent();
        if (posts == null) {
            throw new IllegalArgumentException("posts == null");
        }
        HashMap<Long, Post> oldPosts = new HashMap<>(postsById);
        for (Post entity : posts) {
            Post oldPost = oldPosts.remove(entity.getId());
            if (oldPost != null) {
                // do nothing
            } else {
                addPost(entity);
            }
        }
        for (Post entity0 : oldPosts.values()) {
            if (entity0.getGroupId().longValue() == u.getUserId()) {
                removePost(entity0);
            }
        }
        // Both panels are reloaded from the full caches after the diff, not only from the changed
        // posts.
        mediaPanel.loadItems(currentGroup, pinMap.values(), drawingList, routeList, postsById.values(), memberMap.values());
        chatPanel.refresh(memberMap.values(), chatsById.values(), pinMap, drawingsById, routesById, postsById);
        event.log(TAG, "refreshPostsView: postSize(): " + posts.size());
    }

}
