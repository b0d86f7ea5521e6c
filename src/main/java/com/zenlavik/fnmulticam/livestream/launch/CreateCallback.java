/*
 * Receives the result of starting a broadcast from the create form. On success it stores the
 * broadcast id, RTMP link, degrees flag and platform flags in preferences, marks the stream
 * public, and shows a dialog whose OK opens the live page. A missing broadcast starts
 * CreateRtmpThenRun on a worker thread, which turns off the camera's RTMP output and posts
 * CreateDialogRunnable to clear that stored state, drop the stream and report the message. The
 * cancel, failure, user-mismatch and not-found paths re-enable the start button that
 * onStartBroadcast disabled.
 */
package com.zenlavik.fnmulticam.livestream.launch;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.prefs.PreferenceHelper;
import com.zenlavik.fnmulticam.stream.LiveStream2;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.device.net.Logger;

class CreateCallback implements LiveStream2.StreamCallback {
    final LiveStreamSettingFragment fragment;

    CreateCallback(LiveStreamSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(LiveStream2 stream) {
        // The RTMP link carries the stream key, so it is kept out of the log
        Logger.debug("LiveStreamSettingFragment", "創建直播成功 broadCastId : " + stream.getInfo().getBroadcastId());
        // These five keys are the same ones that clearBroadcastPrefs resets when the broadcast
        // goes away.
        PreferenceHelper.putString("broadcast_id", stream.getInfo().getBroadcastId());
        PreferenceHelper.putString("rtmp_link", stream.getInfo().getRtmpLink());
        PreferenceHelper.putBoolean("live_stream_degrees", stream.getInfo().isDegrees());
        // Exactly one platform flag ends up true. A stream type outside these two cases leaves
        // both flags as they were.
        switch (fragment.liveStream.getType()) {
            case YOUTUBE_LIVE:
                PreferenceHelper.putBoolean("live_stream_type_youtube", true);
                PreferenceHelper.putBoolean("live_stream_type_facebook", false);
                break;
            case FACEBOOK_LIVE:
                PreferenceHelper.putBoolean("live_stream_type_youtube", false);
                PreferenceHelper.putBoolean("live_stream_type_facebook", true);
                break;
        }
        // The start button was disabled when the request was sent, and it is enabled again now
        // that the request has finished.
        fragment.liveStreamView.setCreateBroadcastingEnable(true);
        fragment.liveStream.setPublic(true);
        fragment.hideLoading();
        fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), fragment.getString(StringRes.fn_live_stream_dialog_message_connect_to_camera_setting_live_stream), null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new MessageDialog.DialogButtonListener() {
            @Override
            public void onClick(MessageDialog messageDialog, int i) {
                // The switch to the live page happens only when the user taps OK, not when the
                // dialog appears.
                LiveFragment.showLiveFragment(true);
            }
        });

    }

    @Override
    public void onSignInRequired(LiveStream2 stream, String errorMsg) {
        // In create mode OK is handled by CreateErrorOkListener. In setting mode it is handled by
        // CreateSetSuccessListener, which sets settingsSaved and leaves the page. The start button
        // stays disabled on this path.
        if (fragment.mode == LiveStreamSettingFragment.LiveMode.CREATE_LIVE) {
            fragment.hideLoading();
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new CreateErrorOkListener(this));
        } else if (fragment.mode == LiveStreamSettingFragment.LiveMode.SETTING_LIVE) {
            fragment.hideLoading();
            fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, new CreateSetSuccessListener(this));
        }


    }

    @Override
    public void onStart(LiveStream2 stream) {
        fragment.showProcessing();
    }

    @Override
    public void onNotFound(LiveStream2 stream, String errorMsg) {
        // The device call runs off the UI thread, and CreateRtmpThenRun posts the follow-up UI
        // work back with runOnUi.
        new Thread(new CreateRtmpThenRun(this, stream, errorMsg)).start();
    }

    @Override
    public void onCancel(LiveStream2 stream) {
        // Only the button is restored. The dialog and loading state are left unchanged on cancel.
        fragment.liveStreamView.setCreateBroadcastingEnable(true);
    }

    @Override
    public void onFailure(LiveStream2 stream, String errorMsg) {
        fragment.liveStreamView.setCreateBroadcastingEnable(true);
        fragment.hideLoading();
        fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
    }

    @Override
    public void onUserMismatch(LiveStream2 stream, String errorMsg) {
        fragment.liveStreamView.setCreateBroadcastingEnable(true);
        fragment.hideLoading();
        fragment.showDialog(fragment.getString(StringRes.fn_live_stream_dialog_title), errorMsg, null, null, fragment.getString(StringRes.fn_live_stream_dialog_ok), null, null, null);
        // goBack runs right after showDialog, without waiting for the OK tap.
        fragment.goBack();
    }
}
