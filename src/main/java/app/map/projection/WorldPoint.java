/*
 * Point2D subtype returned by Projection2.toPoint; it adds nothing beyond x and y.
 */
package app.map.projection;

import app.map.geometry.Point2D;

/**
 * web mercator 投影的坐标点
 */
@Deprecated
public class WorldPoint extends Point2D {
    public WorldPoint(double x, double y) {
        super(x, y);
    }
}
