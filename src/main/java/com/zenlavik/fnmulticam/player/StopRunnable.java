/*
 * Stops the view's player on a worker thread under the view's lock and posts the completion report
 * to the UI thread.
 */
package com.zenlavik.fnmulticam.player;

import com.zenlavik.fnmulticam.AppContext;

/**
 * Stops the player off the UI thread and reports back on the UI thread.
 */
class StopRunnable implements Runnable {
    FNPlayerView owner;
    FNPlayerView.FinishCallback callback;
    com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus previousStatus;

    public StopRunnable(FNPlayerView owner, com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus previousStatus, FNPlayerView.FinishCallback callback)
    {
        this.owner = owner;
        this.previousStatus = previousStatus;
        this.callback = callback;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.player.stop();
            // PlaybackWaiter polls this static flag every 100 ms, so clearing it after the stop
            // lets a queued start proceed.
            FNPlayerView.switching = false;

            AppContext.runOnMainThread(new StopCallbackRunnable(this));
        }
    }
}
