/*
 * Draws the items left by PinsClusterFilter: it clears the layer, rebuilds clusters, adds media
 * when an adapter exists, and redraws.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.util.Tracker;

class PinsClusterDone implements Runnable {
    final PinsClusterFilter filter;

    PinsClusterDone(PinsClusterFilter filter) {
        this.filter = filter;
    }

    @Override
    public void run() {
        Tracker.Event timer = Tracker.newEvent();
        // Clustering is on only when enabled and more than 50 items remain, so 50 items draw
        // unclustered and 51 cluster.
        filter.layer.setClusteringEnabled(filter.clusterEnabled && filter.items.size() > 50);
        filter.layer.clear();
        filter.layer.refreshCluster(filter.items);
        if (filter.fragment.mediaAdapter != null)
            filter.layer.refreshMedia(filter.fragment.mediaAdapter);
        filter.layer.redraw();
        timer.record(GroupMapFragment.TAG, "pinsCluster");
    }
}
