// Stand-in for com.amap.api.maps.CameraUpdate of the AMap 3D map SDK (not served here).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** A camera move: gives the new camera from the current one and the map size in pixels. */
public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
