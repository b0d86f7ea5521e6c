/*
 * Converts between LatLng and Web Mercator coordinates scaled to worldSize. x runs from 0 at
 * longitude -180 to worldSize at +180, and y grows southward. toPoint and toLatLng invert each
 * other.
 */
package app.map.projection;

import com.amap.api.maps.model.LatLng;

import app.map.geometry.Point2D;

/**
 * web mercator 投影, 在经纬度与世界坐标之间转换
 */
public class Projection2 {


    final double worldSize;

    public Projection2(double worldSize) {
        this.worldSize = worldSize;
    }

    /**
     * @param wp wp.x, wp.y is in Projection2 coordinate system
     * @return a LatLng object
     */
    public LatLng toLatLng(Point2D wp) {
        // Inverse of toPoint. y = worldSize/2 gives exp(0) = 1 and atan(1) * 2 = 90 degrees, so
        // the latitude is 90 - 90 = 0.
        double latitude = 90.0 - Math.toDegrees(Math.atan(Math.exp(-(0.5 - wp.y / worldSize) * 2 * Math.PI)) * 2);

        return new LatLng(latitude, (wp.x / worldSize - 0.5) * 360.0);
    }

    public WorldPoint toPoint(LatLng latlng) {
        double x, y;

        // Longitude 0 gives x = 0.5, and latitude 0 gives sinY = 0 and log 1 = 0, so y = 0.5. Both
        // map to worldSize/2, and latitude ±90 makes y infinite.
        x = 0.5 + latlng.longitude / 360.0;
        double sinY = Math.sin(Math.toRadians(latlng.latitude));
        y = 0.5 + 0.5 * Math.log((1 + sinY) / (1 - sinY)) / -(2 * Math.PI);


        return new WorldPoint(x * worldSize, y * worldSize);
    }
}
