/*
 * Builds a new drawing message from the given content on the Realm task thread and posts
 * CreateDrawingRunnable with it, which shows the message and starts the send path.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class CreateDrawingTask extends RealmThreadTask {

    final GroupMapFragment fragment;
    final long userId;
    final long groupId;
    final String content;

    CreateDrawingTask(GroupMapFragment fragment, long userId, long groupId, String content) {
        this.fragment = fragment;
        this.userId = userId;
        this.groupId = groupId;
        this.content = content;
    }

    @Override
    public void run() {
        // The message is created with SendStatus.SENDING and the current group details.
        Message2 message = Message2.create(userId, groupId, false,
                content, SendStatus.SENDING, fragment.currentUser, fragment.currentGroup);
        // Display and connectivity work are left to CreateDrawingRunnable, which receives both
        // this task and the new message.
        post(new CreateDrawingRunnable(this, message));
    }
}
