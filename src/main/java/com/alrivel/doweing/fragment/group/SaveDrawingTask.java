/*
 * Resends a drawing message on the Realm task thread. It recalls the old message, creates a new
 * one with the same content marked SENDING for the fragment's current user and group, and posts
 * SaveDrawingRunnable with it.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class SaveDrawingTask extends RealmThreadTask {

    final GroupBottomChatListener listener;
    final Message2 message;

    SaveDrawingTask(GroupBottomChatListener listener, Message2 message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        message.recall();
        // The first argument is the signed-in user's id, as CreateDrawingTask passes it.
        Message2 _message = Message2.create(listener.mapFragment.currentUser.getUserId(), listener.mapFragment.currentGroup.getId(), false,
                message.getContent(), SendStatus.SENDING, listener.mapFragment.currentUser, listener.mapFragment.currentGroup);
        // The task still carries the old message, whose id SaveDrawingRunnable removes from the
        // chat.
        post(new SaveDrawingRunnable(this, _message));
    }
}
