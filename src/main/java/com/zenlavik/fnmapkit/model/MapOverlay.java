/*
 * A base type whose single operation, remove, lets overlays of every kind be taken off the map the
 * same way.
 */
package com.zenlavik.fnmapkit.model;

/**
 * An object drawn on the map (ground overlay, marker or line) that can be taken off it again.
 */
public abstract class MapOverlay {

    public abstract void remove();
}
