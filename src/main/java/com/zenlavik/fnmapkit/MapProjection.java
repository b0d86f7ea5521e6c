package com.zenlavik.fnmapkit;

import android.graphics.Point;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapRegion;

/**
 * Defines a mapping between Earth coordinates (latitude/longitude pairs expressed as {@code LatLng}
 * objects) and Screen coordinates (x/y positions expressed as {@code Point} objects relative to
 * the upper left corner of the map view).
 */
public abstract class MapProjection {

    /**
     * Screen points are relative to the upper-left corner of the map view.
     */
    public abstract Point toScreenLocation(LatLng2 latLng);

    /**
     * Point holds whole pixels, so a round trip through toScreen loses sub-pixel precision.
     */
    public abstract LatLng2 fromScreenLocation(Point point);

    public abstract MapRegion getVisibleRegion();
}
