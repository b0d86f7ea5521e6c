/*
 * Stores the API picture as a local Picture on the worker thread, passing the point and then null
 * to both store calls, and posts NewPictureNotify.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class NewPictureTask extends RealmThreadTask {
    final NewPictureCallback callback;
    final app.api.model.Picture remotePicture;

    NewPictureTask(NewPictureCallback callback, app.api.model.Picture remotePicture) {
        super();
        this.callback = callback;
        this.remotePicture = remotePicture;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();
        boolean status;
        // A stored picture with remotePicture.id is updated and its result becomes status.
        // Otherwise fromSocialPicture builds one, and status is whether that gave non-null.
        Picture picture = Picture.findById(remotePicture.id);
        if (picture != null) {
            status = picture.updateFromSocial(remotePicture, callback.point, null);
        }
        else {
            picture = Picture.fromSocialPicture(remotePicture, callback.point, null);
            status = picture != null;
        }

        if (status) {
            syncImmediately();
            callback.point.refresh();
        }

        // Posted in every case, so the listener gets a null error even when status was false.
        post(new NewPictureNotify(this, event, picture));
    }
}
