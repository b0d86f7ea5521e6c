/*
 * Runs after NewPictureTask has finished. It records the tracker event with the point id and the
 * local Picture, then calls the listener with a null error, the point and that picture.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class NewPictureNotify implements Runnable {
    final NewPictureTask task;
    final Tracker.Event event;
    /**
     * The local model Picture, not the API's Picture type, and possibly null.
     */
    final Picture picture;

    NewPictureNotify(NewPictureTask task, Tracker.Event event, Picture picture) {
        this.task = task;
        this.event = event;
        this.picture = picture;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "newPointPicture: pointId: " + task.callback.pointId + ", picture: " + String.valueOf(picture));

        task.callback.listener.onDataReady(null, task.callback.point, picture);
    }
}
