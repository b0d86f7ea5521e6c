/*
 * Forwards each switch for map controls and gestures straight to the Google Maps UiSettings it
 * wraps. It keeps no state of its own, so every call takes effect on the Google object at once.
 */
package com.zenlavik.fnmapkit.google;

import com.google.android.gms.maps.UiSettings;
import com.zenlavik.fnmapkit.MapUiSettings;

/**
 * GoogleUiSettings Class
 */
public class GoogleUiSettings extends MapUiSettings {

    private UiSettings uiSettings;

    GoogleUiSettings(UiSettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) {
        uiSettings.setZoomControlsEnabled(enabled);
    }

    @Override
    public void setCompassEnabled(boolean enabled) {
        uiSettings.setCompassEnabled(enabled);
    }

    @Override
    public void setScrollGesturesEnabled(boolean enabled) {
        uiSettings.setScrollGesturesEnabled(enabled);
    }

    @Override
    public void setRotateGesturesEnabled(boolean enabled) {
        uiSettings.setRotateGesturesEnabled(enabled);
    }

    @Override
    public void setZoomGesturesEnabled(boolean enabled) {
        uiSettings.setZoomGesturesEnabled(enabled);
    }

    @Override
    public void setTiltGesturesEnabled(boolean enabled) {
        uiSettings.setTiltGesturesEnabled(enabled);
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        // Google applies this to every gesture at once. A single gesture setter called afterwards
        // overrides it for that gesture, so the order of calls decides the final state.
        uiSettings.setAllGesturesEnabled(enabled);
    }

    @Override
    public void setMyLocationButtonEnabled(boolean enabled) {
        uiSettings.setMyLocationButtonEnabled(enabled);
    }

    @Override
    public void setMapToolbarEnabled(boolean enabled) {
        uiSettings.setMapToolbarEnabled(enabled);
    }
}
