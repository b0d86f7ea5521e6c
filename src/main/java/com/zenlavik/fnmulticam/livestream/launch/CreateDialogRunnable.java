/*
 * Runs on the UI thread once the camera's RTMP output has been handled. It re-enables the start
 * button, resets the stored broadcast preferences, removes the stream from the manager, closes the
 * progress dialog, and shows the message, with CreateOkListener handling OK.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.StringRes;

class CreateDialogRunnable implements Runnable {
    final CreateRtmpThenRun runner;

    CreateDialogRunnable(CreateRtmpThenRun runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        runner.callback.fragment.liveStreamView.setCreateBroadcastingEnable(true);
        runner.callback.fragment.clearBroadcastPrefs();
        runner.callback.fragment.liveStreamManager.removeStream(runner.stream);
        runner.callback.fragment.hideLoading();
        runner.callback.fragment.showDialog(runner.callback.fragment.getString(StringRes.fn_live_stream_dialog_title), runner.message, null, null, runner.callback.fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new CreateOkListener(this));
    }
}
