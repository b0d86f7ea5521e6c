/*
 * Settles the original message's state after a drawing send: it is recalled on success and marked
 * FAIL on error. Either way RefreshMapRunnable is posted to update the chat.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class DrawingTask extends RealmThreadTask {

    final DrawingCallback callback;
    final ApiError error;
    final Message2 message;

    DrawingTask(DrawingCallback callback, ApiError error, Message2 message) {
        this.callback = callback;
        this.error = error;
        this.message = message;
    }

    @Override
    public void run() {
        if (error == null) {
            // callback.message is the locally created message, not the one returned by the API.
            callback.message.recall();
        } else {
            callback.message.updateSendState(SendStatus.FAIL);
        }
        post(new RefreshMapRunnable(this));
    }
}
