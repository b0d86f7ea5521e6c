package com.zenlavik.fnmapkit;

/**
 * Toggles for the map's built-in controls. Each map implementation subclasses this.
 */
public abstract class MapUiSettings {

    public abstract void setZoomVisible(boolean visible);

    public abstract void setCompassVisible(boolean visible);

    public abstract void setScrollEnabled(boolean enable);

    public abstract void setRotateEnabled(boolean enable);
}
