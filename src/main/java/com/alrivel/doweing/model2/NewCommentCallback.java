/*
 * Handles the server's answer to a comment create. On success the returned Comment and this
 * callback go to a NewCommentTask on a RealmWorkerThread. On failure the listener is told at once.
 */
package com.alrivel.doweing.model2;

import app.api.CommentApi;
import app.api.model.ApiError;
import app.api.model.Comment;
import com.alrivel.doweing.data.callback.LinkAttachmentConsumer;

final class NewCommentCallback implements CommentApi.CreateCommentCallback {
    final PointModel point;
    final long pointId;
    final LinkAttachmentConsumer listener;

    NewCommentCallback(PointModel point, long pointId, LinkAttachmentConsumer listener) {
        this.point = point;
        this.pointId = pointId;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean succeeded, final Comment comment, final ApiError error) {
        if (succeeded) {
            new RealmWorkerThread(new NewCommentTask(this, comment)).start();
        }
        else {
            // On failure nothing is stored; the listener gets the converted error, the point and a
            // null comment item.
            listener.onDataReady(com.alrivel.doweing.api.ApiError.fromResponse(error), point, null);
        }
    }
}
