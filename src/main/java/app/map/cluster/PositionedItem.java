/*
 * Pairs a LatLng with a payload so that ClusterManager can cluster arbitrary objects.
 * CountMarkerRenderer uses it as its item type and reads only the position.
 */
package app.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Pairs a map position with an arbitrary payload. Title and snippet are always null.
 */
public class PositionedItem<E> implements ClusterItem {

    private LatLng position;
    private E userInfo;

    public PositionedItem(LatLng position, E userInfo) {
        this.position = position;
        this.userInfo = userInfo;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    /**
     * Returns the payload given to the constructor, unchanged.
     */
    public E getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "position: " + position + ", userInfo: " + userInfo;
    }
}
