package com.zenlavik.fnmapkit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.GroundOverlayConfig;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MapOverlay;
import com.zenlavik.fnmapkit.model.MapPolyline;
import com.zenlavik.fnmapkit.model.MarkerConfig;
import com.zenlavik.fnmapkit.model.PolylineOptions2;

/**
 * Map provider, 地图提供者
 */
public abstract class MapProvider {

    /**
     * Initial map container
     */
    protected abstract void initialize(Context context, FrameLayout container, Bundle savedInstanceState);

    /**
     * Called by FNMapView after initialize, forwarding the host's lifecycle.
     */
    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void onDestroy();

    /**
     * Add the small icon
     */
    public abstract MapMarker addMarker(MarkerConfig configure);

    /**
     * Add the ground overlay.
     */
    public abstract MapOverlay addGroundOverlay(GroundOverlayConfig configure);

    /**
     * Add the polyline.
     */
    public abstract MapPolyline addPolyline(PolylineOptions2 options);

    /**
     * Map type
     */
    public abstract void setMapType(int type);

    /**
     * Set the camera state.
     */
    public abstract void moveCamera(CameraUpdateBuilder update);

    /**
     * Update the camera.
     */
    public abstract void animateCamera(CameraUpdateBuilder update, final CancelableCallback callback);

    public abstract void animateCamera(CameraUpdateBuilder update);

    /**
     * Update the camera: the same instant move as moveCamera.
     */
    public void updateCamera(CameraUpdateBuilder update) {
        moveCamera(update);
    }

    /**
     * Set on map loaded listener.
     */
    protected abstract void setOnMapLoadedListener(MapReadyCallback listener);
    /**
     * Public overload for a plain load listener.
     */
    public abstract void setOnMapLoadedListener(OnMapLoadedListener listener);

    /**
     * Set map click listener.
     */
    public abstract void setOnMapClickListener(OnMapClickListener listener);

    /**
     * Set on map long click listener.
     */
    public abstract void setOnMapLongClickListener(OnMapLongClickListener listener);

    /**
     * Set camera idle listener.
     */
    public abstract void setOnCameraIdleListener(OnCameraIdleListener listener);

    /**
     * Set the camera move listener.
     */
    public abstract void setOnCameraMoveListener(OnCameraMoveListener listener);

    /**
     * Set the camera move started listener.
     */
    public abstract void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener);

    /**
     * Set marker click listener.
     */
    public abstract void setOnMarkerClickListener(OnMarkerClickListener listener);

    /**
     * Set the information adapter.
     */
    public abstract void setInfoWindowAdapter(InfoWindowAdapter adapter);

    /**
     * Clear the map.
     */
    public abstract void clear();

    /**
     * Turn on the current location.
     */
    public abstract void setMyLocationEnabled(boolean enable);

    /**
     * Follow the device heading: with keepBearing from the camera's current bearing, else from 0.
     */
    public abstract void setGesturesEnabled(boolean enable, boolean keepBearing);

    /**
     * Return if the map follows the heading.
     */
    public abstract boolean isBearingLocked();

    /**
     * Get the camera state.
     */
    public abstract CameraState getCameraPosition();

    /**
     * Get the map settings.
     */
    public abstract MapUiSettings getUiSettings();

    /**
     * Get the map projection.
     */
    public abstract MapProjection getProjection();

    public interface InfoWindowAdapter {
        View getInfoWindow(MapMarker marker);
    }

    public interface OnGestureListener {
    }

    public interface OnMapTouchListener {
    }

    public interface OnMapChangeListener {
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng2 latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng2 latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    /**
     * reason is whatever the provider reports for the start of the move.
     */
    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        /**
         * The return value is passed back to the provider's marker click handling.
         */
        boolean onMarkerClick(MapMarker marker);
    }
}
