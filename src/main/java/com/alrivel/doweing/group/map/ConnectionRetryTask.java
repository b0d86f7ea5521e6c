/*
 * Shows a freshly created chat message, then checks connectivity and leaves the actual send to
 * ConnectionRetryCallback.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.util.ConnectionReceiver;

class ConnectionRetryTask implements Runnable {
    final DrawingSaveTask saveTask;
    final Message2 message;

    ConnectionRetryTask(DrawingSaveTask saveTask, Message2 message) {
        this.saveTask = saveTask;
        this.message = message;
    }

    @Override
    public void run() {
        // The message is added to the chat before the connectivity check starts, not after it
        // answers.
        saveTask.fragment.addChat(message, true);
        ConnectionReceiver.checkConnectivity(saveTask.fragment.requireContext(), new ConnectionRetryCallback(this));
    }
}
