/*
 * Finishes a drawing message deletion. It drops the message from the fragment's chatMap by its id,
 * then refreshes the chat panel with the remaining chats and the current member, pin, drawing,
 * route and post data.
 */
package com.alrivel.doweing.fragment.group;

class DeleteDrawingRunnable implements Runnable {

    final DeleteDrawingTask task;

    DeleteDrawingRunnable(DeleteDrawingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.mapFragment.chatMap.remove(task.message.getMessageId());
        task.listener.mapFragment.chatPanel.refresh(task.listener.mapFragment.memberMap.values(),
                task.listener.mapFragment.chatMap.values(),
                task.listener.mapFragment.pinsById,
                task.listener.mapFragment.drawingMap, task.listener.mapFragment.routeMap,
                task.listener.mapFragment.postsById);
    }
}
