/*
 * Builds a real FNMapView on a Robolectric activity, waits for its MapProvider, and wires a
 * GroupMapLayer to a GroupMapRenderer that draws its markers. The first test keeps two distant
 * items apart, attaches a value to one, and checks lookup by marker, conditional removal, and
 * selection that tolerates repeats. The second test puts three items on one point with clustering
 * on, gives two of them values and reads them back through the cluster's marker, then clears the
 * layer.
 */
package com.alrivel.doweing.fragment.group.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapManager;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Marker bookkeeping of the group map layer: the value (chat, comment, drawing...) shown in an
 * item's info window is kept per item and found again from the marker, also when the item sits
 * in a cluster; selection is tracked per item.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapLayerTest {

    /**
     * Set by openMap and then reused as the context for the layer and renderer each test builds.
     */
    private Activity activity;

    private MapProvider openMap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // If the package info has no meta-data bundle, one is created. The Play services version
        // key is then put into it so map initialisation can read it.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        MapManager.init(activity);
        FNMapView mapView = new FNMapView(activity);
        activity.setContentView(mapView);
        // A single-element array lets the callback hand out the provider; it stays null if the map
        // never reports ready.
        final MapProvider[] map = new MapProvider[1];
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider provider) {
                map[0] = provider;
            }
        });
        mapView.onCreate(null);
        // Draining the main looper lets the ready callback run before map[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void itemValueIsKeptPerItemAndRemovedOnlyWhenItMatches() {
        MapProvider map = openMap();
        GroupMapLayer layer = new GroupMapLayer(activity, map);
        // The last argument is false here and true in the clustering test, where the three
        // coinciding items get no marker of their own.
        GroupMapRenderer renderer = new GroupMapRenderer(activity, map, layer, false);
        layer.setRenderer(renderer);
        GroupMapItem a = new GroupMapItem(new LatLng2(25.04, 121.56));
        GroupMapItem b = new GroupMapItem(new LatLng2(24.00, 120.00));
        layer.addItems(Arrays.asList(a, b));
        // The markers are looked up only after cluster() has run, which is when the renderer has
        // placed them.
        layer.cluster();

        MapMarker markerA = renderer.getItemMarker(a);
        assertNotNull(markerA);
        layer.setItemValue(a, "chat 1");
        // getItemsAt returns an item-to-value map. Item b has no value, so its marker yields an
        // empty map.
        assertEquals("{" + a + "=chat 1}", layer.getItemsAt(markerA).toString());
        assertTrue(layer.getItemsAt(renderer.getItemMarker(b)).isEmpty());

        // A value that is not the shown one leaves the info window alone.
        assertFalse(layer.removeItemIfMatches(a, "chat 2"));
        // Removal succeeds only when the given value equals the stored one, and it then empties
        // the marker's map.
        assertTrue(layer.removeItemIfMatches(a, "chat 1"));
        assertTrue(layer.getItemsAt(markerA).isEmpty());

        layer.setSelected(a, true);
        // Selecting twice is harmless, and a single deselect clears the selection.
        layer.setSelected(a, true);
        assertTrue(a.isSelected());
        layer.setSelected(a, false);
        assertFalse(a.isSelected());
    }

    @Test
    public void clusteredItemsAreFoundFromTheClusterMarker() {
        MapProvider map = openMap();
        GroupMapLayer layer = new GroupMapLayer(activity, map);
        GroupMapRenderer renderer = new GroupMapRenderer(activity, map, layer, true);
        layer.setRenderer(renderer);
        GroupMapItem first = new GroupMapItem(new LatLng2(25.04, 121.56));
        GroupMapItem second = new GroupMapItem(new LatLng2(25.04, 121.56));
        GroupMapItem third = new GroupMapItem(new LatLng2(25.04, 121.56));
        layer.addItems(Arrays.asList(first, second, third));
        layer.cluster();

        // With clustering on, the three coinciding items share one cluster marker and none of them
        // has its own.
        assertEquals(null, renderer.getItemMarker(first));
        layer.setItemValue(second, "drawing");
        layer.setItemValue(first, "pin");
        MapMarker clusterMarker = findAnyMarker(renderer, first);
        // The map holds every item in the cluster that has a value; the values were set in the
        // order second, first.
        LinkedHashMap<GroupMapItem, Object> values = layer.getItemsAt(clusterMarker);
        // Items without a value are left out.
        assertEquals(2, values.size());
        assertEquals("pin", values.get(first));
        assertEquals("drawing", values.get(second));
        assertFalse(values.containsKey(third));

        // clear drops the stored values, so the old cluster marker finds nothing.
        layer.clear();
        assertTrue(layer.getItemsAt(clusterMarker).isEmpty());
    }

    /** The marker showing an item: its own one, or its cluster's. */
    private static MapMarker findAnyMarker(GroupMapRenderer renderer, GroupMapItem item) {
        // Prefers the item's own marker. Otherwise it takes the cluster's marker and checks that
        // the marker maps back to that same cluster.
        MapMarker own = renderer.getItemMarker(item);
        if (own != null) {
            return own;
        }
        MapMarker cluster = renderer.getClusterMarker(item.getCluster());
        assertSame(item.getCluster(), renderer.getClusterAt(cluster));
        return cluster;
    }
}
