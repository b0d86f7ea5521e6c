package com.alrivel.doweing.callback;

import com.alrivel.doweing.model2.GeoLocation;

/**
 * Receives elapsed time ticks and each new position with its accuracy.
 */
public interface TrackListener {
    /**
     * Called when track updated.
     */
    void onTimeUpdated(long timeSeconds);

    /**
     * Called when location changed.
     */
    void onPointUpdated(GeoLocation geoLocation, float accuracy, long timeSeconds);
}
