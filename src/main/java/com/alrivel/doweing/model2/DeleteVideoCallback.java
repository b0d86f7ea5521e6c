/*
 * Handles the server's answer to a video delete. On success it starts a RealmWorkerThread running
 * DeleteVideoTask, which reads this callback's video, point and listener, as does
 * DeleteVideoNotify. On failure it reports straight to the listener.
 */
package com.alrivel.doweing.model2;

import app.api.VideoRequests;
import app.api.model.ApiError;
import app.api.model.JsonResult;
import com.alrivel.doweing.data.callback.LinkParamNotifier;

final class DeleteVideoCallback implements VideoRequests.VideoDeleteCallback {
    final VideoItem video;
    final PointModel point;
    final LinkParamNotifier listener;

    DeleteVideoCallback(VideoItem video, PointModel point, LinkParamNotifier listener) {
        this.video = video;
        this.point = point;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, JsonResult result, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new DeleteVideoTask(this)).start();
        }
        else {
            // On failure no worker starts and nothing local changes; the listener gets the
            // converted error, the point and a null video.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
