/*
 * Callback for an updated route, passing its points plus speed, distance and time.
 */
package com.alrivel.doweing.callback;

import com.zenlavik.fnmapkit.model.LatLng2;

import java.util.ArrayList;

public interface RouteListener {

    /**
     * Called when track updated.
     */
    void onRouteUpdated(ArrayList<LatLng2> route, double speed, float distance, long time);
}
