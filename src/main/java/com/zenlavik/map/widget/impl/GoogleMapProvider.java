/*
 * Shows a live position on a Google map inside a given container and draws recording markers and
 * track lines on it. The constructor adds a MapView whose lifecycle follows window attach and
 * detach, and asks for the map asynchronously. Until MapReadyCallback stores the map in googleMap,
 * the methods that draw or move the camera return without effect, though updatePosition still
 * records the position. mapMode, set through setMyLocationType, picks the camera behavior: 1
 * recenters on each fix, 2 shows the rotate marker and lets setBearing turn the camera, and 0
 * leaves the camera alone in follow mode. Zoom and bearing are shared with MapWidget through its
 * static fields, which onCameraChange keeps current.
 */
package com.zenlavik.map.widget.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.data.GpsRecord;

import java.util.List;

public class GoogleMapProvider extends MapProvider implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

    private com.google.android.gms.maps.GoogleMap googleMap;

    private Bitmap startIcon;

    private Bitmap endIcon;

    private Bitmap locationIcon;

    private Bitmap mapIcon;

    private Bitmap rotateIcon;

    /**
     * Both markers sit at the current position, and setMyLocationType and refreshLocation keep
     * just one of them visible: the rotate marker in mode 2 and the location marker otherwise.
     */
    private Marker locationMarker;

    private Marker rotateMarker;

    /**
     * Last known position. MapReadyCallback sets it to the default, and each updatePosition
     * replaces it; applyCamera, setBearing and the mode 1 switch move the camera to it.
     */
    private com.google.android.gms.maps.model.LatLng position;


    /**
     * Set by the first camera-change callback. Until then, position updates jump the camera with
     * moveCamera instead of animating.
     */
    private boolean cameraMoved = false;

    private boolean followMode;

    private boolean recording = false;


    /**
     * Holds 0, 1 or 2 as set by setMyLocationType, and starts at 1 in initMapView.
     */
    private int mapMode;

    /**
     * Live track of the current recording in follow mode. It is non-null from startRecording until
     * stopRecording, and updateMarkers appends each fix to it.
     */
    private PolylineOptions trackOptions;

    private MapViewListener listener;

    private MapLoadedListener readyListener;

    /**
     * Only the container, icons, default position and follow mode are used here; the map itself
     * arrives later through the callback.
     */
    private GoogleMapProvider(final Context context, final android.app.FragmentManager fragment, final ViewGroup container, final MapWidget.IconBitmaps icons, com.google.android.gms.maps.model.LatLng defaultPosition, boolean followMode) {
        initMapView(container, defaultPosition);
        loadIcons(icons);
        this.followMode = followMode;
    }

    private GoogleMapProvider(final Context context, final FragmentManager fragment, final ViewGroup container, final MapWidget.IconBitmaps icons, LatLng defaultPosition, boolean followMode) {
        initMapView(container, defaultPosition);
        loadIcons(icons);
        this.followMode = followMode;
    }

    public static MapProvider create(final Context context, final android.app.FragmentManager fragment, final ViewGroup container, final MapWidget.IconBitmaps icons, LatLng defaultPosition, boolean followMode) {
        return new GoogleMapProvider(context, fragment, container, icons, defaultPosition, followMode);
    }

    /**
     * Unlike the other overload, this one catches an IllegalStateException from construction, logs
     * it and returns null, which MapWidget.setup turns into a GpsDataException.
     */
    public static MapProvider create(final Context context, final FragmentManager fragment, final ViewGroup container, final MapWidget.IconBitmaps icons, LatLng defaultPosition, boolean followMode) {
        MapProvider result = null;
        try {
            result = new GoogleMapProvider(context, fragment, container, icons, defaultPosition, followMode);
        } catch (IllegalStateException e) {
            Log.e("GoogleMapImpl", "error occurs when creating google map");
        }
        return result;
    }

    private Marker createLocationMarker(LatLng position) {
        if (googleMap == null || locationIcon == null) {
            return null;
        }
        return googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(locationIcon)).title("currentPosition"));
    }

    private void applyCamera(float bearing, float zoom) {
        if (googleMap == null) {
            return;
        }
        // The target is the stored position, not the camera's current target, and unlike the other
        // camera moves here no tilt is given.
        com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
                .target(position)
                .zoom(zoom)
                .bearing(bearing)
                .build();

        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void initMapView(ViewGroup container, com.google.android.gms.maps.model.LatLng defaultPosition) {

        // Start in mode 1, where the camera follows each fix.
        mapMode = 1;
        // No fragment hosts this MapView, so the overrides below drive its lifecycle: create and
        // resume on attach, pause and destroy on detach.
        final MapView mapView = new MapView(container.getContext()) {

            @Override
            protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
                try {
                    // An IllegalArgumentException while restoring saved view state is swallowed,
                    // so the view still comes up without the restored state.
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
        // Index 0 places the map beneath any children the container already has, such as
        // MapWidget's inflated layout.
        container.addView(mapView, 0);

        // The callback's constructor also stores defaultPosition into position before any fix
        // arrives.
        final MapReadyCallback callback = new MapReadyCallback(defaultPosition);
        mapView.getMapAsync(callback);
    }

    private void loadIcons(MapWidget.IconBitmaps icons) {
        locationIcon = icons.locationIcon;
        startIcon = icons.startIcon;
        endIcon = icons.endIcon;
        mapIcon = icons.mapIcon;
        rotateIcon = icons.rotateIcon;
    }

    /**
     * Handles a fix in follow mode. It moves only markers that already exist, recenters only in
     * mode 1, and extends the live track while recording.
     */
    private void updateMarkers(LatLng nextPosition, double bearing, boolean startDrawing, boolean animateToLocation) {
        CameraPosition cameraPosition;

        if (googleMap == null) {
            return;
        }

        if (locationMarker != null) {
            locationMarker.setPosition(nextPosition);
        }

        if (rotateMarker != null) {
            rotateMarker.setPosition(nextPosition);
        }

        if (mapMode != 2) {
            CameraPosition cameraPositionBefore = googleMap.getCameraPosition();

            // camera follows the current location.
            if (mapMode == 1) {
                // Mode 1 keeps the user's current zoom, bearing and tilt and changes only the
                // target.
                cameraPosition = new CameraPosition.Builder()
                        .target(nextPosition)
                        .zoom(cameraPositionBefore.zoom)
                        .bearing(cameraPositionBefore.bearing)
                        .tilt(cameraPositionBefore.tilt)
                        .build();
                // The camera animates only once it has changed at least once and the caller asks
                // for animation; otherwise it jumps.
                if (cameraMoved && animateToLocation) {
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }

        // trackOptions holds every point since startRecording, so adding it again puts a polyline
        // with the whole path so far on the map.
        if (trackOptions != null) {
            trackOptions.add(nextPosition);
            googleMap.addPolyline(trackOptions);
        }
    }

    /**
     * Handles a fix outside follow mode. It creates the markers on first use, then in any mode but
     * 2 resets zoom and bearing to the shared values with zero tilt.
     */
    private void updateCamera(com.google.android.gms.maps.model.LatLng nextPosition, boolean animateToLocation) {
        CameraPosition cameraPosition;

        if (googleMap == null) {
            return;
        }

        if (locationMarker == null) {
            locationMarker = createLocationMarker(nextPosition);
        } else {
            locationMarker.setPosition(nextPosition);
        }

        if (rotateMarker == null) {
            rotateMarker = createRotateMarker(nextPosition);
        } else {
            rotateMarker.setPosition(nextPosition);
        }

        if (mapMode != 2) {
            // With animation the camera keeps its current target and only zoom, bearing and tilt
            // change; without it the camera jumps onto the new position.
            if (animateToLocation) {
                CameraPosition cameraStatus;
                // get current camera status.
                cameraStatus = googleMap.getCameraPosition();
                cameraPosition = new CameraPosition.Builder()
                        .target(cameraStatus.target)
                        .zoom(MapWidget.zoom).bearing(MapWidget.bearing).tilt(0.0F)
                        .build();
            } else {
                cameraPosition = new CameraPosition.Builder()
                        .target(nextPosition)
                        .zoom(MapWidget.zoom).bearing(MapWidget.bearing).tilt(0.0F)
                        .build();
            }

            if (cameraMoved && animateToLocation) {
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    private Marker createRotateMarker(com.google.android.gms.maps.model.LatLng position) {
        if (googleMap == null || rotateIcon == null) {
            return null;
        }

        return googleMap.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(rotateIcon)).title("currentPosition"));
    }

    /**
     * Translucent blue from MapWidget.trackColor, 7 wide. createRouteOptions below is the red
     * variant, which startRecording uses for the live track.
     */
    private PolylineOptions createTrackOptions() {
        PolylineOptions trackOptions = new PolylineOptions();
        trackOptions.color(MapWidget.trackColor);
        trackOptions.width(7);
        return trackOptions;
    }


    private PolylineOptions createRouteOptions() {
        PolylineOptions trackOptions = new PolylineOptions();
        trackOptions.color(Color.RED);
        trackOptions.width(7);
        return trackOptions;
    }

    /**
     * Runs from onMapReady. It creates both markers and places the camera at position with zero
     * bearing, using tilt 10 in follow mode or 45 otherwise.
     */
    private void initCamera(com.google.android.gms.maps.model.LatLng position) {
        CameraPosition cameraPosition;

        if (googleMap == null) {
            return;
        }

        // create current position marker.
        locationMarker = createLocationMarker(position);
        rotateMarker = createRotateMarker(position);
        // Hidden because the map starts in mode 1, where the location marker is the visible one.
        rotateMarker.setVisible(false);

        if (followMode) {
            createTrackOptions();
            try {
                cameraPosition = new CameraPosition.Builder()
                        .target(position)
                        .zoom(MapWidget.zoom).bearing(0.0F)
                        .tilt(10.0F)
                        .build();
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
            } catch (Exception e) {
                Log.e("GoogleMapImpl", "couldn't create default camera position");
            }
        } else {
            cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(MapWidget.zoom).bearing(0.0F)
                    .tilt(45.0F).build();
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Used when switching to mode 1, with tilt 10 and the shared zoom and bearing.
     */
    private void animateToLocation(com.google.android.gms.maps.model.LatLng position) {

        if (googleMap == null) {
            return;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(MapWidget.zoom).bearing(MapWidget.bearing)
                .tilt(10.0F).build();
        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void startRecording(double latitude, double longitude) {
        if (googleMap != null) {
            // The recording flag lets refreshLocation redraw the start marker after it clears the
            // map.
            recording = true;
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(startIcon)));
            // In follow mode, a red polyline starting at this point becomes the live track that
            // updateMarkers extends.
            if (followMode) {
                trackOptions = createRouteOptions();
                trackOptions.add(new LatLng(latitude, longitude));
                googleMap.addPolyline(trackOptions);
            }
        }
    }

    @Override
    public void updatePosition(double latitude, double longitude, double bearing, boolean startDrawing, boolean animateToLocation) {
        // Stored even before the map is ready, so initCamera and later camera moves use the newest
        // fix.
        position = new com.google.android.gms.maps.model.LatLng(latitude, longitude);

        if (googleMap != null) {
            if (followMode) {
                updateMarkers(position, bearing, startDrawing, animateToLocation);
            } else {
                updateCamera(position, animateToLocation);
            }
        }
    }

    @Override
    public void addPointMarker(double latitude, double longitude, final Bitmap bitmap) {
        // Returns early when the map is not ready, when mapIcon was not loaded, or when no bitmap
        // is given; the marker itself shows the passed bitmap.
        if (googleMap == null || mapIcon == null || bitmap == null) {
            return;
        }

        googleMap.addMarker(new MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    }

    @Override
    public void setMapType(int mode) {
        if (googleMap != null) {
            // Values map as 0 normal, 1 satellite, 2 hybrid and 3 terrain; any other value leaves
            // the type unchanged.
            switch (mode) {
                case 0:
                    googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 3:
                    googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void refreshLocation(Location location) {
        if (googleMap != null) {
            // Removes every marker and polyline, including the live track and any drawn routes.
            googleMap.clear();
            // During a recording with a location given, the start marker is redrawn there; in
            // follow mode this also starts a new live track holding only that point. MapWidget
            // passes null on detach, so nothing extra is redrawn then.
            if (location != null && recording) {
                startRecording(location.getLatitude(), location.getLongitude());
            }
            // Both markers are created again, since clear() removed the previous ones.
            locationMarker = createLocationMarker(this.position);
            if (locationMarker != null) {
                locationMarker.setVisible(mapMode != 2);
            }
            rotateMarker = createRotateMarker(this.position);
            if (rotateMarker != null) {
                rotateMarker.setVisible(mapMode == 2);
            }
        }
    }

    @Override
    public void setReadyListener(MapLoadedListener listener) {
        this.readyListener = listener;
    }

    @Override
    public void setListener(MapViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void drawRoute(List<GpsRecord> records) {
        // Each record becomes one vertex of a red, 7-wide polyline, and an empty list draws
        // nothing.
        if (googleMap == null || records.isEmpty()) {
            return;
        }

        PolylineOptions routeOptions = new PolylineOptions();

        for (int index = 0; index < records.size(); index++) {
            GpsRecord record = records.get(index);
            routeOptions.add(new com.google.android.gms.maps.model.LatLng(record.getLatitude(), record.getLongitude()));
        }

        routeOptions.width(7);
        routeOptions.color(Color.RED);

        googleMap.addPolyline(routeOptions);
    }

    @Override
    public boolean isFollowMode() {
        return followMode;
    }

    @Override
    public void stopRecording(double latitude, double longitude) {
        if (googleMap != null) {
            recording = false;
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(endIcon)));
            if (followMode) {
                // Dropping the live track stops updateMarkers from extending it, while the line
                // already drawn stays on the map.
                trackOptions = null;
                createTrackOptions();
            }
        }
    }

    @Override
    public void setMyLocationType(int type) {
        // The type becomes mapMode. 2 shows the rotate marker and applies the shared bearing and
        // zoom at once, 1 shows the location marker and animates back to position, and 0 shows the
        // location marker and leaves the camera. Other values change nothing.
        switch (type) {
            case 2:
                if (locationMarker != null) {
                    locationMarker.setVisible(false);
                }

                if (rotateMarker != null) {
                    rotateMarker.setVisible(true);
                }

                // mapMode is set even when the map is not ready yet; the camera call then does
                // nothing.
                mapMode = 2;
                applyCamera(MapWidget.bearing, MapWidget.zoom);
                break;
            case 1:
                if (locationMarker != null) {
                    locationMarker.setVisible(true);
                }

                if (rotateMarker != null) {
                    rotateMarker.setVisible(false);
                }

                mapMode = 1;
                animateToLocation(this.position);
                break;
            case 0:
                if (locationMarker != null) {
                    locationMarker.setVisible(true);
                }

                if (rotateMarker != null) {
                    rotateMarker.setVisible(false);
                }

                mapMode = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public void drawTrack(List<Location> locations) {
        // Works like drawRoute but takes Location points and uses the translucent track color.
        if (googleMap == null || locations.isEmpty()) {
            return;
        }

        PolylineOptions trackOptions = new PolylineOptions();

        for (int index = 0; index < locations.size(); index++) {
            Location location = locations.get(index);
            trackOptions.add(new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()));
        }

        trackOptions.width(7);
        trackOptions.color(MapWidget.trackColor);

        googleMap.addPolyline(trackOptions);
    }

    @Override
    public void setBearing(int direction) {
        // Only mode 2 rotates the map. MapWidget.Builder calls this every 30 ms with a value
        // derived from the compass.
        if (mapMode == 2) {
            // Written to the shared static even before the map is ready, so later camera moves in
            // updateCamera and setMyLocationType use it.
            MapWidget.bearing = (float) direction;

            if (googleMap == null) {
                return;
            }

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(MapWidget.zoom)
                    .bearing(MapWidget.bearing)
                    .build();

            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Copies the camera's zoom and bearing into MapWidget's statics, so later recenters keep the
     * zoom the user chose, and enables animated moves.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        MapWidget.zoom = position.zoom;
        MapWidget.bearing = position.bearing;

        cameraMoved = true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (listener != null) {
            listener.onMapClicked();
        }
    }

    class MapReadyCallback implements OnMapReadyCallback {

        public MapReadyCallback(LatLng defaultPosition) {
            position = defaultPosition;
        }

        /**
         * Turns off the zoom buttons, compass and my-location button but keeps all gestures. It
         * places the camera, registers the camera-change and click listeners, and notifies
         * readyListener last so the listener sees a ready map.
         */
        @Override
        public void onMapReady(GoogleMap map) {
            googleMap = map;

            UiSettings settings = googleMap.getUiSettings();
            settings.setZoomControlsEnabled(false);
            settings.setCompassEnabled(false);
            settings.setMyLocationButtonEnabled(false);
            settings.setAllGesturesEnabled(true);
            initCamera(position);

            googleMap.setOnCameraChangeListener(GoogleMapProvider.this);
            googleMap.setOnMapClickListener(GoogleMapProvider.this);

            if (readyListener != null) {
                readyListener.onMapLoaded();
            }
        }
    }
}
