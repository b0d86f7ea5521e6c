/*
 * Runs on the UI thread after UpdateRtmpThenRun. It resets the stored broadcast preferences, drops
 * the stream from the manager, closes the progress dialog, and shows the message with
 * UpdateOkListener on OK. Unlike the create and status variants, it does not touch any button.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.StringRes;

class UpdateDialogRunnable implements Runnable {
    final UpdateRtmpThenRun runner;

    UpdateDialogRunnable(UpdateRtmpThenRun runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.callback.fragment.clearBroadcastPrefs();
        runner.callback.fragment.liveStreamManager.removeStream(runner.stream);
        runner.callback.fragment.hideLoading();
        runner.callback.fragment.showDialog(runner.callback.fragment.getString(StringRes.fn_live_stream_dialog_title), runner.message, null, null, runner.callback.fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new UpdateOkListener(this));
    }
}
