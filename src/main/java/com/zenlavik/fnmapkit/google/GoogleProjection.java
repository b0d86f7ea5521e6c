/*
 * Converts LatLng2 positions to screen pixel points and back, and reports the visible region. It
 * does this by delegating to a Google Maps Projection and converting types through GoogleMapView's
 * static helpers.
 */
package com.zenlavik.fnmapkit.google;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.zenlavik.fnmapkit.MapProjection;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapRegion;

/**
 * GoogleProjection Class
 */
public class GoogleProjection extends MapProjection {

    private Projection projection;

    GoogleProjection(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Point toScreenLocation(LatLng2 latLng2) {
        return projection.toScreenLocation(GoogleMapView.toLatLng(latLng2));
    }

    @Override
    public LatLng2 fromScreenLocation(Point point) {
        return GoogleMapView.wrapLatLng(projection.fromScreenLocation(point));
    }

    @Override
    public MapRegion getVisibleRegion() {
        // The corners and bounds of Google's visible region are rebuilt as a MapRegion.
        return GoogleMapView.wrapVisibleRegion(projection.getVisibleRegion());
    }
}
