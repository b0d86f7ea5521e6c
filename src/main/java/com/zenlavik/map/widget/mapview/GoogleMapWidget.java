/*
 * Shows a Google Maps MapView that is added as the bottom child of the given layout. The map
 * arrives asynchronously, so map and clusterManager stay null until MapReadyCallback.onMapReady
 * runs. Until then getPoints returns an empty list, selectItem and isTracking return false, and
 * moveCamera and centerOn do nothing. Listeners given to the setters are stored in fields. The
 * info-window adapter and ready listener take effect only if they are set before onMapReady; the
 * click and data-select listeners are read at each event. A popup window tracks selectedPosition:
 * on every camera change, refreshPopup shows it again while that point is visible and dismisses it
 * otherwise.
 */
package com.zenlavik.map.widget.mapview;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.map.DeviceSupport;
import app.map.core.DimenRes;
import app.map.LayoutRes;
import app.map.cluster.CountMarkerRenderer;
import app.map.cluster.PositionedItem;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;

public class GoogleMapWidget<E> extends MapController<E> {

    private Context context;
    private GoogleMap map;
    /**
     * Set once in onMapReady. Popup and hit-test code reads a fresh projection into
     * visibleProjection each time instead.
     */
    private Projection projection;

    /**
     * Created in onMapReady. It holds the items added by selectItem and routes marker and
     * info-window clicks to the cluster listeners.
     */
    private ClusterManager<PositionedItem<E>> clusterManager;
    /**
     * Polylines drawn by the last drawPath call, kept so the next call can remove them.
     */
    private ArrayList<Polyline> trackLines = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();



    /**
     * Installed as the map's info-window adapter only if it is non-null when onMapReady runs.
     */
    private InfoWindowAdapter eventListener;
    private MapPopupWindow popup;
    /**
     * The root layout. Its on-screen origin offsets the popup so the popup lines up with the map's
     * pixel positions.
     */
    private View anchorView;
    private OnDataSelectListener<E> dataSelectListener;
    private Projection visibleProjection;
    private OnMapClickListener clickListener;
    /**
     * Called once at the end of onMapReady, and only if it was set before the map became ready.
     */
    private MapLoadedListener readyListener;
    /**
     * The point the popup follows. A map click with no click listener set clears it, which stops
     * refreshPopup.
     */
    private LatLng selectedPosition;


    /**
     * Only the map view is created here. The GoogleMap object comes later through getMapAsync.
     */
    private GoogleMapWidget(Context context, FragmentManager fragmentManager, ViewGroup rootlayout, LatLng defaultPos) {
        this.context = context;
        createMapView(rootlayout, defaultPos);
    }

    private GoogleMapWidget(Context context, androidx.fragment.app.FragmentManager fragmentManager, ViewGroup rootlayout, LatLng defaultPos) {
        this.context = context;
        createMapView(rootlayout, defaultPos);
    }

    public static MapController create(Context context, FragmentManager fragmentManager, ViewGroup rootView, LatLng defaultPos) {
        return new GoogleMapWidget(context, fragmentManager, rootView, defaultPos);
    }

    /**
     * Returns null when construction throws IllegalStateException, so callers of this overload
     * must check for null.
     */
    public static MapController create(Context context, androidx.fragment.app.FragmentManager fragmentManager, ViewGroup rootView, LatLng defaultPos) {
        GoogleMapWidget widget = null;
        try {
            widget = new GoogleMapWidget(context, fragmentManager, rootView, defaultPos);
        } catch (IllegalStateException e) {
            Log.e("FileGoogleMapImpl", "error occurs when creating google map");
        }
        return widget;
    }

    /**
     * The layout becomes anchorView for popups and also hosts the map view at index 0, under its
     * other children.
     */
    private void createMapView(ViewGroup root, LatLng defaultPos) {
        anchorView = root;

        com.google.android.gms.maps.MapView mapView = new com.google.android.gms.maps.MapView(root.getContext()) {
            @Override
            protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
                try {
                    super.dispatchRestoreInstanceState(container);
                } catch (IllegalArgumentException e) {
                }
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                onCreate(null);
                onResume();
            }

            @Override
            protected void onDetachedFromWindow() {
                onPause();
                onDestroy();
                super.onDetachedFromWindow();
            }
        };
        root.addView(mapView, 0);
        // Completes setup in MapReadyCallback.onMapReady.
        mapView.getMapAsync(new MapReadyCallback(defaultPos));
    }


    /**
     * Places the popup 55 dp left of and 80 dp above the point's screen position, measured from
     * the anchor's screen origin. If that would be at or above the anchor's top, it moves 80 dp
     * below the point and is marked not flipped. At density 2, with the anchor at (0,100) and the
     * point at (300,120), locX = 300-110 = 190 and locY = 220-160 = 60. Since 60 ≤ 100, locY
     * becomes 380 and flipped is false.
     */
    private void showPopup(LatLng position) {
        if (position == null || anchorView == null || map == null) {
            return;
        }

        Resources resources = context.getResources();

        visibleProjection = map.getProjection();

        Point pos = visibleProjection.toScreenLocation(position);
        int[] screenPos = new int[2];
        getAnchorScreenLocation(screenPos);

        int anchorX = screenPos[0];
        int anchorY = screenPos[1];
        int yShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, resources.getDisplayMetrics());
        int bottomShift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, resources.getDisplayMetrics());

        int width = (int) resources.getDimension(DimenRes.mc_filemap_popup_width);
        int height = (int) resources.getDimension(DimenRes.mc_filemap_popup_height);
        int locX = anchorX + pos.x - yShift;
        int locY = anchorY + pos.y - bottomShift;
        boolean flipped = true;
        if (locY <= anchorY) {
            locY = (anchorY + pos.y + bottomShift);
            flipped = false;
        }

        // The popup is inflated and shown only once, then moved and resized with update. hidePopup
        // sets it to null, so the next show inflates a new one.
        if(popup == null){
            View popupView = LayoutInflater.from(context).inflate(LayoutRes.mc_map_popup, null);
            popup = new MapPopupWindow(popupView, width, height, false);
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, locX, locY);
        }else{
            popup.update(locX, locY, width, height);
        }

        popup.setFlipped(flipped);
        // The listener, when set, gets the popup and the point's coordinates every time the popup
        // is shown or moved.
        if(listener != null){
            listener.onPopupClick(popup, position.latitude, position.longitude);
        }
    }

    /**
     * If anchorView is null, pos is left as it was, which is zeros in showPopup.
     */
    private void getAnchorScreenLocation(int[] pos) {
        if (anchorView == null) {
            return;
        }

        anchorView.getLocationOnScreen(pos);
    }

    /**
     * Runs on each camera change. It keeps the popup on the selected point while that point is
     * inside the visible bounds and hides it otherwise.
     */
    private void refreshPopup() {
        if (selectedPosition == null || map == null)
            return;

        visibleProjection = map.getProjection();
        LatLngBounds bounds = visibleProjection.getVisibleRegion().latLngBounds;
        if (bounds.contains(selectedPosition)) {
            showPopup(selectedPosition);
        } else {
            hidePopup();
        }
    }

    private void hidePopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Unlike the AMap widget, no coordinate conversion is applied. Each item from the clustering
     * algorithm is compared in screen pixels with the given point against the 70 px radius, and
     * hits return the item's coordinates.
     */
    @Override
    public ArrayList<Pair<Double, Double>> getPoints(double x, double y) {
        ArrayList<Pair<Double, Double>> points = new ArrayList<>();
        if (map != null && clusterManager != null) {
            visibleProjection = map.getProjection();
            for (PositionedItem<E> item : clusterManager.getAlgorithm().getItems()) {
                com.google.android.gms.maps.model.LatLng markerPos = item.getPosition();
                android.graphics.Point screenPos = visibleProjection.toScreenLocation(new com.google.android.gms.maps.model.LatLng(x, y));
                android.graphics.Point markerPoint = visibleProjection.toScreenLocation(markerPos);

                // markers within 70 px of the given position count as a hit
                double distance = Math.sqrt(Math.pow((screenPos.x - markerPoint.x), 2) + Math.pow((screenPos.y - markerPoint.y), 2));
                if (distance <= 70.0) {
                    points.add(new Pair<>(markerPos.latitude, markerPos.longitude));
                }
            }
        }
        return points;
    }

    @Override
    public void clear() {
        // Before onMapReady, map and clusterManager are null, so each is checked.
        if (map != null)
            map.clear();
        if (clusterManager != null)
            clusterManager.clearItems();

        if (markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
                markers.remove(i);
            }
            markers.clear();
        }
    }

    /**
     * Coordinates go to the map unchanged. Bearing and tilt are reset to 0.
     */
    @Override
    public void moveCamera(double latitude, double longitude, float zoom) {
        if (map == null)
            return;

        // A negative zoom means keep the current zoom.
        if (zoom < 0)
            zoom = map.getCameraPosition().zoom;

        com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(zoom)
                .bearing(0f).tilt(0f).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * 0 selects normal, 1 satellite, 2 hybrid and 3 terrain. Other values, or a map that is not
     * ready, are ignored.
     */
    @Override
    public void setMapType(int mapType) {
        if (map != null) {
            switch (mapType) {
                case 0:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 3:
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stored only. The adapter is installed in onMapReady, so setting it after the map is ready
     * has no effect.
     */
    @Override
    public void setEventListener(InfoWindowAdapter eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Read at each cluster or item click, so it can be set or changed at any time.
     */
    @Override
    public void setDataSelectListener(OnDataSelectListener<E> dataSelectListener) {
        this.dataSelectListener = dataSelectListener;
    }

    /**
     * Read at each map click. While it is set, clicks no longer hide the popup or clear
     * selectedPosition.
     */
    @Override
    public void setMapClickListener(OnMapClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Stored only. It fires at the end of onMapReady, so it must be set before the map becomes
     * ready.
     */
    @Override
    public void setReadyListener(MapLoadedListener listener) {
        this.readyListener = listener;
    }

    /**
     * Splits the track wherever consecutive fixes are more than 60 s apart. A point is added only
     * when the next fix follows it within 60 s. For fixes at 0, 10, 20, 200 and 210 s, the 180 s
     * gap after the third fix ends the segment [p0,p1]. Reaching the last index then ends [p3]. An
     * empty list returns before the old lines are removed. A one-element list removes them and
     * draws nothing.
     */
    @Override
    public void drawPath(ArrayList<Location> locList) {
        if (locList.size() == 0) {
            return;
        }
        for (Polyline line : trackLines) {
            line.remove();
        }
        trackLines.clear();

        PolylineOptions options = new PolylineOptions();
        for (int i = 0, j = 1; i < locList.size() - 1; i++, j++) {
            Location l1 = locList.get(i);

            long diff = (locList.get(j).getTime() - l1.getTime()) / 1000;
            if (diff < 60) {
                options.add(new LatLng(locList.get(i).getLatitude(), locList.get(i).getLongitude()));
            }

            if (diff > 60 || j == locList.size() - 1) {
                options.width(7).color(Color.RED);
                if (map != null) {
                    // trackLines keeps every segment for a later drawPath to remove.
                    trackLines.add(map.addPolyline(options));
                }
                options = new PolylineOptions();
            }
        }

    }

    /**
     * Returns false before the map is ready. Otherwise it queues the item with its raw
     * coordinates; it is drawn on the next cluster pass.
     */
    @Override
    public boolean selectItem(double latitude, double longitude, E userInfo) {
        if(map == null || clusterManager == null)
            return false;

        clusterManager.addItem(new PositionedItem<>(new LatLng(latitude, longitude), userInfo));
        return true;
    }

    /**
     * Keeps the last zoom because onCameraChange copies every zoom into DeviceSupport.defaultZoom.
     */
    public void centerOn(double latitude, double longitude) {
        if (map == null)
            return;

        LatLng latLng = new LatLng(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(DeviceSupport.defaultZoom)
                .bearing(0f).tilt(0f).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Returns false before the map is ready. Otherwise it runs a cluster pass over the queued
     * items and returns true.
     */
    @Override
    public boolean isTracking() {
        if (map == null || clusterManager == null)
            return false;

        clusterManager.cluster();
        return true;
    }


    /**
     * Finishes setup when the GoogleMap arrives. It also serves as the info-window adapter,
     * delegating to eventListener.
     */
    class MapReadyCallback implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter {
        private LatLng target;

        public MapReadyCallback(LatLng target) {
            this.target = target;
        }

        /**
         * Installed only when eventListener was non-null, so the delegation has a target.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return eventListener.getInfoContents(marker);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return eventListener.getInfoWindow(marker);
        }


        /**
         * The map field is assigned first, so centerOn and other methods that return early on a
         * null map work during the rest of this setup.
         */
        @Override
        public void onMapReady(GoogleMap map) {
            GoogleMapWidget.this.map = map;
            projection = map.getProjection();
            GoogleMapWidget.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);

            // Below API 23 location permission is granted at install time, so only newer versions
            // need the runtime check.
            if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                GoogleMapWidget.this.map.setMyLocationEnabled(true);
            }
            uiSettings.setCompassEnabled(true);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setAllGesturesEnabled(true);

            if(eventListener != null){
                GoogleMapWidget.this.map.setInfoWindowAdapter(this);
            }

            // The starting position is applied at the current shared zoom, without conversion.
            if (target != null) {
                centerOn(target.latitude, target.longitude);
            }

            // Map clicks go to clickListener when one is set. Otherwise the popup is dismissed and
            // the selection cleared.
            GoogleMapWidget.this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (clickListener != null) {
                        clickListener.onMapClick(latLng.latitude, latLng.longitude);
                    } else {
                        hidePopup();
                        selectedPosition = null;
                    }
                }
            });

            // Updates the shared zoom and the popup position on every camera change. Clustering
            // uses the separate camera-idle listener, so the two do not compete.
            GoogleMapWidget.this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    DeviceSupport.defaultZoom = cameraPosition.zoom;
                    refreshPopup();
                }
            });


            // Built only now because it needs the map. It becomes the map's camera-idle,
            // marker-click and info-window-click listener.
            clusterManager = new ClusterManager<>(context, GoogleMapWidget.this.map);
            GoogleMapWidget.this.map.setOnCameraIdleListener(clusterManager);
            GoogleMapWidget.this.map.setOnMarkerClickListener(clusterManager);
            GoogleMapWidget.this.map.setOnInfoWindowClickListener(clusterManager);
            clusterManager.setRenderer(new CountMarkerRenderer(context, GoogleMapWidget.this.map, clusterManager));


            // Passes the user info of every item in the cluster to dataSelectListener and returns
            // its result. Without a listener it returns false.
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<PositionedItem<E>>() {
                @Override
                public boolean onClusterClick(Cluster<PositionedItem<E>> cluster) {
                    if (dataSelectListener != null) {
                        ArrayList<E> list = new ArrayList<>();
                        for (PositionedItem<E> item : cluster.getItems()) {
                            list.add(item.getUserInfo());
                        }

                        return dataSelectListener.onSelect(list);
                    } else {
                        return false;
                    }
                }
            });


            // Passes a one-element list with the clicked item's user info and returns the
            // listener's result, or false without a listener.
            clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<PositionedItem<E>>() {
                @Override
                public boolean onClusterItemClick(PositionedItem<E> positionedItem) {
                    if (dataSelectListener != null) {
                        ArrayList<E> list = new ArrayList<>();
                        list.add(positionedItem.getUserInfo());

                        return dataSelectListener.onSelect(list);
                    } else {
                        return false;
                    }
                }
            });

            // Runs last, so the listener sees a map and cluster manager that are fully set up.
            if (readyListener != null) {
                readyListener.onMapLoaded();
            }
        }
    }
}
