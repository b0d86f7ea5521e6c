/*
 * PagePlayerListener.onResume starts this on a new thread to call getPhotoResult on the adapter's
 * remote device.
 */
package com.zenlavik.fnmulticam.fragment.preview;

class PlayRemoteTask implements Runnable {
    final PagePlayerListener listener;

    PlayRemoteTask(PagePlayerListener playerListener) {
        listener = playerListener;
    }

    @Override
    public void run() {
        listener.adapter.remote.getPhotoResult();
    }
}
