/*
 * Handles the server's answer to a picture delete. On success it starts a RealmWorkerThread
 * running DeletePictureTask, which reads the picture, point and listener held here, as does
 * DeletePictureNotify. On failure it reports straight to the listener.
 */
package com.alrivel.doweing.model2;

import app.api.Pictures;
import app.api.model.ApiError;
import app.api.model.JsonResult;
import com.alrivel.doweing.data.callback.LinkRecordNotifier;

final class DeletePictureCallback implements Pictures.DeletePictureCallback {
    final Picture picture;
    final PointModel point;
    final LinkRecordNotifier listener;

    DeletePictureCallback(Picture picture, PointModel point, LinkRecordNotifier listener) {
        this.picture = picture;
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, JsonResult result, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new DeletePictureTask(this)).start();
        }
        else {
            // On failure no worker starts and nothing local changes; the listener gets the
            // converted error, the point and a null picture.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
