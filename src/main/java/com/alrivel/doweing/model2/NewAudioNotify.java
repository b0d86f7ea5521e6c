/*
 * Runs after NewAudioTask. It records the tracker event with the point id and the stored audio,
 * then calls the listener with a null error.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class NewAudioNotify implements Runnable {
    final NewAudioTask task;
    final Tracker.Event event;
    /**
     * The item NewAudioTask ended with, which can be null when building it failed.
     */
    final AudioItem audio;

    NewAudioNotify(NewAudioTask task, Tracker.Event event, AudioItem audio) {
        this.task = task;
        this.event = event;
        this.audio = audio;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "newPointAudio: pointId: " + task.callback.pointId + ", audio: " + String.valueOf(audio));

        task.callback.listener.onDataReady(null, task.callback.point, audio);
    }
}
