package com.alrivel.doweing.widget;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;

import java.util.ArrayList;

/**
 * Turns the group list into a background task that disables sharing. On an error it runs onDone
 * without starting the task.
 */
class StopQueryCallback implements GenericModelListConsumer<UserItem> {
    final Runnable onDone;

    StopQueryCallback(ConfirmStopCallback listener, Runnable onDone) {
        this.onDone = onDone;
    }

    @Override
    public void onDataReady(ApiError error, UserItem user, ArrayList<Group> models) {
        if (error != null) {
            onDone.run();
            return;
        }
        new RealmWorkerThread(new StopSharingTask(this, models)).start();
    }
}
