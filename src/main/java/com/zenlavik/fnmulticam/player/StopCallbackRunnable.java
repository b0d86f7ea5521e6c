/*
 * Runs on the UI thread once a stop has completed, then notifies the optional finish callback and
 * the view's listener, in that order.
 */
package com.zenlavik.fnmulticam.player;

/**
 * Reports a finished stop to the view, the callback and the listener.
 */
class StopCallbackRunnable implements Runnable {
    StopRunnable stopRunnable;

    public StopCallbackRunnable(StopRunnable stopRunnable)
    {
        this.stopRunnable = stopRunnable;
    }

    @Override
    public void run() {
        // Controls are reset here only when the stop interrupted preparation.
        if (stopRunnable.previousStatus == com.zenlavik.fnmulticam.player.PlayerBase.PlayerStatus.STATUS_PREPARE)
            stopRunnable.owner.onStop();

        if (stopRunnable.callback != null)
            stopRunnable.callback.onFinished();

        if (stopRunnable.owner.listener != null)
            stopRunnable.owner.listener.onFinished();
    }
}
