/*
 * Last step of a resend: once connectivity is known, the new copy from UploadCompleteTask and the
 * connected flag go to the fragment's sendChat.
 */
package com.alrivel.doweing.group.map;

import com.alrivel.doweing.util.ConnectionReceiver.ConnectionListener;

class UploadConnectionCallback implements ConnectionListener {
    final UploadCompleteTask completeTask;

    UploadConnectionCallback(UploadCompleteTask completeTask) {
        this.completeTask = completeTask;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        completeTask.uploadTask.listener.fragment.sendChat(completeTask.uploaded, connected);
    }
}
