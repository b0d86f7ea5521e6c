/*
 * Handles the answer to a point update. On success PushPointTask applies the returned point to the
 * given PointModel on a RealmWorkerThread. On failure the listener is told at once.
 */
package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.api.model.ApiError;
import app.api.model.Point2;
import com.alrivel.doweing.data.callback.LinkCallback;

final class PushPointCallback implements PointApi.UpdatePointCallback {
    final PointModel point;
    final LinkCallback listener;

    PushPointCallback(PointModel point, LinkCallback listener) {
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Point2 remotePoint, ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new PushPointTask(this, remotePoint)).start();
        }
        else {
            // On failure the local point keeps its old values, and the listener gets the converted
            // error with a null point.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
        }
    }
}
