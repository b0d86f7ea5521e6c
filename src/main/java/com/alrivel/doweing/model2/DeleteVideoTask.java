package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Tracker;

class DeleteVideoTask extends RealmThreadTask {
    final DeleteVideoCallback callback;

    DeleteVideoTask(DeleteVideoCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        final Tracker.Event event = Tracker.newEvent();

        // Sync and refresh run only when delete() returns true. The listener is notified either way.
        if (callback.video.delete()) {
            syncImmediately();
            callback.point.refresh();
        }

        post(new DeleteVideoNotify(this, event));
    }
}
