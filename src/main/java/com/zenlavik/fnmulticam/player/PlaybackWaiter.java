package com.zenlavik.fnmulticam.player;

import com.zenlavik.fnmulticam.AppContext;

/**
 * Waits until no stop is in progress, then starts playback on the UI thread.
 */
class PlaybackWaiter implements Runnable {

    PrepareRunnable prepareRunnable;

    public PlaybackWaiter(PrepareRunnable prepareRunnable)
    {
        this.prepareRunnable = prepareRunnable;
    }

    @Override
    public void run() {
        // Polls every 100 ms with no limit until any running stop clears the shared switching
        // flag, so a new stream never starts while the old one is still being torn down.
        while (true) {
            if (!FNPlayerView.switching)
                break;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        AppContext.runOnMainThread(new StartPlaybackRunnable(this));
    }
}
