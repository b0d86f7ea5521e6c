/*
 * Applies a pin filtering result on the main thread, replacing the pin layer's items with the
 * filtered list and re-clustering.
 */
package com.alrivel.doweing.choose;

import com.alrivel.doweing.util.Tracker;

class PinsClusterDoneRunnable implements Runnable {

    final PinsClusterRunnable owner;

    PinsClusterDoneRunnable(PinsClusterRunnable self) {
        this.owner = self;
    }

    @Override
    public void run() {
        Tracker.Event event = Tracker.newEvent();

        PinsClusterRunnable owner = this.owner;

        // Cluster only when zoomed out and there are many pins.
        owner.layer.setClusteringEnabled(owner.zoomedOut && owner.pins.size() > 50);

        // Clearing first drops pins that left the visible bounds.
        owner.layer.clearItems();
        owner.layer.addItems(owner.pins);
        owner.layer.cluster();

        event.record(GroupMapFragment.TAG, "pinsCluster");
    }
}
