/*
 * Holds one cluster's items and a fixed centre; AmapClusterManager, in the same package, fills the
 * package-private list and moves items out of it, and getItems returns that same list.
 */
package app.map.core.cluster.amap.clustering;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group of AMap items drawn as one marker at the first item's position.
 */
public class AmapClusterCluster<T> {
    private final LatLng position;
    final List<T> items = new ArrayList<>();

    AmapClusterCluster(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
