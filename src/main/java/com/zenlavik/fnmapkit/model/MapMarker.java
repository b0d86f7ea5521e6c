/*
 * Declares what a provider marker must support: reading and moving its position, stacking,
 * anchoring, changing its icon, and opening or closing its info window. Removal comes from
 * MapOverlay.
 */
package com.zenlavik.fnmapkit.model;

/**
 * A marker placed on the map by a provider; its info window is a view the provider lays over the
 * map.
 */
public abstract class MapMarker extends MapOverlay {

    public abstract LatLng2 getPosition();

    public abstract void setPosition(LatLng2 position);

    public abstract void setZIndex(float zIndex);

    public abstract void setAnchor(float anchorU, float anchorV);

    public abstract void setIcon(ImageDescriptor icon);

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();
}
