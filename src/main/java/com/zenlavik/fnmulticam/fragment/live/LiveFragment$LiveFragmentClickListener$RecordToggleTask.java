package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;

/**
 * Toggles streaming or recording for one camera according to the fragment's current mode, with the
 * shoot button disabled while the camera call runs.
 */
class LiveFragment$LiveFragmentClickListener$RecordToggleTask implements Runnable
{
    final LiveFragment$LiveFragmentClickListener listener;
    final boolean liveStreamOn;
    final CameraDevice camera;
    final boolean startRecording;
    
    LiveFragment$LiveFragmentClickListener$RecordToggleTask(final LiveFragment$LiveFragmentClickListener this$1, final boolean liveStreamOn, final CameraDevice camera, final boolean startRecording) {
        super();
        this.listener = this$1;
        this.liveStreamOn = liveStreamOn;
        this.camera = camera;
        this.startRecording = startRecording;
    }
    
    @Override
    public void run() {
        // streamStarting is set before the stream or RTMP work begins, so a second toggle while it
        // is still true does nothing.
        if (this.liveStreamOn) {
            if (!this.listener.this$0.streamStarting) {
                this.listener.this$0.streamStarting = true;
                if (this.listener.this$0.liveStream != null) {
                    AppContext.runOnUiThread(new LiveFragment$LiveFragmentClickListener$RecordToggleTask$PreviewRefreshTask(this));
                }
                else {
                    // No live stream: switch RTMP off on every camera that still has it on
                    for (final CameraDevice camera : this.listener.this$0.cameras) {
                        // Both null checks are needed because a camera slot or its rtmp_enable
                        // setting may be absent.
                        if (camera != null && camera.state.settings.get("rtmp_enable") != null && camera.state.settings.get("rtmp_enable").value.equals("on")) {
                            camera.setSetting(camera.state.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                }
            }
        }
        else {
            // Modes other than video, photo and their variants return without touching the shoot
            // button.
            if (this.listener.this$0.currentMode != CameraMode.MODE_VIDEO && this.listener.this$0.currentMode != CameraMode.MODE_VIDEO_TIMELAPSE) {
                if (this.listener.this$0.currentMode != CameraMode.MODE_PHOTO && this.listener.this$0.currentMode != CameraMode.MODE_PHOTO_TIMELAPSE && this.listener.this$0.currentMode != CameraMode.MODE_PHOTO_SELFTIMER) {
                    return;
                }
                if (this.startRecording) {
                    // An available camera is taken as not timelapsing, so start returns if it is
                    // available and stop returns if it is not.
                    if (this.camera.isAvailable()) {
                        return;
                    }
                    this.listener.this$0.disableShootButton();
                    if (this.camera.startTimelapse(true).success) {
                        // Only photo timelapse plays the start sound; the other photo modes resume
                        // the camera on the UI thread.
                        if (this.listener.this$0.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE) {
                            this.listener.this$0.soundPool.play(this.listener.this$0.soundIds.get("rec_start"), 1.0f, 1.0f, 0, 0, 1.0f);
                        }
                        else {
                            AppContext.runOnUiThread(new LiveFragment$LiveFragmentClickListener$RecordToggleTask$CameraResumeTask(this));
                        }
                    }
                }
                else {
                    if (!this.camera.isAvailable()) {
                        return;
                    }
                    this.listener.this$0.disableShootButton();
                    if (this.camera.stopRecording(true).success) {
                        this.listener.this$0.soundPool.play(this.listener.this$0.soundIds.get("rec_stop"), 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                }
            }
            else {
                // The camera type read here is never used, so a single-camera setup behaves like
                // any other.
                if (this.listener.this$0.cameras.size() == 1) {
                    final CameraType type = this.listener.this$0.cameras.get(0).type;
                    final CameraType phoneType = CameraType.CAMERA_PHONE;
                }
                if (this.startRecording) {
                    // Start and stop use isRemoteOnly as the recording-state test, so each
                    // direction returns early when the state is already what it would produce.
                    if (this.camera.isRemoteOnly()) {
                        return;
                    }
                    this.listener.this$0.disableShootButton();
                    if (this.camera.startRecording(true).success) {
                        this.listener.this$0.soundPool.play(this.listener.this$0.soundIds.get("rec_start"), 1.0f, 1.0f, 0, 0, 1.0f);
                        // The map is paused only after a successful start and resumed only after a
                        // successful stop, keeping them paired.
                        this.listener.this$0.pauseMap();
                    }
                }
                else {
                    if (!this.camera.isRemoteOnly()) {
                        return;
                    }
                    this.listener.this$0.disableShootButton();
                    if (this.camera.stopVideoRecording(true).success) {
                        this.listener.this$0.soundPool.play(this.listener.this$0.soundIds.get("rec_stop"), 1.0f, 1.0f, 0, 0, 1.0f);
                        this.listener.this$0.resumeMap();
                    }
                }
            }
            // Reached after every video or photo branch that got past its early returns, even when
            // the camera call failed.
            this.listener.this$0.enableShootButton();
        }
    }
}
