/*
 * Both fields are package-visible because ApplyTimeTask reads them: owner for the updatedRecords
 * map keyed by group id, and onDone to post once the end times are copied.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;

import java.util.ArrayList;

/**
 * Starts ApplyTimeTask with the fetched groups. On an error it runs onDone and returns.
 */
class UpdateQueryCallback implements GenericModelListConsumer<UserItem> {
    final ConfirmUpdateCallback owner;
    final Runnable onDone;

    UpdateQueryCallback(ConfirmUpdateCallback owner, Runnable onDone) {
        this.owner = owner;
        this.onDone = onDone;
    }

    @Override
    public void onDataReady(ApiError error, UserItem user, ArrayList<Group> models) {
        if (error != null) {
            onDone.run();
            return;
        }
        // Each fetched list gets its own worker thread.
        new RealmWorkerThread(new ApplyTimeTask(this, models)).start();
    }
}
