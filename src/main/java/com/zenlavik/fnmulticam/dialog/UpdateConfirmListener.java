/*
 * Starts the app update download when OK is pressed in the update prompt.
 */
package com.zenlavik.fnmulticam.dialog;

import com.zenlavik.fnmulticam.ota.DownloadUtil;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class UpdateConfirmListener implements MessageDialog.DialogButtonListener {
    final ShowUpdateDialogTask task;

    UpdateConfirmListener(ShowUpdateDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MessageDialog ignoredDialog, int ignoredWhich) {
        // A null URL makes the click do nothing.
        if (task.info.downloadUrl != null) {
            DownloadUtil.enqueueDownload(task.listener.settingDialog.activity, task.info.downloadUrl);
        }
    }
}
