/*
 * Filters map items before they are shown. run removes from the given list, in place, every item
 * that is neither the selected item nor inside the bounds. It then posts a PinsClusterUiUpdate on
 * the fragment's blinkHandler, which loads the shortened list into the layer.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;

class PinsClusterTask implements Runnable {
    final GroupMapFragment outer;
    /**
     * Raw list of GroupMapItem. It is shared with the caller and shortened in place by run.
     */
    final ArrayList items;
    final GroupMapItem selected;
    final LatLngBounds2 bounds;
    final GroupMapLayer layer;
    final boolean clusteringEnabled;

    PinsClusterTask(GroupMapFragment outer, ArrayList items, GroupMapItem selected, LatLngBounds2 bounds, GroupMapLayer layer, boolean clusteringEnabled) {
        this.outer = outer;
        this.items = items;
        this.selected = selected;
        this.bounds = bounds;
        this.layer = layer;
        this.clusteringEnabled = clusteringEnabled;
    }

    @Override
    public void run() {
        Tracker.Event log = Tracker.newEvent();
        Thread t = Thread.currentThread();
        for (int i = 0; i < items.size(); i++) {
            // When the thread is interrupted, run returns before posting. The layer keeps its
            // previous items, and the list may be left partly filtered.
            if (t.isInterrupted()) {
                log.record(GroupMapFragment.TAG, "pinsCluster stop");
                return;
            }
            GroupMapItem item = (GroupMapItem) items.get(i);
            // keep only the selected item and items inside the bounds
            if (!item.equals(selected) && !bounds.contains(item.getLatLng())) {
                items.remove(i);
                // The index steps back after a removal so that the element shifted into slot i is
                // checked next. For example, with five items, removing index 2 moves the old index
                // 3 to 2, which the next pass reads.
                i--;
            }
        }

        outer.blinkHandler.post(new PinsClusterUiUpdate(this));
        log.record(GroupMapFragment.TAG, "pinsCluster process");
    }
}
