/*
 * Applies the point returned by the update request to the caller's PointModel on the worker
 * thread, then posts PushPointNotify.
 */
package com.alrivel.doweing.model2;

import app.api.model.Point2;
import com.alrivel.doweing.util.Tracker;

class PushPointTask extends RealmThreadTask {
    final PushPointCallback callback;
    final Point2 remotePoint;

    PushPointTask(PushPointCallback callback, Point2 remotePoint) {
        super();
        this.callback = callback;
        this.remotePoint = remotePoint;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // No lookup by id; null goes in for both remaining arguments.
        callback.point.updateFrom(remotePoint, null, null);

        post(new PushPointNotify(this, event));
    }
}
