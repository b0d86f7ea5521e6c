/*
 * Posted after UploadTask creates a resend copy. It swaps the old message for the copy in the
 * chat, refreshes the panel, then checks connectivity so UploadConnectionCallback can send the
 * copy.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.util.ConnectionReceiver;

class UploadCompleteTask implements Runnable {
    final UploadTask uploadTask;
    final Message2 uploaded;

    UploadCompleteTask(UploadTask uploadTask, Message2 uploaded) {
        this.uploadTask = uploadTask;
        this.uploaded = uploaded;
    }

    @Override
    public void run() {
        // The old entry is removed by its id before the copy is added, so the old message does not
        // stay listed beside the copy.
        uploadTask.listener.fragment.chatsById.remove(uploadTask.message.getMessageId());
        uploadTask.listener.fragment.addChat(uploaded, true);
        uploadTask.listener.fragment.chatPanel.refresh(uploadTask.listener.fragment.memberMap.values(), uploadTask.listener.fragment.chatsById.values(),
                uploadTask.listener.fragment.pinMap, uploadTask.listener.fragment.drawingsById, uploadTask.listener.fragment.mediaById, uploadTask.listener.fragment.postsById);
        ConnectionReceiver.checkConnectivity(uploadTask.listener.fragment.requireContext(), new UploadConnectionCallback(this));
    }
}
