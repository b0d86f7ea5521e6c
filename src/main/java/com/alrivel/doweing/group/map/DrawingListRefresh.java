/*
 * Updates the chat after DrawingLoadTask. On success the original message's entry is swapped for
 * the returned message under its own id, and the panel is refreshed in either case so a failed
 * state shows.
 */
package com.alrivel.doweing.group.map;

class DrawingListRefresh implements Runnable {
    final DrawingLoadTask task;

    DrawingListRefresh(DrawingLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        GroupMapFragment frag = task.callback.fragment;
        if (task.error == null) {
            frag.chatsById.remove(task.callback.message.getMessageId());
            frag.chatsById.put(task.message.getMessageId(), task.message);
        }
        frag.chatPanel.refresh(frag.memberMap.values(), frag.chatsById.values(), frag.pinMap, frag.drawingsById, frag.mediaById, frag.postsById);
    }
}
