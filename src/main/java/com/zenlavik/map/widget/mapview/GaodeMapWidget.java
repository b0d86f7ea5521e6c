/*
 * Shows an AMap map in a TextureMapView that is added as the bottom child of the given layout, and
 * clusters items on it. The constructor converts the start position and builds the map and its
 * cluster manager in initMap before it returns, so map and clusterManager are ready once the
 * widget exists. selectItem adds items to the AmapClusterManager, getPoints hit-tests those items
 * in screen pixels, and isTracking asks for a recluster. The event-listener, data-select and
 * drawPath methods do nothing on this backend.
 */
package com.zenlavik.map.widget.mapview;

import android.Manifest;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.zenlavik.map.widget.listener.MapLoadedListener;

import app.map.DeviceSupport;
import app.map.core.cluster.amap.AmapClusterItem;
import app.map.core.cluster.amap.AmapClusterRenderer;
import app.map.core.cluster.amap.clustering.AmapClusterCluster;
import app.map.core.cluster.amap.clustering.AmapClusterManager;
import geo.location.CoordTransform;

import java.util.ArrayList;

/**
 * Map controller backed by the AMap SDK; input positions go through CoordTransform before they
 * reach the map.
 */
public class GaodeMapWidget<E> extends MapController<E> {

    /**
     * Used for the fine-location permission check and to build the cluster manager and its
     * renderer.
     */
    private Context context;
    private com.amap.api.maps.AMap map;
    private AmapClusterManager<AmapClusterItem<E>> clusterManager;
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Handed to the map in initMap. Its activate ignores the listener it receives, so this source
     * sends no locations to the map.
     */
    private LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {

        }

        @Override
        public void deactivate() {

        }
    };


    /**
     * The fragmentManager argument is never read. defaultPos is replaced by its converted form,
     * with doubles[0] used as latitude and doubles[1] as longitude, before initMap sees it.
     */
    private GaodeMapWidget(Context context, FragmentManager fragmentManager, ViewGroup rootlayout, LatLng defaultPos) {
        this.context = context;

        double[] doubles = new double[2];
        CoordTransform.transform(defaultPos.latitude, defaultPos.longitude, doubles);
        defaultPos = new LatLng(doubles[0], doubles[1]);
        initMap(rootlayout, defaultPos);
    }

    private GaodeMapWidget(Context context, androidx.fragment.app.FragmentManager fragmentManager, ViewGroup rootlayout, LatLng defaultPos) {
        this.context = context;
        double[] doubles = new double[2];
        CoordTransform.transform(defaultPos.latitude, defaultPos.longitude, doubles);
        defaultPos = new LatLng(doubles[0], doubles[1]);
        initMap(rootlayout, defaultPos);
    }

    /**
     * Nothing is caught here, so any exception thrown while building the map reaches the caller.
     */
    public static MapController create(Context context, FragmentManager fragmentManager, ViewGroup rootView, LatLng defaultPos) {
        return new GaodeMapWidget(context, fragmentManager, rootView, defaultPos);
    }

    /**
     * Returns null when construction throws IllegalStateException, so callers of this overload
     * must check for null.
     */
    public static MapController create(Context context, androidx.fragment.app.FragmentManager fragmentManager, ViewGroup rootView, LatLng defaultPos) {
        GaodeMapWidget widget = null;
        try {
            widget = new GaodeMapWidget(context, fragmentManager, rootView, defaultPos);
        } catch (IllegalStateException e) {
            Log.e("FileGaodeMaplmpl", "error occurs when creating google map");
        }
        return widget;
    }

    private void initMap(ViewGroup rootlayout, LatLng defaultPos) {
        // The view runs its own map lifecycle. Attaching calls onCreate and onResume; detaching
        // calls onPause and onDestroy before the superclass detach, so the map is torn down while
        // the view is still attached.
        com.amap.api.maps.TextureMapView mapView = new com.amap.api.maps.TextureMapView(rootlayout.getContext()) {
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
        // Index 0 puts the map under any views the layout already holds, so they stay drawn on top
        // of it.
        rootlayout.addView(mapView, 0);

        map = mapView.getMap();
        map.setLocationSource(locationSource);
        map.getUiSettings().setZoomControlsEnabled(false);
        // The camera is set once here with the shared zoom; the block below centers it again on
        // the same position.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new com.amap.api.maps.model.LatLng(defaultPos.latitude, defaultPos.longitude), DeviceSupport.defaultZoom, 0, 0)));

        // Before Android 6 (API 23) location permission is granted at install time, so only newer
        // versions need the runtime check before the my-location layer is turned on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(true);

        if (defaultPos != null) {
            // defaultPos was already transformed by the constructor, so it is used as is.
            map.moveCamera(CameraUpdateFactory.newLatLng(new com.amap.api.maps.model.LatLng(defaultPos.latitude, defaultPos.longitude)));
        }

        // A no-op listener that stays in place until setMapClickListener installs one of its own.
        map.setOnMapClickListener(new com.amap.api.maps.AMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.amap.api.maps.model.LatLng latLng) {
            }
        });

        // Copies each new zoom into the shared DeviceSupport.defaultZoom, which centerOn reads.
        map.setOnCameraChangeListener(new com.amap.api.maps.AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(com.amap.api.maps.model.CameraPosition cameraPosition) {
                DeviceSupport.defaultZoom = cameraPosition.zoom;
            }

            @Override
            public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition cameraPosition) {
            }
        });

        // The cluster manager needs the map, so it is built here and then registered as the map's
        // camera, marker and info-window listener.
        clusterManager = new AmapClusterManager<>(context, map);
        map.setOnCameraChangeListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setRenderer(new AmapClusterRenderer(context, map, clusterManager));


        // Both click listeners return false and pass the clicked cluster or item nowhere.
        clusterManager.setOnClusterClickListener(new AmapClusterManager.ClusterClickListener<AmapClusterItem<E>>() {
            @Override
            public boolean onClusterClick(AmapClusterCluster<AmapClusterItem<E>> amapClusterCluster) {
                return false;
            }
        });

        clusterManager.setOnClusterItemClickListener(new AmapClusterManager.ItemClickListener<AmapClusterItem<E>>() {
            @Override
            public boolean onItemClick(AmapClusterItem<E> amapClusterItem) {
                return false;
            }
        });
    }

    /**
     * The query point is converted first, so it is in the same space as the items that selectItem
     * converted. Both points are projected to screen pixels. For example, (100,100) against a
     * marker at (140,150) gives sqrt(40²+50²) ≈ 64 px, which counts as a hit. Each hit returns the
     * item's stored, converted coordinates.
     */
    @Override
    public ArrayList<Pair<Double, Double>> getPoints(double x, double y) {
        double[] doubles = new double[2];
        CoordTransform.transform(x, y, doubles);
        x = doubles[0];
        y = doubles[1];

        ArrayList<Pair<Double, Double>> points = new ArrayList<>();
        if (map != null) {
            com.amap.api.maps.Projection projection = map.getProjection();
            for (AmapClusterItem<E> item : clusterManager.getItems()) {
                com.amap.api.maps.model.LatLng markerPos = item.getPosition();
                android.graphics.Point screenPos = projection.toScreenLocation(new com.amap.api.maps.model.LatLng(x, y));
                android.graphics.Point markerPoint = projection.toScreenLocation(markerPos);

                // markers within 70 px of the given position count as a hit
                double distance = Math.sqrt(Math.pow((screenPos.x - markerPoint.x), 2) + Math.pow((screenPos.y - markerPoint.y), 2));
                if (distance <= 70.0) {
                    points.add(new Pair<>(markerPos.latitude, markerPos.longitude));
                }
            }
        }
        return points;
    }

    /**
     * Uses map and clusterManager without checks; both are set during construction. Clears every
     * map overlay and every cluster item.
     */
    @Override
    public void clear() {
        map.clear();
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
     * Converts the target the same way as selectItem. Resets bearing and tilt to 0 and uses the
     * zoom exactly as given.
     */
    @Override
    public void moveCamera(double latitude, double longitude, float zoom) {
        double[] doubles = new double[2];
        CoordTransform.transform(latitude, longitude, doubles);
        com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(doubles[0], doubles[1]);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(zoom)
                .bearing(0f).tilt(0f).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * 0 selects normal, 1 satellite, 2 night and 3 navigation. Any other value, or a null map,
     * leaves the type unchanged. On GoogleMapWidget the codes 2 and 3 select hybrid and terrain
     * instead.
     */
    @Override
    public void setMapType(int mapType) {


        if (map != null) {
            switch (mapType) {
                case 0:
                    map.setMapType(AMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    map.setMapType(AMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    map.setMapType(AMap.MAP_TYPE_NIGHT);
                    break;
                case 3:
                    map.setMapType(AMap.MAP_TYPE_NAVI);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing on this backend: the listener is dropped.
     */
    @Override
    public void setEventListener(InfoWindowAdapter eventListener) {
    }

    /**
     * Does nothing on this backend, so cluster clicks never reach a data-select listener.
     */
    @Override
    public void setDataSelectListener(OnDataSelectListener<E> dataSelectListener) {

    }

    /**
     * Replaces the no-op click listener from initMap. It reports the coordinates exactly as the
     * map supplies them, without passing them through CoordTransform.
     */
    @Override
    public void setMapClickListener(final OnMapClickListener clickListener) {
        map.setOnMapClickListener(new com.amap.api.maps.AMap.OnMapClickListener() {
            @Override
            public void onMapClick(com.amap.api.maps.model.LatLng latLng) {
                clickListener.onMapClick(latLng.latitude, latLng.longitude);
            }
        });
    }

    /**
     * Forwards the AMap loaded callback to the caller's listener. Each call replaces the previous
     * listener.
     */
    @Override
    public void setReadyListener(final MapLoadedListener listener) {
        map.setOnMapLoadedListener(new com.amap.api.maps.AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                listener.onMapLoaded();
            }
        });
    }

    /**
     * Does nothing on this backend: no track is drawn.
     */
    @Override
    public void drawPath(ArrayList<Location> locList) {

    }

    /**
     * Returns false only if the map or cluster manager is missing. Otherwise it queues the item
     * and returns true; the item is not drawn until the next recluster, such as the one isTracking
     * triggers.
     */
    @Override
    public boolean selectItem(double latitude, double longitude, E userInfo) {
        if(map == null || clusterManager == null)
            return false;

        // Coordinates get the same transform as the camera and hit-test positions.
        double[] doubles = new double[2];
        CoordTransform.transform(latitude, longitude, doubles);
        clusterManager.addItem(new AmapClusterItem<>(new com.amap.api.maps.model.LatLng(doubles[0], doubles[1]), userInfo));
        return true;
    }

    /**
     * Moves the camera to the converted position at the shared DeviceSupport.defaultZoom, so the
     * zoom last copied there is kept.
     */
    public void centerOn(double latitude, double longitude) {
        double[] doubles = new double[2];
        CoordTransform.transform(latitude, longitude, doubles);
        com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(doubles[0], doubles[1]);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng)
                .zoom(DeviceSupport.defaultZoom)
                .bearing(0f).tilt(0f).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Returns false when the map is not set up. Otherwise it reclusters the added items and
     * returns true.
     */
    @Override
    public boolean isTracking() {
        if (map == null || clusterManager == null)
            return false;

        clusterManager.recluster();
        return true;
    }

}
