/*
 * Groups markers created through a MapProvider so that each group can clear its own markers and
 * route clicks on them to its own listener. A shared index from each marker to its owning group is
 * updated by every add, remove and clear, and onMarkerClick uses it to find which group's listener
 * answers a click.
 */
package com.zenlavik.fnmapkit;

import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MarkerConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OverlayManager implements MapProvider.OnMapTouchListener, MapProvider.OnMarkerClickListener, MapProvider.OnMapChangeListener, MapProvider.OnGestureListener {
    /**
     * Reverse index from each live marker to its group, kept in step with each group's handles
     * set.
     */
    private final Map<MapMarker, OverlayGroup> groups = new HashMap<>();
    private final MapProvider handleFactory;

    public OverlayManager(MapProvider handleFactory) {
        this.handleFactory = handleFactory;
    }

    public class OverlayGroup {
        private MapProvider.OnMarkerClickListener listener;
        private final Set<MapMarker> handles = new HashSet<>();

        public MapMarker addHandle(MarkerConfig markerOptions) {
            MapMarker handle = handleFactory.addMarker(markerOptions);
            handles.add(handle);
            groups.put(handle, this);
            return handle;
        }

        public void clearHandles() {
            // Each marker is taken off the map and out of the shared index. The set is emptied
            // only after the loop, because removing from it while iterating would throw
            // ConcurrentModificationException.
            for (MapMarker handle : handles) {
                handle.remove();
                groups.remove(handle);
            }
            handles.clear();
        }

        public void setGroupCallback(MapProvider.OnMapTouchListener callback) {

        }

        public void setListener(MapProvider.OnMarkerClickListener listener) {
            this.listener = listener;
        }

        /**
         * Returns false, and leaves the marker on the map, when this group does not hold it.
         */
        public boolean removeHandle(MapMarker handle) {
            if (handles.remove(handle)) {
                groups.remove(handle);
                handle.remove();
                return true;
            }
            return false;
        }
    }

    public OverlayGroup newGroup() {
        return new OverlayGroup();
    }

    @Override
    public boolean onMarkerClick(MapMarker marker) {
        OverlayGroup group = groups.get(marker);
        // A marker from no group, or from a group with no listener, reports the click as not
        // handled.
        if (group == null || group.listener == null) {
            return false;
        }
        return group.listener.onMarkerClick(marker);
    }

    /**
     * Removes the marker from its owning group and from the map and returns true when a group owns
     * it; otherwise returns false and changes nothing.
     */
    public boolean containsHandle(MapMarker marker) {
        OverlayGroup group = groups.get(marker);
        if (group == null) {
            return false;
        }
        return group.removeHandle(marker);
    }
}
