/*
 * Static entry points that each return a new builder holding one captured camera target; nothing
 * platform-specific happens until that builder's resolve is called with a factory class and a
 * Resolver.
 */
package com.zenlavik.fnmapkit;

import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;

public final class CameraUpdateFactory2 {

    public static CameraUpdateBuilder cameraPosition(CameraState cameraState) {
        // A fresh builder on every call, so builders never share a cache or closure.
        CameraUpdateBuilder builder = new CameraUpdateBuilder();
        builder.fromCameraPosition(cameraState);
        return builder;
    }

    public static CameraUpdateBuilder latLng(LatLng2 latLng2) {
        CameraUpdateBuilder builder = new CameraUpdateBuilder();
        builder.fromLatLng(latLng2);
        return builder;
    }

    public static CameraUpdateBuilder latLngZoom(LatLng2 latLng2, float zoom) {
        CameraUpdateBuilder builder = new CameraUpdateBuilder();
        builder.fromLatLngZoom(latLng2, zoom);
        return builder;
    }

    public static CameraUpdateBuilder latLngBounds(LatLngBounds2 bounds, int padding) {
        CameraUpdateBuilder builder = new CameraUpdateBuilder();
        builder.fromLatLngBounds(bounds, padding);
        return builder;
    }
}
