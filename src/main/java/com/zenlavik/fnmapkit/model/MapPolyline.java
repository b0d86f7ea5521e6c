/*
 * A provider-neutral line whose points are read and replaced as whole lists of LatLng2, with
 * colour and visibility that can be changed.
 */
package com.zenlavik.fnmapkit.model;

import java.util.List;

/**
 * A line drawn on the map by a provider.
 */
public abstract class MapPolyline extends MapOverlay {

    public abstract List<LatLng2> getPoints();

    public abstract void setPoints(List<LatLng2> points);

    public abstract void setColor(int color);

    public abstract void setVisible(boolean visible);
}
