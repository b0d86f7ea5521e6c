package com.zenlavik.fnmulticam.map;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import app.map.LocationListener2;
import app.data.GpsRecord;

/** Provide interface that supply {@link Location}s among app */
public interface TrackProvider {

    /**
     * Query recorded track data.
     */
    ArrayList<GpsRecord> queryTrack(String absExternal, long startSec, long endSec, boolean isPIP);

    /**
     * Start location tracking.
     */
    void startTracking();

    /**
     * Set listener to get {@link GpsRecord} instance.
     */
    void setListener(LocationListener2 listener);

    /**
     * Return all queued locations.
     *
     * @return copy of the location list
     */
    List<Location> getTrack();

    /**
     * Return last location of tracks.
     *
     * @return instance of {@link Location}
     */
    Location getLastLocation();
}
