/*
 * Lets the user pick a place on a fixed map, sketch over it, and upload the sketch as an image
 * tied to map coordinates. The fragment starts in select mode (mode 0), where the search box picks
 * a place and the camera moves there. The start button switches to draw mode (mode 1), which shows
 * the drawer overlay and the color, undo and redo toolbar. The finish button checks connectivity,
 * then takeSnapshot turns the overlay's corners into coordinates and starts SnapshotTask on a
 * background thread. That task chains through FileUploadTask, UploadProgressCallback and
 * UploadResultCallback to onDrawingCreated or showError, which share the progress dialog and the
 * result intent with finish().
 */
package com.alrivel.doweing.fragment.drawing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmapkit.CameraUpdateBuilder;
import com.zenlavik.fnmapkit.CameraUpdateFactory2;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.MapUiSettings;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.fragment.group.DrawingToolBarPopup;
import com.alrivel.doweing.fragment.group.GroupLocationSearchView;
import com.alrivel.doweing.gps.GpsManager;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.fragment.BaseFragment;
import com.alrivel.doweing.fragment.FragmentNavigator;
import com.alrivel.doweing.util.ConnectionReceiver;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.widget.DrawerView;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.PieProgressDialog;
import com.alrivel.doweing.widget.ResponsiveScaler;

public class CreateDrawingFragment extends BaseFragment {

    DrawerView drawerView;
    private FNMapView mapView;
    private DrawingToolBarPopup toolbarView;
    private View searchContainer;
    private GroupLocationSearchView searchView;

    /**
     * 0 while choosing a place and 1 while drawing; finish() reads it so that back from drawing
     * returns to place selection instead of closing.
     */
    private int mode;
    /**
     * Built from the last GPS fix in setUpMap; if there has never been a fix it stays null and the
     * map keeps its default camera.
     */
    private CameraState cameraPosition;
    private ResponsiveScaler scaler;
    /**
     * Null until the map view reports it is loaded; moveTo and takeSnapshot return early while it
     * is null.
     */
    private MapProvider map;
    /**
     * At most one dialog exists at a time: showProgress creates it only when this is null, and
     * hideProgress dismisses it and nulls it, so repeated calls do nothing. UploadProgressCallback
     * also reads it to show the percentage.
     */
    PieProgressDialog progressDialog;
    private GpsManager locationManager = GpsManager.getInstance();
    /**
     * The location the uploaded image is attached to; open assigns it before the fragment is
     * shown, and UploadProgressCallback reads it.
     */
    GroupLocation drawing;

    /**
     * Set only after a drawing is created; while it is non-null, finish() hands it to the target
     * fragment instead of stepping back through the modes.
     */
    private Intent pendingIntent;

    /**
     * Shows the fragment; the created drawing is reported back to the target fragment.
     */
    public static void open(UserItem user, GroupLocation loc, BaseFragment root, int code) {
        CreateDrawingFragment fragment = new CreateDrawingFragment();
        // The target fragment and request code set here are what finish() later uses to deliver
        // the result through dispatchActivityResult.
        fragment.setTargetFragment(root, code);
        fragment.drawing = loc;
        FragmentNavigator.getInstance().show(fragment, false);
    }

    /**
     * samplePoint always returns null, so the drawer view gets no map coordinates from this listener.
     */
    private DrawerView.DrawingListener drawingListener = new DrawerView.DrawingListener() {
        @Override
        public void onDrawingStarted(DrawerView source) {

        }

        @Override
        public void onStateChanged(boolean hasRedo, boolean hasUndo) {
            // The toolbar is created in onCreateView, so this guards state changes that arrive
            // before then.
            if (toolbarView != null) {
                toolbarView.setRedoEnabled(hasRedo);
                toolbarView.setUndoEnabled(hasUndo);
            }
        }

        @Override
        public LatLng2 samplePoint(int x, int y) {
            return null;
        }
    };

    private DrawingToolBarPopup.ToolBarListener toolListener = new DrawingToolBarPopup.ToolBarListener() {
        @Override
        public void undo() {
            // Checking canUndo first turns a tap on a button that is still enabled but out of date
            // into a no-op; redo follows the same pattern.
            if (drawerView != null && drawerView.canUndo()) {
                drawerView.undo();
            }
        }

        @Override
        public void setColor(int index) {
            // Indexes 0 to 3 each pick one of four pen colors and also set the mode to DRAW, so
            // choosing a color after the eraser resumes drawing. Index 4 switches to the eraser
            // and leaves the pen color as it was. Any other index changes nothing.
            switch (index) {
                case 0:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_primary));
                    break;

                case 1:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_secondary));
                    break;

                case 2:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_danger));
                    break;

                case 3:
                    drawerView.setMode(DrawerView.DrawMode.DRAW);
                    drawerView.setPenColor(getResources().getColor(R.color.dw_safe));
                    break;

                case 4:
                    drawerView.setMode(DrawerView.DrawMode.ERASER);
                    break;
            }
        }

        @Override
        public void redo() {
            if (drawerView != null && drawerView.canRedo()) {
                drawerView.redo();
            }
        }
    };

    private GroupLocationSearchView.SearchListener searchListener = new GroupLocationSearchView.SearchListener() {

        @Override
        public void onLocationSelected(String placeAddress, LatLng2 location) {
            Tracker.start();

            // The search result can arrive after the fragment is detached, when its views and
            // resources can no longer be used.
            if (!isAdded()) {
                return;
            }

            searchView.setVisibility(View.GONE);
            // enterSelectMode rebuilds the select-mode action bar, which the search container
            // click replaced while the search was open.
            enterSelectMode();
            // With the zoom flag set, a camera at zoom 8 jumps to the place at zoom 15. A camera
            // at zoom 14 keeps its zoom and only pans. No callback is passed, so the camera moves
            // at once instead of animating.
            moveTo(location, true);
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Called from UploadResultCallback with the new drawing id. The id is added to the activity's
     * own intent, which becomes pendingIntent. Dismissing the success dialog calls finish(), and
     * finish() delivers that intent to the target fragment. When the target is not a BaseFragment,
     * nothing is stored and finish() takes its normal back path.
     */
    void onDrawingCreated(long id) {
        if (getTargetFragment() instanceof BaseFragment) {
            pendingIntent = requireActivity().getIntent();
            pendingIntent.putExtra("EXTRA_CREATE_DRAWING", id);
        }

        hideProgress();
        AlertDialogs.showDialogWithListeners(requireContext(), getString(R.string.title_create_drawing), getString(R.string.msg_create_drawing_success), null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Always shows the same failure message; the ApiError is passed along to the dialog next to
     * it.
     */
    void showError(ApiError e) {
        hideProgress();
        String error;
        error = getString(R.string.msg_create_drawing_failed);

        AlertDialogs.showApiErrorDialog(requireContext(), error, e);
    }

    /**
     * Zoom, scroll and rotate gestures are turned off, so the user cannot move the map and the
     * camera changes only through code such as moveTo.
     */
    private void setUpMap(MapProvider map) {
        MapUiSettings settings = map.getUiSettings();
        settings.setZoomGesturesEnabled(false);
        settings.setScrollGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);

        // Start from the last known location when there is one
        Location last = locationManager.getLastLocation();
        // A fresh fix sets a camera at zoom 17 on it. With no fix, cameraPosition keeps its
        // earlier value, which is null on the first load, and then the camera is left alone.
        if (last != null) {
            CameraState.CameraPositionBuilder builder = new CameraState.CameraPositionBuilder();
            builder.target(new LatLng2(last.getLatitude(), last.getLongitude()));
            builder.zoom(17);
            cameraPosition = builder.build();
        }

        if (cameraPosition != null) {
            map.updateCamera(CameraUpdateFactory2.cameraPosition(cameraPosition));
        }
    }

    private void moveTo(LatLng2 position, boolean zoomToCurrentPosition) {
        moveTo(position, zoomToCurrentPosition, null);
    }

    /**
     * animateCamera is used only when a callback is given; otherwise the camera moves at once.
     */
    private void moveTo(LatLng2 position, boolean zoomToCurrentPosition, final MapProvider.CancelableCallback callback) {
        Tracker.start();

        MapProvider map = this.map;
        if (map == null) {
            return;
        }

        // Re-zoom only when the zoom is outside 11..19, otherwise just pan if the target moved
        CameraState position2 = map.getCameraPosition();
        CameraUpdateBuilder update = null;
        // The camera zooms only when the flag is set and the current zoom is outside 11..19; zoom
        // 8 or 20 becomes zoom 15 centred on the target. Otherwise the map only pans, and only if
        // the target is more than 1 metre from the current centre. A target within 1 metre leaves
        // the camera as it is.
        if (zoomToCurrentPosition && (position2.zoom < 11 || position2.zoom > 19)) {
            update = CameraUpdateFactory2.latLngZoom(position, 15);
        } else if (GeoUtils.distanceMeters(position2.target, position) > 1) {
            update = CameraUpdateFactory2.latLng(position);
        }

        if (update != null) {
            if (callback != null) {
                map.animateCamera(update, callback);
            } else {
                map.moveCamera(update);
            }
        }
    }

    /**
     * The map projection is read here on the calling thread. Only the bitmap work runs on the new
     * thread.
     */
    private void takeSnapshot() {
        Tracker.start();

        MapProvider map = this.map;

        if (map == null) {
            return;
        }

        MapProjection projection = map.getProjection();
        // Three pixel corners of the drawer view, (0,0), (width,0) and (0,height), are turned into
        // coordinates; they travel with the image through the upload chain.
        LatLng2 topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng2 topRight = projection.fromScreenLocation(new Point(drawerView.getWidth(), 0));
        LatLng2 bottomLeft = projection.fromScreenLocation(new Point(0, drawerView.getHeight()));

        // A plain new thread per snapshot; SnapshotTask posts its result back with runOnMain.
        Thread snapshotThread = new Thread (
                new SnapshotTask(this, topLeft, bottomLeft, topRight)
        );

        snapshotThread.start();
    }

    /**
     * Hides the drawer overlay and shows the place search entry. It then rebuilds the action bar
     * from reset, with a back button that runs finish() and a start button that begins drawing.
     */
    private void enterSelectMode() {
        mode = 0;

        drawerView.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);
        FNActionBar actionBar = getActionBar();

        actionBar.reset();
        actionBar.applyCover(true, getResources().getColor(R.color.dw_white), 1);
        actionBar.setAllowIndicatorShown(false);
        getDrawerLayout().setDrawerLockMode(1);
        actionBar.setTitleDefaultColor(getString(R.string.title_drawing_select_place), Gravity.CENTER, null);
        actionBar.setHint(getString(R.string.drawing_select_place_message));
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                finish();
            }
        });

        actionBar.setEndText(getString(R.string.confirm_start), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                // Clearing here means that going back to place selection and pressing start again
                // throws away the earlier sketch. The pen is reset to the primary color and the
                // listener is attached before the mode switch.
                drawerView.clear();
                drawerView.setDrawable(true);
                drawerView.setPenColor(CreateDrawingFragment.this.getResources().getColor(R.color.dw_primary));
                drawerView.setOnDrawingListener(drawingListener);

                enterDrawMode();

                // The toolbar is anchored to the fragment's root view, and its listener is set
                // each time drawing starts.
                toolbarView.show(getView());
                toolbarView.setListener(toolListener);
            }
        });
    }

    /**
     * Mirrors enterSelectMode: it shows the drawer overlay, hides the search entry, and gives the
     * finish button the upload flow.
     */
    private void enterDrawMode() {
        this.mode = 1;
        drawerView.setVisibility(View.VISIBLE);
        searchContainer.setVisibility(View.GONE);
        FNActionBar actionBar = getActionBar();
        actionBar.reset();
        actionBar.applyCover(true, getResources().getColor(R.color.dw_white), 1);
        actionBar.setAllowIndicatorShown(false);
        getDrawerLayout().setDrawerLockMode(1);
        actionBar.setTitleDefaultColor(getString(R.string.title_drawing_draw), Gravity.CENTER, null);
        actionBar.setHint(getString(R.string.drawing_draw_message));
        actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                finish();
            }
        });

        actionBar.setEndText(getString(R.string.confirm_finish), getResources().getColor(R.color.dw_primary), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.start();

                // The progress dialog opens before the connectivity check, so it covers both the
                // check and the upload. It is hidden again when there is no network, or later by
                // showError or onDrawingCreated.
                showProgress();
                toolbarView.dismiss();

                ConnectionReceiver.checkConnectivity(requireContext(), new ConnectionReceiver.ConnectionListener() {
                    @Override
                    public void onConnectionChecked(boolean hasNet) {
                        if (hasNet) {
                            takeSnapshot();
                        } else {
                            hideProgress();
                            AlertDialogs.showTextDialog(requireContext(), getString(R.string.title_create_drawing), getString(R.string.msg_no_network));
                        }
                    }
                });
            }
        });
    }

    private void showProgress() {
        Tracker.start();

        if (progressDialog == null) {
            PieProgressDialog dialog = new PieProgressDialog(requireContext());
            dialog.show();
            progressDialog = dialog;
        }
    }

    /**
     * Package-private because FileUploadTask calls it from another class in this package.
     */
    final void hideProgress() {
        Tracker.start();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The checks run in a fixed order. First, a stored result is delivered to the target fragment.
     * Next, an open search overlay is closed. Next, draw mode returns to place selection and the
     * toolbar is dismissed. Only in plain place selection does the fragment actually close.
     * Sketches left by going back stay on the hidden overlay until start clears them.
     */
    @Override
    public void finish() {
        if (pendingIntent != null) {
            final BaseFragment root = (BaseFragment) getTargetFragment();
            if (root != null) {
                root.dispatchActivityResult(getTargetRequestCode(), Activity.RESULT_OK, pendingIntent);
                // popTo with the target's class returns the navigation to that fragment, so this
                // fragment does not stay open after the result is delivered.
                popTo(root.getClass());
                return;
            }
        }

        // When the search overlay was shown, going back closes it and restores the select-mode
        // action bar that the search container click had replaced.
        if (searchView.dismissIfShown()) {
            enterSelectMode();
        } else if (mode == 1) {
            enterSelectMode();
            toolbarView.dismiss();
        } else {
            super.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scaler uses a 1080x1920 reference size and scales both the inflated layout and the
        // drawing toolbar.
        scaler = new ResponsiveScaler(requireContext(), 1080, 1920, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested only when it is not already set, which avoids a second orientation
        // request.
        if (requireActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getDrawerLayout().setDrawerLockMode(1);
        getActionBar().show();

        View result = inflater.inflate(R.layout.fragment_create_drawing, container, false);
        scaler.scaleTree(result);

        mapView = (FNMapView) result.findViewById(R.id.map_view);
        drawerView = (DrawerView) result.findViewById(R.id.drawer_view);
        searchView = (GroupLocationSearchView) result.findViewById(R.id.searchview_search_location);
        searchContainer = result.findViewById(R.id.view_search_loc);
        toolbarView = new DrawingToolBarPopup(requireActivity(), scaler);

        // The map view's lifecycle is forwarded: onCreate here, and onResume, onPause and
        // onDestroy in the matching fragment callbacks.
        mapView.onCreate(savedInstanceState);

        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider provider) {
                // The map field is set only here, so moveTo and takeSnapshot do nothing until the
                // map has loaded.
                map = provider;
                setUpMap(map);
            }
        });

        // Tapping the search entry opens the search overlay and changes the action bar to the
        // pin-place title. Its back button runs finish(), which closes the overlay first.
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                FNActionBar actionBar = getActionBar();
                actionBar.setCoverMode(false);
                actionBar.setAllowIndicatorShown(false);
                getDrawerLayout().setDrawerLockMode(1);
                actionBar.setTitleDefaultColor(getString(R.string.title_pin_place), Gravity.CENTER, null);
                actionBar.hideHint();
                actionBar.setStartImage(R.drawable.btn_nav_arrow_left_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracker.start();

                        finish();
                    }
                });
            }
        });

        searchView.setListener(searchListener);

        // Every new view starts in place selection.
        enterSelectMode();

        return result;
    }

    @Override
    public void onDestroyView() {
        // The map view is destroyed with the fragment's view, not with the fragment itself.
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
}
