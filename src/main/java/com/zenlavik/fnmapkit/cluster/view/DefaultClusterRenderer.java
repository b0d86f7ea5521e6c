/*
 * Keeps four maps, cluster to marker and item to marker plus their reverses, so markers can be
 * found from either side and clicks traced back to what they show. Each onClustersChanged removes
 * every marker and rebuilds from scratch instead of comparing with the last result, adding one
 * marker per cluster above the threshold or one per item otherwise. Clicks arrive through
 * onMarkerClick, which ClusterManager forwards from the map.
 */
package com.zenlavik.fnmapkit.cluster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterItem;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MarkerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws each cluster larger than the cluster size as one marker with a count bubble, and every
 * other item as its own marker. Subclasses style the markers in the configure hooks and may fetch
 * a marker later with getClusterMarker/getItemMarker.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final MapProvider map;
    /**
     * Screen density, which scales the bubble's size and text from dp to pixels.
     */
    private final float density;
    /**
     * Forward and reverse maps are filled and cleared together, so both directions always agree.
     */
    private final Map<Cluster<T>, MapMarker> clusterMarkers = new HashMap<>();
    private final Map<MapMarker, Cluster<T>> markerClusters = new HashMap<>();
    private final Map<T, MapMarker> itemMarkers = new HashMap<>();
    private final Map<MapMarker, T> markerItems = new HashMap<>();
    /**
     * Clusters of more than this many items are drawn as a cluster.
     */
    private int clusterZoom = 1;

    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;
    private ClusterManager.OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public DefaultClusterRenderer(Context context, MapProvider map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Example: with the default of 1, a cluster of 2 gets a bubble and a lone item its own marker;
     * with 4, groups of up to 4 are drawn as separate markers.
     */
    public void setClusterZoom(int clusterZoom) {
        this.clusterZoom = clusterZoom;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // A size equal to the threshold is drawn item by item, since the test is strictly greater.
        return cluster.getSize() > clusterZoom;
    }

    @Override
    public void attach() {
    }

    @Override
    public void detach() {
        // Detaching takes every marker this renderer added off the map and empties its maps.
        removeMarkers();
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // All old markers go first, so even an unchanged cluster or item gets a new marker object
        // and earlier MapMarker references point at removed markers.
        removeMarkers();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerConfig options = new MarkerConfig().position(cluster.getPosition());
                // The hook runs before addMarker, so its icon and anchor are part of the options
                // the map receives.
                onClusterConfigure(cluster, options);
                MapMarker marker = map.addMarker(options);
                // A null from addMarker leaves the cluster untracked and skips onClusterUpdate, so
                // it has no marker and cannot be clicked.
                if (marker != null) {
                    clusterMarkers.put(cluster, marker);
                    markerClusters.put(marker, cluster);
                    onClusterUpdate(cluster, marker);
                }
            } else {
                // Clusters at or below the threshold are split into one marker per item, each at
                // the item's own position rather than the cluster's.
                for (T item : cluster.getItems()) {
                    MarkerConfig options = new MarkerConfig().position(item.getLatLng());
                    onItemConfigure(item, options);
                    MapMarker marker = map.addMarker(options);
                    if (marker != null) {
                        itemMarkers.put(item, marker);
                        markerItems.put(marker, item);
                    }
                }
            }
        }
    }

    private void removeMarkers() {
        // Items get onItemRemoved after their marker is removed; cluster markers get no such
        // callback.
        for (Map.Entry<T, MapMarker> entry : itemMarkers.entrySet()) {
            entry.getValue().remove();
            onItemRemoved(entry.getKey(), entry.getValue());
        }
        for (MapMarker marker : clusterMarkers.values()) {
            marker.remove();
        }
        // The maps are cleared only after all markers are removed, so the loops above never see a
        // changing map.
        itemMarkers.clear();
        markerItems.clear();
        clusterMarkers.clear();
        markerClusters.clear();
    }

    /**
     * Hands a click on one of this renderer's markers to the matching listener; false for other
     * markers.
     */
    public boolean onMarkerClick(MapMarker marker) {
        // Clusters are checked before items; each marker is in only one of the two reverse maps
        // because they are created separately.
        Cluster<T> cluster = markerClusters.get(marker);
        if (cluster != null) {
            // A missing listener, or one returning false, gives false.
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = markerItems.get(marker);
        if (item != null) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(item);
        }
        // Markers this renderer did not create are reported as not handled.
        return false;
    }

    /**
     * Null when the cluster has no marker, for instance because it was drawn as items or a later
     * redraw built new cluster objects.
     */
    public MapMarker getClusterMarker(Cluster<T> cluster) {
        return clusterMarkers.get(cluster);
    }

    public MapMarker getItemMarker(T item) {
        return itemMarkers.get(item);
    }

    public Cluster<T> getClusterAt(MapMarker marker) {
        return markerClusters.get(marker);
    }

    public T getItemAt(MapMarker marker) {
        return markerItems.get(marker);
    }

    /**
     * Styles a cluster marker before it is added: by default a round count bubble.
     */
    protected void onClusterConfigure(Cluster<T> cluster, MarkerConfig options) {
        // Replaces any icon set earlier on the options with a bubble showing the member count.
        options.setIcon(BitmapDescriptorFactory2.fromBitmap(countBubble(cluster.getSize())));
        // Anchored at its centre so the bubble sits centred on the cluster position.
        options.setAnchor(0.5f, 0.5f);
    }

    /**
     * Called once a cluster's marker is on the map.
     */
    protected void onClusterUpdate(Cluster<T> cluster, MapMarker marker) {
    }

    /**
     * Styles an item marker before it is added.
     */
    protected void onItemConfigure(T item, MarkerConfig options) {
    }

    /**
     * Called after an item's marker was taken off the map.
     */
    protected void onItemRemoved(T item, MapMarker marker) {
    }

    private Bitmap countBubble(int count) {
        // A 40 dp square, 120 px at density 3.
        int size = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff0099cc);
        // The circle fills the square and leaves its corners transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        // 14 dp text; the same descent-plus-ascent offset centres the count vertically.
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(count), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        // Replaces any earlier listener; with null, cluster clicks always return false.
        clusterClickListener = listener;
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        // Replaces any earlier listener; with null, item clicks always return false.
        itemClickListener = listener;
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }
}
