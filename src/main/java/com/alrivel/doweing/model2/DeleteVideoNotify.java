/*
 * Runs after DeleteVideoTask has finished. It records the tracker event begun by that task, then
 * tells the listener of success with a null error, the point and the deleted video.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeleteVideoNotify implements Runnable {
    final DeleteVideoTask task;
    final Tracker.Event event;

    DeleteVideoNotify(DeleteVideoTask task, Tracker.Event event) {
        this.task = task;
        this.event = event;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "deleteVideo: video: " + String.valueOf(task.callback.video));

        task.callback.listener.onDataReady(null, task.callback.point, task.callback.video);
    }
}
