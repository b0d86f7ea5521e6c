// Stand-in for com.amap.api.maps.Projection of the AMap 3D map SDK (not served here).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

/** Web-Mercator mapping between positions and pixels of a map of the given size (no tilt). */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** World pixels at zoom 0 (a 256 px square). */
    static double[] worldPoint(LatLng latLng) {
        double x = (latLng.longitude / 360 + 0.5) * 256;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
        return new double[]{x, y};
    }

    private double scale() {
        return Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = worldPoint(location);
        double[] c = worldPoint(camera.target);
        double dx = (p[0] - c[0]) * scale();
        double dy = (p[1] - c[1]) * scale();
        double r = Math.toRadians(-camera.bearing);
        double rx = dx * Math.cos(r) - dy * Math.sin(r);
        double ry = dx * Math.sin(r) + dy * Math.cos(r);
        return new Point((int) Math.round(width / 2.0 + rx), (int) Math.round(height / 2.0 + ry));
    }

    public LatLng fromScreenLocation(Point point) {
        double rx = point.x - width / 2.0;
        double ry = point.y - height / 2.0;
        double r = Math.toRadians(camera.bearing);
        double dx = rx * Math.cos(r) - ry * Math.sin(r);
        double dy = rx * Math.sin(r) + ry * Math.cos(r);
        double[] c = worldPoint(camera.target);
        double x = c[0] + dx / scale();
        double y = c[1] + dy / scale();
        double lng = x / 256 * 360 - 180;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / 256) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
