/*
 * Single-method callback interface, taking no arguments and returning nothing.
 */
package com.zenlavik.map.widget.listener;

/**
 * Told once a map widget's map is ready to draw on.
 */
public interface MapLoadedListener {
    void onMapLoaded();
}
