/*
 * Trims a list of map items to those inside the given bounds, then posts ClusterUpdateRunnable
 * through the fragment's blinkHandler to reload the layer. The list is changed in place, so the
 * caller's list and the one the update reads are the same object.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.util.Tracker;
import com.zenlavik.fnmapkit.model.LatLngBounds2;

import java.util.ArrayList;

/**
 * Filter cluster task
 */
class ClusterFilterTask implements Runnable {

    final GroupMapFragment fragment;
    final ArrayList items;
    final GroupMapItem item;
    final LatLngBounds2 bounds;
    final GroupMapLayer layer;
    final boolean enabled;

    ClusterFilterTask(GroupMapFragment fragment, ArrayList items, GroupMapItem item, LatLngBounds2 bounds, GroupMapLayer layer, boolean enabled) {
        this.fragment = fragment;
        this.items = items;
        this.item = item;
        this.bounds = bounds;
        this.layer = layer;
        this.enabled = enabled;
    }

    @Override
    public void run() {

        Tracker.Event event = Tracker.newEvent();

        boolean run = true;
        Thread thread = Thread.currentThread();

        // Drop every item outside the bounds, except the given item itself
        for (int i = 0; i < items.size(); i++) {
            // An interrupt stops the pass early. The partly filtered list is then never posted,
            // and only a stop event is recorded.
            if (thread.isInterrupted()) {
                run = false;
                break;
            }

            GroupMapItem current = (GroupMapItem) items.get(i);
            if (!current.equals(item) && !bounds.contains(current.getLatLng())) {
                items.remove(i);
                // Stepping i back means the next element, which has shifted into slot i, is not
                // skipped.
                i--;
            }
        }

        if (run) {
            fragment.blinkHandler.post(new ClusterUpdateRunnable(this));
            event.record(GroupMapFragment.TAG, "pinsCluster process");
        } else {
            event.record(GroupMapFragment.TAG, "pinsCluster stop");
        }
    }
}
