// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services maps (not served here).
package com.google.android.gms.maps;

/** Flags of the map's own controls and gestures. */
public final class UiSettings {
    /**
     * These flags are only stored and change no control or gesture, unlike the Maps SDK, where
     * each setter changes the map.
     */
    private boolean zoomControls, compass = true, myLocationButton = true, mapToolbar = true;
    private boolean scroll = true, zoom = true, tilt = true, rotate = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tilt = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = tilt = rotate = enabled;
    }
}
