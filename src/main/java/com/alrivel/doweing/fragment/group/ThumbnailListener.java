/*
 * Receives the load result for a pin's first photo and checks the pin in, with the bitmap on
 * success and with none on failure. checkIn carries the connectivity result from
 * ThumbnailCallback.
 */
package com.alrivel.doweing.fragment.group;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.util.ImageLoaderManager;

class ThumbnailListener implements ImageLoaderManager.LoadingListener<Picture, ImageView> {

    final ThumbnailCallback callback;
    final boolean checkIn;

    ThumbnailListener(ThumbnailCallback callback, boolean checkIn) {
        this.callback = callback;
        this.checkIn = checkIn;
    }

    /**
     * Start and cancel events are ignored, so a cancelled load checks nothing in.
     */
    @Override
    public void onStarted(Picture key, ImageView target, boolean online) {

    }

    @Override
    public void onCancelled(Picture key, ImageView target, boolean online) {

    }

    @Override
    public void onFailed(Picture key, ImageView target, boolean online) {
        // A failed load still checks the pin in, after removing it from pendingPins, just as when
        // no load starts.
        callback.fragment.pendingPins.remove(callback.pin.getId());
        callback.fragment.checkInPin(callback.pin, checkIn, null);
    }

    @Override
    public void onLoaded(Picture key, ImageView target, Bitmap bitmap, boolean online) {
        callback.fragment.checkInPin(callback.pin, checkIn, bitmap);
    }
}
