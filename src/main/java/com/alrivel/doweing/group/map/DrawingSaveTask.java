/*
 * Starts sending a new chat message. On its worker thread it creates a local Message2 for the
 * group, user and content, then posts ConnectionRetryTask, which shows the message and starts the
 * connectivity check.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.enums.SendStatus;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class DrawingSaveTask extends RealmThreadTask {
    final GroupMapFragment fragment;
    final long groupId;
    final long userId;
    final String content;

    DrawingSaveTask(GroupMapFragment fragment, long groupId, long userId, String content) {
        this.fragment = fragment;
        this.groupId = groupId;
        this.userId = userId;
        this.content = content;
    }

    @Override
    public void run() {
        // The message is created with SENDING status before any send attempt.
        Message2 local = Message2.create(groupId, userId, false, content, SendStatus.SENDING,
                fragment.currentGroup, fragment.currentUser);
        // The fragment's chat map and panel are touched only in the posted task, never on this
        // thread.
        post(new ConnectionRetryTask(this, local));
    }
}
