/*
 * Shows the new drawing message in the fragment's chat with putChat, then checks connectivity. The
 * callback later passes this message on to handleChatDownload.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.util.ConnectionReceiver;

class CreateDrawingRunnable implements Runnable {

    final CreateDrawingTask task;
    final Message2 message;

    CreateDrawingRunnable(CreateDrawingTask task, Message2 message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.fragment.putChat(message, true);
        ConnectionReceiver.checkConnectivity(task.fragment.requireContext(), new CreateDrawingConnectionCallback(this));
    }
}
