/*
 * Receives the connectivity result for a newly created drawing message and hands the message and
 * that result to the fragment's handleChatDownload.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.ConnectionReceiver;

class CreateDrawingConnectionCallback implements ConnectionReceiver.ConnectionListener {

    final CreateDrawingRunnable runnable;

    CreateDrawingConnectionCallback(CreateDrawingRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        runnable.task.fragment.handleChatDownload(runnable.message, connected);
    }
}
