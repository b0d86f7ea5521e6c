/*
 * Updates the chat after DrawingTask. On success the original message's entry is replaced by the
 * returned message under its own id, and in every case the chat panel is refreshed.
 */
package com.alrivel.doweing.fragment.group;

class RefreshMapRunnable implements Runnable {

    final DrawingTask task;

    RefreshMapRunnable(DrawingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.error == null) {
            task.callback.fragment.chatMap.remove(task.callback.message.getMessageId());
            task.callback.fragment.chatMap.put(task.message.getMessageId(), task.message);
        }
        task.callback.fragment.chatPanel.refresh(task.callback.fragment.memberMap.values(),
                task.callback.fragment.chatMap.values(), task.callback.fragment.pinsById,
                task.callback.fragment.drawingMap, task.callback.fragment.routeMap,
                task.callback.fragment.postsById);
    }
}
