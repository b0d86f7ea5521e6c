/*
 * An immutable coordinate pair with value equality and a readable toString.
 */
package com.zenlavik.fnmapkit.model;

/**
 * A latitude/longitude pair in degrees, the position type every map provider of the kit converts
 * to and from.
 */
public final class LatLng2 {
    public final double latitude;
    public final double longitude;

    public LatLng2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // Double.hashCode, so equal points always hash alike.
        return o instanceof LatLng2 && Double.compare(latitude, ((LatLng2) o).latitude) == 0
                && Double.compare(longitude, ((LatLng2) o).longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
