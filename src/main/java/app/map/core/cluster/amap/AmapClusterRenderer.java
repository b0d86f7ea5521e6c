/*
 * Keeps the AMap markers in step with the latest set of clusters. Each onClustersChanged call
 * removes every marker drawn by the previous call, then draws new ones and records which cluster
 * or item each marker stands for. AmapClusterManager uses getCluster and getClusterItem to turn a
 * clicked marker back into a cluster or an item.
 */
package app.map.core.cluster.amap;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zenlavik.map.cluster.gaode.maps.android.ui.BubbleIconGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.map.core.cluster.amap.clustering.AmapClusterCluster;
import app.map.core.cluster.amap.clustering.AmapClusterManager;

/**
 * Draws every cluster of more than one item as a marker with a count bubble, and single items as
 * the same bubble showing 1.
 */
public class AmapClusterRenderer<T extends AmapClusterItem<?>> {
    private final AMap map;
    private final BubbleIconGenerator iconGenerator;
    /**
     * Marker-to-cluster and marker-to-item maps; a marker is in at most one of them, and both are
     * emptied on every redraw.
     */
    private final Map<Marker, AmapClusterCluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public AmapClusterRenderer(Context context, AMap map, AmapClusterManager<T> clusterManager) {
        this.map = map;
        this.iconGenerator = new BubbleIconGenerator(context);
    }

    public void onClustersChanged(Set<AmapClusterCluster<T>> clusters) {
        // Old markers come off the map before new ones go on, so markers from an earlier zoom
        // never linger.
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : itemMarkers.keySet()) {
            marker.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();

        for (AmapClusterCluster<T> cluster : clusters) {
            // A cluster of size 1 is drawn through its item, so clicking it yields the item rather
            // than the cluster; a size-0 cluster draws nothing.
            if (cluster.getSize() > 1) {
                // anchor(0.5, 0.5) centres the bubble on the position.
                Marker marker = map.addMarker(new MarkerOptions().position(cluster.getPosition()).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeTextBitmap(String.valueOf(cluster.getSize())))));
                clusterMarkers.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = map.addMarker(new MarkerOptions().position(item.getPosition()).anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeTextBitmap("1"))));
                    itemMarkers.put(marker, item);
                }
            }
        }
    }

    /**
     * Null for markers the latest redraw did not make, which lets AmapClusterManager tell clusters
     * from items.
     */
    public AmapClusterCluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
