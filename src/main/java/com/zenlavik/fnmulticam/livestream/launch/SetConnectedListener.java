/*
 * OK handler for the dialog that ShowDialogRunnable shows when the broadcast is not found. It sets
 * the static needRefresh flag, then leaves the page through the fragment reached by way of the
 * runnable and callback.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class SetConnectedListener implements MessageDialog.DialogButtonListener {
    final ShowDialogRunnable dialogRunnable;

    SetConnectedListener(ShowDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        LiveStreamSettingFragment.needRefresh = true;
        dialogRunnable.runner.callback.fragment.goBack();
    }
}
