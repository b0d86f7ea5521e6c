/*
 * Callback fired when a route is saved, passing its points plus speed, distance and time.
 */
package com.alrivel.doweing.callback;

import com.zenlavik.fnmapkit.model.LatLng2;

import java.util.ArrayList;

public interface RouteSaveListener {

    /**
     * Called when track is saved.
     */
    void onRouteSaved(ArrayList<LatLng2> route, double speed, float distance, long time);
}
