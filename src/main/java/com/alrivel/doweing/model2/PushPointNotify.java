/*
 * Runs after PushPointTask. It records the tracker event, then hands the listener the caller's
 * PointModel, now updated from the server's answer, with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class PushPointNotify implements Runnable {
    final PushPointTask task;
    final Tracker.Event event;

    PushPointNotify(PushPointTask task, Tracker.Event event) {
        this.task = task;
        this.event = event;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "pushPoint: point: " + String.valueOf(task.callback.point));

        task.callback.listener.onDataReady(null, task.callback.point);
    }
}
