/*
 * Rebuilds the cluster layer from the filtered task list, adds the fragment's pinAdapterB when
 * present, then reclusters.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.Tracker;

class ClusterUpdateRunnable implements Runnable {

    final ClusterFilterTask task;

    ClusterUpdateRunnable(ClusterFilterTask task) {
        this.task = task;
    }

    @Override
    public void run() {

        Tracker.Event event = Tracker.newEvent();

        // Clustering needs both the task flag and more than 50 items: 50 items leave it off, and
        // 51 turn it on.
        task.layer.setClusteringEnabled(task.enabled && task.items.size() > 50);
        task.layer.clear();
        task.layer.addItems(task.items);
        if (task.fragment.pinAdapterB != null) {
            task.layer.addItem(task.fragment.pinAdapterB);
        }
        task.layer.cluster();
        event.record(GroupMapFragment.TAG, "pinsCluster");
    }
}
