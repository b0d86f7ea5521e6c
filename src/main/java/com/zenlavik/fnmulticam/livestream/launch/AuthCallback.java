/*
 * Reacts to status events for a broadcast that already exists; the settings fragment installs it
 * as the stream's status listener from handleStreamState. Success refreshes the form. Sign-in and
 * permission problems either show a dialog whose OK leaves the page or start the recovery intent.
 * A missing broadcast starts StopRtmpThenRun on a worker thread, which turns off the camera's RTMP
 * output and then, through ShowDialogRunnable on the UI thread, clears the stored broadcast and
 * reports the message.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class AuthCallback implements LiveStream2.StreamStatusListener {
    /**
     * Fragment whose views, dialogs, fields and navigation every handler here calls into.
     */
    final LiveStreamSettingFragment fragment;

    AuthCallback(LiveStreamSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(LiveStream2 stream) {
        // The fields are rewritten before the progress dialog is dismissed, so the form already
        // shows the fetched values when it becomes usable.
        fragment.refreshViews();
        fragment.hideLoading();

    }

    @Override
    public void onSignInRequired(LiveStream2 stream, String errorMsg) {
        // Only the two known modes are handled. In create mode OK just leaves the page; in setting
        // mode OK also sets settingsSaved.
        if (fragment.mode == LiveStreamSettingFragment.LiveMode.CREATE_LIVE) {
            fragment.hideLoading();
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new DialogOkListener(this));
        } else if (fragment.mode == LiveStreamSettingFragment.LiveMode.SETTING_LIVE) {
            fragment.hideLoading();
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new DialogSetSuccessListener(this));
        }
    }


    @Override
    public void onPermissionRequired(Exception e, String errorMsg) {
        fragment.hideLoading();
        // A recoverable auth error carries an intent that asks the user to grant access. The page
        // is left first, then that intent is started from this fragment.
        if (e instanceof UserRecoverableAuthIOException) {
            fragment.goBack();
            fragment.startActivity(((UserRecoverableAuthIOException) e).getIntent());
        } else {
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null,
                    fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new DialogDismissListener(this));
        }
    }

    @Override
    public void onStart(LiveStream2 stream) {
        fragment.showProcessing();
    }

    @Override
    public void onNotFound(LiveStream2 stream, String errorMsg) {
        // The camera call to turn RTMP output off runs on a new thread, and StopRtmpThenRun posts
        // the UI work back itself.
        new Thread(new StopRtmpThenRun(this, stream, errorMsg)).start();
    }

    @Override
    public void onFailure(LiveStream2 stream, String errorMsg) {
        fragment.hideLoading();
        // There is no button listener, so the dialog only reports the error and the page stays
        // open.
        fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
    }
}
