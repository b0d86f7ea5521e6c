/*
 * Resends a chat message as a new one. On the worker thread it recalls the old message and creates
 * a copy with the same content, marked SENDING, for the current group and user. It then posts
 * UploadCompleteTask to swap the copy into the chat.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class UploadTask extends RealmThreadTask {
    final GroupChatPanelListener listener;
    final Message2 message;

    UploadTask(GroupChatPanelListener listener, Message2 message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        message.recall();
        Message2 uploaded = Message2.create(listener.fragment.currentGroup.getId(), listener.fragment.currentUser.getUserId(), false, message.getContent(), SendStatus.SENDING,
                listener.fragment.currentGroup, listener.fragment.currentUser);
        post(new UploadCompleteTask(this, uploaded));
    }
}
