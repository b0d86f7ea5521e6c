/*
 * Tap callback that ThumbUpdater installs on a locally loaded photo; each motion event goes to the
 * adapter's togglePlayback for that page.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import app.pose.MotionInput;

class ThumbTapListener implements MotionInput.PlayerEvent {
    final ThumbUpdater updater;

    ThumbTapListener(ThumbUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onMotionEvent(MotionEvent motionEvent) {
        updater.loader.adapter.togglePlayback(updater.loader.holder);
    }
}
