package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;

class LiveFragment$LiveFragmentClickListener$ShutterSoundTask implements Runnable
{
    final LiveFragment$LiveFragmentClickListener listener;
    final CameraDevice camera;
    
    LiveFragment$LiveFragmentClickListener$ShutterSoundTask(final LiveFragment$LiveFragmentClickListener this$1, final CameraDevice camera) {
        super();
        this.listener = this$1;
        this.camera = camera;
    }
    
    @Override
    public void run() {
        // The sound plays once per successful photo and then sets mapReady, so later successes
        // stay silent until the flag is cleared.
        if (this.camera.takePhoto(true).success && !this.listener.this$0.mapReady) {
            this.listener.this$0.soundPool.play(this.listener.this$0.soundIds.get((this.listener.this$0.currentMode == CameraMode.MODE_PHOTO_TIMELAPSE) ? "rec_start" : "shutter"), 1.0f, 1.0f, 0, 0, 1.0f);
            this.listener.this$0.mapReady = true;
        }
    }
}
