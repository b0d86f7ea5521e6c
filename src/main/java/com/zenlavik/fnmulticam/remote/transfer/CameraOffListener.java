/*
 * Dialog button listener that, on any button press, drops the handler's reference to the dialog
 * and then sends the camera-off command on a new thread, away from the dialog's click thread.
 */
package com.zenlavik.fnmulticam.remote.transfer;

import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class CameraOffListener implements MessageDialog.DialogButtonListener {
    final RemoteCameraHandler handler;
    final SettingItem item;

    CameraOffListener(RemoteCameraHandler handler, SettingItem item) {
        this.handler = handler;
        this.item = item;
    }

    @Override
    public void onClick(MessageDialog messageDialog, int which) {
        this.handler.messageDialog = null;
        new Thread(new CameraOffTask(this)).start();
    }
}
