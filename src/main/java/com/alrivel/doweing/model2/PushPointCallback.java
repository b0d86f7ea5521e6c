package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.social.client.api.model.ApiError;
import app.social.client.api.model.Point;
import com.alrivel.doweing.model2.LinkCallback;
import com.alrivel.doweing.error.AppError;

/**
 * Handles the updated point returned by pushPoint. Failure passes only the error, without the
 * point.
 */
final class PushPointCallback implements PointApi.UpdatePointCallback {
    final PointModel point;
    final LinkCallback listener;

    PushPointCallback(PointModel point, LinkCallback listener) {
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Point remotePoint, ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new PushPointTask(this, remotePoint)).start();
        }
        else {
            listener.onDataReady(AppError.fromResponse(error), null);
        }
    }
}
