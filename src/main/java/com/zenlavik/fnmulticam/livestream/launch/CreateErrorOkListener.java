/*
 * Dialog button listener that ignores which button was pressed and calls goBack on the fragment
 * held by the creation callback.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Leaves the page after a creation error in CREATE_LIVE mode.
 */
class CreateErrorOkListener implements MessageDialog.DialogButtonListener {
    final CreateCallback callback;

    CreateErrorOkListener(CreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        callback.fragment.goBack();
    }
}
