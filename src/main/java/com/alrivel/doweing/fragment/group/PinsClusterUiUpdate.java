/*
 * Puts the filtered items from PinsClusterTask into the layer: they replace its contents, the
 * fragment's pinAdapterB is added when it is not null, and the layer is then clustered.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.Tracker;

class PinsClusterUiUpdate implements Runnable {
    final PinsClusterTask task;

    PinsClusterUiUpdate(PinsClusterTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Tracker.Event log = Tracker.newEvent();
        // Clustering is on only when it is allowed and more than 50 filtered items remain, not
        // counting pinAdapterB. With clustering allowed, 51 items turn it on and 50 leave it off.
        task.layer.setClusteringEnabled(task.clusteringEnabled && task.items.size() > 50);
        task.layer.clearItems();
        task.layer.addItems(task.items);
        if (task.outer.pinAdapterB != null) {
            task.layer.addItem(task.outer.pinAdapterB);
        }
        task.layer.cluster();
        log.record(GroupMapFragment.TAG, "pinsCluster");
    }
}
