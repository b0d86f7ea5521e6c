/*
 * On the worker thread, calls deleteChildren on the point and then posts DeletePointNotify. It
 * checks no result and, unlike the attachment deletes, does no syncImmediately or refresh.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeletePointTask extends RealmThreadTask {
    final DeletePointCallback callback;

    DeletePointTask(DeletePointCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        callback.point.deleteChildren();

        post(new DeletePointNotify(this, event));
    }
}
