/*
 * Carries the filled-in update message and the SoftwareInfo from UpdateCheckListener to the main
 * thread, then shows a two-button dialog. OK is given an UpdateConfirmListener that reads this
 * task's info and listener to start the download. Cancel has no listener.
 */
package com.zenlavik.fnmulticam.dialog;

import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import app.update.info.SoftwareInfo;

class ShowUpdateDialogTask implements Runnable {
    final UpdateCheckListener listener;
    final String message;
    final SoftwareInfo info;

    ShowUpdateDialogTask(UpdateCheckListener listener, String message, SoftwareInfo info) {
        this.listener = listener;
        this.message = message;
        this.info = info;
    }

    @Override
    public void run() {
        SimpleDialogs.showMessageDialogWithTwoButtons(
                listener.settingDialog.activity,
                listener.settingDialog.activity.getString(StringRes.fn_titile_app_ota_update_dowload),
                message,
                Gravity.CENTER,
                listener.settingDialog.activity.getString(StringRes.fn_btn_ok),
                new UpdateConfirmListener(this),
                listener.settingDialog.activity.getString(StringRes.fn_btn_cancel),
                null);
    }
}
