/*
 * Shows a pin's check-in result once connectivity is known. It first tries to load the pin's first
 * photo so the result can carry that bitmap, and ImageLoadListener finishes the loaded and failed
 * cases.
 */
package com.alrivel.doweing.group.map;

import android.widget.ImageView;

import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.util.ConnectionReceiver;

import java.util.ArrayList;

class ConnectionImageCallback implements ConnectionReceiver.ConnectionListener {
    final GroupMapFragment fragment;
    final PointModel pin;

    ConnectionImageCallback(GroupMapFragment fragment, PointModel pin) {
        this.fragment = fragment;
        this.pin = pin;
    }

    @Override
    public void onConnectionChecked(boolean connected) {
        ArrayList<CachedFile> files = pin.getPhotos();
        // With no photos, or when displayFile returns false, the pin leaves autoCheckInPins and
        // the result is shown at once without a bitmap. The new ImageView serves only as the load
        // target.
        if (files.size() == 0 || !fragment.appUtils.displayFile(files.get(0), new ImageView(fragment.requireContext()), new ImageLoadListener(this, connected), null)) {
            fragment.autoCheckInPins.remove(pin.getId());
            fragment.showCheckInResult(pin, connected, null);
        }
    }
}
