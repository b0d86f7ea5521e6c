/*
 * Stores the Comment from the create request on the worker thread, passing null as the middle
 * argument of both store calls and the point as the last, then posts NewCommentNotify.
 */
package com.alrivel.doweing.model2;

import app.api.model.Comment;
import com.alrivel.doweing.util.Tracker;

class NewCommentTask extends RealmThreadTask {
    final NewCommentCallback callback;
    final Comment comment;

    NewCommentTask(NewCommentCallback callback, Comment comment) {
        super();
        this.callback = callback;
        this.comment = comment;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        boolean status;
        // If a CommentItem with comment.id is stored, updateFromSocial's result becomes status.
        // Otherwise status is whether fromSocialComment built one.
        CommentItem commentItem = CommentItem.findById(comment.id);
        if (commentItem != null) {
            status = commentItem.updateFromSocial(comment, null, callback.point);
        }
        else {
            commentItem = CommentItem.fromSocialComment(comment, null, callback.point);
            status = commentItem != null;
        }

        // A true status leads to syncImmediately and point.refresh.
        if (status) {
            syncImmediately();
            callback.point.refresh();
        }

        // Posted whatever status is, so a failed store still reaches the listener with a null
        // error.
        post(new NewCommentNotify(this, event, commentItem));
    }
}
