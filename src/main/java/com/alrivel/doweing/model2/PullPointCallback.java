/*
 * Handles the answer to a point fetch made with an existing PointModel. On success PullPointTask
 * applies the returned point to that model on a RealmWorkerThread. On failure the listener is told
 * at once.
 */
package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.api.model.ApiError;
import app.api.model.Point2;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;

final class PullPointCallback implements PointApi.GetPointCallback {
    final PointModel point;
    final LinkSimpleConsumer listener;

    PullPointCallback(PointModel point, LinkSimpleConsumer listener) {
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Point2 remotePoint, ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new PullPointTask(this, remotePoint)).start();
        }
        else {
            // On failure the given point is untouched, and the listener gets the converted error
            // with a null point.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), null);
        }
    }
}
