/*
 * Checks ClusterFilterTask, which moves group-map pins onto a GroupMapLayer. Before each test a
 * map view is loaded, with the Play services version put into the package meta-data first. The
 * provider is caught from the load callback, and a layer and renderer that point at each other are
 * built on it. Each test runs the task on the test thread, idles the main looper, and then checks
 * the layer's items and the renderer's per-pin markers. A pin with a marker was drawn on its own;
 * a null marker means it was clustered or dropped. The interrupt test sets the thread's flag
 * before running the task and clears it afterwards.
 */
package com.alrivel.doweing.fragment.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.alrivel.doweing.fragment.group.map.GroupMapItem;
import com.alrivel.doweing.fragment.group.map.GroupMapLayer;
import com.alrivel.doweing.fragment.group.map.GroupMapRenderer;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapManager;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Cluster filter of the group map: only pins inside the visible bounds (plus the selected pin)
 * go onto the layer; they are clustered only when clustering is on and more than 50 remain; an
 * interrupted pass leaves the layer alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ClusterFilterTaskTest {

    /**
     * Visible area from latitude 25.0 to 25.2 and longitude 121.0 to 121.2. Pins from inside()
     * fall within it; (30,130) and (10,100) fall outside.
     */
    private static final LatLngBounds2 BOUNDS =
            new LatLngBounds2(new LatLng2(25.0, 121.0), new LatLng2(25.2, 121.2));

    private Activity activity;
    private MapProvider map;
    private GroupMapLayer layer;
    private GroupMapRenderer renderer;
    private GroupMapFragment fragment;

    @Before
    public void openMap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The meta-data Bundle may be null and is created if needed, so the version entry is there
        // before MapManager.init and the map view's creation.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        MapManager.init(activity);
        FNMapView mapView = new FNMapView(activity);
        activity.setContentView(mapView);
        // The array holds the provider from the load callback. Idling the looper after onCreate
        // lets that callback run; map stays null if it never fires.
        final MapProvider[] ready = new MapProvider[1];
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider provider) {
                ready[0] = provider;
            }
        });
        mapView.onCreate(null);
        shadowOf(Looper.getMainLooper()).idle();
        map = ready[0];
        // The layer and renderer each need the other: the renderer gets the layer in its
        // constructor, then the layer is given the renderer.
        layer = new GroupMapLayer(activity, map);
        renderer = new GroupMapRenderer(activity, map, layer, false);
        layer.setRenderer(renderer);
        // The fragment is created but never attached; the task only receives it.
        fragment = new GroupMapFragment();
    }

    /**
     * Pins start at (25.1, 121.1) and step 0.0001 in latitude. For 51 pins the last is at 25.105,
     * still inside BOUNDS.
     */
    private static ArrayList<GroupMapItem> inside(int count) {
        ArrayList<GroupMapItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new GroupMapItem(new LatLng2(25.1 + i * 0.0001, 121.1)));
        }
        return items;
    }

    @Test
    public void pinsOutsideTheBoundsAreDroppedButTheSelectedOneStays() {
        // Three inside pins, one far pin and one far pin that is selected: the expected layer size
        // is 3 + 1 = 4.
        ArrayList<GroupMapItem> items = inside(3);
        GroupMapItem far = new GroupMapItem(new LatLng2(30.0, 130.0));
        GroupMapItem selectedFar = new GroupMapItem(new LatLng2(10.0, 100.0));
        items.add(far);
        items.add(selectedFar);

        new ClusterFilterTask(fragment, items, selectedFar, BOUNDS, layer, true).run();
        // The layer is checked only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, layer.getItems().size());
        assertFalse(layer.getItems().contains(far));
        assertTrue(layer.getItems().contains(selectedFar));
        // few pins: each is its own marker even with clustering on
        assertNotNull(renderer.getItemMarker(items.get(0)));
        // The dropped pin has no marker at all.
        assertNull(renderer.getItemMarker(far));
    }

    @Test
    public void moreThanFiftyPinsAreClusteredOnlyWhenClusteringIsOn() {
        // 51 is one more than the threshold of 50, so with clustering on the pins are drawn as a
        // cluster and the first pin has no marker of its own.
        ArrayList<GroupMapItem> items = inside(51);
        new ClusterFilterTask(fragment, items, null, BOUNDS, layer, true).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, layer.getItems().size());
        assertNull("clustered pins are drawn as a cluster marker", renderer.getItemMarker(items.get(0)));

        // Fresh pins with clustering off: a size of 51, not 102, shows the earlier pass was
        // cleared. The first pin now has its own marker.
        ArrayList<GroupMapItem> again = inside(51);
        new ClusterFilterTask(fragment, again, null, BOUNDS, layer, false).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the previous pass is cleared", 51, layer.getItems().size());
        assertNotNull(renderer.getItemMarker(again.get(0)));
    }

    @Test
    public void anInterruptedPassLeavesTheLayerAlone() {
        ArrayList<GroupMapItem> items = inside(2);
        // The interrupt flag is set before run(). Thread.interrupted() in the finally block clears
        // it, so later code on this thread does not see it.
        Thread.currentThread().interrupt();
        try {
            new ClusterFilterTask(fragment, items, null, BOUNDS, layer, true).run();
        } finally {
            Thread.interrupted();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // An empty layer shows that the interrupted pass added nothing.
        assertTrue(layer.getItems().isEmpty());
    }
}
