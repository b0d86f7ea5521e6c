/*
 * Deletes the audio from the local store on the worker thread, then posts DeleteAudioNotify with
 * the event created before the delete.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeleteAudioTask extends RealmThreadTask {
    final DeleteAudioCallback callback;

    DeleteAudioTask(DeleteAudioCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // The notify is posted even when delete() returns false, so the listener still sees a null
        // error.
        if (callback.audio.delete()) {
            syncImmediately();
            callback.point.refresh();
        }

        post(new DeleteAudioNotify(this, event));
    }
}
