package com.zenlavik.fnmulticam.player;

import android.view.View;

/**
 * Passes the stream parameters to the player and shows its view.
 */
class StartPlaybackRunnable implements Runnable {

    PlaybackWaiter waiter;

    public StartPlaybackRunnable(PlaybackWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        // Runs on the UI thread after the wait. It assumes owner.player and playerView are still
        // the ones from initPlayer and are non-null.
        waiter.prepareRunnable.owner.player.setParameter(waiter.prepareRunnable.rtsp, waiter.prepareRunnable.rtmpLink);
        waiter.prepareRunnable.owner.playerView.setVisibility(View.VISIBLE);
    }
}
