/*
 * Last step of sending a new chat message: once the connectivity check started by
 * ConnectionRetryTask answers, the message and the connected flag go to the fragment's sendChat.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.util.ConnectionReceiver;

class ConnectionRetryCallback implements ConnectionReceiver.ConnectionListener {
    final ConnectionRetryTask task;

    ConnectionRetryCallback(ConnectionRetryTask task) {
        this.task = task;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        task.saveTask.fragment.sendChat(task.message, connected);
    }
}
