/*
 * Stores the AudioRecord from the create request on the worker thread, then posts NewAudioNotify.
 */
package com.alrivel.doweing.model2;

import app.api.model.AudioRecord;
import com.alrivel.doweing.util.Tracker;

class NewAudioTask extends RealmThreadTask {
    final NewAudioCallback callback;
    final AudioRecord record;

    NewAudioTask(NewAudioCallback callback, AudioRecord record) {
        super();
        this.callback = callback;
        this.record = record;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        boolean status;
        // If an audio with record.id is already stored, updateFromSocial decides status. Otherwise
        // fromSocialAudio builds one, and status is true only if it returned non-null.
        AudioItem audio = AudioItem.findById(record.id);
        if (audio != null) {
            status = audio.updateFromSocial(record, callback.point);
        }
        else {
            audio = AudioItem.fromSocialAudio(record, callback.point);
            status = audio != null;
        }

        if (status) {
            syncImmediately();
            callback.point.refresh();
        }

        // Posted even when status is false, so the listener can get a null error with a null
        // audio.
        post(new NewAudioNotify(this, event, audio));
    }
}
