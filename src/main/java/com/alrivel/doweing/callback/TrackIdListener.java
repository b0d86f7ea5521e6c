/*
 * Callback set for a changed list of track ids, a changed id-to-record map, and removed ids.
 */
package com.alrivel.doweing.callback;

import com.alrivel.doweing.model.TrackRecord;

import java.util.ArrayList;
import java.util.HashMap;

public interface TrackIdListener {
    void onTrackIdsChanged(ArrayList<Long> trackIds);
    void onTrackMapChanged(HashMap<Long, TrackRecord> trackMap);
    void onTrackIdsRemoved(ArrayList<Long> removedTrackIds);
}
