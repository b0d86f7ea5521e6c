package com.zenlavik.fnmulticam.player;

/**
 * Notifies the listener and starts waiting for a pending stop before playback begins.
 */
class PrepareRunnable implements Runnable {
    String rtsp;
    String rtmpLink;
    FNPlayerView owner;

    public PrepareRunnable(FNPlayerView owner, String rtsp, String rtmpLink)
    {
        this.owner = owner;
        this.rtsp = rtsp;
        this.rtmpLink = rtmpLink;
    }

    @Override
    public void run() {
        // Runs on the UI thread so the listener's onStart is delivered there before the wait
        // begins off that thread.
        if (owner.listener != null)
            owner.listener.onStart();

        new Thread(new PlaybackWaiter(this)).start();
    }
}
