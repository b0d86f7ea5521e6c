/*
 * Immutable pairing of an AMap LatLng with any payload; AmapClusterManager projects the position
 * for grouping, and the renderer places single-item markers at it.
 */
package app.map.core.cluster.amap;

import com.amap.api.maps.model.LatLng;

/**
 * An item of the AMap file map: a position and the file it stands for.
 */
public class AmapClusterItem<E> {
    private final LatLng position;
    private final E userInfo;

    public AmapClusterItem(LatLng position, E userInfo) {
        this.position = position;
        this.userInfo = userInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public E getUserInfo() {
        return userInfo;
    }
}
