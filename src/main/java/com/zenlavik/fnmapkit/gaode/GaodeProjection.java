/*
 * Adapts an AMap Projection to MapProjection, converting between screen Points and LatLng2
 * coordinates and reporting the visible region as a MapRegion. Each method converts its argument
 * with a GaodeMap helper where needed, calls the wrapped projection, and converts the SDK result
 * back.
 */
package com.zenlavik.fnmapkit.gaode;

import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapRegion;

/**
 * GaodeProjection Class
 */
public class GaodeProjection extends MapProjection {

    private Projection projection;

    /**
     * Instantiates a new GaodeMap projection.
     *
     * @param projection the projection
     */
    GaodeProjection(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Point toScreenLocation(LatLng2 latLng2) {
        return projection.toScreenLocation(GaodeMap.toAMapLatLng(latLng2));
    }

    @Override
    public LatLng2 fromScreenLocation(Point point) {
        return GaodeMap.toGeoPoint(projection.fromScreenLocation(point));
    }

    @Override
    public MapRegion getVisibleRegion() {
        return GaodeMap.toVisibleRegionBounds(projection.getVisibleRegion());
    }
}
