/*
 * Handles the server's answer to a point delete. On success it starts a RealmWorkerThread running
 * DeletePointTask with this callback. On failure it calls the listener directly.
 */
package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.api.model.ApiError;
import app.api.model.JsonResult;
import com.alrivel.doweing.data.callback.LinkNotifier;

final class DeletePointCallback implements PointApi.DeletePointCallback {
    final PointModel point;
    final LinkNotifier listener;

    DeletePointCallback(PointModel point, LinkNotifier listener) {
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, JsonResult result, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new DeletePointTask(this)).start();
        }
        else {
            // On failure the listener gets the converted error and a null point, and the local
            // point is left as it is.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
        }
    }
}
