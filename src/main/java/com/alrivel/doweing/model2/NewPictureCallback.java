/*
 * Handles the server's answer to a picture upload. On success the returned app.api.model.Picture
 * and this callback go to a NewPictureTask on a RealmWorkerThread. On failure the listener is told
 * at once.
 */
package com.alrivel.doweing.model2;

import app.api.Pictures;
import app.api.model.ApiError;
import com.alrivel.doweing.data.callback.LinkRecordConsumer;

final class NewPictureCallback implements Pictures.CreatePictureCallback {
    final PointModel point;
    final long pointId;
    final LinkRecordConsumer listener;


    NewPictureCallback(PointModel point, long pointId, LinkRecordConsumer listener) {
        this.point = point;
        this.pointId = pointId;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final app.api.model.Picture remotePicture, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new NewPictureTask(this, remotePicture)).start();
        }
        else {
            // On failure nothing is stored; the listener gets the converted error, the point and a
            // null picture.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
