/*
 * Runs on the main thread after an update check finds no newer app version, and shows a one-button
 * notice in the settings dialog's activity.
 */
package com.zenlavik.fnmulticam.dialog;

import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class ShowNoUpdateDialogTask implements Runnable {
    final UpdateCheckListener listener;

    ShowNoUpdateDialogTask(UpdateCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        SimpleDialogs.showMessageDialog(
                listener.settingDialog.activity,
                listener.settingDialog.activity.getString(StringRes.fn_titile_app_ota_update_dowload),
                listener.settingDialog.activity.getString(StringRes.fn_msg_no_new_app_detect),
                Gravity.CENTER,
                listener.settingDialog.activity.getString(StringRes.fn_btn_ok),
                new MessageDialog.DialogButtonListener() {
                    // The OK handler is empty, so the button has no action of its own.
                    @Override
                    public void onClick(MessageDialog dialog, int which) {}
                });
    }
}
