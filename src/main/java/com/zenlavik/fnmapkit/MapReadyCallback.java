/*
 * Callback interface that hands a MapProvider to its implementer through onMapReady.
 */
package com.zenlavik.fnmapkit;

public interface MapReadyCallback {

    void onMapReady(MapProvider handleFactory);
}
