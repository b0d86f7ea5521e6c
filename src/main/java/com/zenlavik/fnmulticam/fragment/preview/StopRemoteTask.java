/*
 * PagePlayerListener.onStop starts this on a new thread to call getPlaybackResult on the adapter's
 * remote device.
 */
package com.zenlavik.fnmulticam.fragment.preview;

class StopRemoteTask implements Runnable {
    final PagePlayerListener listener;

    StopRemoteTask(PagePlayerListener playerListener) {
        listener = playerListener;
    }

    @Override
    public void run() {
        listener.adapter.remote.getPlaybackResult();
    }
}
