/*
 * Immutable pair of doubles without equals, so two points with the same coordinates are still
 * different keys.
 */
package app.map.geometry;

/**
 * A point in projected world coordinates.
 */
public class Point2D {
    public final double x;
    public final double y;

    public Point2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "Point{x=" + x + ", y=" + y + "}";
    }
}
