/*
 * Abstract set of switches for map controls and gestures. Each method takes a flag that a concrete
 * subclass applies to its map view; this class keeps no defaults or state.
 */
package com.zenlavik.fnmapkit;

public abstract class MapUiSettings {

    public abstract void setZoomControlsEnabled(boolean visible);

    public abstract void setCompassEnabled(boolean visible);

    public abstract void setScrollGesturesEnabled(boolean enable);

    public abstract void setRotateGesturesEnabled(boolean enable);

    public abstract void setZoomGesturesEnabled(boolean enable);

    public abstract void setTiltGesturesEnabled(boolean enable);

    public abstract void setAllGesturesEnabled(boolean enable);

    public abstract void setMyLocationButtonEnabled(boolean visible);

    public abstract void setMapToolbarEnabled(boolean visible);
}
