/*
 * Shows a Gaode TextureMapView inside a parent view and draws positions, markers and polylines on
 * its AMap. Every incoming coordinate first goes through CoordTransform.transform, and the result
 * is used for drawing. The tracking flag is fixed when the widget is built and steers
 * updatePosition: when true, it moves the marker, feeds the my-location listener and extends the
 * live route line; when false, it moves the camera. startRecording and stopRecording drop start
 * and end markers, open and close the red route line, and set the routing flag, which
 * refreshLocation reads after it clears the map.
 */
package com.zenlavik.map.widget.impl;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.zenlavik.map.widget.listener.MapLoadedListener;

import java.util.List;

import app.map.DrawableRes;
import app.data.GpsRecord;
import geo.location.CoordTransform;

/**
 * 高德地圖
 */
public class GaodeMapWidget extends MapProvider {
    /**
     * Used only to decode drawable resources for the start, end and current-position markers.
     */
    private Context context;

    /**
     * Set once in createMapView. Most public methods return early while it is null.
     */
    private AMap map;
    /**
     * Set by locationSource.activate and cleared by deactivate. Pushing an AMapLocation into it
     * moves the map's my-location dot.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    private MapLoadedListener readyListener;
    /**
     * Holds the last converted position. setBearing re-centres the camera on it.
     */
    private LatLng center;
    /**
     * Created lazily in moveWhenLoaded and set back to null in refreshLocation, since map.clear
     * removed it.
     */
    private Marker currentMarker = null;
    /**
     * Set to 0, 1 or 2 by setMyLocationType. Only mode 2 copies the camera bearing into location
     * updates and lets setBearing rotate the camera.
     */
    private int locationMode;
    /**
     * Decides whether updatePosition calls updateMarker or moveMapTo. It also gates the live route
     * line and the creation of the current-position marker.
     */
    private boolean tracking = false;
    /**
     * startBitmap only has to be non-null for addCurrentMarker to draw. endBitmap must be non-null
     * or addPointMarker draws nothing.
     */
    private Bitmap startBitmap = null;
    private Bitmap endBitmap = null;

    /**
     * Non-null only between startRecording and stopRecording in tracking mode. updateMarker
     * appends each point to it and adds it to the map again.
     */
    private PolylineOptions routeLine;
    /**
     * True from startRecording until stopRecording. refreshLocation reads it to redraw the start
     * marker after clearing the map.
     */
    private boolean routing = false;

    /**
     * Converts the start position into a two-element array, index 0 for latitude and 1 for
     * longitude, and makes it the centre. It then builds the map view, which pushes that centre to
     * the location listener. The host is not used.
     */
    private GaodeMapWidget(Context context, FragmentManager host, ViewGroup parent, MapWidget.IconBitmaps icons, LatLng current, boolean isMapTracking) {
        this.context = context;
        double[] position = new double[2];
        CoordTransform.transform(current.latitude, current.longitude, position);
        this.center = new LatLng(position[0],position[1]);
        setBitmaps(icons);
        createMapView(parent, center);
        tracking = isMapTracking;
    }

    /**
     * Same steps as the platform FragmentManager constructor, for callers that hold an androidx
     * FragmentManager.
     */
    private GaodeMapWidget(Context context, androidx.fragment.app.FragmentManager host, ViewGroup parent, MapWidget.IconBitmaps icons, LatLng current, boolean isMapTracking) {
        this.context = context;
        double[] position = new double[2];
        CoordTransform.transform(current.latitude, current.longitude, position);
        this.center = new LatLng(position[0],position[1]);
        setBitmaps(icons);
        createMapView(parent,center);
        tracking = isMapTracking;
    }

    /**
     * Unlike the androidx overload, any exception thrown while building the map reaches the
     * caller.
     */
    public static MapProvider create(Context context, FragmentManager host, ViewGroup parent, MapWidget.IconBitmaps icons, LatLng currentLocation, boolean isMapTracking) {
        return new GaodeMapWidget(context, host, parent, icons, currentLocation, isMapTracking);
    }

    /**
     * Returns null when construction throws IllegalStateException or RemoteException, so callers
     * must check the result before use.
     */
    public static MapProvider create(Context context, androidx.fragment.app.FragmentManager host, ViewGroup parent, MapWidget.IconBitmaps icons, LatLng currentLocation, boolean isMapTracking) {
        MapProvider mapView = null;
        try {
            // gives the compiler a source for the RemoteException handler below
            if (false) {
                throw (RemoteException) null;
            }
            mapView = new GaodeMapWidget(context, host, parent, icons, currentLocation, isMapTracking);
        } catch (IllegalStateException e) {
            Log.e("GaodeMapImpl", "error occurs when creating gaode map");
        } catch (RemoteException e) {
            Log.e("GaodeMapImpl", "error occurs when creating gaode map");
            e.printStackTrace();
        }
        return mapView;
    }

    private void createMapView(ViewGroup parent, LatLng current){
        // The view drives its own onCreate, onResume, onPause and onDestroy from window attach and
        // detach, so no Activity or Fragment has to forward those calls.
        TextureMapView mapView = new TextureMapView(parent.getContext()) {
            @Override
            public void onResume() {
                try {
                    // A NullPointerException from the superclass onResume is logged and swallowed,
                    // so attaching the view does not crash.
                    super.onResume();
                } catch (NullPointerException e) {
                    Log.e("GaodeMapImpl", "error occurs when creating amap");
                }
            }

            // The map view runs its lifecycle with the window, as the Google provider's does.
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Passes no saved state, so map state is not restored when the view is attached
                // again. onCreate must run before onResume.
                onCreate(null);
                onResume();
            }

            @Override
            protected void onDetachedFromWindow() {
                // Pauses and then destroys the map before the superclass detaches the view, which
                // is the reverse of the attach order.
                onPause();
                onDestroy();
                super.onDetachedFromWindow();
            }
        };
        // Index 0 puts the map first among the parent's children, so the views already in the
        // parent draw over it.
        parent.addView(mapView, 0);
        // The map is fetched and configured at once, before the view is attached. The lifecycle
        // calls above run only later.
        map = mapView.getMap();
        initMap(current);
    }



    /**
     * Moves the marker, if there is one, and pushes the position to the location listener. It then
     * extends the live route line. The last, goTo and record parameters are not read.
     */
    private void updateMarker(LatLng current, double last, boolean goTo, boolean record ) {
        if (map == null) return;
        if (currentMarker != null) {
            currentMarker.setPosition(current);
        }
        CameraPosition position = map.getCameraPosition();

        Location location =new Location("");
        location.setLatitude(current.latitude);
        location.setLongitude(current.longitude);
        // In mode 2 the dot takes the camera's current bearing, so it points the same way as the
        // rotated map.
        if (locationMode == 2) {
            location.setBearing(position.bearing);//get current map bearing
        }

        AMapLocation amapLocation = new AMapLocation(location);
        if (locationListener != null) {
            locationListener.onLocationChanged(amapLocation);
        }

        if(routeLine!=null) {
            // Each call adds a new polyline holding every point so far, and earlier ones stay on
            // the map. After a start and three updates, four polylines are drawn and the newest
            // one has four points.
            routeLine.add(current);
            map.addPolyline(routeLine);
        }

    }

    /**
     * 設置ICON圖片的
     */
    private void setBitmaps(MapWidget.IconBitmaps icons) {
        // locationIcon goes to startBitmap and mapIcon to endBitmap.
        startBitmap = icons.locationIcon;
        endBitmap = icons.mapIcon;
    }

    //設置TRACK線的屬性
    private PolylineOptions createTrackOptions() {
        // Builds a track style with MapWidget.trackColor and a width of 7.
        PolylineOptions  polylineOptions = new PolylineOptions();
        polylineOptions.color(MapWidget.trackColor);
        polylineOptions.width(7);
        return polylineOptions;
    }

    /**
     * Registers the location source before enabling my-location, and that source is what fills
     * locationListener. The final step pushes the starting position through that listener without
     * a null check.
     */
    private void initMap(LatLng current) {
        map.setLocationSource(locationSource);
        map.setOnCameraChangeListener(mapChangeListener);
        map.setOnMapClickListener(mapClickListener);
        // The loaded callback reads readyListener when it fires, so a listener set after this call
        // is still notified.
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                if (readyListener != null) {
                    readyListener.onMapLoaded();
                }
            }
        });
        map.setMyLocationEnabled(true);
        map.setMyLocationType(2);
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        Location location =new Location("");
        location.setLatitude(current.latitude);
        location.setLongitude(current.longitude);
        AMapLocation amapLocation = new AMapLocation(location);
        locationListener.onLocationChanged(amapLocation);
    }

    private void moveMapTo(LatLng position, boolean record) {
        if (map == null) return;
        // Replaces the loaded callback on every move with one that does the same thing, then moves
        // the camera at once.
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                if (readyListener != null) {
                    readyListener.onMapLoaded();
                }
            }
        });
        moveWhenLoaded(position, record);
    }

    private void moveWhenLoaded(LatLng position, boolean record) {
        CameraPosition cameraPosition;
        // Without record, the camera centres on the new position. With record, it keeps its
        // current target and only resets the zoom and bearing from the MapWidget statics and the
        // tilt to 0.
        CameraPosition.Builder builder = (!record) ? (new CameraPosition.Builder().target(position))
                : (new CameraPosition.Builder().target(map.getCameraPosition().target));
        cameraPosition = builder.zoom(MapWidget.zoom).bearing(MapWidget.bearing).tilt(0).build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // The dot is moved only while a listener is active and my-location is enabled.
        if (locationListener != null && map.isMyLocationEnabled()){
            map.setMyLocationType(2);
            Location location =new Location("");
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);
            AMapLocation amapLocation = new AMapLocation(location);
            locationListener.onLocationChanged(amapLocation);
        }
        // addCurrentMarker returns null unless tracking is on and startBitmap is set. In that case
        // the marker stays null and the next call tries again.
        if (currentMarker == null) {
            currentMarker = addCurrentMarker(position);
        } else {
            currentMarker.setPosition(position);
        }
    }

    //改變地圖樣式時的監聽器 LISTENER
    private AMap.OnCameraChangeListener mapChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
        }
    } ;

    /**
     * Registered in initMap. Clicks on the map are ignored.
     */
    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(com.amap.api.maps.model.LatLng latLng) {
        }
    };

    /**
     * 產指當前地點的標誌
     */
    public Marker addCurrentMarker(LatLng position) {
        // The icon is decoded from a drawable resource, so startBitmap only decides whether a
        // marker is drawn, not how it looks. Returns null when nothing is added.
        Marker marker = null;
        if (startBitmap != null && tracking) {
            //不在追蹤模式 不產生MAKET
            marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), DrawableRes.mc_minimap_current_location)))
                    .draggable(true)
                    .title("currentPosition"));
        }
        return marker;
    }

    /**
     * AMap calls activate to hand over the listener that moves the my-location dot, and deactivate
     * to withdraw it.
     */
    private LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            locationListener = onLocationChangedListener;
        }

        @Override
        public void deactivate() {
            locationListener = null;
        }
    };

    @Override
    public void startRecording(double latitude, double longitude) {
        if (map == null) return;
        // The routing flag is set before anything is drawn, so refreshLocation treats the route as
        // live from this point.
        routing = true;
        double[] position = new double[2];
        CoordTransform.transform(latitude, longitude,  position);
        latitude = position[0];
        longitude = position[1];
        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), DrawableRes.mc_start_pointer))));

        if(tracking){
            // Replaces any earlier route line, so points from a previous recording are not carried
            // over.
            routeLine = createRouteOptions();
            routeLine.add(new LatLng(latitude,longitude));
            map.addPolyline(routeLine);
        }

    }


    /**
     *路線初始設定
     */
    private PolylineOptions createRouteOptions() {
        // Red, width 7. The same style is used for planned routes in drawRoute.
        PolylineOptions  polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.RED);
        polylineOptions.width(7);
        return polylineOptions;
    }

    @Override
    public void updatePosition(double latitude, double longitude, double alt, boolean follow,boolean record) {

        double[] position = new double[2];
        CoordTransform.transform(latitude, longitude,   position);
        LatLng current = new LatLng(position[0], position[1]);

        // The centre is updated even while the map is null, so a later setBearing uses the newest
        // position.
        center = current;

        if (map != null) {
            if (tracking) {
                // alt is passed as updateMarker's last argument, which that method does not read.
                updateMarker(center, alt, follow, record);
            } else {
                moveMapTo(current, record);
            }
        }
    }

    @Override
    public void addPointMarker(double latitude, double longitude, Bitmap icon) {
        // endBitmap has to be set even though the marker draws the given icon. A null icon draws
        // nothing.
        if (map == null || endBitmap == null) return;
        double[] position = new double[2];
        CoordTransform.transform(latitude, longitude,   position);
        latitude = position[0];
        longitude = position[1];

        if (icon != null) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));
        }
    }


    @Override
    public void setMapType(int pos) {
        if (map != null) {
            // Positions 0 to 3 become AMap types 1 to 4, so pos 2 sets type 3. Any other value
            // leaves the type unchanged.
            switch (pos) {
                case 0:
                    map.setMapType(1);
                    break;
                case 1:
                    map.setMapType(2);
                    break;
                case 2:
                    map.setMapType(3);
                    break;
                case 3:
                    map.setMapType(4);
            }
        }
    }

    @Override
    public void refreshLocation(Location location) {
        if (map == null) return;
        // Removes the map's overlays. While recording, it puts back a start marker at the given
        // location, and in tracking mode a fresh route line that starts there, so earlier route
        // points are no longer drawn.
        map.clear(true);
        if (location != null && routing) {
            startRecording(location.getLatitude(), location.getLongitude());
        }
        // The old marker went away with the clear, so moveWhenLoaded must create a new one.
        currentMarker = null;
    }

    @Override
    public void setReadyListener(MapLoadedListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void setListener(MapViewListener listener) {

    }

    /**
     * 畫出規劃的路線
     */
    @Override
    public void drawRoute(List<GpsRecord> recordList) {
        // An empty list draws nothing, and a null list throws at isEmpty. Each record is
        // converted, and all the points go into one red polyline that is separate from the live
        // route line.
        if (map == null || recordList.isEmpty()) return;
        PolylineOptions routeOptions = new PolylineOptions();
        for (int i=0; i<recordList.size(); i++){
            double latitude = recordList.get(i).getLatitude();
            double longitude = recordList.get(i).getLongitude();
            double p[]=new double[2];
            CoordTransform.transform(latitude, longitude, p);
            latitude = p[0];
            longitude = p[1];
            routeOptions.add(new LatLng(latitude, longitude));
        }
        routeOptions.width(7);
        routeOptions.color(Color.RED);
        map.addPolyline(routeOptions);
    }


    @Override
    public boolean isFollowMode() {
        // Reports the tracking flag fixed at construction.
        return tracking;
    }

    @Override
    public void stopRecording(double latitude, double longitude) {
        if (map == null) return;
        // New updates stop extending the route once routeLine is null. The track options that are
        // built are not kept.
        routing = false;
        double[] position = new double[2];
        CoordTransform.transform(latitude, longitude,  position);
        latitude = position[0];
        longitude = position[1];
        map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), DrawableRes.mc_end_pointer))));
        if(tracking){
            routeLine = null;
            createTrackOptions();
        }
    }

    @Override
    public void setMyLocationType(int type) {
        // Modes 0 and 1 also change the map's location type. Mode 2 only records the mode, and any
        // other value changes nothing.
        switch (type){
            case 0:
                locationMode = 0;
                map.setMyLocationType(1);
                break;
            case 1:
                locationMode = 1;
                map.setMyLocationType(2);
                break;
            case 2:
                locationMode = 2;
                break;
        }
    }

    /**
     * 畫出播放過的路線
     */
    @Override
    public void drawTrack(List<Location> recordList) {
        // Works like drawRoute, but draws the points in MapWidget.trackColor.
        if (map == null || recordList.isEmpty()) return;
        PolylineOptions routeOptions = new PolylineOptions();
        for (int i=0; i<recordList.size(); i++){
            double latitude = recordList.get(i).getLatitude();
            double longitude = recordList.get(i).getLongitude();
            double p[]=new double[2];
            CoordTransform.transform(latitude, longitude, p);
            latitude = p[0];
            longitude = p[1];
            routeOptions.add(new LatLng(latitude, longitude));
        }
        routeOptions.width(7);
        routeOptions.color(MapWidget.trackColor);
        map.addPolyline(routeOptions);

    }

    @Override
    public void setBearing(int value) {
        // Outside mode 2 the call is ignored. The value is written to the shared static
        // MapWidget.bearing, so moveWhenLoaded uses it from then on.
        if (locationMode == 2) {
            MapWidget.bearing = value;
            CameraPosition cameraPosition = new CameraPosition.Builder().target(center)
                    .zoom(MapWidget.zoom).bearing(MapWidget.bearing).build();
          map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
}
