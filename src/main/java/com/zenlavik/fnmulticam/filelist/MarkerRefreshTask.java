package com.zenlavik.fnmulticam.filelist;

import java.util.ArrayList;

/**
 *
 *
 * Task used to add the markers and the track to the map
 */

class MarkerRefreshTask implements Runnable {

    final ArrayList items;
    final MarkerFilterTask task;

    MarkerRefreshTask(MarkerFilterTask filterTask, ArrayList arrayList) {

        this.task = filterTask;
        this.items = arrayList;

    }

    @Override
    public void run() {
        // Replaces all markers first, then draws the track; an empty or null track draws no path.
        task.mapView.setupMapMarkers(items);

        if (task.track != null
                && task.track.size() != 0) {
            task.mapView.setTrackPoints(task.track);
        }

    }
}
