/*
 * Deletes the picture from the local store on the worker thread, then posts DeletePictureNotify
 * with the event created before the delete.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeletePictureTask extends RealmThreadTask {
    final DeletePictureCallback callback;

    DeletePictureTask(DeletePictureCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // Sync and refresh need a true result from delete(), but the notify is posted either way.
        if (callback.picture.delete()) {
            syncImmediately();
            callback.point.refresh();
        }

        post(new DeletePictureNotify(this, event));
    }
}
