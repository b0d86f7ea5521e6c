/*
 * Immutable rectangle used as the QuadTree region and as search boxes; the constructor takes
 * (minX, maxX, minY, maxY), not the order the fields are declared in, and precomputes the
 * midpoints.
 */
package app.map.geometry;

/**
 * An axis-aligned rectangle of world coordinates, given as (minX, maxX, minY, maxY); edges count
 * as inside.
 */
public class Bounds {
    public final double minX;
    public final double minY;

    public final double maxX;
    public final double maxY;

    public final double midX;
    public final double midY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;

        midX = (minX + maxX) / 2;
        midY = (minY + maxY) / 2;
    }

    /**
     * Inclusive on all four edges, so Bounds(0, 1, 0, 1) contains (1, 1).
     */
    public boolean contains(double x, double y) {
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    public boolean contains(Point2D point) {
        return contains(point.x, point.y);
    }

    /**
     * Strict comparisons, unlike contains: (0, 1, 0, 1) and (1, 2, 0, 1) share the edge x = 1 yet
     * do not intersect, though the point (1, 0.5) is contained in both.
     */
    public boolean intersects(double minX, double maxX, double minY, double maxY) {
        return minX < this.maxX && this.minX < maxX && minY < this.maxY && this.minY < maxY;
    }

    public boolean intersects(Bounds bounds) {
        return intersects(bounds.minX, bounds.maxX, bounds.minY, bounds.maxY);
    }

    /**
     * True when the other rectangle lies wholly inside, edges included, so every rectangle
     * contains itself.
     */
    public boolean contains(Bounds bounds) {
        return bounds.minX >= minX && bounds.maxX <= maxX && bounds.minY >= minY && bounds.maxY <= maxY;
    }
}
