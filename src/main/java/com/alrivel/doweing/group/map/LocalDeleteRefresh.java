/*
 * Posted step after LocalDeleteTask: removes the deleted message from chatsById by its id and
 * rebuilds the chat panel from the fragment's current maps.
 */
package com.alrivel.doweing.group.map;

class LocalDeleteRefresh implements Runnable {
    final LocalDeleteTask task;

    LocalDeleteRefresh(LocalDeleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.fragment.chatsById.remove(task.message.getMessageId());
        task.listener.fragment.chatPanel.refresh(task.listener.fragment.memberMap.values(), task.listener.fragment.chatsById.values(),
                task.listener.fragment.pinMap, task.listener.fragment.drawingsById, task.listener.fragment.mediaById, task.listener.fragment.postsById);
    }
}
