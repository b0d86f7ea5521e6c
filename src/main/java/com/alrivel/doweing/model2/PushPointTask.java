package com.alrivel.doweing.model2;

import app.social.client.api.model.Point;
import com.alrivel.doweing.util.Tracker;

class PushPointTask extends RealmThreadTask {
    final PushPointCallback callback;
    final Point remotePoint;

    PushPointTask(PushPointCallback callback, Point remotePoint) {
        super();
        this.callback = callback;
        this.remotePoint = remotePoint;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // The server's version of the point overwrites the held instance.
        callback.point.updateFrom(remotePoint, null, null);

        post(new PushPointNotify(this, event));
    }
}
