/*
 * Map backends; MapManager reads stored ordinals back, so the order matters.
 */
package com.zenlavik.fnmapkit;

/**
 * Map type(地图类型)
 */
public enum MapType {
    MAP_GOOGLE,
    MAP_GAODE,
    MAP_NONE,
}
