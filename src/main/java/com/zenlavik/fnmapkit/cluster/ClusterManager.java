/*
 * Items live in one insertion-ordered set guarded by its own monitor, so adding, removing and
 * grouping may run on different threads. cluster() reads the camera, builds the groups and passes
 * them to the current renderer, which owns all markers. Grouping projects each item's LatLng2 to a
 * GeoPoint, puts them in a quadtree, then walks the items in insertion order, letting every
 * unvisited item open a cluster and claim the neighbours found in a square around it. Listener
 * setters forward to the renderer, so they have to be called again after setRenderer.
 */
package com.zenlavik.fnmapkit.cluster;

import android.content.Context;

import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.cluster.view.ClusterRenderer;
import com.zenlavik.fnmapkit.cluster.view.DefaultClusterRenderer;
import com.zenlavik.fnmapkit.geo.GeoBounds;
import com.zenlavik.fnmapkit.geo.GeoPoint;
import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.projection.MercatorProjection;
import com.zenlavik.fnmapkit.quadtree.QuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Groups the items of a MapProvider by distance at the camera's zoom and hands the groups to its
 * renderer, the maps-utils way: items whose projected points lie within 100 dp (at 160 dpi) of a
 * not yet grouped item join its cluster, each item going to the nearest cluster centre. Register
 * it as the map's camera-idle and marker-click listener so zoom changes recluster and clicks reach
 * the click listeners.
 */
public class ClusterManager<T extends ClusterItem> implements MapProvider.OnCameraIdleListener, MapProvider.OnMarkerClickListener {
    /**
     * getClusters divides this by 2 to the zoom and by 256 to get the side of the search square in
     * projected units.
     */
    private static final int MAX_DISTANCE_AT_ZOOM = 100;
    /**
     * Shared by all managers; each item is projected with it once, when QuadItem wraps it.
     */
    private static final MercatorProjection PROJECTION = new MercatorProjection(1);

    private final MapProvider map;
    /**
     * Insertion order decides which item opens each cluster; equal items are stored once.
     */
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    /**
     * Zoom of the last cluster() call; -1 means the first camera-idle at any real zoom reclusters.
     */
    private float previousZoom = -1;

    public ClusterManager(Context context, MapProvider map) {
        this.map = map;
        // The default renderer is installed at once, so getEventSource and the listener setters
        // work right after construction.
        setRenderer(new DefaultClusterRenderer<T>(context, map, this));
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        if (this.renderer != null) {
            // The old renderer is detached before the new one takes over; the default renderer
            // removes its markers there. The new one draws nothing until the next cluster().
            this.renderer.detach();
        }
        this.renderer = renderer;
        renderer.attach();
    }

    public ClusterRenderer<T> getEventSource() {
        return renderer;
    }

    public void addItem(T item) {
        synchronized (items) {
            // Changing the items only stores them; nothing is redrawn until cluster() runs.
            items.add(item);
        }
    }

    public void addItems(Collection<T> newItems) {
        synchronized (items) {
            items.addAll(newItems);
        }
    }

    public void removeItem(T item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    public void removeItems(Collection<T> oldItems) {
        synchronized (items) {
            items.removeAll(oldItems);
        }
    }

    /**
     * An item whose position changed is placed again at the next cluster().
     */
    public void updateItem(T item) {
        synchronized (items) {
            // Remove-then-add moves the item to the end of the insertion order, so it may open a
            // different cluster next time; an item not yet present is simply added.
            items.remove(item);
            items.add(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * Drops all items and their markers.
     */
    public void clear() {
        clearItems();
        // Clustering the empty set makes the renderer remove every marker.
        cluster();
    }

    public Collection<T> getItems() {
        synchronized (items) {
            // A copy taken under the lock, so callers may iterate while other threads change the
            // set.
            return new ArrayList<>(items);
        }
    }

    /**
     * Regroups the items at the current zoom and redraws them.
     */
    public void cluster() {
        CameraState camera = map.getCameraPosition();
        // Without a camera position zoom 0 is used, which gives the widest grouping.
        float zoom = camera != null ? camera.zoom : 0;
        // Stored so onCameraIdle can skip idles that come from panning alone.
        previousZoom = zoom;
        renderer.onClustersChanged(getClusters(zoom));
    }

    @Override
    public void onCameraIdle() {
        CameraState camera = map.getCameraPosition();
        // Only a zoom change reclusters; panning at the same zoom keeps the current clusters and
        // markers.
        if (camera != null && camera.zoom != previousZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(MapMarker marker) {
        // Only the default renderer can resolve marker clicks; with any other renderer the click
        // is reported as not handled.
        return renderer instanceof DefaultClusterRenderer && ((DefaultClusterRenderer<T>) renderer).onMarkerClick(marker);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        renderer.setOnClusterItemClickListener(listener);
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        renderer.setOnClusterInfoWindowClickListener(listener);
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    /**
     * The clusters at a zoom level; an item far from all others forms a cluster of one.
     */
    public Set<Cluster<T>> getClusters(float zoom) {
        // The int cast drops the fraction, so zoom 10.7 groups like 10. At zoom 10: 100 / 1024 /
        // 256 gives about 0.00038 projected units as the side of the search square.
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) zoom) / 256;
        QuadTree<QuadItem<T>> tree = new QuadTree<>(0, 1, 0, 1);
        Collection<QuadItem<T>> quadItems = new ArrayList<>();
        // Items are copied into the tree under the lock; the grouping below works on that snapshot
        // without holding it.
        synchronized (items) {
            for (T item : items) {
                QuadItem<T> quadItem = new QuadItem<>(item);
                quadItems.add(quadItem);
                tree.insert(quadItem);
            }
        }

        Set<Cluster<T>> results = new LinkedHashSet<>();
        Set<QuadItem<T>> visited = new HashSet<>();
        Map<QuadItem<T>, Double> distances = new HashMap<>();
        Map<QuadItem<T>, StaticCluster<T>> owners = new HashMap<>();
        for (QuadItem<T> candidate : quadItems) {
            // An item claimed by an earlier cluster never opens its own, even if a later cluster
            // takes it away.
            if (visited.contains(candidate)) {
                continue;
            }
            GeoPoint p = candidate.point;
            // Searches a square of side span centred on the candidate, so items up to span/2 away
            // on each axis are found, the candidate itself at distance 0.
            Collection<QuadItem<T>> near = tree.search(new GeoBounds(p.x - span / 2, p.x + span / 2, p.y - span / 2, p.y + span / 2));
            // The cluster sits at the opening item's position, not at the average of its members.
            StaticCluster<T> cluster = new StaticCluster<>(candidate.item.getLatLng());
            results.add(cluster);
            for (QuadItem<T> item : near) {
                double distance = distanceSquared(item.point, p);
                Double existing = distances.get(item);
                if (existing != null) {
                    // An item already owned at the same or a smaller distance stays where it is;
                    // ties keep the earlier cluster.
                    if (existing <= distance) {
                        continue;
                    }
                    // A nearer centre takes the item from its previous cluster. An opening item is
                    // at distance 0 from its own cluster and can never be taken, so no cluster
                    // ends up empty.
                    owners.get(item).items.remove(item.item);
                }
                distances.put(item, distance);
                owners.put(item, cluster);
                cluster.items.add(item.item);
            }
            // Every item in the square is marked visited, including ones that stayed with a nearer
            // earlier cluster.
            visited.addAll(near);
        }
        return results;
    }

    /**
     * Squared distance is enough for comparing, so no square root is taken.
     */
    private static double distanceSquared(GeoPoint a, GeoPoint b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    /**
     * Pairs an item with its projected point, computed once on wrapping; equals is not overridden,
     * so the maps in getClusters key on each wrapper object.
     */
    private static class QuadItem<T extends ClusterItem> implements QuadTree.Item {
        final T item;
        final GeoPoint point;

        QuadItem(T item) {
            this.item = item;
            this.point = PROJECTION.toPoint(item.getLatLng());
        }

        @Override
        public GeoPoint getPoint() {
            return point;
        }
    }

    /**
     * Built only inside getClusters, where its item set is filled and trimmed; getItems exposes it
     * read-only.
     */
    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final LatLng2 center;
        final Set<T> items = new LinkedHashSet<>();

        StaticCluster(LatLng2 center) {
            this.center = center;
        }

        @Override
        public LatLng2 getPosition() {
            return center;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableSet(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}
