/*
 * Filters map items down to those inside the given bounds, always keeping the selected item, then
 * posts PinsClusterDone through blinkHandler to draw them. The items list is edited in place and
 * is the same list PinsClusterDone draws. The thread's interrupt flag is checked before each item
 * so an interrupt ends the pass early.
 */
package com.alrivel.doweing.group.map;

import com.zenlavik.fnmapkit.model.LatLngBounds2;

import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;

class PinsClusterFilter implements Runnable {
    final GroupMapFragment fragment;
    final ArrayList items;
    final GroupMapItem selected;
    final LatLngBounds2 bounds;
    final GroupMapLayer layer;
    final boolean clusterEnabled;

    PinsClusterFilter(GroupMapFragment fragment, ArrayList items, GroupMapItem selected, LatLngBounds2 bounds, GroupMapLayer layer, boolean clusterEnabled) {
        this.fragment = fragment;
        this.items = items;
        this.selected = selected;
        this.bounds = bounds;
        this.layer = layer;
        this.clusterEnabled = clusterEnabled;
    }

    @Override
    public void run() {
        Tracker.Event timer = Tracker.newEvent();

        Thread thread = Thread.currentThread();
        for (int i = 0; i < items.size(); i++) {
            // On interrupt the method returns before posting, so the layer is not redrawn and
            // items stays partly filtered.
            if (thread.isInterrupted()) {
                timer.record(GroupMapFragment.TAG, "pinsCluster stop");
                return;
            }
            GroupMapItem mapItem = (GroupMapItem) items.get(i);
            if (!mapItem.equals(selected) && !bounds.contains(mapItem.getLatLng())) {
                // Decrementing i makes the item that shifts into index i get checked next. For
                // example, with [A, B, C] and B out of bounds, B is removed at i = 1 and C is then
                // checked at i = 1.
                items.remove(i);
                i--;
            }
        }
        fragment.blinkHandler.post(new PinsClusterDone(this));

        timer.record(GroupMapFragment.TAG, "pinsCluster process");
    }
}
