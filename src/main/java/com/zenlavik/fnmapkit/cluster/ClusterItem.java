/*
 * Supplies the position used for grouping plus the text and highlight flag a renderer may show.
 */
package com.zenlavik.fnmapkit.cluster;

import com.zenlavik.fnmapkit.model.LatLng2;

/**
 * Something placed on the map that ClusterManager may group with its neighbours.
 */
public interface ClusterItem {

    LatLng2 getLatLng();

    String getTitle();

    String getSnippet();

    boolean isHighlighted();
}
