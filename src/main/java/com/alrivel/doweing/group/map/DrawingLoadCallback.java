/*
 * Receives the server's answer for a chat message. If the fragment is still attached, it moves the
 * local bookkeeping onto a RealmWorkerThread through DrawingLoadTask. The original message is kept
 * in the message field, and the returned one arrives as refresh.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.util.Tracker;

class DrawingLoadCallback implements ModelItemConsumer<GroupLocation> {
    final GroupMapFragment fragment;
    final Message2 message;

    DrawingLoadCallback(GroupMapFragment fragment, Message2 message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void onDataReady(ApiError error, GroupLocation resource, Message2 refresh) {
        Tracker.start();
        // A detached fragment drops the answer, so the local message keeps its current state.
        if (!fragment.isAdded())
            return;
        new RealmWorkerThread(new DrawingLoadTask(this, error, refresh)).start();
    }
}
