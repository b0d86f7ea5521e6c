/*
 * OK handler used when sign-in is required during setting mode. It sets the fragment's static
 * settingsSaved flag and then leaves the page.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

class CreateSetSuccessListener implements MessageDialog.DialogButtonListener {
    final CreateCallback callback;

    CreateSetSuccessListener(CreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        LiveStreamSettingFragment.settingsSaved = true;
        callback.fragment.goBack();
    }
}
