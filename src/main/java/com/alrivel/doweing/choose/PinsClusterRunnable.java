/*
 * Filters a copy of the pin items on a worker thread, keeping the selected pin and the pins inside
 * the visible bounds, then posts PinsClusterDoneRunnable to the fragment's main-thread handler.
 */
package com.alrivel.doweing.choose;

import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;

class PinsClusterRunnable implements Runnable {

    final GroupMapFragment outer;
    /**
     * Copy handed over by refreshPinClusters and trimmed in place.
     */
    final ArrayList pins;
    final GroupMapItem selected;
    final LatLngBounds2 bounds;
    final GroupMapLayer layer;
    final boolean zoomedOut;

    PinsClusterRunnable(GroupMapFragment outer, ArrayList pins, GroupMapItem selectedItem, LatLngBounds2 bounds, GroupMapLayer pinClusterManager, boolean zoomedOut) {
        this.outer = outer;
        this.pins = pins;
        this.selected = selectedItem;
        this.bounds = bounds;
        this.layer = pinClusterManager;
        this.zoomedOut = zoomedOut;

    }

    @Override
    public void run() {
        Tracker.Event event = Tracker.newEvent();

        Thread thread = Thread.currentThread();
        String tag = GroupMapFragment.TAG;
        String message = null;

        // Keep only the selected pin and the pins inside the visible bounds.
        for (int i = 0; i < pins.size(); i++) {
            // An interrupted run stops and posts nothing, since a newer run replaces it.
            if (thread.isInterrupted()) {
                message = "pinsCluster stop";
                break;
            }

            GroupMapItem item = (GroupMapItem) pins.get(i);
            // The selected pin stays even off screen; stepping i back after a removal keeps the
            // next element from being skipped.
            if (!item.equals(selected) && !bounds.contains(item.getLatLng())) {
                pins.remove(i);
                i--;
            }

        }
        if (message == null) {
            outer.blinkHandler.post(new PinsClusterDoneRunnable(this));
            message = "pinsCluster process";
        }
        event.record(tag, message);
    }
}
