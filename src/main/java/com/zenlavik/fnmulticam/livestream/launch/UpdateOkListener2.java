package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Leaves the page after an update error in CREATE_LIVE mode.
 */
class UpdateOkListener2 implements MessageDialog.DialogButtonListener {
    final UpdateCallback callback;

    UpdateOkListener2(UpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        callback.fragment.goBack();
    }
}
