/*
 * Handles the server's answer to a video upload. On success the returned Attachment and this
 * callback go to a NewVideoTask on a RealmWorkerThread. On failure the listener is told at once.
 */
package com.alrivel.doweing.model2;

import app.api.VideoRequests;
import app.api.model.ApiError;
import app.api.model.Attachment;
import com.alrivel.doweing.data.callback.LinkParamConsumer;

final class NewVideoCallback implements VideoRequests.VideoCreateCallback {

    final PointModel point;
    final long pointId;
    final LinkParamConsumer listener;


    NewVideoCallback(PointModel point, long pointId, LinkParamConsumer listener) {
        this.point = point;
        this.pointId = pointId;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Attachment attachment, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new NewVideoTask(this, attachment)).start();
        }
        else {
            // On failure nothing is stored; the listener gets the converted error, the point and a
            // null video.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
