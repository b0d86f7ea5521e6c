/*
 * Worker-thread step of UpdateCallback's not-found path. If the camera has an rtmp_enable setting
 * whose value is "on", it asks the camera to set it to "off". It then posts UpdateDialogRunnable
 * to the UI thread.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.stream.LiveStream2;

class UpdateRtmpThenRun implements Runnable {
    final UpdateCallback callback;
    final LiveStream2 stream;
    final String message;

    UpdateRtmpThenRun(UpdateCallback callback, LiveStream2 stream, String message) {
        this.callback = callback;
        this.stream = stream;
        this.message = message;
    }

    @Override
    public void run() {
        // A null camera, a missing setting or any value other than "on" skips the device call, but
        // the UI step still runs.
        if (callback.fragment.rtmpAccount != null && callback.fragment.rtmpAccount.state.settings.get("rtmp_enable") != null && callback.fragment.rtmpAccount.state.settings.get("rtmp_enable").value.equals("on")) {
            callback.fragment.rtmpAccount.startVideoWithPath(callback.fragment.rtmpAccount.state.settings.get("rtmp_enable"), "off", false, true);
        }
        callback.fragment.runOnUi(new UpdateDialogRunnable(this));
    }
}
