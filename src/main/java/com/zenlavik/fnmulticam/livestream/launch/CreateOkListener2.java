package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Leaves the page after a creation error in CREATE_LIVE mode.
 */
class CreateOkListener2 implements MessageDialog.DialogButtonListener {
    final CreateCallback callback;

    CreateOkListener2(CreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        callback.fragment.goBack();
    }
}
