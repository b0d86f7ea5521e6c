/*
 * Tests whether a point lies inside the rectangle and finds the rectangle's centre, handling the
 * case where it crosses the 180th meridian. The nested Builder grows the smallest rectangle around
 * points added one at a time.
 */
package com.zenlavik.fnmapkit.model;

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners; it may cross the
 * 180th meridian when the west longitude is greater than the east one.
 */
public final class LatLngBounds2 {
    public final LatLng2 southwest;
    public final LatLng2 northeast;

    public LatLngBounds2(LatLng2 southwest, LatLng2 northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Latitude is a plain inclusive range test. Longitude is tested separately so that bounds
     * wrapping past 180 still work.
     */
    public boolean contains(LatLng2 point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= lng && lng <= northeast.longitude;
        }
        // Crossing case: with west 170 and east -170, both 175 and -175 pass, but 0 fails both
        // tests.
        return southwest.longitude <= lng || lng <= northeast.longitude;
    }

    public LatLng2 getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;
        double west = southwest.longitude;
        // Across the 180th meridian the east edge is moved by a turn before averaging.
        if (west > east) {
            east += 360;
        }
        // Example: west 170 and east -170 give east 190, and the mean is 180, which stays as it
        // is. West 160 and east -150 give (160 + 210) / 2 = 185, which is returned as -175.
        double lng = (west + east) / 2;
        if (lng > 180) {
            lng -= 360;
        }
        return new LatLng2(lat, lng);
    }

    /**
     * Grows a bounds to hold every included point.
     */
    public static final class Builder {
        /**
         * The infinities make the first include set both south and north. A NaN west marks a
         * builder with no points yet.
         */
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng2 point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            // The first point fixes both longitude edges. Later points only widen the rectangle
            // when they fall outside it, and a point already inside changes nothing.
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                // Widen on the side that makes the smaller rectangle.
                if (degreesWest(lng) < degreesEast(lng)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            if (west <= east) {
                return west <= lng && lng <= east;
            }
            return west <= lng || lng <= east;
        }

        /**
         * With longitudes in [-180, 180] the sum before % is never negative, so each distance lies
         * in [0, 360). Example: with both edges at 170, adding -170 gives a west distance of 340
         * and an east distance of 20. So east becomes -170, and the bounds cross the meridian.
         */
        private double degreesWest(double lng) {
            return (west - lng + 360) % 360;
        }

        private double degreesEast(double lng) {
            return (lng - east + 360) % 360;
        }

        public LatLngBounds2 build() {
            if (Double.isNaN(west)) {
                // Building with no included point throws, since there are no edges to use.
                throw new IllegalStateException("no included points");
            }
            // South and north are the smallest and largest latitudes seen; the corners combine
            // them with the tracked west and east edges.
            return new LatLngBounds2(new LatLng2(south, west), new LatLng2(north, east));
        }
    }
}
