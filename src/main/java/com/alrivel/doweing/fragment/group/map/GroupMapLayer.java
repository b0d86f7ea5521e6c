/*
 * Adds two kinds of per-item state to the cluster manager: a selected list that changes how
 * markers look, and a map of values attached to items whose markers show an info window. Each
 * operation reaches the GroupMapRenderer through getEventSource and does nothing when the source
 * is some other renderer. A marker is found through the item's cluster when it has one, otherwise
 * through the item itself. The value map and the selected list are each locked on their own
 * object, and info windows are hidden before removal so their markers still exist.
 */
package com.alrivel.doweing.fragment.group.map;

import android.content.Context;

import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.cluster.view.ClusterRenderer;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.alrivel.doweing.util.Tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;

public class GroupMapLayer extends ClusterManager<GroupMapItem> {

    /**
     * Items marked selected; each change is copied into GroupMapItem.setSelected and followed by a
     * redraw.
     */
    private final ArrayList<GroupMapItem> selectedItems = new ArrayList<>();
    // Items whose marker shows its info window, with the value attached to each
    private final LinkedHashMap<GroupMapItem, Object> itemValues = new LinkedHashMap<>();

    public GroupMapLayer(Context context, MapProvider mapProvider) {
        super(context, mapProvider);
    }

    /**
     * Drops the value attached to item and hides its info window, returning true only when that
     * happened. Without force the stored value must match value by Objects.equals, so a null value
     * matches only a stored null.
     */
    private boolean removeItemInternal(GroupMapItem item, Object value, boolean force) {
        Tracker.start();
        if (item == null) return false;

        synchronized (itemValues) {
            ClusterRenderer<GroupMapItem> eventSource = getEventSource();
            if (!(eventSource instanceof GroupMapRenderer)) return false;

            MapMarker marker;
            Cluster<GroupMapItem> cluster = item.getCluster();
            if (cluster != null) {
                marker = ((GroupMapRenderer) eventSource).getClusterMarker(cluster);
            } else {
                marker = ((GroupMapRenderer) eventSource).getItemMarker(item);
            }
            // With no marker nothing is removed and the value stays in the map.
            if (marker == null) return false;

            if (!itemValues.containsKey(item) || (!force && !Objects.equals(itemValues.get(item), value))) return false;
            itemValues.remove(item);
            marker.hideInfoWindow();

            return true;
        }
    }

    @Override
    public void clear() {
        Tracker.start();
        // Hides the info windows first, while super.clear has not yet removed the markers they
        // belong to.
        clearItemValues();
        super.clear();
    }

    public void refreshCluster(Cluster<GroupMapItem> cluster) {
        ClusterRenderer<GroupMapItem> eventSource = getEventSource();
        if (!(eventSource instanceof GroupMapRenderer)) return;

        ((GroupMapRenderer) eventSource).updateCluster(cluster);
    }

    public void refreshItem(GroupMapItem item) {
        ClusterRenderer<GroupMapItem> eventSource = getEventSource();
        if (!(eventSource instanceof GroupMapRenderer)) return;

        ((GroupMapRenderer) eventSource).updateMarker(item);
    }

    public void setSelected(GroupMapItem item, boolean selected) {
        Tracker.start();
        if (item == null) return;

        synchronized (selectedItems) {
            // Only a real change goes on: selecting an item already in the list, or deselecting
            // one that is not in it, returns at once with no redraw.
            if (selected && !selectedItems.contains(item)) {
                selectedItems.add(item);
            } else if (selected || !selectedItems.remove(item)) {
                return;
            }

            item.setSelected(selected);

            // A clustered item is drawn by its cluster's marker, so the cluster is redrawn instead
            // of the item.
            Cluster<GroupMapItem> cluster = item.getCluster();
            if (cluster != null) {
                refreshCluster(cluster);
            } else {
                refreshItem(item);
            }
        }
    }

    public void setClusteringEnabled(boolean enabled) {
        ClusterRenderer<GroupMapItem> eventSource = getEventSource();
        if (!(eventSource instanceof GroupMapRenderer)) return;

        ((GroupMapRenderer) eventSource).setClusteringEnabled(enabled);
    }

    /**
     * Drops an item's value only if the item still holds the given value; for example, a stored
     * value A is kept when B is passed.
     */
    public boolean removeItemIfMatches(GroupMapItem item, Object value) {
        return removeItemInternal(item, value, false);
    }

    @Override
    public void removeItem(GroupMapItem item) {
        Tracker.start();
        // Forced, so any attached value is dropped whatever it is; the result is ignored and
        // super.removeItem runs even when no value or marker was found.
        removeItemInternal(item, null, true);
        super.removeItem(item);
    }

    /**
     * Stores value for item and shows the marker's info window; a later call for the same item
     * replaces the value, and nothing is stored when no marker exists.
     */
    public void setItemValue(GroupMapItem item, Object value) {
        Tracker.start();
        if (item == null) return;

        synchronized (itemValues) {
            ClusterRenderer<GroupMapItem> eventSource = getEventSource();
            if (!(eventSource instanceof GroupMapRenderer)) return;

            MapMarker marker;
            Cluster<GroupMapItem> cluster = item.getCluster();
            if (cluster != null) {
                marker = ((GroupMapRenderer) eventSource).getClusterMarker(cluster);
            } else {
                marker = ((GroupMapRenderer) eventSource).getItemMarker(item);
            }
            if (marker == null) return;

            itemValues.put(item, value);
            marker.showInfoWindow();
        }
    }

    /**
     * Collects the attached values of the items this marker draws, in the cluster's item order.
     * The result is always a new map, empty when nothing matches.
     */
    public LinkedHashMap<GroupMapItem, Object> getItemsAt(MapMarker marker) {
        synchronized (itemValues) {
            LinkedHashMap<GroupMapItem, Object> items = new LinkedHashMap<>();

            if (marker == null) return items;

            ClusterRenderer<GroupMapItem> eventSource = getEventSource();
            if (!(eventSource instanceof GroupMapRenderer)) return items;

            Cluster<GroupMapItem> cluster = ((GroupMapRenderer) eventSource).getClusterAt(marker);
            if (cluster != null) {
                for (GroupMapItem item : cluster.getItems()) {
                    if (!itemValues.containsKey(item)) continue;
                    items.put(item, itemValues.get(item));
                }
            } else {
                GroupMapItem item = ((GroupMapRenderer) eventSource).getItemAt(marker);
                if (item == null || !itemValues.containsKey(item)) return items;
                items.put(item, itemValues.get(item));
            }

            return items;
        }
    }

    /**
     * Goes through removeItem, so each item loses its attached value before it is removed.
     */
    public void removeItems(Collection<GroupMapItem> items) {
        Tracker.start();
        for (GroupMapItem item : items) {
            removeItem(item);
        }
    }

    public void updateItems(Collection<GroupMapItem> items) {
        Tracker.start();
        for (GroupMapItem item : items) {
            updateItem(item);
        }
    }

    /**
     * Hides the info window of each item that still has a marker, then empties the map, including
     * items that have no marker; with another renderer type it returns without clearing.
     */
    public void clearItemValues() {
        Tracker.start();
        synchronized (itemValues) {
            ClusterRenderer<GroupMapItem> eventSource = getEventSource();
            if (!(eventSource instanceof GroupMapRenderer)) return;

            for (GroupMapItem item : itemValues.keySet()) {
                MapMarker marker;
                Cluster<GroupMapItem> cluster = item.getCluster();
                if (cluster != null) {
                    marker = ((GroupMapRenderer) eventSource).getClusterMarker(cluster);
                } else {
                    marker = ((GroupMapRenderer) eventSource).getItemMarker(item);
                }
                if (marker != null) {
                    marker.hideInfoWindow();
                }
            }
            itemValues.clear();
        }
    }
}
