/*
 * Runs after DeletePointTask. It records the tracker event started in that task, then gives the
 * listener a null error and the same PointModel that was deleted.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeletePointNotify implements Runnable {
    final DeletePointTask task;
    final Tracker.Event event;

    DeletePointNotify(DeletePointTask task, Tracker.Event event) {
        this.task = task;
        this.event = event;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "deletePoint: point: " + String.valueOf(task.callback.point));

        task.callback.listener.onDataReady(null, task.callback.point);
    }
}
