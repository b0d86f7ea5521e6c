/*
 * Receives the result of saving the edited fields in setting mode. Success refreshes the form and
 * shows a confirmation. A missing broadcast starts UpdateRtmpThenRun on a worker thread, which
 * turns off the camera's RTMP output and posts UpdateDialogRunnable to clear the stored broadcast,
 * with the page left on OK. Cancel and user mismatch are ignored.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.stream.LiveStream2;

class UpdateCallback implements LiveStream2.StreamCallback {
    final LiveStreamSettingFragment fragment;

    UpdateCallback(LiveStreamSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(LiveStream2 stream) {
        fragment.refreshViews();
        fragment.hideLoading();
        // The OK button has no listener, so the page stays open after a successful save.
        fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), fragment.getString(StringRes.fn_live_stream_dialog_message_update_broadcast_success), null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
    }

    @Override
    public void onSignInRequired(LiveStream2 stream, String errorMsg) {
        // The OK handler depends on mode: UpdateErrorOkListener in create mode, and
        // UpdateSetSuccessListener in setting mode, which sets settingsSaved and leaves.
        if (fragment.mode == LiveStreamSettingFragment.LiveMode.CREATE_LIVE) {
            fragment.hideLoading();
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new UpdateErrorOkListener(this));
        } else if (fragment.mode == LiveStreamSettingFragment.LiveMode.SETTING_LIVE) {
            fragment.hideLoading();
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new UpdateSetSuccessListener(this));
        }


    }

    @Override
    public void onStart(LiveStream2 stream) {
        fragment.showProcessing();
    }

    @Override
    public void onNotFound(LiveStream2 stream, String errorMsg) {
        // The camera call runs on a new thread, and UpdateRtmpThenRun posts the UI step back with
        // runOnUi.
        new Thread(new UpdateRtmpThenRun(this, stream, errorMsg)).start();
    }

    @Override
    public void onCancel(LiveStream2 stream) {

    }

    @Override
    public void onFailure(LiveStream2 stream, String errorMsg) {
        fragment.hideLoading();
        fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
    }

    @Override
    public void onUserMismatch(LiveStream2 stream, String errorMsg) {

    }
}
