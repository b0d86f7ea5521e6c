package com.zenlavik.fnmapkit.geo;

/**
 * GeoBounds Class
 *
 */
public class GeoBounds {
    /**
     * The Left.
     */
    public final double left;
    /**
     * The Top.
     */
    public final double top;
    /**
     * The Right.
     */
    public final double right;
    /**
     * The Bottom.
     */
    public final double bottom;
    /**
     * The Center x.
     */
    public final double centerX;
    /**
     * The Center y.
     */
    public final double centerY;

    /**
     * Instantiates a new GeoBounds.
     *
     * @param left   the left
     * @param right  the right
     * @param top    the top
     * @param bottom the bottom
     */
    public GeoBounds(double left, double right, double top, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Centers are plain midpoints; for example left 10 and right 20 give centerX 15.
        this.centerX = (left + right) / 2.0;
        this.centerY = (top + bottom) / 2.0;
    }

    /**
     * Contains xy boolean.
     *
     * @param x the x
     * @param y the y
     * @return the boolean
     */
    public boolean containsXY(double x, double y) {
        // Inclusive on all edges, and assumes top is not greater than bottom, so y grows downward.
        return left <= x && x <= right && top <= y && y <= bottom;
    }

    /**
     * Intersects rect boolean.
     *
     * @param left   the left
     * @param right  the right
     * @param top    the top
     * @param bottom the bottom
     * @return the boolean
     */
    public boolean intersectsRect(double left, double right, double top, double bottom) {
        // Strict comparisons mean rectangles that only share an edge do not intersect.
        return left < this.right && this.left < right && top < this.bottom && this.top < bottom;
    }

    /**
     * Contains bounds boolean.
     *
     * @param bounds the bounds
     * @return the boolean
     */
    public boolean containsBounds(GeoBounds bounds) {
        // Inclusive, so a bounds always contains itself.
        return bounds.left >= left && bounds.right <= right && bounds.top >= top && bounds.bottom <= bottom;
    }

    /**
     * Contains point boolean.
     *
     * @param point the point
     * @return the boolean
     */
    public boolean containsPoint(GeoPoint point) {
        return containsXY(point.x, point.y);
    }

    /**
     * Intersects boolean.
     *
     * @param bounds the bounds
     * @return the boolean
     */
    public boolean intersects(GeoBounds bounds) {
        // Argument order is left, right, top, bottom, which differs from the field declaration
        // order.
        return intersectsRect(bounds.left, bounds.right, bounds.top, bounds.bottom);
    }
}
