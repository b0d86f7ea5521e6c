// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker images. */
public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // Needs no maps initialisation here, unlike the Maps SDK.
        return new BitmapDescriptor(bitmap);
    }
}
