/*
 * Tap callback that PagePlayerListener sets on 360 players once they play; each motion event goes
 * to togglePlayback for the listener's page.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import app.pose.MotionInput;

class PlayerTapListener implements MotionInput.PlayerEvent {
    final PagePlayerListener listener;

    PlayerTapListener(PagePlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMotionEvent(MotionEvent motionEvent) {
        listener.adapter.togglePlayback(listener.holder);
    }
}
