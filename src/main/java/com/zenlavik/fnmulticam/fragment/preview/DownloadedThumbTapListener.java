/*
 * Tap callback that DownloadedThumbUpdater installs on a page's photo view; each motion event goes
 * to the adapter's togglePlayback for that page.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import app.pose.MotionInput;

class DownloadedThumbTapListener implements MotionInput.PlayerEvent {
    final DownloadedThumbUpdater updater;

    DownloadedThumbTapListener(DownloadedThumbUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onMotionEvent(MotionEvent motionEvent) {
        updater.loader.adapter.togglePlayback(updater.loader.holder);
    }
}
