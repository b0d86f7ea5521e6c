/*
 * Recalls the given drawing message on the Realm task thread, then posts DeleteDrawingRunnable to
 * remove it from the fragment's chat list.
 */
package com.alrivel.doweing.fragment.group;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.RealmThreadTask;

class DeleteDrawingTask extends RealmThreadTask {

    final GroupBottomChatListener listener;
    final Message2 message;

    DeleteDrawingTask(GroupBottomChatListener listener, Message2 message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        message.recall();
        post(new DeleteDrawingRunnable(this));
    }
}
