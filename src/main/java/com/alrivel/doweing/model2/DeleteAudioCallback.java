/*
 * Handles the server's answer to an audio delete. On success it starts a RealmWorkerThread running
 * DeleteAudioTask, which reads this callback's fields, as does DeleteAudioNotify. On failure it
 * reports straight to the listener.
 */
package com.alrivel.doweing.model2;

import app.api.AudioApi;
import app.api.model.ApiError;
import app.api.model.JsonResult;
import com.alrivel.doweing.data.callback.LinkAttachmentEventConsumer;

final class DeleteAudioCallback implements AudioApi.DeleteAudioCallback {
    final AudioItem audio;
    final PointModel point;
    final LinkAttachmentEventConsumer listener;

    DeleteAudioCallback(AudioItem audio, PointModel point, LinkAttachmentEventConsumer listener) {
        this.audio = audio;
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, JsonResult result, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new DeleteAudioTask(this)).start();
        }
        else {
            // On failure no worker starts and the store is untouched; the listener gets the
            // converted error, the point and a null audio.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
