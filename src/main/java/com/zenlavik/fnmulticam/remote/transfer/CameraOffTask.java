/*
 * Runnable that sends the camera-off request by calling startVideoWithPath with "off" and both
 * flags false.
 */
package com.zenlavik.fnmulticam.remote.transfer;

class CameraOffTask implements Runnable {
    final CameraOffListener listener;

    CameraOffTask(CameraOffListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.handler.startVideoWithPath(this.listener.item, "off", false, false);
    }
}
