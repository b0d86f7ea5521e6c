/*
 * Runs on the worker thread. On success it recalls the original local message, on error it marks
 * it FAIL, and then it posts DrawingListRefresh. The message field holds the returned copy, which
 * DrawingListRefresh reads only when error is null.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class DrawingLoadTask extends RealmThreadTask {
    final DrawingLoadCallback callback;
    final ApiError error;
    final Message2 message;

    DrawingLoadTask(DrawingLoadCallback callback, ApiError error, Message2 message) {
        this.callback = callback;
        this.error = error;
        this.message = message;
    }

    @Override
    public void run() {
        if (error == null)
            callback.message.recall();
        else
            callback.message.updateSendState(SendStatus.FAIL);
        post(new DrawingListRefresh(this));
    }
}
