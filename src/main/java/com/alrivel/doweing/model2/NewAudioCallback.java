/*
 * Handles the server's answer to an audio upload. On success the returned AudioRecord and this
 * callback go to a NewAudioTask on a RealmWorkerThread. On failure the listener is told at once.
 */
package com.alrivel.doweing.model2;

import app.api.AudioApi;
import app.api.model.ApiError;
import app.api.model.AudioRecord;
import com.alrivel.doweing.data.callback.LinkConsumer;

final class NewAudioCallback implements AudioApi.CreateAudioCallback {

    final PointModel point;
    final long pointId;
    final LinkConsumer listener;

    NewAudioCallback(PointModel point, long pointId, LinkConsumer listener) {
        this.point = point;
        this.pointId = pointId;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final AudioRecord record, final ApiError error) {
        if (succeeded) {
            // pointId is kept only for the tracker record in NewAudioNotify; it was read from
            // point.getId() before the request.
            new RealmWorkerThread(new NewAudioTask(this, record)).start();
        }
        else {
            // On failure nothing is stored; the listener gets the converted error, the point and a
            // null audio.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
