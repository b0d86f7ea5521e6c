package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.social.client.api.model.ApiError;
import app.social.client.api.model.Point;
import com.alrivel.doweing.model2.LinkSimpleConsumer;
import com.alrivel.doweing.error.AppError;

/**
 * Handles the reply for pullPoint(PointModel). Failure passes only the error, without the held
 * point.
 */
final class PullPointCallback implements PointApi.GetPointCallback {
    final PointModel point;
    final LinkSimpleConsumer listener;

    PullPointCallback(PointModel point, LinkSimpleConsumer listener) {
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Point remotePoint, ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new PullPointTask(this, remotePoint)).start();
        }
        else {
            listener.onDataReady(AppError.fromResponse(error), null);
        }
    }
}
