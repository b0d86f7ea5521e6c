package com.zenlavik.fnmapkit.gaode;

import android.util.Log;

import com.amap.api.maps.UiSettings;
import com.zenlavik.fnmapkit.MapUiSettings;

/**
 * GaodeUiSettings Class
 */
public class GaodeUiSettings extends MapUiSettings {

    /**
     * Log tag used only by the unsupported-toolbar warning.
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
    public void setToolbarsEnabled(boolean enabled) {
        //okay, gaode donot support toolbar
        if (enabled) {
            Log.w(TAG, "GaodeMap does not support toolbars.");
        }
    }

    @Override
    public void setTiltEnabled(boolean enabled) {
        // Only the tilt gesture is toggled here, not other tilt behaviour.
        uiSettings.setTiltGesturesEnabled(enabled);
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) {
        uiSettings.setZoomControlsEnabled(enabled);
    }
}
