/*
 * Events the tracking service reports to its single registered callback: duration in milliseconds
 * (-1 on reset), sampled points, periodic ticks, and a reloaded track.
 */
package com.alrivel.doweing.gps;

import android.location.Location;

import com.zenlavik.fnmapkit.model.LatLng2;

import java.util.ArrayList;

public interface TrackingCallback {
    void onDurationChanged(long secondsDuration);

    void onLocationUpdated(Location newLocation, float distance, long elapsed);

    void onTrackTick(Location location, boolean update);

    void onTrackLoaded(ArrayList<LatLng2> points, double currentSpeed, float totalDistance, long secondsDuration);
}
