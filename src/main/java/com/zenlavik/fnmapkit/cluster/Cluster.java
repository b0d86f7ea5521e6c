/*
 * Read-only view of a grouping: a marker position, the grouped items and their count.
 */
package com.zenlavik.fnmapkit.cluster;

import com.zenlavik.fnmapkit.model.LatLng2;

import java.util.Collection;

/**
 * A group of items drawn as one marker at its position.
 */
public interface Cluster<T extends ClusterItem> {

    LatLng2 getPosition();

    Collection<T> getItems();

    int getSize();
}
