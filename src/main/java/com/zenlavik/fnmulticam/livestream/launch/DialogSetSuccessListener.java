/*
 * OK handler for AuthCallback's sign-in dialog in setting mode. It sets the static settingsSaved
 * flag, then leaves the settings page.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class DialogSetSuccessListener implements MessageDialog.DialogButtonListener {
    final AuthCallback callback;

    DialogSetSuccessListener(AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        LiveStreamSettingFragment.settingsSaved = true;
        callback.fragment.goBack();
    }
}
