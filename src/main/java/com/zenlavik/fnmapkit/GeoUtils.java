package com.zenlavik.fnmapkit;

import com.zenlavik.fnmapkit.model.LatLng2;

/**
 * Spherical-Earth helpers. Public inputs are LatLng2 values in degrees.
 */
public class GeoUtils {

    /**
     * Returns the angle between two LatLngs, in radians. This is the same as the distance
     * on the unit sphere.
     */
    private static double centralAngle(double lat1, double lng1, double lat2, double lng2) {
        // Haversine is even, so the order of the longitude subtraction does not matter.
        double value = GeoMath.haversineDistance(lat1, lat2, lng1 - lng2);
        return GeoMath.inverseHaversine(value);
    }

    static double centralAngle(LatLng2 a, LatLng2 b) {
        return centralAngle(Math.toRadians(a.latitude), Math.toRadians(a.longitude), Math.toRadians(b.latitude), Math.toRadians(b.longitude));
    }

    /**
     * Returns the distance between two LatLngs, in meters.
     */
    public static double distanceMeters(LatLng2 from, LatLng2 to) {
        // Arc length is the central angle in radians times the 6371009 m radius. One degree, about
        // 0.01745 rad, gives about 111,195 m.
        return centralAngle(from, to) * 6371009;
    }

    /**
     * Returns the initial bearing in degrees along the shortest path from {@code from} to
     * {@code to}, measured clockwise from north and wrapped to the range [-180, 180).
     * It is the initial bearing, which means following that azimuth may not end up at the
     * destination point, as the bearing varies along a great circle route.
     */
    public static double initialBearing(LatLng2 from, LatLng2 to) {
        double lat1 = Math.toRadians(from.latitude);
        double long1 = Math.toRadians(from.longitude);
        double lat2 = Math.toRadians(to.latitude);
        double long2 = Math.toRadians(to.longitude);
        double delta_long = long2 - long1; // difference in longitudes

        // For identical points y and x are both 0, and atan2(0, 0) yields a bearing of 0.
        double y = Math.sin(delta_long) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(delta_long);

        double d_bearing = Math.atan2(y, x); // in radians
        d_bearing = Math.toDegrees(d_bearing); // in degrees

        // wrap to [-180, 180)
        return GeoMath.wrapToRange(d_bearing, -180, 180);
    }
}
