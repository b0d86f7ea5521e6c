/*
 * Deletes a local chat message. It recalls the message on the worker thread, then posts
 * LocalDeleteRefresh to drop it from the fragment's map and panel.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class LocalDeleteTask extends RealmThreadTask {
    final GroupChatPanelListener listener;
    final Message2 message;

    LocalDeleteTask(GroupChatPanelListener listener, Message2 message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        message.recall();
        post(new LocalDeleteRefresh(this));
    }
}
