/*
 * Handles OTA callbacks for the settings dialog. Most callbacks are empty, and firmware info is
 * only logged. When software info arrives, the listener compares its version with the installed
 * app. It then posts either an update prompt or a "no update" notice to the main thread, because
 * dialogs must be built there.
 */
package com.zenlavik.fnmulticam.dialog;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.ota.VersionUtil;
import app.core.OtaCallback;
import app.device.net.Logger;
import app.update.info.OtaInfo;
import app.update.info.SoftwareInfo;

class UpdateCheckListener implements OtaCallback {
    final SettingDialog settingDialog;

    UpdateCheckListener(SettingDialog settingDialog) {
        this.settingDialog = settingDialog;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(long fileSize) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onFirmwareInfo(boolean success, OtaInfo info) {
        Logger.debug("SettingDialog", "onNewFwInfo: name = " + info.name + ", url = " + info.downloadUrl);
    }

    @Override
    public void onSoftwareInfo(boolean success, final SoftwareInfo info) {
        // A null info ends the check silently whatever the success flag says. The success flag
        // itself is not read.
        if (info == null) return;

        // The comparison uses VersionUtil with the activity. Its result alone chooses which dialog
        // to post.
        final boolean updateAvailable = VersionUtil.isUpdateAvailable(settingDialog.activity, info.version);

        Logger.debug("SettingDialog", "onNewSwInfo: name = " + info.filename + ", url = " + info.downloadUrl);

        if (updateAvailable) {

            // Fills the localized template by replacing the ${APP_NAME}, ${VERSION} and ${DATE}
            // placeholders with the file name, version and creation time.
            String message = settingDialog.activity.getString(StringRes.fn_msg_app_ota_update_dowload);
            message = message.replace("${APP_NAME}", info.filename);
            message = message.replace("${VERSION}", info.version);
            message = message.replace("${DATE}", info.createdAt);

            AppContext.runOnMainThread(new ShowUpdateDialogTask(this, message, info));
        } else {
            AppContext.runOnMainThread(new ShowNoUpdateDialogTask(this));
        }
    }
}
