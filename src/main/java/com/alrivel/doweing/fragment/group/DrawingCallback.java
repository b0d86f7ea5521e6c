/*
 * Receives the API result for a drawing message. While the fragment is still added, it starts a
 * RealmWorkerThread that runs DrawingTask with the error and the returned message.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelItemConsumer;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.util.Tracker;

class DrawingCallback implements ModelItemConsumer<GroupLocation> {

    final GroupMapFragment fragment;
    final Message2 message;

    DrawingCallback(GroupMapFragment fragment, Message2 message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public void onDataReady(ApiError error, GroupLocation result, Message2 message) {
        Tracker.start();

        if (!fragment.isAdded()) return;

        // The message passed here is the callback parameter, which shadows the field holding the
        // original message.
        new RealmWorkerThread(new DrawingTask(this, error, message)).start();
    }
}
