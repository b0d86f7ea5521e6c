/*
 * OK handler for the update flow's not-found dialog. It sets the static needRefresh flag, then
 * leaves the page through the fragment reached by way of the runnable and callback.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class UpdateOkListener implements MessageDialog.DialogButtonListener {
    final UpdateDialogRunnable dialogRunnable;

    UpdateOkListener(UpdateDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        LiveStreamSettingFragment.needRefresh = true;
        dialogRunnable.runner.callback.fragment.goBack();
    }
}
