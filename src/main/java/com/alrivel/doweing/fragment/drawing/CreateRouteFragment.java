/*
 * Lets the user draw a route on a map, either a new route for a group or an edit of an existing
 * one passed in through open. open sets the member, group and route to edit directly on a new
 * instance before showing it. Once the map is ready, onPushMessage centres the camera on the last
 * GPS fix or fits the existing route, then sets up the action bar. The action bar's confirm button
 * checks connectivity and calls saveRoute, whose callback leads to onSaveSuccess or onSaveFailed.
 * On success a result Intent is stored, and finish hands it to the target fragment.
 */
package com.alrivel.doweing.fragment.drawing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.RouteService;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.data.callback.EventConsumer;
import com.alrivel.doweing.data.callback.ModelEventConsumer;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class CreateRouteFragment extends BaseFragment {
    private CreateRouteView routeView;
    private FNMapView mapView;
    /**
     * Null until the map-loaded callback fires; moveCameraWithCallback and showRoute check it
     * before touching the camera.
     */
    private MapProvider mapController;
    private GroupLocationSearchView searchView;
    private GpsManager locationProvider;

    /**
     * Non-null only after a successful save with a BaseFragment target; finish treats it as the
     * signal to return a result instead of closing normally.
     */
    private Intent intent;
    /**
     * Null means a new route is being created; it selects the save API, the dialog strings and the
     * initial camera placement.
     */
    private PullRouteModel editRoute;
    /**
     * setupActionBar reads its display name without a null check, so open must supply a member.
     */
    private UserItem member;
    private GroupLocation group;
    /**
     * Current route title: filled from the edited route or the member default, then updated on
     * each keystroke in the title field.
     */
    private String title;
    private ResponsiveScaler screenScaler;
    /**
     * Non-null only while the progress dialog is showing, so repeated showLoading calls never
     * stack dialogs.
     */
    private PieProgressDialog loadingDialog;

    /**
     * member, group and editRoute are not read from an arguments bundle; they are assigned by open
     * after construction.
     */
    public CreateRouteFragment() {
        locationProvider = GpsManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scales views against a 1080x1920 reference layout.
        screenScaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (requireActivity()
                .getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity()
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.setAllowIndicatorShown(false);
        actionBar.show();

        //---Create Views
        View root = inflater.inflate(R.layout.fragment_create_route, container, false);
        // The whole inflated tree is scaled once, before its child views are looked up.
        screenScaler.scaleTree(root);

        //---Get Views
        mapView = root.findViewById(R.id.map_view);
        routeView = root.findViewById(R.id.create_route_view);
        searchView = root.findViewById(R.id.searchview_search_location);

        //---Bind Views
        routeView.setPositionEnabled(false);

        //---Enter Events
        mapView.onCreate(savedInstanceState);
        // The map loads asynchronously, so the controller is stored before onPushMessage runs; the
        // camera helpers use that field.
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider mapController) {
                CreateRouteFragment.this.mapController = mapController;
                onPushMessage(mapController);
            }
        });
        routeView.setListener(routeListener);
        searchView.setListener(searchListener);

        return root;
    }

    /**
     * The map view's lifecycle calls are forwarded from the matching fragment callbacks.
     */
    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    //---BaseFragment
    @Override
    public void finish() {
        // finish takes one of three exits: return the saved route to the target and pop back to
        // it, close an open search view, or fall back to the default finish.
        if (intent != null) {
            final BaseFragment fragment = (BaseFragment) getTargetFragment();
            if (fragment != null) {
                fragment.dispatchActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, intent);
                popTo(fragment.getClass());
                return;
            }
        }
        // Back first closes the location search and restores the route-editing action bar, without
        // leaving the screen.
        if (searchView.dismissIfShown()) {
            setupActionBar();
            return;
        }
        super.finish();
    }

    //---Event

    private GroupLocationSearchView.SearchListener searchListener = new GroupLocationSearchView.SearchListener() {
        @Override
        public void onDismiss() {
        }

        @Override
        public void onLocationSelected(String name, LatLng2 location) {
            Tracker.start();
            // Skips the selection when the fragment is no longer attached, since the views and
            // action bar would be unusable.
            if (!isAdded()) {
                return;
            }
            searchView.setVisibility(View.GONE);
            setupActionBar();
            // Passing true lets the camera reset its zoom if it is outside the range
            // moveCameraWithCallback accepts.
            moveCamera(location, true);
        }
    };
    private CreateRouteView.CreateRouteListener routeListener = new CreateRouteView.CreateRouteListener() {
        @Override
        public void onSearchLocationClick(CreateRouteView view) {
            // Switches the action bar into search mode; its back arrow calls finish, which closes
            // the search through dismissIfShown while no result is pending.
            searchView.setVisibility(View.VISIBLE);
            final FNActionBar actionBar = getActionBar();
            actionBar.setCoverMode(false);
            actionBar.setAllowIndicatorShown(false);
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
            actionBar.hideHint();
            actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.start();
                    CreateRouteFragment.this.finish();
                }
            });
        }

        @Override
        public void onPositionClick(CreateRouteView view) {

        }

        @Override
        public void onRouteValidChanged(CreateRouteView view, boolean canUndo) {

        }

        @Override
        public void onPinVisibleChanged(CreateRouteView view, boolean canRedo) {

        }
    };

    //===Main
    private void onSaveSuccess(long routeId) {
        final String title;
        final String message;
        final DialogInterface.OnDismissListener dismissListener;

        // The save result is stored for finish only when there is a BaseFragment target to
        // receive it; the extra key tells the target whether a route was created or edited.
        if (getTargetFragment() instanceof BaseFragment) {
            intent = new Intent();
            if (editRoute == null) {
                intent.putExtra("EXTRA_CREATE_ROUTE", routeId);
            } else {
                intent.putExtra("EXTRA_EDIT_ROUTE", routeId);
            }
        }

        hideLoading();

        // Create and update flows share this method and differ only in the strings and result
        // extra chosen from editRoute.
        title = getString(editRoute == null ? R.string.title_create_route : R.string.title_update_route);
        message = getString(editRoute == null ? R.string.msg_create_route_success : R.string.msg_update_route_success);
        // finish runs only when the success dialog is dismissed, so the user sees the
        // confirmation before the screen closes.
        dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        };

        AlertDialogs.showDialogWithListeners(requireContext(), title, message, null, dismissListener);
    }

    private void onPushMessage(MapProvider mapController) {
        // The built-in zoom, compass and my-location controls are turned off on the map.
        final MapUiSettings projection = mapController.getUiSettings();
        projection.setZoomControlsEnabled(false);
        projection.setCompassEnabled(false);
        projection.setMyLocationButtonEnabled(false);

        // The route view is attached before any camera change so it is bound to the map from the
        // start.
        routeView.attachMap(mapView, mapController);
        if (editRoute == null) { //create new route
            // With no last known fix the camera stays where the map put it; otherwise it centres
            // on the fix at zoom 17.
            Location location = locationProvider.getLastLocation();
            if (location != null) {
                CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
                builder.setTarget(new LatLng2(location.getLatitude(), location.getLongitude()));
                builder.setZoom(17f);
                mapController.updateCamera(CameraUpdateFactory2
                        .cameraPosition(builder.build()));
            }
        }

        // Both branches end in setupActionBar, because showRoute calls it after setting the title,
        // so the action bar is configured only once the map is ready.
        if (editRoute != null) { //edit route
            showRoute();
        } else { //create new route
            setupActionBar();
        }
    }

    private void moveCamera(LatLng2 point, boolean zoom) {
        moveCameraWithCallback(point, zoom, null);
    }

    /**
     * If zoom is requested and the current zoom is outside 11 to 19, the camera jumps to the point
     * at zoom 15. Otherwise it pans only when the point is more than 1 metre from the current
     * target. Example: at zoom 8 with zoom true, the camera goes to zoom 15. At zoom 14 with a
     * point 500 m away, it pans and keeps zoom 14. The move is animated only when a callback is
     * given.
     */
    private void moveCameraWithCallback(LatLng2 point, boolean zoom, MapProvider.CancelableCallback callback) {
        Tracker.start();
        if (mapController == null) {
            return;
        }
        CameraUpdateBuilder update;
        CameraState mapStatus = mapController.getCameraPosition();

        //---ZOOM
        if (zoom && (mapStatus.zoom < 11 || mapStatus.zoom > 19)) {
            update = CameraUpdateFactory2.latLngZoom(point, 15f);
            //---Move
        } else if (GeoUtils.distanceMeters(mapStatus.target, point) > 1) {
            update = CameraUpdateFactory2.latLng(point);
        } else {
            update = null;
        }

        if (update != null) {
            if (callback != null) {
                mapController.animateCamera(update, callback);
            } else {
                mapController.moveCamera(update);
            }
        }
    }

    private void onSaveFailed(ApiError error) {
        hideLoading();
        AlertDialogs.showApiErrorDialog(requireContext(),
                getString(editRoute == null ?
                        R.string.msg_create_route_failed : R.string.msg_update_route_failed), error);
    }

    //---Public
    public static void open(UserItem member, GroupLocation group, PullRouteModel editRoute, BaseFragment target, int targetReqCode) {
        CreateRouteFragment fragment = new CreateRouteFragment();
        fragment.setTargetFragment(target, targetReqCode);
        fragment.member = member;
        fragment.group = group;
        fragment.editRoute = editRoute;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    private void showRoute() {
        //---Color
        try {
            // When parsing throws NumberFormatException, the trace is printed and the view keeps
            // its current route color.
            routeView.setRouteColor(Color.parseColor(editRoute.getColor()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        //---Camera Pos
        final LatLng2[] points = editRoute.getPolyline().toArray(new LatLng2[0]);
        LatLngBounds2.Builder builder = new LatLngBounds2.Builder();
        for (LatLng2 point : points) {
            builder.include(point);
        }
        final LatLngBounds2 bounds = builder.build();

        if (mapController != null) {
            //---Set Bounds
            final int w = mapView.getWidth();
            final int h = mapView.getHeight();
            // Padding is a fifth of the map's shorter side; for a 1080x1600 view that is 216
            // pixels on each edge.
            final int margin = (w > h ? h : w) / 5;
            mapController.updateCamera(CameraUpdateFactory2.latLngBounds(bounds, margin));
        }

        routeView.setRoutePoints(points);
        // Setting the title here stops setupActionBar from replacing it with the member default.
        title = editRoute.getTitle();
        setupActionBar();
    }

    //---Helper
    private void setupActionBar() {

        final FNActionBar actionBar = getActionBar();
        //---Setup ActionBar
        actionBar.applyCover(true, getResources().getColor(R.color.dw_primary), 1f);
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //---Confirm
        final Runnable confirmAction = new Runnable() {
            @Override
            public void run() {
                int color = getResources().getColor(
                        routeView.getRoutePoints().length > 1 ?
                                R.color.dw_white : R.color.dw_gray5);
                actionBar.setEndText(getString(R.string.confirm_confirm), color, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.start();
                        if (routeView.getRoutePoints().length > 1) {
                            // The loading dialog opens before the connectivity check. It is hidden
                            // here when offline, or by onSaveSuccess or onSaveFailed after
                            // saveRoute's callback.
                            showLoading();
                            ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {
                                @Override
                                public void onConnectionChecked(boolean isConnected) {
                                    if (isConnected) {
                                        saveRoute();
                                    } else {
                                        hideLoading();
                                        AlertDialogs.showTextDialog(requireContext(), getString(editRoute == null ?
                                                        R.string.msg_create_route_failed : R.string.msg_update_route_failed),
                                                getString(R.string.msg_no_network));
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };

        //---EditTitle
        final String memberName = member.getDisplayName();
        // The member default fills the ${MEMBER} placeholder with the display name and serves both
        // as the initial title and as the field's hint.
        final String memberTitle = getString(R.string.title_member_route).replace("${MEMBER}", memberName);
        // Keeping a non-null title preserves what the user typed when setupActionBar runs again,
        // for example after closing the search view.
        if (title == null) {
            title = memberTitle;
        }

        actionBar.setEditTitle(title, getResources().getColor(R.color.dw_white),
                memberTitle, getResources().getColor(R.color.dw_gray7_50),
                Gravity.CENTER, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only the field is updated here; saveRoute reads the text from the action
                        // bar itself.
                        CreateRouteFragment.this.title = s.toString();
                        confirmAction.run();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

        // The first run sets the confirm button's state before any typing happens.
        confirmAction.run();
        actionBar.setStartImage(R.drawable.btn_nav_x_close_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();
                CreateRouteFragment.this.finish();
            }
        });
    }

    private void showLoading() {
        Tracker.start();
        if (loadingDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            loadingDialog = dialog;
        }
    }

    private void hideLoading() {
        Tracker.start();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void saveRoute() {
        Tracker.start();
        // toHexString of the ARGB color gives eight hex digits for an opaque color, and
        // substring(2,8) drops the alpha byte; for example, 0xFF3366CC becomes "ff3366cc" and then
        // "#3366cc".
        final String strColor = "#" + Integer.toHexString(routeView.getRouteColor()).substring(2,8);
        String groupTitle = getActionBar().getEditTitleText();
        // An empty title falls back to the hint text, which is the member default title.
        if (groupTitle.length() == 0) {
            groupTitle = getActionBar().getEditTitleHintText();
        }

        //---CreateRoute / UpdateRoute
        if (editRoute == null) {
            GroupApi.newGroupRoutes(group, groupTitle, null, null, strColor, routeView.getRoutePoints(), new ModelEventConsumer<GroupLocation>() {
                @Override
                public void onDataReady(ApiError error, GroupLocation groupLocation, PullRouteModel pullRouteModel) {
                    Tracker.start();
                    if (!isAdded()) {
                        return;
                    }

                    if (error == null) { // create route success
                        onSaveSuccess(pullRouteModel.getId());
                    } else { // create route failed
                        onSaveFailed(error);
                    }
                }
            });
        } else {
            RouteService.pushRoute(editRoute, groupTitle, null, null, strColor, routeView.getRoutePoints(), new EventConsumer() {
                @Override
                public void onDataReady(ApiError error, PullRouteModel pullRouteModel) {
                    Tracker.start();
                    if (!isAdded()) {
                        return;
                    }

                    if (error == null) { // update route success
                        onSaveSuccess(pullRouteModel.getId());
                    } else { // update route failed
                        onSaveFailed(error);
                    }
                }
            });
        }
    }
}
