// Stand-in for com.amap.api.maps.model.BitmapDescriptor of the AMap 3D map SDK (not served here).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** An image for a marker or ground overlay. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
