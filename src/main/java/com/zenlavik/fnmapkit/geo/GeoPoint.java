/*
 * Holds an immutable x, y pair; once built, a point never changes.
 */
package com.zenlavik.fnmapkit.geo;

/**
 * A point in projected (x, y) map space, as used by GeoBounds and the quadtree.
 */
public class GeoPoint {
    public final double x;
    public final double y;

    public GeoPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
