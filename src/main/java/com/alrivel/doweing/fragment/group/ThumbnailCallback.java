/*
 * After a connectivity check, tries to load a pin's first photo before checking the pin in. If
 * there is no photo or displayFile returns false, the pin leaves pendingPins and is checked in
 * with no bitmap.
 */
package com.alrivel.doweing.fragment.group;

import android.widget.ImageView;

import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.util.ConnectionReceiver;

import java.util.ArrayList;

class ThumbnailCallback implements ConnectionReceiver.ConnectionListener {

    final GroupMapFragment fragment;
    final PointModel pin;

    ThumbnailCallback(GroupMapFragment fragment, PointModel pin) {
        this.fragment = fragment;
        this.pin = pin;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        ArrayList<Picture> photos = pin.getPhotos();
        // The size test runs first, so get(0) is never called on an empty list. The new ImageView
        // serves only as the load target.
        if (photos.size() == 0 || !fragment.imageLoaderManager.displayFile(
                photos.get(0), new ImageView(fragment.requireContext()),
                new ThumbnailListener(this, connected), null)) {
            fragment.pendingPins.remove(pin.getId());
            fragment.checkInPin(pin, connected, null);
        }
    }
}
