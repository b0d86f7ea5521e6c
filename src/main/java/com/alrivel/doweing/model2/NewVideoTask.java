/*
 * Stores the Attachment from the video create request as a VideoItem on the worker thread, then
 * posts NewVideoNotify.
 */
package com.alrivel.doweing.model2;

import app.api.model.Attachment;
import com.alrivel.doweing.util.Tracker;

class NewVideoTask extends RealmThreadTask {
    final NewVideoCallback callback;
    final Attachment attachment;

    NewVideoTask(NewVideoCallback callback, Attachment attachment) {
        super();
        this.callback = callback;
        this.attachment = attachment;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        boolean status;
        // If a VideoItem with attachment.id is stored, updateFromSocialVideo sets status.
        // Otherwise fromSocialVideo builds one, and status is whether it returned non-null.
        VideoItem video = VideoItem.findById(attachment.id);
        if (video != null) {
            status = video.updateFromSocialVideo(attachment, callback.point);
        }
        else {
            video = VideoItem.fromSocialVideo(attachment, callback.point);
            status = video != null;
        }

        // Only a true status leads to syncImmediately and point.refresh.
        if (status) {
            syncImmediately();
            callback.point.refresh();
        }

        // Posted regardless of status, so a failed store still reports a null error.
        post(new NewVideoNotify(this, event, video));
    }
}
