/*
 * Passes the resent drawing message and the connectivity result to the map fragment's
 * handleChatDownload once the connectivity check completes.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.util.ConnectionReceiver;

class SaveDrawingConnectionCallback implements ConnectionReceiver.ConnectionListener {

    final SaveDrawingRunnable runnable;

    SaveDrawingConnectionCallback(SaveDrawingRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        runnable.task.listener.mapFragment.handleChatDownload(runnable.message, connected);
    }
}
