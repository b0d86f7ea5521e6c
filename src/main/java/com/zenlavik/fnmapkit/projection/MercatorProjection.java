/*
 * Converts latitude and longitude to square world coordinates of side worldSize with the spherical
 * Mercator formulas, and back. toPoint and toLatLng are inverses, and y grows southward from 0 at
 * the top edge.
 */
package com.zenlavik.fnmapkit.projection;

import com.zenlavik.fnmapkit.geo.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLng2;

public class MercatorProjection {
    final double worldSize;

    public MercatorProjection(double worldSize) {
        this.worldSize = worldSize;
    }

    public GeoPoint toPoint(LatLng2 latLng) {
        double x = latLng.longitude / 360 + .5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        // Example: latitude 0 gives siny 0 and a log of 1, which is 0, so y is 0.5, the vertical
        // middle.
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -( 2 * Math.PI) +.5;
        return new GeoPoint(x * worldSize, y * worldSize);
    }

    public LatLng2 toLatLng(GeoPoint point) {
        double lon = point.x / worldSize - .5;
        double lat = ((0.5 - point.y / worldSize) * (2 * Math.PI));
        lat = 90 - Math.toDegrees(Math.atan(Math.exp(-lat)) * 2);

        return new LatLng2(lat, lon * 360);
    }
}
