/*
 * Receives the outcome of loading a pin's first photo for a check-in result. A loaded bitmap goes
 * to showCheckInResult. A failure drops the pin from autoCheckInPins and shows the result without
 * a bitmap, matching ConnectionImageCallback when no load starts.
 */
package com.alrivel.doweing.group.map;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;

class ImageLoadListener implements ImageLoaderManager.LoadingListener<Picture, ImageView> {
    final ConnectionImageCallback callback;
    final boolean connected;

    ImageLoadListener(ConnectionImageCallback callback, boolean connected) {
        this.callback = callback;
        this.connected = connected;
    }

    @Override
    public void onStarted(Picture key, ImageView view, boolean cached) {
    }

    @Override
    public void onLoaded(Picture key, ImageView view, Bitmap bitmap, boolean cached) {
        // The connected flag is the one captured when the connectivity check answered.
        callback.fragment.showCheckInResult(callback.pin, connected, bitmap);
    }

    /**
     * Start and cancel events do nothing, so a cancelled load shows no check-in result.
     */
    @Override
    public void onCancelled(Picture key, ImageView view, boolean cached) {
    }

    @Override
    public void onFailed(Picture key, ImageView view, boolean cached) {
        callback.fragment.autoCheckInPins.remove(callback.pin.getId());
        callback.fragment.showCheckInResult(callback.pin, connected, null);
    }
}
