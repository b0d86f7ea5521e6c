/*
 * Runs after DeletePictureTask has finished. It records the tracker event begun by that task, then
 * tells the listener of success with a null error, the point and the deleted picture.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeletePictureNotify implements Runnable {
    final DeletePictureTask task;
    final Tracker.Event event;

    DeletePictureNotify(DeletePictureTask task, Tracker.Event event) {
        this.task = task;
        this.event = event;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "deletePicture: picture: " + String.valueOf(task.callback.picture));

        task.callback.listener.onDataReady(null, task.callback.point, task.callback.picture);
    }
}
