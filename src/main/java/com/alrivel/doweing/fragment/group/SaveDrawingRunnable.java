/*
 * Swaps the recalled drawing message for its new copy in the chat. It removes the old id from
 * chatMap, adds the new message with putChat and refreshes the chat panel, then checks
 * connectivity so the copy reaches handleChatDownload.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.util.ConnectionReceiver;

class SaveDrawingRunnable implements Runnable {

    final SaveDrawingTask task;
    final Message2 message;

    SaveDrawingRunnable(SaveDrawingTask task, Message2 message) {
        this.task = task;
        this.message = message;
    }

    @Override
    public void run() {
        task.listener.mapFragment.chatMap.remove(task.message.getMessageId());
        task.listener.mapFragment.putChat(message, true);
        task.listener.mapFragment.chatPanel.refresh(task.listener.mapFragment.memberMap.values(),
                task.listener.mapFragment.chatMap.values(), task.listener.mapFragment.pinsById,
                task.listener.mapFragment.drawingMap, task.listener.mapFragment.routeMap,
                task.listener.mapFragment.postsById);
        // Connectivity is checked only after the panel shows the new copy.
        ConnectionReceiver.checkConnectivity(task.listener.mapFragment.requireContext(),
                new SaveDrawingConnectionCallback(this));
    }
}
