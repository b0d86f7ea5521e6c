/*
 * OK handler used when the update reports that sign-in is required in setting mode. It sets the
 * static settingsSaved flag, then leaves the page.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class UpdateSetSuccessListener implements MessageDialog.DialogButtonListener {
    final UpdateCallback callback;

    UpdateSetSuccessListener(UpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        LiveStreamSettingFragment.settingsSaved = true;
        callback.fragment.goBack();
    }
}
