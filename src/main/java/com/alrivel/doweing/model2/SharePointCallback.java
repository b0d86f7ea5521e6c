package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.social.client.api.model.ApiError;
import app.social.client.api.model.Point;
import com.alrivel.doweing.model2.ModelSecondaryConsumer;
import com.alrivel.doweing.error.AppError;

/**
 * Handles the share reply. On failure the listener gets the error and the group, with a null
 * point.
 */
final class SharePointCallback implements PointApi.SharePointCallback {
    final Group group;
    final long pointId;
    final long groupId;
    final ModelSecondaryConsumer listener;

    SharePointCallback(Group group, long pointId, long groupId, ModelSecondaryConsumer listener) {
        this.group = group;
        this.pointId = pointId;
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Point remotePoint, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new SharePointTask(this, remotePoint)).start();
        }
        else {
            listener.onDataReady(AppError.fromResponse(error), group, null);
        }
    }
}
