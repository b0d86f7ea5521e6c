/*
 * Runs after PullPointTask. It records the tracker event, then hands the listener the same
 * PointModel the caller passed, now updated, with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class PullPointNotify implements Runnable {
    final PullPointTask task;
    final Tracker.Event event;

    PullPointNotify(PullPointTask task, Tracker.Event event) {
        this.task = task;
        this.event = event;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "pullPoint: point: " + String.valueOf(task.callback.point));

        task.callback.listener.onDataReady(null, task.callback.point);
    }
}
