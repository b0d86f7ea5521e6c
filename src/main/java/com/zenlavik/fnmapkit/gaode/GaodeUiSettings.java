/*
 * Passes each MapUiSettings switch to the wrapped AMap UiSettings with one matching SDK call,
 * covering gestures, zoom controls, the compass and the location button. The toolbar setting is
 * the one exception: it has no SDK call here and can at most write a warning to the log.
 */
package com.zenlavik.fnmapkit.gaode;

import android.util.Log;

import com.amap.api.maps.UiSettings;
import com.zenlavik.fnmapkit.MapUiSettings;

/**
 * GaodeUiSettings Class
 */
public class GaodeUiSettings extends MapUiSettings {

    /**
     * Log tag for the warning written by setMapToolbarEnabled.
     */
    private static final String TAG = "f";
    private UiSettings uiSettings;

    /**
     * Instantiates a new GaodeMap ui settings.
     *
     * @param uiSettings the ui settings
     */
    GaodeUiSettings(UiSettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    @Override
    public void setAllGesturesEnabled(boolean enabled) {
        uiSettings.setAllGesturesEnabled(enabled);
    }

    @Override
    public void setMapToolbarEnabled(boolean enabled) {
        //okay, gaode donot support toolbar
        if (enabled) {
            // Only a request to enable logs the warning. False is accepted silently, and neither
            // value reaches the wrapped UiSettings.
            Log.w(TAG, "GaodeMap does not support toolbars.");
        }
    }

    @Override
    public void setTiltGesturesEnabled(boolean enabled) {
        uiSettings.setTiltGesturesEnabled(enabled);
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
    public void setMyLocationButtonEnabled(boolean enabled) {
        uiSettings.setMyLocationButtonEnabled(enabled);
    }
}
