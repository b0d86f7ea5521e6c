/*
 * Stores the point returned by the share request on the worker thread, passing the group as the
 * third argument, then posts SharePointNotify.
 */
package com.alrivel.doweing.model2;

import app.api.model.Point2;
import com.alrivel.doweing.util.Tracker;

class SharePointTask extends RealmThreadTask {
    final SharePointCallback callback;
    final Point2 remotePoint;

    SharePointTask(SharePointCallback callback, Point2 remotePoint) {
        super();
        this.callback = callback;
        this.remotePoint = remotePoint;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // The lookup uses remotePoint.id from the answer, not callback.pointId. A stored match is
        // updated in place; otherwise PointModel.create builds one.
        PointModel newPoint = PointModel.findById(remotePoint.id);
        if (newPoint != null) {
            newPoint.updateFrom(remotePoint, null, callback.group);
        }
        else {
            newPoint = PointModel.create(remotePoint, null, callback.group);
        }

        post(new SharePointNotify(this, event, newPoint));
    }
}
