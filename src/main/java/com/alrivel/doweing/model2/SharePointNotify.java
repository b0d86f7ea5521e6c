/*
 * Runs after SharePointTask. It records the tracker event with both ids and the stored point, then
 * calls the listener with a null error, the group and that point.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class SharePointNotify implements Runnable {
    final SharePointTask task;
    final Tracker.Event event;
    /**
     * The local point matching the id in the server's answer, which need not be the point that was
     * shared.
     */
    final PointModel newPoint;

    SharePointNotify(SharePointTask task, Tracker.Event event, PointModel newPoint) {
        this.task = task;
        this.event = event;
        this.newPoint = newPoint;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "sharePoint: pointId: " + task.callback.pointId + ", groupId: " + task.callback.groupId + ", newPoint: " + String.valueOf(newPoint));

        task.callback.listener.onDataReady(null, task.callback.group, newPoint);
    }
}
