// Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

/** Options of a ground overlay. */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    LatLngBounds bounds;
    float width, height, anchorU = 0.5f, anchorV = 0.5f, bearing, transparency, zIndex;
    boolean visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    /**
     * Unlike the Maps SDK, this does not throw when positionFromBounds was set first.
     */
    public GroundOverlayOptions position(LatLng position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    /**
     * The Maps SDK rejects a transparency outside 0 to 1, but this does not.
     */
    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
