/*
 * Runs after DeleteAudioTask's store work. It records the tracker event begun by that task, then
 * reports success to the listener with a null error, the point and the deleted audio.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeleteAudioNotify implements Runnable {
    final DeleteAudioTask task;
    final Tracker.Event event;

    DeleteAudioNotify(DeleteAudioTask task, Tracker.Event event) {
        this.task = task;
        this.event = event;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "deleteAudio: audio: " + String.valueOf(task.callback.audio));

        task.callback.listener.onDataReady(null, task.callback.point, task.callback.audio);
    }
}
