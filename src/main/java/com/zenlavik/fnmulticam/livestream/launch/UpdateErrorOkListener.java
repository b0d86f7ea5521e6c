/*
 * Dialog button listener that ignores which button was pressed and calls goBack on the fragment
 * held by the update callback.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Leaves the page after an update error in CREATE_LIVE mode.
 */
class UpdateErrorOkListener implements MessageDialog.DialogButtonListener {
    final UpdateCallback callback;

    UpdateErrorOkListener(UpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int i) {
        callback.fragment.goBack();
    }
}
