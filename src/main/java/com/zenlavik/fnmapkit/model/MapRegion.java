/*
 * An immutable snapshot of the visible area. Its corners are kept apart from its bounds because,
 * under tilt or bearing, they need not form a latitude/longitude rectangle.
 */
package com.zenlavik.fnmapkit.model;

/**
 * The four corners of the visible map area and the bounds that hold them.
 */
public final class MapRegion {
    public final LatLng2 nearLeft;
    public final LatLng2 nearRight;
    public final LatLng2 farLeft;
    public final LatLng2 farRight;
    public final LatLngBounds2 latLngBounds;

    public MapRegion(LatLng2 nearLeft, LatLng2 nearRight, LatLng2 farLeft, LatLng2 farRight, LatLngBounds2 latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
