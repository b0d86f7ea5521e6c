/*
 * Groups map items into clusters for the camera's zoom and passes clicks on their markers to
 * listeners. Items wait in an insertion-ordered set, locked on the set itself. getClusters
 * projects a snapshot of them into a quad tree and walks them in that order. Each item not yet
 * reached opens a cluster, and the cluster claims every item in a square around it; an item moves
 * to a later cluster only when that cluster's first item is strictly closer. recluster reads the
 * map's zoom and hands the clusters to the renderer, which must be set before anything is drawn or
 * any click is handled.
 */
package app.map.core.cluster.amap.clustering;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.map.core.cluster.amap.AmapClusterItem;
import app.map.core.cluster.amap.AmapClusterRenderer;
import app.map.geometry.Bounds;
import app.map.geometry.Point2D;
import app.map.projection.Projection2;
import app.map.quadtree.QuadTree;

/**
 * The AMap file map's clustering, after maps-utils: items whose projected points lie within 100 dp
 * (at 160 dpi) of a not yet grouped item join its cluster, each going to the nearest cluster.
 * Register it as the map's camera-change, marker-click and info-window-click listener.
 */
public class AmapClusterManager<T extends AmapClusterItem<?>> implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {
    /**
     * At zoom z the search square's side is this value / 2^z / 256 in the tree's 0..1 coordinates,
     * so it shrinks by half at each whole zoom step; zoom 10 gives 100 / 1024 / 256 ≈ 0.00038.
     */
    private static final int MAX_DISTANCE_AT_ZOOM = 100;
    /**
     * One instance is shared by every QuadItem to turn a position into the point used for the tree
     * and for distances.
     */
    private static final Projection2 PROJECTION = new Projection2(1);

    private final AMap map;
    /**
     * Insertion order decides which item opens each cluster; an item equal to one already present
     * is not added twice.
     */
    private final Set<T> items = new LinkedHashSet<>();
    private AmapClusterRenderer<T> renderer;
    private ClusterClickListener<T> clusterClickListener;
    private ItemClickListener<T> itemClickListener;
    /**
     * Starts at -1 so the first finished camera move reclusters.
     */
    private float previousZoom = -1;

    public AmapClusterManager(Context context, AMap map) {
        this.map = map;
    }

    public void setRenderer(AmapClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    /**
     * A copy of the items added so far, in the order they were added.
     */
    public Collection<T> getItems() {
        synchronized (items) {
            // The copy is taken under the lock, so callers can iterate it while other threads add
            // or clear items.
            return new ArrayList<>(items);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * Regroups the items at the current zoom and redraws them.
     */
    public void recluster() {
        float zoom = map.getCameraPosition().zoom;
        // Recorded even without a renderer, so a later camera stop at the same zoom doesn't
        // recluster.
        previousZoom = zoom;
        if (renderer != null) {
            renderer.onClustersChanged(getClusters(zoom));
        }
    }

    public void setOnClusterClickListener(ClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(ItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Exact float comparison: any zoom change, even within the same whole level, triggers a
        // recluster, while pans alone don't.
        if (position.zoom != previousZoom) {
            recluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Without a renderer no marker can be mapped back to a cluster or an item, so the click is
        // reported as not handled.
        if (renderer == null) {
            return false;
        }
        // Cluster markers are checked first; only a marker that isn't one is looked up as a single
        // item.
        AmapClusterCluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        // False when the marker is neither, or no item listener is set; otherwise the listener
        // decides.
        return item != null && itemClickListener != null && itemClickListener.onItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    /**
     * The clusters at a zoom level; an item far from all others forms a cluster of one.
     */
    public Set<AmapClusterCluster<T>> getClusters(float zoom) {
        // The cast truncates the zoom, so 10.7 clusters like 10.
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) zoom) / 256;
        QuadTree<QuadItem<T>> tree = new QuadTree<>(new Bounds(0, 1, 0, 1));
        List<QuadItem<T>> quadItems = new ArrayList<>();
        // The tree and list are filled from a snapshot under the lock; the grouping below touches
        // only local state, so adds during it don't affect this result.
        synchronized (items) {
            for (T item : items) {
                QuadItem<T> quadItem = new QuadItem<>(item);
                quadItems.add(quadItem);
                tree.insert(quadItem);
            }
        }

        Set<AmapClusterCluster<T>> results = new LinkedHashSet<>();
        // QuadItem doesn't override equals, so these sets and maps key on the instances built in
        // this call.
        Set<QuadItem<T>> visited = new HashSet<>();
        Map<QuadItem<T>, Double> distances = new HashMap<>();
        Map<QuadItem<T>, AmapClusterCluster<T>> owners = new HashMap<>();
        for (QuadItem<T> candidate : quadItems) {
            // An item claimed by an earlier cluster never opens one of its own, though it may
            // still move to a later, closer cluster.
            if (visited.contains(candidate)) {
                continue;
            }
            Point2D p = candidate.point;
            // The candidate sits at the square's centre, so it joins its own cluster at distance
            // 0; since an item only moves on a strictly smaller distance, it never leaves, and no
            // cluster ends up empty.
            Collection<QuadItem<T>> near = tree.search(new Bounds(p.x - span / 2, p.x + span / 2, p.y - span / 2, p.y + span / 2));
            AmapClusterCluster<T> cluster = new AmapClusterCluster<>(candidate.item.getPosition());
            results.add(cluster);
            for (QuadItem<T> item : near) {
                // Squared distance is enough for comparing which cluster is nearer.
                double distance = (item.point.x - p.x) * (item.point.x - p.x) + (item.point.y - p.y) * (item.point.y - p.y);
                Double existing = distances.get(item);
                if (existing != null) {
                    // On a tie the earlier cluster keeps the item.
                    if (existing <= distance) {
                        continue;
                    }
                    // The item is taken out of the cluster that held it before being added to this
                    // one, so each item ends in exactly one cluster.
                    owners.get(item).items.remove(item.item);
                }
                distances.put(item, distance);
                owners.put(item, cluster);
                cluster.items.add(item.item);
            }
            visited.addAll(near);
        }
        return results;
    }

    private static class QuadItem<T extends AmapClusterItem<?>> implements QuadTree.Item {
        final T item;
        final Point2D point;

        QuadItem(T item) {
            this.item = item;
            this.point = PROJECTION.toPoint(item.getPosition());
        }

        @Override
        public Point2D getPoint() {
            return point;
        }
    }

    public interface ClusterClickListener<T> {
        boolean onClusterClick(AmapClusterCluster<T> cluster);
    }

    public interface ItemClickListener<T> {
        boolean onItemClick(T item);
    }
}
