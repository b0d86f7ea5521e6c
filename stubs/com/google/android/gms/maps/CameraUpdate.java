// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: gives the new camera from the current one and the map size in pixels. */
public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
