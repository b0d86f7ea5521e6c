/*
 * OK handler for AuthCallback's sign-in dialog in create mode. It only leaves the settings page
 * and sets no flag.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class DialogOkListener implements MessageDialog.DialogButtonListener {
    final AuthCallback callback;

    DialogOkListener(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        callback.fragment.goBack();
    }
}
