/*
 * Drives the map abstraction end to end under Robolectric. openMap lets MapManager choose a
 * provider for an FNMapView, waits for the ready callback on the main looper, and lays the view
 * out at 1000 × 1000 so screen projections have fixed numbers. The tests then place a marker and
 * move the camera, checking the projection and the order of camera events. They also cluster items
 * through ClusterManager and DefaultClusterRenderer and route marker clicks, and build a
 * GoogleMapView by hand to check where an info window is drawn. Each test opens its own activity,
 * so nothing carries between them.
 */
package com.zenlavik.fnmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.cluster.Cluster;
import com.zenlavik.fnmapkit.cluster.ClusterItem;
import com.zenlavik.fnmapkit.cluster.ClusterManager;
import com.zenlavik.fnmapkit.cluster.view.DefaultClusterRenderer;
import com.zenlavik.fnmapkit.gaode.GaodeMap;
import com.zenlavik.fnmapkit.google.GoogleMapView;
import com.zenlavik.fnmapkit.model.BitmapDescriptorFactory2;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.model.MapMarker;
import com.zenlavik.fnmapkit.model.MarkerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** FNMapView with the provider MapManager picks, drawing on the AMap stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapProviderTest {

    /** FNMapView in an activity, laid out at 1000 x 1000, and the provider it hands over. */
    private static MapProvider openMap() {
        // A fully set-up activity is needed because FNMapView is attached with setContentView
        // before the map is created.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // no Play services on the device, the AMap stand-in is on the classpath
        MapManager.init(activity);
        FNMapView mapView = new FNMapView(activity);
        activity.setContentView(mapView);
        // A one-element array lets the anonymous callback hand the provider back out of its scope.
        final MapProvider[] ready = new MapProvider[1];
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider provider) {
                ready[0] = provider;
            }
        });
        mapView.onCreate(null);
        // The ready callback is posted rather than called inside onCreate; idling the main looper
        // delivers it before ready[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        MapProvider map = ready[0];
        // Layout comes after the ready callback but before any test uses the projection, whose
        // screen centre is then (500, 500).
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1000, 1000);

        return map;
    }

    @Test
    public void providerPlacesMarkerAndMovesCamera() throws Exception {
        MapProvider map = openMap();
        // The provider MapManager chose depends on the environment set up in openMap; the test
        // expects the GaodeMap one.
        assertTrue(map instanceof GaodeMap);

        // Camera start reasons are stored as they come and -1 marks each idle call, so the list
        // records the order of the two.
        final List<Integer> events = new ArrayList<>();
        map.setOnCameraMoveStartedListener(new MapProvider.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                events.add(reason);
            }
        });
        map.setOnCameraIdleListener(new MapProvider.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                events.add(-1);
            }
        });

        LatLng2 taipei = new LatLng2(25.034010, 121.564478);
        MapMarker marker = map.addMarker(new MarkerConfig().position(taipei)
                .icon(BitmapDescriptorFactory2.fromBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))));
        // moveCamera takes effect at once, so position, zoom and projection can be read on the
        // next lines without idling.
        map.moveCamera(CameraUpdateFactory2.latLngZoom(taipei, 15));

        assertEquals(taipei, marker.getPosition());
        assertEquals(taipei, map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        // The marker sits on the camera target, which projects to the middle of the 1000 × 1000
        // view.
        Point onScreen = map.getProjection().toScreenLocation(marker.getPosition());
        assertEquals(new Point(500, 500), onScreen);
        LatLngBounds2 visible = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(taipei));

        // the move reports a developer start (3), then idle after the 150 ms debounce
        com.alrivel.doweing.StoreFixture.idleUntil(() -> events.contains(-1));
        // The first event is the start reported for moveCamera, and the last one must be the idle.
        assertEquals(3, (int) events.get(0));
        assertEquals(-1, (int) events.get(events.size() - 1));

        // Padding 0 fits the box to the view; the expected target latitude is the midpoint (25.0 +
        // 25.1) / 2 = 25.05.
        map.moveCamera(CameraUpdateFactory2.latLngBounds(new LatLngBounds2(new LatLng2(25.0, 121.5), new LatLng2(25.1, 121.6)), 0));
        assertNotNull(map.getCameraPosition());
        assertEquals(25.05, map.getCameraPosition().target.latitude, 1e-9);
        // A point just inside the requested corners must be visible once the camera fits the box.
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng2(25.09, 121.59)));
    }

    /**
     * A cluster item with only a position; the null title and snippet and no highlight keep the
     * renderer's defaults.
     */
    private static class Place implements ClusterItem {
        final LatLng2 latLng;

        Place(double lat, double lng) {
            latLng = new LatLng2(lat, lng);
        }

        @Override
        public LatLng2 getLatLng() {
            return latLng;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public boolean isHighlighted() {
            return false;
        }
    }

    @Test
    public void clusteringGroupsNearItems() {
        MapProvider map = openMap();
        // The zoom here only fixes the camera; getClusters takes its own zoom argument below.
        map.moveCamera(CameraUpdateFactory2.latLngZoom(new LatLng2(25.04, 121.56), 10));
        ClusterManager<Place> manager = new ClusterManager<>(RuntimeEnvironment.getApplication(), map);
        final List<Cluster<Place>> clicked = new ArrayList<>();
        Place far = new Place(24.15, 120.67);
        // The first three places lie within about 0.01 degrees of each other, while the fourth is
        // roughly a degree away to the southwest.
        manager.addItems(Arrays.asList(new Place(25.033, 121.565), new Place(25.035, 121.566), new Place(25.04, 121.57), far));

        // At zoom 10 the three near places merge and the far one stays alone, giving 2 clusters.
        Set<Cluster<Place>> clusters = manager.getClusters(10);
        assertEquals(2, clusters.size());
        Cluster<Place> group = clusters.iterator().next();
        assertEquals(3, group.getSize());
        // closer in, at zoom 17, the three places stand apart
        assertEquals(4, manager.getClusters(17).size());

        // Collects the marker of each multi-item cluster the renderer draws; the lone place gets
        // an item marker instead, so only one marker arrives here.
        final List<MapMarker> clusterMarkers = new ArrayList<>();
        DefaultClusterRenderer<Place> renderer = new DefaultClusterRenderer<Place>(RuntimeEnvironment.getApplication(), map, manager) {
            @Override
            protected void onClusterUpdate(Cluster<Place> cluster, MapMarker marker) {
                clusterMarkers.add(marker);
            }
        };
        manager.setRenderer(renderer);
        manager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Place>() {
            @Override
            public boolean onClusterClick(Cluster<Place> cluster) {
                clicked.add(cluster);
                return true;
            }
        });
        // cluster() groups the items at the map's current camera and has the renderer draw the
        // result, which fills clusterMarkers.
        manager.cluster();

        assertEquals(1, clusterMarkers.size());
        MapMarker groupMarker = clusterMarkers.get(0);
        // The renderer maps a drawn marker back to its cluster, and the lone place to its own
        // marker.
        assertEquals(3, renderer.getClusterAt(groupMarker).getSize());
        assertNotNull(renderer.getItemMarker(far));
        // The group marker's click goes to the cluster listener, and its true return value is
        // passed back.
        assertTrue(manager.onMarkerClick(groupMarker));
        assertEquals(3, clicked.get(0).getSize());
        // A click on the lone place's marker comes back false, meaning it is not consumed.
        assertFalse(manager.onMarkerClick(renderer.getItemMarker(far)));
    }

    @Test
    public void googleProviderShowsInfoWindowOverMarker() {
        // Unlike openMap, this creates the provider directly and attaches its views to a plain
        // container.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        MapProvider map = new GoogleMapView();
        map.initialize(activity, container, null);
        final MapProvider[] ready = new MapProvider[1];
        // The listener is set after initialize and still fires, because readiness is only
        // delivered when the looper is idled.
        map.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider provider) {
                ready[0] = provider;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(map, ready[0]);
        // The container, not the map view, is laid out, so the marker at the camera target lands
        // at (500, 500).
        container.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1000, 1000);

        // The same view is returned for every marker, so the test can find it in the layer and
        // read its size.
        final TextView window = new TextView(activity);
        window.setText("info");
        map.setInfoWindowAdapter(new MapProvider.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(MapMarker marker) {
                return window;
            }
        });
        LatLng2 spot = new LatLng2(25.034010, 121.564478);
        map.moveCamera(CameraUpdateFactory2.latLngZoom(spot, 15));
        // The offset (0, -10) lifts the window 10 pixels above the marker's anchor.
        MapMarker marker = map.addMarker(new MarkerConfig().position(spot).setInfoWindowOffset(0, -10));
        marker.showInfoWindow();

        // the window view sits in the marker layer above the map, its bottom centre on the marker
        FrameLayout markerLayer = (FrameLayout) container.getChildAt(1);
        assertSame(window, markerLayer.getChildAt(0));
        // The window is centred horizontally: its left edge is 500 minus half the measured width.
        assertEquals(500 - window.getMeasuredWidth() / 2f, window.getTranslationX(), 1f);
        // The bottom edge is at 500 - 10, so the top is 490 minus the measured height.
        assertEquals(500 - 10 - window.getMeasuredHeight(), window.getTranslationY(), 1f);
        // Removing the marker must also take its window view out of the layer.
        marker.remove();
        assertEquals(0, markerLayer.getChildCount());
    }
}
