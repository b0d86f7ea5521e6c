/*
 * Handles the answer to sharing a point with a group. On success SharePointTask stores the
 * returned point against the group on a RealmWorkerThread. On failure the listener is told at
 * once. pointId and groupId are kept only for the tracker record.
 */
package com.alrivel.doweing.model2;

import app.api.PointApi;
import app.api.model.ApiError;
import app.api.model.Point2;
import com.alrivel.doweing.data.callback.ModelSecondaryConsumer;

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
    public void onResult(boolean succeeded, final Point2 remotePoint, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new SharePointTask(this, remotePoint)).start();
        }
        else {
            // On failure nothing is stored; the listener gets the converted error, the group and a
            // null point.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), group, null);
        }
    }
}
