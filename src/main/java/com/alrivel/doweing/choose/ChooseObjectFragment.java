/*
 * Lets the user pick pins, routes or drawings of one group on a map and returns the chosen ids to
 * the fragment that opened the screen. show() fills in the user, group and mode before the view
 * exists. onCreateView then starts the member loads and the load for the chosen type, and the
 * callbacks merge the results into the id-keyed model maps. From there the map markers, overlays
 * and media panel are updated. A pin counts as chosen while it is in selectedPins, and a route or
 * drawing while its overlay is on the map. selectedCount follows whichever of these applies. Pin
 * markers are filtered to the visible region on a worker thread, then clustered on the main
 * thread. confirmSelection gathers the ids, sends RESULT_OK with them and pops back to the target.
 */
package com.alrivel.doweing.choose;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.PolylineOptions2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.DateFilterPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.GroupMediaSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupPinSlidingUpPanel;
import com.alrivel.doweing.fragment.group.GroupSearchPopup;
import com.alrivel.doweing.fragment.group.MarkerInfo;
import com.alrivel.doweing.fragment.group.adapter.DatedNote;
import com.alrivel.doweing.fragment.group.adapter.MapObject;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.map.GroupMapRenderer;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RealtimeGroupManager;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.data.callback.ModelBatchConsumer;
import com.alrivel.doweing.data.callback.ModelEntryListConsumer;
import com.alrivel.doweing.data.callback.ModelListCallback;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.enums.MemberRole2;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.query.SearchFilter;
import com.alrivel.doweing.query.TimeRangeFilter;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.preview.GroupListItem;
import com.alrivel.doweing.preview.PreviewFragment;
import com.alrivel.doweing.util.CommonUtils;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.util.Logger;
import com.alrivel.doweing.util.TimeFormatter;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;
import com.alrivel.doweing.widget.scroll.SlidingUpPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Owns its model maps, map handles and selection state, all touched from main-thread callbacks,
 * apart from the pin filtering pass that PinClusterTask runs on a worker thread.
 */
public class ChooseObjectFragment extends BaseFragment {

    /**
     * Log tag for the Tracker records, also used by the static nested cluster tasks.
     */
    static final String TAG = ChooseObjectFragment.class.getSimpleName();
    private RealtimeGroupManager groupRepository = RealtimeGroupManager.getInstance();
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();
    /**
     * Which kind of object this screen loads, lists and returns; assigned only by show(), and it
     * picks the branch in onCreateView, setActionBarMode and confirmSelection.
     */
    private AddObjectFragment.ObjectType mode;
    private GroupLocation group;
    private UserItem currentUser;
    /**
     * Latest members by user id, merged by refreshMembers; the pin panel and media panel read its
     * values.
     */
    private HashMap<Long, UserLocation> members = new HashMap<>();
    /**
     * Pins, drawings and routes keyed by their ids, kept in step with server lists by the refresh
     * methods, which add new ids and drop missing ones of this group.
     */
    private HashMap<Long, PointModel> pins = new HashMap<>();
    private HashMap<Long, DrawingItem> drawings = new HashMap<>();
    private HashMap<Long, PullRouteModel> routes = new HashMap<>();
    private HashMap<Long, Post> mediaItems = new HashMap<>();
    /**
     * Lists handed to the media panel as the route and drawing entries; loadItems clears them, the
     * load callbacks append filtered results, and the refresh callbacks replace them with full
     * lists.
     */
    private ArrayList<PullRouteModel> searchRoutes = new ArrayList<>();
    private ArrayList<DrawingItem> searchDrawings = new ArrayList<>();

    private FNMapView mapView;
    private GroupMediaSlidingUpPanel mediaPanel;
    private GroupPinSlidingUpPanel pinPanel;
    private MapProvider map;
    private GroupMapLayer pinCluster;
    /**
     * Posts results from the worker-thread cluster pass back onto the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Camera saved in onDestroyView and reused by initMapFunction, so a re-created view reopens at
     * the same place instead of the default camera.
     */
    private CameraState lastCamera;
    /**
     * Pin that was open in the pin panel when the view was destroyed; onCreateView reopens it and
     * then clears it.
     */
    private PointModel pendingPin;
    /**
     * Built for a 1080 by 1920 reference layout; used to scale the view tree and the popups this
     * screen opens.
     */
    private ResponsiveScaler scaler;
    private HashMap<Long, GroupMapItem> pinItems = new HashMap<>();
    private HashMap<Long, GroupMapItem> routeItems = new HashMap<>();
    /**
     * One map item per pin id, created only while a map exists; this is the source list that
     * refreshCluster snapshots.
     */
    private HashMap<Long, GroupMapItem> pinMarkers = new HashMap<>();
    /**
     * Insertion-ordered, so ids come back in the order the overlays were drawn; an id is present
     * exactly while that drawing or route is drawn and therefore chosen.
     */
    private LinkedHashMap<Long, MapOverlay> drawingOverlays = new LinkedHashMap<>();
    private LinkedHashMap<Long, MapPolyline> routeOverlays = new LinkedHashMap<>();

    /**
     * Chosen pin items by pin id in the order they were chosen; PIN mode returns these keys.
     */
    private LinkedHashMap<Long, GroupMapItem> selectedPins = new LinkedHashMap<>();
    /**
     * Starts as an unstarted placeholder so the first refreshCluster has a thread object to
     * interrupt; each refresh replaces it with the new worker.
     */
    private Thread clusterThread = new Thread();
    /**
     * Restricts pin queries to the visible map bounds; it persists between loads, updated from the
     * filter notes or from onFilterApplied.
     */
    private boolean showVisibleOnly = false;
    /**
     * Set when the media panel is hidden to make room for the pin panel, so the media panel comes
     * back when the pin panel hides or the map is tapped.
     */
    private boolean collapseMediaOnHide;
    /**
     * False until loadItems has run once; after that, each refresh callback re-runs the filtered
     * query for its own type, so the list keeps the user's filters.
     */
    private boolean refreshAfterLoad = false;
    /**
     * Set only by the exit dialog's confirm button; lets the next finish() skip the dialog.
     */
    private boolean exitConfirmed = false;
    /**
     * Mirrors the size of selectedPins, routeOverlays or drawingOverlays, whichever was last
     * changed; drives the label and the exit prompt.
     */
    private int selectedCount = 0;
    private View moreButton;
    private View searchLocationButton;
    private View chooseButton;
    private TextView selectedCountText;
    private GroupLocationSearchView locationSearchView;

    /**
     * Fields are assigned directly rather than through arguments, so they must be set here before
     * the fragment is shown; reqCode is echoed back in dispatchActivityResult by confirmSelection.
     */
    public static void show(UserItem user, GroupLocation group, BaseFragment targetFragment, int reqCode, AddObjectFragment.ObjectType mode) {
        ChooseObjectFragment fragment = new ChooseObjectFragment();
        fragment.setTargetFragment(targetFragment, reqCode);
        fragment.currentUser = user;
        fragment.group = group;
        fragment.mode = mode;
        FragmentNavigator.getInstance().showFragment(fragment, false, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a context, so it is created in onCreate, before onCreateView uses it to scale the
        // inflated tree.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = requireActivity();
        // Requests portrait only when another orientation is set, which avoids a redundant
        // request.
        if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // lock the drawer closed
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


        FNActionBar bar = getActionBar();
        bar.reset();
        bar.show();
        setActionBarMode(0);

        View view = inflater.inflate(R.layout.fragment_choose_object, container, false);
        mapView = view.findViewById(R.id.map_view);
        mediaPanel = view.findViewById(R.id.media_sliding_up_panel);
        pinPanel = view.findViewById(R.id.pin_sliding_up_panel);
        moreButton = view.findViewById(R.id.view_more);
        searchLocationButton = view.findViewById(R.id.view_search_loc);
        chooseButton = view.findViewById(R.id.ll_choose);
        selectedCountText = view.findViewById(R.id.tv_choose);
        locationSearchView = view.findViewById(R.id.searchview_search_location);

        // Forwards the saved state to the map view before the ready listener is set; the map
        // arrives asynchronously in onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider mapProvider) {
                // The map can become ready after the fragment is detached; returning early keeps
                // initMapFunction from calling requireContext on a detached fragment.
                if (!ChooseObjectFragment.this.isAdded()) {
                    return;
                }
                map = mapProvider;
                initMapFunction(mapProvider);
            }
        });

        // The ${NUM} placeholder in the localized title is replaced with the count, 0 on first
        // open, and with the new size after each selection change.
        selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));

        // The pin panel gets the same lifecycle forwarding as the map view here and in onPause,
        // onResume and onDestroyView.
        pinPanel.onCreate(savedInstanceState);
        mediaPanel.setGroup(group);
        mediaPanel.setSelectMode(true);

        moreButton.setOnClickListener(clickListener);
        searchLocationButton.setOnClickListener(clickListener);
        chooseButton.setOnClickListener(clickListener);

        pinPanel.addPanelSlideListener(pinPanelStateListener);
        pinPanel.setListener(pinPanelListener);
        mediaPanel.addPanelSlideListener(mediaPanelStateListener);
        mediaPanel.setListener(mediaPanelListener);
        locationSearchView.setListener(locationSearchListener);

        // Both calls report to the same callback; because refreshMembers merges by user id, a
        // second delivery refreshes existing members instead of adding duplicates.
        GroupApi.queryGroupUsers(group, membersLoadCallback);
        GroupApi.pullGroupUsers(group, membersLoadCallback);

        // Each mode sets its own media panel display filter and loads only its own object type.
        // Both the query and the pull go to the refresh callbacks, which also start the filtered
        // reload once refreshAfterLoad is set.
        if (mode == AddObjectFragment.ObjectType.PIN) {
            mediaPanel.setDisplayFilter(8);
            GroupApi.queryGroupPoints(group, null, pinsRefreshCallback);
            GroupApi.pullGroupPoints(group, null, pinsRefreshCallback);
        } else if (mode == AddObjectFragment.ObjectType.ROUTE) {
            mediaPanel.setDisplayFilter(32);
            GroupApi.queryGroupRoutes(group, null, routesRefreshCallback);
            GroupApi.pullGroupRoutes(group, null, routesRefreshCallback);
        } else if (mode == AddObjectFragment.ObjectType.DRAWING) {
            mediaPanel.setDisplayFilter(4);
            GroupApi.queryGroupDrawings(group, null, drawingsRefreshCallback);
            GroupApi.pullGroupDrawings(group, null, drawingsRefreshCallback);
        }

        mediaPanel.showPanel();

        // Restores the pin panel that was open before the view was destroyed; the action bar is
        // hidden because the pin panel takes its place.
        if (pendingPin != null) {
            pinPanel.showPin(pendingPin, members.values());
            pendingPin = null;

            getActionBar().hide();
        }

        // Scaling runs after every child is found and configured, so the whole inflated tree is
        // resized in one pass.
        scaler.scaleTree(view);
        return view;
    }

    /**
     * Saves the open pin and the camera, then clears the map state before the map view is
     * destroyed, so later callbacks find map null and skip drawing.
     */
    @Override
    public void onDestroyView() {
        if (!pinPanel.isHidden()) {
            // Stored only when the panel is showing, so a hidden panel is not reopened on return.
            pendingPin = pinPanel.getCurrentPin();
        }

        if (map != null) {
            // Read before clearMapFunction sets map to null; initMapFunction uses it for the next
            // map.
            lastCamera = map.getCameraPosition();

            clearMapFunction();
        }

        pinPanel.removePanelSlideListener(pinPanelStateListener);
        mediaPanel.removePanelSlideListener(mediaPanelStateListener);
        mapView.onDestroy();
        pinPanel.onDestroy();
        super.onDestroyView();
    }

    /**
     * Forgets the map, the cluster layer and all marker and overlay handles without removing them
     * from the map one by one. The model maps and selectedPins are kept, so initMapFunction can
     * rebuild markers from pins when a new map is ready.
     */
    private void clearMapFunction() {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        // With map null, addPinMarker, drawRoute, createDrawingOverlay and refreshCluster all
        // become no-ops until onMapReady sets it again.
        map = null;
        pinCluster = null;
        pinItems.clear();
        routeItems.clear();
        pinMarkers.clear();
        drawingOverlays.clear();
        routeOverlays.clear();

        tracker.record(TAG, "destroyMapFunction");
    }

    /**
     * The map view and pin panel are paused before super.onPause and resumed after super.onResume.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        pinPanel.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        pinPanel.onResume();
    }

    /**
     * Back handling in order: close the location search, then let the pin panel consume it, then
     * prompt if anything is chosen. With nothing chosen, or after confirming, the fragment closes.
     */
    @Override
    public void finish() {
        // Dismissing the search view consumes the back press and restores the normal title bar
        // from mode 1.
        if (locationSearchView.dismissIfShown()) {
            setActionBarMode(0);
            return;
        }

        if (pinPanel.onBackPressed()) {
            return;
        }

        // exitConfirmed is set by the dialog's confirm button, so the second call into finish
        // exits without asking again.
        if (!exitConfirmed && selectedCount > 0) {
            showExitDialog();
        } else {
            super.finish();
        }
    }

    /**
     * Cancel only dismisses, leaving the selection as it was; confirm sets the flag and calls
     * finish again.
     */
    private void showExitDialog() {
        new FNAlertDialog(requireActivity(), 3)
                .setTitleText("")
                .setContentText(getString(R.string.msg_exit_choose_page))
                .setCancelText(getString(R.string.confirm_cancel))
                .setConfirmText(getString(R.string.btn_exit))
                .showCancelButton(true)
                .setCancelClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new FNAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(FNAlertDialog sweetAlertDialog) {
                        // The flag must be set before calling finish. Otherwise the dialog would
                        // be shown again in a loop.
                        exitConfirmed = true;
                        sweetAlertDialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shared handler for the three buttons, told apart by view id: reopen the media panel, open
     * the location search with its bar, or confirm the choice.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_more:
                    mediaPanel.showPanel();
                    break;
                case R.id.view_search_loc:
                    locationSearchView.setVisibility(View.VISIBLE);
                    setActionBarMode(1);
                    break;
                case R.id.ll_choose:
                    confirmSelection();
                    break;
            }
        }
    };

    /**
     * Collects ids by mode. PIN takes the keys of selectedPins, and ROUTE and DRAWING take the ids
     * whose overlays are drawn, all in insertion order; for example, pins 5 then 9 give [5, 9].
     * Nothing happens unless the target is a BaseFragment and at least one id was chosen, so the
     * screen stays open on an empty choice. The activity's own intent carries the long array back
     * under EXTRA_CHOOSE_POST_ITEMS.
     */
    private void confirmSelection() {
        if (getTargetFragment() instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) getTargetFragment();
            ArrayList<Long> objectIds = new ArrayList<>();
            if (mode == AddObjectFragment.ObjectType.PIN) {
                objectIds.addAll(selectedPins.keySet());
            } else if (mode == AddObjectFragment.ObjectType.ROUTE) {
                objectIds.addAll(routeOverlays.keySet());
            } else if (mode == AddObjectFragment.ObjectType.DRAWING) {
                objectIds.addAll(drawingOverlays.keySet());
            }

            if (objectIds.size() > 0) {
                Intent intent = requireActivity().getIntent();
                intent.putExtra("EXTRA_CHOOSE_POST_ITEMS", CommonUtils.toLongArray(objectIds));
                fragment.dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // Pops back to the target's class after the result is dispatched, so the target
                // has the ids before it is shown again.
                popTo(fragment.getClass());
            }
        }
    }

    /**
     * Mode 0 shows a close icon and the title for the current object type; mode 1 is the location
     * search bar with a back arrow and the place title. Both start buttons call finish, which
     * closes the search view first when it is showing.
     */
    private void setActionBarMode(int mode) {
        FNActionBar bar = getActionBar();
        if (mode == 0) {
            bar.setCoverMode(false);
            bar.setAllowIndicatorShown(false);
            bar.setStartImage(R.drawable.ic_basic_close_normal, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    finish();
                }
            });
            int res;
            // Switches on the field, since the parameter named mode shadows it; for any other type
            // the method returns after setting the close icon but without setting a title.
            switch (this.mode) {
                case PIN: {
                    res = R.string.title_choose_points;
                    break;
                }
                case ROUTE: {
                    res = R.string.title_choose_routes;
                    break;
                }
                case DRAWING: {
                    res = R.string.title_choose_drawings;
                    break;
                }
                default: {
                    return;
                }
            }
            bar.setTitleDefaultColor(getString(res), Gravity.CENTER, null);
        } else if (mode == 1) {
            bar.setCoverMode(false);
            bar.setAllowIndicatorShown(false);
            bar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
            bar.hideHint();
            bar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    finish();
                }
            });
        }
    }

    /**
     * Runs once per map. It turns off the built-in zoom, compass and location buttons, restores
     * the saved camera or falls back to a default target at zoom 8, and registers the click, idle
     * and marker listeners. It then builds the cluster layer with its renderer, and adds markers
     * for pins that arrived while the map was null.
     */
    private void initMapFunction(MapProvider map) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        MapUiSettings ui = map.getUiSettings();
        ui.setZoomControlsEnabled(false);
        ui.setCompassEnabled(false);
        ui.setMyLocationButtonEnabled(false);
        CameraState camera = lastCamera;
        // No saved camera means this is the first map for this fragment instance.
        if (camera == null) {
            LatLng2 location = new LatLng2(25.040038, 121.560245);
            CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
            builder.setTarget(location);
            builder.setZoom(8);
            camera = builder.build();
        }
        map.moveCamera(CameraUpdateFactory2.cameraPosition(camera));
        map.setOnMapClickListener(mapClickListener);
        map.setOnCameraIdleListener(cameraIdleListener);
        map.setOnMarkerClickListener(mapItemTapListener);
        GroupMapRenderer renderer;
        pinCluster = new GroupMapLayer(requireContext(), map);
        renderer = new GroupMapRenderer(requireContext(), map, pinCluster);
        pinCluster.setRenderer(renderer);
        pinCluster.setOnClusterItemClickListener(clusterItemClickListener);
        for (PointModel point : pins.values()) {
            LatLng2 location = point.getLatLng();
            if (location != null) {
                // Passing false avoids a cluster pass per pin; one refreshCluster below covers
                // them all.
                addPinMarker(point, location, false);
            }
        }

        refreshCluster();
        tracker.record(TAG, "initMapFunction: memberSize(): " + members.values().size() + ", pinSize(): " + pins.size());
    }

    /**
     * contentType is a bit mask: 1 loads pins, 2 routes and 4 drawings, so 7 loads all three and 5
     * loads pins and drawings. Results go to the load callbacks rather than the refresh callbacks,
     * so they feed the search lists instead of replacing the full model set.
     */
    private void loadItems(int contentType, boolean excludeHidden, boolean visibleOnly, boolean filterActivated,
                           boolean filterToday, long fromTime, long toTime, ArrayList<String> keywords) {
        boolean loadPoints = (contentType & 1) == 1;
        boolean loadRoutes = (contentType & 2) == 2;
        boolean loadDrawings = (contentType & 4) == 4;
        // A non-positive end time means up to now.
        if (toTime <= 0) {
            toTime = System.currentTimeMillis();
        }
        // Today overrides fromTime with the start of the current day, obtained by formatting now
        // as a date and parsing it back; otherwise a negative start is raised to 0.
        if (filterToday) {
            String date = TimeFormatter.formatNow("yyyy-MM-dd");
            fromTime = TimeFormatter.parseToMillis(date, "yyyy-MM-dd");
        } else if (fromTime <= 0) {
            fromTime = 0;
        }
        // Cleared before the queries so the load callbacks append only this search's results.
        searchRoutes.clear();
        searchDrawings.clear();
        refreshAfterLoad = true;
        if (loadPoints) {
            ItemFilter.Builder builder = new ItemFilter.Builder();
            // Flags that are off are passed as null rather than false.
            builder.setOwn(excludeHidden ? true : null);
            builder.setTimeRange(new long[]{fromTime, toTime});
            LatLngBounds2 bound = null;
            // Bounds are used only when asked for and a map exists; otherwise the pin query has no
            // bounds. The route and drawing filters take no bounds, and the drawing filter takes
            // no keywords.
            if (visibleOnly && map != null) {
                bound = map.getProjection().getVisibleRegion().latLngBounds;
            }
            builder.setBounds(bound);
            builder.setKeywords(keywords.toArray(new String[0]));
            ItemFilter filter = builder.build();
            GroupApi.queryGroupPoints(group, filter, pinsLoadCallback);
        }
        if (loadRoutes) {
            SearchFilter.Builder b = new SearchFilter.Builder();
            b.setOwn(excludeHidden ? true : null);
            b.setTimeRange(new long[]{fromTime, toTime});
            b.setKeywords(keywords.toArray(new String[0]));
            b.setDisplay(filterActivated ? true : null);
            SearchFilter filter = b.build();
            GroupApi.queryGroupRoutes(group, filter, routesLoadCallback);
        }
        if (loadDrawings) {
            TimeRangeFilter.Builder b = new TimeRangeFilter.Builder();
            b.setOwn(excludeHidden ? true : null);
            b.setTimeRange(new long[]{fromTime, toTime});
            b.setDisplay(filterActivated ? true : null);
            TimeRangeFilter filter = b.build();

            GroupApi.queryGroupDrawings(group, filter, drawingsLoadCallback);
        }
    }

    /**
     * Rebuilds the filter state from the media panel's notes. A note whose text equals one of the
     * localized flag titles sets that flag from its visibility. Any other visible note is either a
     * date, giving the range from its timestamp to the next day, or a keyword; with several date
     * notes the last one wins. Only showVisibleOnly is written back to a field; the other flags
     * are local to this call.
     */
    private void loadFilteredItems(int contentType) {
        ArrayList<String> keywords = new ArrayList<>();
        long filterFrom = -1;
        long filterTo = -1;
        boolean excludeHidden = false;
        boolean filterActivated = false;
        boolean filterToday = false;
        for (DatedNote note : mediaPanel.getSearchItems()) {
            if (note.getText().equals(getResources().getString(R.string.filter_mine_title))) {
                excludeHidden = note.isVisible();
            } else if (note.getText().equals(getResources().getString(R.string.filter_visible_title))) {
                showVisibleOnly = note.isVisible();
            } else if (note.getText().equals(getResources().getString(R.string.fitler_activated_title))) {
                filterActivated = note.isVisible();
            } else if (note.getText().equals(getResources().getString(R.string.filter_today_title))) {
                filterToday = note.isVisible();
            } else if (note.isVisible()) {
                if (note.getType().equals(DatedNote.ValueType.TYPE_DATE)) {
                    filterFrom = note.getTimestamp();
                    filterTo = note.getNextDay();
                } else {
                    keywords.add(note.getText());
                }
            }
        }
        loadItems(contentType, excludeHidden, showVisibleOnly, filterActivated, filterToday, filterFrom, filterTo, keywords);
    }

    /**
     * Looks up by pin id, so a different map item for the same pin also counts as selected.
     */
    private boolean isPinSelected(GroupMapItem item) {
        boolean isSelected = false;
        if (selectedPins.get(item.getPin().getId()) != null) {
            isSelected = true;
        }
        return isSelected;
    }

    /**
     * Does nothing without a cluster layer, for a null item, or when the pin is already selected.
     * Otherwise it marks the item in the layer, clears its highlight, records it, re-clusters and
     * updates the count label.
     */
    private void selectPinItem(GroupMapItem item) {
        Tracker.start();
        if (pinCluster != null && item != null) {
            if (!isPinSelected(item)) {
                pinCluster.setSelected(item, true);
                item.setHighlighted(false);
                selectedPins.put(item.getPin().getId(), item);
                refreshCluster();

                selectedCount = selectedPins.size();
                selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
            }
        }
    }

    /**
     * Toggles a pin's selection; pins without a marker, because there is no map yet or no
     * position, are ignored. After selecting, the camera pans only when the pin is off screen, and
     * the zoom stays the same.
     */
    private void focusPin(PointModel pin) {
        GroupMapItem item = pinMarkers.get(pin.getId());
        if (item != null) {
            if (isPinSelected(item)) {
                deselectPinItem(item);
            } else {
                selectPinItem(item);
                LatLng2 pinPosition = item.getLatLng();
                if (isPointHidden(pinPosition)) {
                    moveCameraTo(pinPosition, false);
                }
            }
        }
    }

    /**
     * Reverses selectPinItem; updateHighlighted lets the item restore its own highlight instead of
     * leaving it cleared.
     */
    private void deselectPinItem(GroupMapItem item) {
        Tracker.start();
        if (pinCluster != null && item != null) {
            if (isPinSelected(item)) {
                pinCluster.setSelected(item, false);
                item.updateHighlighted();
                selectedPins.remove(item.getPin().getId());
                refreshCluster();

                selectedCount = selectedPins.size();
                selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
            }
        }

    }

    /**
     * Projects the point to screen pixels of the map. x must fall within 0 and the map width, and
     * y is checked against the map's on-screen top offset and its height. Without a map or a
     * projected point the result is hidden, so callers move the camera.
     */
    private boolean isPointHidden(LatLng2 latLng) {
        int[] location = {0, 0};
        mapView.getLocationOnScreen(location);
        boolean pointHidden = true;
        if (map != null) {
            Point point = map.getProjection().toScreenLocation(latLng);
            if (point != null) {
                int x = point.x;
                if (x >= 0 && x <= mapView.getWidth()) {
                    int y = point.y;
                    if (location[1] + y >= 0 && y - location[1] <= mapView.getHeight()) {
                        pointHidden = false;
                    }
                }
            }
        }
        return pointHidden;
    }

    /**
     * Passes no callback, so the camera animates without completion notice.
     */
    private void moveCameraTo(LatLng2 pos, boolean adjustCurrent) {
        moveCameraTo(pos, adjustCurrent, null);
    }

    /**
     * With adjustCurrent and a zoom outside 11 to 19, the camera goes to the point at zoom 15; for
     * example, zoom 8 becomes 15. Otherwise it only pans, and only when the current target is more
     * than 1 metre away, so a repeated move to the same place does not animate. With adjustCurrent
     * false the zoom is never changed.
     */
    private void moveCameraTo(LatLng2 pos, boolean adjustCurrent, MapProvider.CancelableCallback callback) {
        Tracker.start();
        // Local copy of the map field, so the null check and the calls below act on the same map.
        MapProvider currentMap = map;

        if (currentMap != null) {
            CameraUpdateBuilder update = null;
            CameraState currentPosition = currentMap.getCameraPosition();
            if (adjustCurrent && (currentPosition.zoom < 11 || currentPosition.zoom > 19)) {
                update = CameraUpdateFactory2.latLngZoom(pos, 15);
            } else {
                double distance = GeoUtils.distanceMeters(currentPosition.target, pos);
                if (distance > 1) {
                    update = CameraUpdateFactory2.latLng(pos);
                }
            }
            if (update != null) {
                if (callback != null) {
                    currentMap.animateCamera(update, callback);
                } else {
                    currentMap.animateCamera(update);
                }
            }
        }
    }

    /**
     * Removing the polyline is what unselects a route; the count then equals the remaining route
     * overlays. Without a map, neither the overlay map nor the count changes.
     */
    private void removeRouteOverlay(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        if (map != null) {
            MapPolyline polyline = routeOverlays.remove(route.getId());
            if (polyline != null) {
                polyline.remove();
            }

            selectedCount = routeOverlays.size();
            selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
        }
    }

    private MapPolyline drawRoute(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        MapPolyline polyline = null;
        if (map != null) {
            long routeId = route.getId();
            polyline = routeOverlays.get(routeId);
            if (polyline == null) {
                PolylineOptions2 options = new PolylineOptions2();
                options.setWidth(9);
                options.setColor(Color.parseColor(route.getColor()));
                options.setGeodesic(true);
                for (LatLng2 point : route.getPolyline()) {
                    options.addPoint(point);
                }
                polyline = map.addPolyline(options);
                routeOverlays.put(routeId, polyline);
            }

            selectedCount = routeOverlays.size();
            selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
        }
        return polyline;
    }

    // angle in degrees of the vector (x, y), measured clockwise on the map
    private double bearingDegrees(double x, double y) {
        // Axis cases are handled first to avoid dividing by zero: (1, 0) gives 0, (-1, 0) gives
        // 180, (0, 1) gives 270 and (0, -1) gives 90.
        if (y == 0f) {
            return (x >= 0f) ? 0 : 180;
        } else if (x == 0f) {
            return (y >= 0f) ? 270 : 90;
        } else {
            // atan's angle is negated to turn counterclockwise into clockwise, and 180 is added
            // for the left half plane. For example, (1, 1) gives -45 and then 315, and (-1, 1)
            // gives -45 + 180 = 135; the final step folds the result into 0 to 359.
            double degree = (-Math.atan(y / x)) * 180 / Math.PI;
            if (!(x > 0f)) degree += 180;
            return (360 + degree) % 360;
        }
    }

    /**
     * Takes the angle from the origin to b and the angle to a rotated by 270, then averages them.
     * When they are 180 or more apart, 360 is added first so the mean falls between them on the
     * shorter arc. For example, 10 and 350 give (10 + 350 + 360) / 2 = 360, so the result can
     * reach 360. The result is used as the drawing overlay's bearing.
     */
    private float bisectorAngle(LatLng2 from, LatLng2 a, LatLng2 b) {
        float bAngle = ((float) bearingDegrees(b.longitude - from.longitude, b.latitude - from.latitude));
        float controlAngle = (float) bearingDegrees(a.longitude - from.longitude, a.latitude - from.latitude);
        controlAngle = (270 + controlAngle) % 360;
        if (Math.abs(bAngle - controlAngle) < 180) {
            return (bAngle + controlAngle) / 2f;
        } else {
            return (bAngle + controlAngle + 360) / 2f;
        }
    }

    /**
     * The model is always stored; it is drawn, and so counted as chosen, only when drawMap is set,
     * which refreshRoutes takes from the route's display flag.
     */
    private void addRoute(PullRouteModel route, boolean drawMap, boolean isLocal) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }
        routes.put(route.getId(), route);
        if (drawMap) {
            drawRoute(route);
        }
    }

    /**
     * Same rule as addRoute: stored always, drawn and counted as chosen only when drawMap is set
     * from the drawing's display flag.
     */
    private void addDrawing(DrawingItem drawing, boolean drawMap, boolean isLocal) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        drawings.put(drawing.getDrawingId(), drawing);
        if (drawMap) {
            createDrawingOverlay(drawing);
        }
    }

    /**
     * Diffs the new list against a copy of the stored drawings. Ids not stored yet are added,
     * known ids are left untouched, not updated, and leftovers are removed only when they belong
     * to this group. For example, stored {1, 2, 3} with incoming [2, 4] adds 4 and removes 1 and 3
     * if they are this group's.
     */
    private void refreshDrawings(GroupLocation group, ArrayList<DrawingItem> items) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        if (items == null) {
            throw new IllegalArgumentException("drawings == null");
        }

        HashMap<Long, DrawingItem> originDrawings = new HashMap<>(drawings);
        for (DrawingItem item : items) {
            DrawingItem drawing = originDrawings.remove(item.getDrawingId());
            if (drawing == null) {
                addDrawing(item, item.isDisplay(), false);
            }
        }

        for (DrawingItem item : originDrawings.values()) {
            if (item.getGroupId().longValue() == group.getId()) {
                removeDrawing(item);
            }
        }

        mediaPanel.setData(currentUser, pins.values(), searchDrawings, searchRoutes, mediaItems.values(), members.values());
        tracker.record(TAG, "refreshDrawingsView: drawingSize(): " + items.size());
    }

    /**
     * Drops the model and its overlay, which also lowers the count when a map exists.
     */
    private void removeDrawing(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }

        drawings.remove(drawing.getDrawingId());
        removeDrawingOverlay(drawing);
    }

    /**
     * Only pushes this batch to the media panel as the drawing list; the model maps and overlays
     * are left unchanged.
     */
    private void refreshSearchDrawings(ArrayList<DrawingItem> items) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        if (items == null) {
            throw new IllegalArgumentException("drawings == null");
        }
        mediaPanel.setData(currentUser, pins.values(), items, searchRoutes, mediaItems.values(), members.values());
        tracker.record(TAG, "refreshSearchRoutesView: routeSize(): " + items.size());
    }

    /**
     * Removes by user id; nothing on the map depends on members here.
     */
    private void removeMember(UserLocation member, boolean drawMap) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }
        members.remove(member.getUserId());
    }

    private void addMember(UserLocation member, boolean drawMap, boolean isLocal) {
        Tracker.start();
        if (member == null) {
            throw new IllegalArgumentException("member == null");
        }

        members.put(member.getUserId(), member);
    }

    /**
     * The parameter shadows the field, so this.members is the stored map. Members whose role is
     * EXPECTANT are skipped, so a stored expectant member counts as a leftover and is removed. New
     * members are added, and the current user is also handed to the pin panel. Known members call
     * refresh() on the stored instance. Every leftover is removed, whatever its group.
     */
    private void refreshMembers(ArrayList<UserLocation> members) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        if (members == null) {
            throw new IllegalArgumentException("members == null");
        }
        HashMap<Long, UserLocation> originMembers = new HashMap<>(this.members);
        ArrayList<Long> subscribers = groupRepository.getSubscriberIds(group);
        long userId = currentUser.getUserId();
        for (UserLocation member : members) {
            MemberRole2 role = member.getRole();
            if (role == MemberRole2.EXPECTANT) {
                continue;
            }
            UserLocation userLocation = originMembers.remove(member.getUserId());
            if (userLocation == null) {
                long currentId = member.getUserId();
                addMember(member, userId == currentId || subscribers.contains(currentId), false);
                if (userId == currentId) {
                    pinPanel.setUserMember(member);
                }
            } else {
                userLocation.refresh();
            }
        }

        for (UserLocation userLocation : originMembers.values()) {
            removeMember(userLocation, false);
        }

        tracker.record(TAG, "refreshMembersView: memberSize(): " + members.size());
    }

    /**
     * Same diff as refreshDrawings, but new pins always get markers. The per-pin cluster refresh
     * is suppressed and one refreshCluster runs after the merge.
     */
    private void refreshPins(GroupLocation group, ArrayList<PointModel> points) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        if (points == null) {
            throw new IllegalArgumentException("pins == null");
        }

        HashMap<Long, PointModel> originPoints = new HashMap<>(pins);
        for (PointModel point : points) {
            PointModel pin = originPoints.remove(point.getId());
            if (pin == null) {
                addPin(point, true, false, false);
            }
        }

        for (PointModel pin : originPoints.values()) {
            if (pin.getGroupId().longValue() == group.getId()) {
                removePin(pin, false);
            }
        }

        refreshCluster();
        mediaPanel.setData(currentUser, pins.values(), searchDrawings, searchRoutes, mediaItems.values(), members.values());
        tracker.record(TAG, "refreshPinsView: pinSize(): " + points.size());
    }

    /**
     * Same diff as refreshDrawings for routes; the media panel receives every stored route here
     * rather than the search list.
     */
    private void refreshRoutes(GroupLocation group, ArrayList<PullRouteModel> paths) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        if (paths == null) {
            throw new IllegalArgumentException("routes == null");
        }
        HashMap<Long, PullRouteModel> originRoutes = new HashMap<>(routes);
        for (PullRouteModel route : paths) {
            PullRouteModel track = originRoutes.remove(route.getId());
            if (track == null) {
                addRoute(route, route.isDisplay(), false);
            }
        }

        for (PullRouteModel route : originRoutes.values()) {
            if (route.getGroupId().longValue() == group.getId()) {
                removeRoute(route);
            }
        }
        mediaPanel.setData(currentUser, pins.values(), searchDrawings, routes.values(), mediaItems.values(), members.values());
        tracker.record(TAG, "refreshRoutesView: routeSize(): " + paths.size());
    }

    /**
     * The parameter shadows the field; only this batch is passed to the media panel.
     */
    private void refreshSearchRoutes(ArrayList<PullRouteModel> routes) {
        Tracker.start();
        Tracker.Event tracker = Tracker.newEvent();
        if (routes == null) {
            throw new IllegalArgumentException("routes == null");
        }

        mediaPanel.setData(currentUser, pins.values(), searchDrawings, routes, mediaItems.values(), members.values());
        tracker.record(TAG, "refreshSearchRoutesView: routeSize(): " + routes.size());
    }

    /**
     * Stores the pin, then adds a marker only when asked for and when the pin has a position;
     * refreshCluster is passed through, so batch callers can defer clustering.
     */
    private void addPin(PointModel pin, boolean showOnMap, boolean isLocal, boolean refreshCluster) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("point == null");
        }
        pins.put(pin.getId(), pin);
        if (showOnMap) {
            LatLng2 position = pin.getLatLng();
            if (position != null) {
                addPinMarker(pin, position, refreshCluster);
            }
        }
    }

    /**
     * Removing the marker also deselects the pin, so the selection and count drop it too.
     */
    private void removePin(PointModel pin, boolean refreshCluster) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("point == null");
        }

        pins.remove(pin.getId());
        removePinMarker(pin, refreshCluster);
    }

    /**
     * Nulls throw, but a missing map returns quietly; initMapFunction later builds markers for
     * every stored pin that has a position. An existing item for the id is kept as it is, so a new
     * position does not move it.
     */
    private void addPinMarker(PointModel point, LatLng2 position, boolean clusterRefresh) {
        Tracker.start();
        if (point == null) {
            throw new IllegalArgumentException("point == null");
        }
        if (position == null) {
            throw new IllegalArgumentException("position == null");
        }
        if (map == null) {
            return;
        }

        long id = point.getId();
        GroupMapItem item = pinMarkers.get(id);
        if (item == null) {
            item = new GroupMapItem(point, position);
            pinMarkers.put(id, item);
            if (clusterRefresh) {
                refreshCluster();
            }
        }
    }

    /**
     * Deselects before forgetting the item, so selectedPins and the count never keep a pin that
     * has no marker.
     */
    private void removePinMarker(PointModel pin, boolean clusterRefresh) {
        Tracker.start();
        if (pin == null) {
            throw new IllegalArgumentException("pin == null");
        }
        if (map == null) {
            return;
        }

        long id = pin.getId();
        GroupMapItem item = pinMarkers.remove(id);
        if (item != null) {
            deselectPinItem(item);
            if (clusterRefresh) {
                refreshCluster();
            }
        }
    }

    /**
     * Interrupts the previous filter pass so it stops before posting, if it has not posted yet.
     * The marker snapshot, the zoom test and the visible bounds are all read here on the main
     * thread, and the worker gets them as plain values. Clustering is allowed only below the zoom
     * threshold.
     */
    private void refreshCluster() {
        Tracker.start();
        clusterThread.interrupt();
        GroupMapLayer currentCluster = pinCluster;
        if (map != null && currentCluster != null) {
            ArrayList<GroupMapItem> items = new ArrayList<>(pinMarkers.values());
            boolean createCluster = map.getCameraPosition().zoom < 18.640644;
            LatLngBounds2 latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
            clusterThread = new Thread(new PinClusterTask(this, items, latLngBounds, currentCluster, createCluster));
            clusterThread.start();
        }
    }

    /**
     * The first point is the origin, the third sets the width direction and the second the height
     * direction. Location.distanceBetween gives metres, truncated to whole metres. The centre is
     * the middle of the bounds of the third and second points, and the bearing comes from
     * bisectorAngle. Without a map nothing is drawn and null is returned; an existing overlay is
     * reused.
     */
    private MapOverlay createDrawingOverlay(final DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        MapOverlay overlay = null;
        if (map != null) {
            final long drawingId = drawing.getDrawingId();
            overlay = drawingOverlays.get(drawingId);
            if (overlay == null) {
                final LatLng2 origin = drawing.getFirstPoint();
                final LatLng2 xOffset = drawing.getThirdPoint();
                final LatLng2 yOffset = drawing.getSecondPoint();
                float[] results = new float[1];
                Location.distanceBetween(origin.latitude, origin.longitude, xOffset.latitude, xOffset.longitude, results);
                int overlayWidth = (int) results[0];
                Location.distanceBetween(origin.latitude, origin.longitude, yOffset.latitude, yOffset.longitude, results);
                int overlayHeight = (int) results[0];
                final GroundOverlayConfig groundOverlayConfig = new GroundOverlayConfig();
                groundOverlayConfig.setAnchor(0.5f, 0.5f);
                LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
                boundsBuilder.include(xOffset);
                boundsBuilder.include(yOffset);
                LatLngBounds2 bounds = boundsBuilder.build();
                groundOverlayConfig.setPosition(bounds.getCenter(), overlayWidth, overlayHeight);
                float bearing = bisectorAngle(origin, xOffset, yOffset);
                groundOverlayConfig.setBearing(bearing);

                // If onLoaded runs before displayFile returns, no overlay is stored for this id
                // yet, so nothing is replaced, and the overlay added below already carries the
                // bitmap. A later onLoaded swaps in a new overlay only while this drawing is still
                // drawn and a map exists, so a drawing deselected meanwhile stays off the map.
                boolean success = imageLoader.displayFile(drawing.getPicture(), new ImageView(requireContext()), new ImageLoaderManager.LoadingListener<Picture, ImageView>() {
                    @Override
                    public void onStarted(Picture data, ImageView imageView, boolean fromCache) {}

                    @Override
                    public void onLoaded(Picture data, ImageView imageView, Bitmap bitmap, boolean fromCache) {
                        groundOverlayConfig.setImage(BitmapDescriptorFactory2.fromBitmap(bitmap));
                        MapOverlay current = drawingOverlays.get(drawingId);
                        if (current != null) {
                            current.remove();
                            if (map != null) {
                                current = map.addGroundOverlay(groundOverlayConfig);
                                drawingOverlays.put(drawingId, current);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(Picture data, ImageView imageView, boolean fromCache) {}

                    @Override
                    public void onFailed(Picture data, ImageView imageView, boolean fromCache) {}
                }, null);
                // When the loader does not start, a 1 by 1 bitmap is used as the image so the
                // overlay can still be added and counted.
                if (!success) {
                    Bitmap image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    groundOverlayConfig.setImage(BitmapDescriptorFactory2.fromBitmap(image));
                }
                overlay = map.addGroundOverlay(groundOverlayConfig);
                drawingOverlays.put(drawingId, overlay);
            }

            selectedCount = drawingOverlays.size();
            selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
        }
        return overlay;
    }

    /**
     * Removing the overlay unselects the drawing; without a map neither the overlay map nor the
     * count changes.
     */
    private void removeDrawingOverlay(DrawingItem drawing) {
        Tracker.start();
        if (drawing == null) {
            throw new IllegalArgumentException("drawing == null");
        }
        if (map != null) {
            MapOverlay overlay = drawingOverlays.remove(drawing.getDrawingId());
            if (overlay != null) {
                overlay.remove();
            }

            selectedCount = drawingOverlays.size();
            selectedCountText.setText(getString(R.string.title_selected_count).replace("${NUM}", String.valueOf(selectedCount)));
        }
    }

    /**
     * Filters a private copy of the marker list on a worker thread and keeps only selected pins
     * and pins inside the bounds. It checks for interruption before each item and posts the result
     * to the main thread only if it reaches the end.
     */
    static class PinClusterTask implements Runnable {
        final ArrayList items;
        final LatLngBounds2 bounds;
        final GroupMapLayer layer;
        final ChooseObjectFragment fragment;
        final boolean clustering;

        PinClusterTask(ChooseObjectFragment fragment, ArrayList items, LatLngBounds2 bounds, GroupMapLayer layer, boolean clustering) {
            this.items = items;
            this.bounds = bounds;
            this.layer = layer;
            this.fragment = fragment;
            this.clustering = clustering;
        }

        @Override
        public void run() {
            Tracker.Event tracker = Tracker.newEvent();
            Thread thread = Thread.currentThread();
            String message;
            int i = 0;
            while (true) {
                if (i >= items.size()) {
                    fragment.mainHandler.post(new PinClusterDoneTask(this));
                    message = "pinsCluster process";
                    break;
                }
                if (thread.isInterrupted()) {
                    message = "pinsCluster stop";
                    break;
                }

                // keep only selected pins and pins inside the visible region
                GroupMapItem groupMapItem = (GroupMapItem) items.get(i);
                // Removing at i shifts the next item into slot i, so i is stepped back to re-check
                // that slot. For example, [A, B, C] with B outside becomes [A, C], and C is then
                // checked at index 1.
                if (!fragment.isPinSelected(groupMapItem) && !bounds.contains(groupMapItem.getLatLng())) {
                    items.remove(i);
                    --i;
                }
                i++;
            }
            tracker.record(ChooseObjectFragment.TAG, message);
        }

        /**
         * Runs on the main thread. Clustering turns on only when the zoom test allowed it and more
         * than 50 pins remain; for example, 40 visible pins show as single markers at any zoom.
         */
        static class PinClusterDoneTask implements Runnable {
            final PinClusterTask task;

            PinClusterDoneTask(PinClusterTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                Tracker.Event tracker = Tracker.newEvent();
                task.layer.setClusteringEnabled(task.clustering && task.items.size() > 50);
                task.layer.addItems(task.items);
                task.layer.cluster();
                tracker.record(ChooseObjectFragment.TAG, "pinsCluster");
            }
        }
    }

    /**
     * Toggles a route. A newly drawn route with points gets the camera fitted to its bounds,
     * padded by a fifth of the smaller map side; a 1080 by 1500 map gives 216 px. With no map,
     * drawRoute returns null and nothing moves; a drawn route is removed, which unselects it.
     */
    private void showRoute(PullRouteModel route) {
        MapPolyline overlay = routeOverlays.get(route.getId());
        if (overlay == null) {
            overlay = drawRoute(route);
            if (overlay != null) {
                if (map != null && overlay.getPoints().size() > 0) {
                    LatLngBounds2.Builder boundsBuilder = new LatLngBounds2.Builder();
                    for (LatLng2 point : overlay.getPoints()) {
                        boundsBuilder.include(point);
                    }
                    LatLngBounds2 routeBounds = boundsBuilder.build();
                    int mapWidth = mapView.getWidth();
                    int mapHeight = mapView.getHeight();
                    int padding = (mapWidth > mapHeight ? mapHeight : mapWidth) / 5;
                    map.animateCamera(CameraUpdateFactory2.latLngBounds(routeBounds, padding));
                }
            }
        } else {
            removeRouteOverlay(route);
        }
    }

    /**
     * Drops the model and its polyline, so the route is no longer counted as chosen.
     */
    private void removeRoute(PullRouteModel route) {
        Tracker.start();
        if (route == null) {
            throw new IllegalArgumentException("route == null");
        }

        routes.remove(route.getId());
        removeRouteOverlay(route);
    }

    /**
     * The action bar is hidden while the pin panel is expanded or anchored, and shown when it is
     * hidden or in any other state except dragging, which leaves the bar as it was.
     */
    private SlidingUpPanel.PanelSlideListener pinPanelStateListener = new SlidingUpPanel.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {}

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {
            FNActionBar bar;
            switch (newState) {
                case EXPANDED:
                    bar = getActionBar();
                    bar.hide();
                    break;
                case HIDDEN:
                    bar = getActionBar();
                    bar.show();
                    // Brings back the media panel that was hidden when the pin panel opened, and
                    // clears the flag so this happens once.
                    if (collapseMediaOnHide) {
                        collapseMediaOnHide = false;
                        mediaPanel.showPanel();
                    }
                    break;
                case DRAGGING:
                    break;
                case ANCHORED:
                    bar = getActionBar();
                    bar.hide();
                    break;
                default: {
                    bar = getActionBar();
                    bar.show();
                }
            }
        }
    };

    private SlidingUpPanel.PanelSlideListener mediaPanelStateListener = new SlidingUpPanel.PanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {}

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanel.PanelState previousState, SlidingUpPanel.PanelState newState) {

        }
    };

    private GroupPinSlidingUpPanel.PinActionListener pinPanelListener = new GroupPinSlidingUpPanel.PinActionListener() {
        @Override
        public void onShareClicked(GroupPinSlidingUpPanel panel, PointModel pin) {}

        @Override
        public void onEditClicked(GroupPinSlidingUpPanel panel, PointModel pin) {}

        // Builds one preview item per file. The name comes from the pin owner's member entry and
        // is null if that member is not loaded. The label is the file time plus its position, such
        // as (3/5) for the third of five files. stillImageIndex is the index of the file equal to
        // stillImage, or -1 if none matches.
        @Override
        public void onMediaClicked(GroupPinSlidingUpPanel panel, PointModel pin, CachedFile[] files, CachedFile stillImage) {
            Tracker.start();
            // cannot show until add to activity
            if (!isAdded()) {
                return;
            }

            // map cached files to item-lists
            ArrayList<GroupListItem> items = new ArrayList<>();
            int stillImageIndex = -1;
            for (int i = 0; i < files.length; i++) {
                CachedFile file = files[i];
                String fileName = null;
                UserLocation userLocation = members.get(pin.getUserId());
                if (userLocation != null) {
                    fileName = userLocation.getDisplayName();
                }
                String fileTime = TimeFormatter.formatMillis(file.getLastModified(), "yyyy-MM-dd HH:mm");
                String labelText = fileTime + " (" + (i + 1) + "/" + files.length + ")";
                GroupListItem item = new GroupListItem(i, fileName, labelText,
                        pin.getDescription(), pin.getLatLng(), file, false);
                items.add(item);

                if (file.equals(stillImage)) {
                    stillImageIndex = i;
                }
            }

            // True when the pin belongs to the group shown here.
            boolean groupMember = pin.getGroupId().longValue() == group.getId();

            PreviewFragment.newInstance(stillImageIndex, group, groupMember, items.toArray(new GroupListItem[0]));
        }

        @Override
        public float getUserSpeed(long pinId) {
            return -1;
        }

        @Override
        public boolean onPinAction(GroupPinSlidingUpPanel panel, PointModel pin, String name, boolean confirmSave) {
            return false;
        }

        @Override
        public void onDeleteClicked(GroupPinSlidingUpPanel panel, PointModel pin) {
        }

        @Override
        public void onCheckInSuccess(PointModel point, CommentItem comment) {}

        @Override
        public void onCheckInMembersClicked(PointModel pin) {}
    };

    /**
     * A chosen tag becomes a new visible note in the media panel, then all three types are
     * reloaded with the full filter set.
     */
    private GroupSearchPopup.OnSearchTagListener nameDialogListener = new GroupSearchPopup.OnSearchTagListener() {
        @Override
        public void onTagSelected(String name) {
            Tracker.start();
            // cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            mediaPanel.addFilter(new DatedNote(name, true, true));
            loadFilteredItems(7);
        }
    };

    private GroupMediaSlidingUpPanel.Listener mediaPanelListener = new GroupMediaSlidingUpPanel.Listener() {
        @Override
        public void onItemSelected(GroupMediaSlidingUpPanel panel, MapObject item) {}

        // The caller's flags map onto loadItems: onlySignedUser becomes excludeHidden and
        // visiblesOnly becomes filterActivated. The in-region flag is kept in showVisibleOnly for
        // later reloads, and all three types are reloaded.
        @Override
        public void onFilterApplied(boolean onlySignedUser, boolean inMapRegion, boolean visiblesOnly, boolean filterToday, long fromTime, long toTime, ArrayList<String> keywords) {
            showVisibleOnly = inMapRegion;
            loadItems(7, onlySignedUser, showVisibleOnly, visiblesOnly, filterToday,
                    fromTime, toTime, keywords);
        }

        // Keeps at most one date note: the first existing date note is removed before the new
        // range is added. The label is both ends formatted as month.day joined by a hyphen, then
        // every type is reloaded.
        @Override
        public void onFilterClick() {
            DateFilterPopup filterPopup = new DateFilterPopup(requireContext(), scaler, new DateFilterPopup.DateRangeListener() {
                @Override
                public void onDateRangeSelected(long fromTime, long toTime) {
                    Tracker.start();
                    if (!isAdded()) {
                        return;
                    }
                    ArrayList<DatedNote> dates = mediaPanel.getSearchItems();
                    DatedNote dateFilter = null;
                    for (DatedNote date : dates) {
                        if (date.getType().equals(DatedNote.ValueType.TYPE_DATE)) {
                            dateFilter = date;
                            break;
                        }
                    }
                    if (dateFilter != null) {
                        mediaPanel.removeFilter(dateFilter);
                    }
                    String startTime = TimeFormatter.formatMillis(fromTime, "MM.dd");
                    String endTime = TimeFormatter.formatMillis(toTime, "MM.dd");
                    String dateText = startTime + "-" + endTime;
                    DatedNote postFilter = new DatedNote(dateText, fromTime, toTime, true, true);
                    mediaPanel.addFilter(postFilter);
                    loadFilteredItems(7);
                }
            });
            filterPopup.show(getView());
        }

        // Each pin type toggles pin selection, a route toggles its polyline and a drawing toggles
        // its overlay; other types are ignored.
        @Override
        public void onItemChanged(MapObject item) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            MapObject.ObjectType type = item.type;
            if (type == MapObject.ObjectType.TYPE_NORMAL_PIN || type == MapObject.ObjectType.TYPE_CHECK_IN_PIN ||
                    type == MapObject.ObjectType.TYPE_AUDIO_GUIDE_PIN || type == MapObject.ObjectType.TYPE_SPEED_CAM_PIN) {
                focusPin(item.pin);
            } else if (type == MapObject.ObjectType.TYPE_ROUTE) {
                showRoute(item.route);
            } else if (type == MapObject.ObjectType.TYPE_DRAWING) {
                toggleDrawing(item.drawing);
            }
        }

        @Override
        public void onPostDelete(GroupMediaSlidingUpPanel panel, Post post) {}

        @Override
        public void onPointDelete(GroupMediaSlidingUpPanel panel, PointModel pin) {}

        @Override
        public void onRouteDelete(GroupMediaSlidingUpPanel panel, PullRouteModel route) {}

        @Override
        public void onDrawingDelete(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {}

        @Override
        public void onPointPhotoSelect(GroupMediaSlidingUpPanel panel, PointModel pin, CachedFile photo) {}

        @Override
        public void onPointPhotoDeselect(GroupMediaSlidingUpPanel panel, PointModel pin, CachedFile photo, MarkerInfo[] markers) {}

        @Override
        public void onSearchClick() {
            GroupSearchPopup groupSearchPopup = new GroupSearchPopup(requireContext(), scaler, nameDialogListener);
            groupSearchPopup.show(getView());
        }

        @Override
        public void onPostDetailClick(GroupMediaSlidingUpPanel panel, Post post) {}

        @Override
        public void onPointClick(GroupMediaSlidingUpPanel panel, PointModel originPin) {}

        @Override
        public void onRouteClick(GroupMediaSlidingUpPanel panel, PullRouteModel path) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            showRoute(path);
        }

        @Override
        public void onDrawingClick(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            toggleDrawing(drawing);
        }

        // True exactly when the id is a chosen pin whose item is of pin type.
        @Override
        public boolean isSelectable(long id) {
            GroupMapItem item = selectedPins.get(id);
            return item != null && item.type == GroupMapItem.ItemType.TYPE_PIN;
        }

        // These answer whether a drawing or a route with this id is currently drawn, which is what
        // makes it chosen.
        @Override
        public boolean isEditable(long id) {
            return drawingOverlays.get(id) != null;
        }

        @Override
        public boolean isDeletable(long id) {
            return routeOverlays.get(id) != null;
        }

        @Override
        public void onPostShare(GroupMediaSlidingUpPanel panel, Post post) {}

        @Override
        public void onPointShare(GroupMediaSlidingUpPanel panel, PointModel originPin) {}

        @Override
        public void onRouteShare(GroupMediaSlidingUpPanel panel, PullRouteModel path) {}

        @Override
        public void onDrawingShare(GroupMediaSlidingUpPanel panel, DrawingItem drawing) {}

        @Override
        public void onPostEdit(GroupMediaSlidingUpPanel panel, Post post) {}

        // Toggles the pin's selection just as a map tap does.
        @Override
        public void onPointEdit(GroupMediaSlidingUpPanel panel, PointModel point) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            focusPin(point);
        }

        @Override
        public void onRouteEdit(GroupMediaSlidingUpPanel panel, PullRouteModel path) {}
    };

    /**
     * Filtered results go through refreshPins, so pins of this group that are missing from the
     * filtered list are removed from pins and from the map.
     */
    private ModelBatchConsumer<GroupLocation> pinsLoadCallback = new ModelBatchConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<PointModel> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                refreshPins(group, items);
            }
        }
    };

    /**
     * Appends to the list that loadItems cleared, then shows this batch in the media panel.
     */
    private ModelListCallback<GroupLocation> drawingsLoadCallback = new ModelListCallback<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<DrawingItem> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                searchDrawings.addAll(items);
                refreshSearchDrawings(items);
            }
        }
    };

    /**
     * Same as the drawing load callback: append to the cleared search list, then show the batch.
     */
    private ModelEntryListConsumer<GroupLocation> routesLoadCallback = new ModelEntryListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<PullRouteModel> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                searchRoutes.addAll(items);
                refreshSearchRoutes(items);
            }
        }
    };

    /**
     * Errors are ignored, and the members keep their last loaded state.
     */
    private PairListConsumer<GroupLocation, UserLocation> membersLoadCallback = new PairListConsumer<GroupLocation, UserLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<UserLocation> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                refreshMembers(items);
            }
        }
    };

    /**
     * Merges the full pin list, then, once a filtered load has run, re-runs the pin-only query
     * (mask 1) so the list keeps the filters. The reload runs even when this result was an error.
     */
    private ModelBatchConsumer<GroupLocation> pinsRefreshCallback = new ModelBatchConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<PointModel> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                refreshPins(group, items);
            }
            if (refreshAfterLoad) {
                loadFilteredItems(1);
            }
        }
    };

    /**
     * Replaces the search list with the full drawing list, merges it, then re-runs only the
     * drawing query (mask 4) once filters have been used.
     */
    private ModelListCallback<GroupLocation> drawingsRefreshCallback = new ModelListCallback<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<DrawingItem> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                searchDrawings.clear();
                searchDrawings.addAll(items);
                refreshDrawings(group, items);
            }
            if (refreshAfterLoad) {
                loadFilteredItems(4);
            }
        }
    };

    /**
     * Replaces the search list with the full route list, merges it, then re-runs only the route
     * query (mask 2) once filters have been used.
     */
    private ModelEntryListConsumer<GroupLocation> routesRefreshCallback = new ModelEntryListConsumer<GroupLocation>() {
        @Override
        public void onDataReady(ApiError error, GroupLocation group, ArrayList<PullRouteModel> items) {
            Tracker.start();
            // Cannot show until add to activity
            if (!isAdded()) {
                return;
            }
            if (error == null) {
                searchRoutes.clear();
                searchRoutes.addAll(items);
                refreshRoutes(group, items);
            }
            if (refreshAfterLoad) {
                loadFilteredItems(2);
            }
        }
    };

    /**
     * Toggles a drawing. A newly drawn one has the camera fitted to all four corners with no
     * padding; a drawn one is removed, which unselects it.
     */
    private void toggleDrawing(DrawingItem drawing) {
        MapOverlay overlay = drawingOverlays.get(drawing.getDrawingId());
        if (overlay == null) {
            overlay = createDrawingOverlay(drawing);
            if (overlay != null && map != null) {
                LatLng2 a = drawing.getFirstPoint();
                LatLng2 b = drawing.getThirdPoint();
                LatLng2 c = drawing.getSecondPoint();
                // fourth corner of the parallelogram spanned by the three points
                LatLng2 d = new LatLng2(b.latitude + (c.latitude - a.latitude), c.longitude - (a.longitude - b.longitude));

                LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
                builder.include(a);
                builder.include(c);
                builder.include(b);
                builder.include(d);
                LatLngBounds2 bounds = builder.build();
                map.animateCamera(CameraUpdateFactory2.latLngBounds(bounds, 0));
            }
        } else {
            removeDrawingOverlay(drawing);
        }
    }


    /**
     * Each camera stop changes the zoom and the visible bounds, so the markers are filtered and
     * clustered again.
     */
    private MapProvider.OnCameraIdleListener cameraIdleListener = new MapProvider.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            Tracker.start();
            refreshCluster();
        }
    };

    /**
     * If the media panel was hidden for the pin panel, it comes back; otherwise it is hidden. The
     * pin panel is closed on every map tap.
     */
    private MapProvider.OnMapClickListener mapClickListener = new MapProvider.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng2 point) {
            Tracker.start();
            Logger.debug(TAG, "onMapClick: " + point);
            if (collapseMediaOnHide) {
                collapseMediaOnHide = false;
                mediaPanel.showPanel();
            } else {
                mediaPanel.hidePanel();
            }

            pinPanel.hidePanel();
        }
    };

    /**
     * Hands marker taps to the cluster layer; before the map is ready, or after it is cleared, the
     * tap is reported as unhandled.
     */
    private MapProvider.OnMarkerClickListener mapItemTapListener = new MapProvider.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(MapMarker marker) {
            boolean handled = false;
            if (pinCluster != null) {
                handled = pinCluster.onMarkerClick(marker);
            }
            return handled;
        }
    };

    /**
     * Listener for pin cluster items.
     */
    private ClusterManager.OnClusterItemClickListener<GroupMapItem> clusterItemClickListener = new ClusterManager.OnClusterItemClickListener<GroupMapItem>() {
        // focusPin toggles first, so isPinSelected already shows the new state. A pin just chosen
        // hides the media panel, remembering to restore it, and opens the pin panel. A pin just
        // unchosen closes the pin panel if it was showing that pin, then refreshes the media list.
        // Returning true consumes every tap.
        @Override
        public boolean onClusterItemClick(GroupMapItem item) {
            Logger.debug(TAG, "onClusterItemClick: " + item);
            if (item.type == GroupMapItem.ItemType.TYPE_PIN) {
                focusPin(item.getPin());
                if (isPinSelected(item)) {
                    if (!mediaPanel.isPanelHidden()) {
                        collapseMediaOnHide = true;
                        mediaPanel.hidePanel();
                    }

                    pinPanel.showPin(item.getPin(), members.values());
                } else {
                    if (!pinPanel.isHidden() && item.getPin().equals(pinPanel.getCurrentPin())) {
                        pinPanel.hidePanel();
                    }

                    mediaPanel.setData(currentUser, pins.values(), searchDrawings, searchRoutes, mediaItems.values(), members.values());
                }
            }
            return true;
        }
    };

    private GroupLocationSearchView.SearchListener locationSearchListener = new GroupLocationSearchView.SearchListener() {
        @Override
        public void onLocationSelected(String address, LatLng2 latLng) {
            Tracker.start();
            if (!isAdded()) {
                return;
            }
            locationSearchView.setVisibility(View.GONE);
            moveCameraTo(latLng, true);
            setActionBarMode(0);
        }

        @Override
        public void onDismiss() {

        }
    };
}
