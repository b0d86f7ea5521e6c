/*
 * Applies the fetched point to the caller's PointModel on the worker thread, then posts
 * PullPointNotify.
 */
package com.alrivel.doweing.model2;

import app.api.model.Point2;
import com.alrivel.doweing.util.Tracker;

class PullPointTask extends RealmThreadTask {
    final PullPointCallback callback;
    final Point2 remotePoint;

    PullPointTask(PullPointCallback callback, Point2 remotePoint) {
        super();
        this.callback = callback;
        this.remotePoint = remotePoint;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // The update targets the given model directly, with no lookup by id, and passes null for
        // the other two arguments.
        callback.point.updateFrom(remotePoint, null, null);

        post(new PullPointNotify(this, event));
    }
}
