// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker or ground overlay. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Unlike the Maps SDK's opaque BitmapDescriptor, this exposes its bitmap.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
