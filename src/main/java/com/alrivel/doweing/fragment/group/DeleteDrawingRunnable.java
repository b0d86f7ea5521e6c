package com.alrivel.doweing.fragment.group;

/**
 * Removes a deleted drawing message from the chat and redraws the markers.
 */
class DeleteDrawingRunnable implements Runnable {

    final DeleteDrawingTask task;

    DeleteDrawingRunnable(DeleteDrawingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The chatMap entry is dropped before the redraw so the marker disappears.
        task.listener.fragment.chatMap.remove(task.message.getMessageId());
        task.listener.fragment.chatPanel.refresh(task.listener.fragment.memberMap.values(),
                task.listener.fragment.chatMap.values(),
                task.listener.fragment.pinsById,
                task.listener.fragment.drawingMap, task.listener.fragment.routeMap,
                task.listener.fragment.postsById);
    }
}
