// Stand-in for com.amap.api.maps.CameraUpdateFactory of the AMap 3D map SDK (not served here).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).target(target).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).target(target).zoom(zoom).build();
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the map less the
     * padding; like the real map it needs a laid-out map.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
                double[] sw = Projection.worldPoint(bounds.southwest);
                double[] ne = Projection.worldPoint(bounds.northeast);
                double dx = Math.abs(ne[0] - sw[0]);
                double dy = Math.abs(sw[1] - ne[1]);
                double zoomX = Math.log(Math.max(1, width - 2 * padding) / Math.max(dx, 1e-12)) / Math.log(2);
                double zoomY = Math.log(Math.max(1, height - 2 * padding) / Math.max(dy, 1e-12)) / Math.log(2);
                float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
                return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
            }
        };
    }
}
