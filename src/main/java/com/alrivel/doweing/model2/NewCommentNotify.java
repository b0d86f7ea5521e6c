/*
 * Runs after NewCommentTask has finished. It records the tracker event with the point id and the
 * stored CommentItem, then calls the listener with a null error, the point and that item.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class NewCommentNotify implements Runnable {
    final NewCommentTask task;
    final Tracker.Event event;
    /**
     * The item NewCommentTask ended with, which is null when fromSocialComment returned null.
     */
    final CommentItem commentItem;

    NewCommentNotify(NewCommentTask task, Tracker.Event event, CommentItem commentItem) {
        this.task = task;
        this.event = event;
        this.commentItem = commentItem;
    }

    @Override
    public void run() {
        event.record(PointManager.TAG, "newPointComment: pointId: " + task.callback.pointId + ", comment: " + String.valueOf(commentItem));

        task.callback.listener.onDataReady(null, task.callback.point, commentItem);
    }
}
