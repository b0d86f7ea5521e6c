/*
 * Runs after NewVideoTask has finished. It records the tracker event with the point id and the
 * stored VideoItem, then calls the listener with a null error, the point and that video.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class NewVideoNotify implements Runnable {
    final NewVideoTask task;
    final Tracker.Event event;
    /**
     * The VideoItem NewVideoTask ended with, which may be null.
     */
    final VideoItem video;

    NewVideoNotify(NewVideoTask task, Tracker.Event event, VideoItem video) {
        this.task = task;
        this.event = event;
        this.video = video;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "newPointVideo: pointId: " + task.callback.pointId + ", video: " + String.valueOf(video));

        task.callback.listener.onDataReady(null, task.callback.point, video);
    }
}
