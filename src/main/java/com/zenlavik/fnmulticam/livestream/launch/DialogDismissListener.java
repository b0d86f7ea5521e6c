/*
 * OK handler for AuthCallback's non-recoverable permission error. It leaves the settings page and
 * sets no flag.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class DialogDismissListener implements MessageDialog.DialogButtonListener {
    final AuthCallback callback;

    DialogDismissListener(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        callback.fragment.goBack();
    }
}
