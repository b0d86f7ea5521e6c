/*
 * Robolectric tests that check how a MapController places files on a map and reports them back
 * through its select listener and getPoints. Each test builds a FragmentActivity with a
 * FrameLayout root and creates a map widget centred on 25.03, 121.56. The Google tests lay the
 * root out at 1000 by 1000, add files with selectItem and pump the main looper. They then fetch
 * the GoogleMap from the root's first child, turn a file's coordinate into a screen point and tap
 * there. The static DeviceSupport.defaultZoom is shared by all tests in the process.
 */
package com.zenlavik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.zenlavik.map.widget.mapview.GaodeMapWidget;
import com.zenlavik.map.widget.mapview.GoogleMapWidget;
import com.zenlavik.map.widget.mapview.MapController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.map.DeviceSupport;

/** The file map on the Google stand-in: files clustered by maps-utils, a tap on a cluster picks its files. */
@RunWith(RobolectricTestRunner.class)
public class FileMapTest {

    @Test
    public void tapOnClusterSelectsItsFiles() throws Exception {
        // setup() takes the activity through create, start and resume, so the support fragment
        // manager can attach the map's fragment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // Set before create, because the widget is built with it; being static, it also carries
        // over to later tests.
        DeviceSupport.defaultZoom = 10;
        MapController<String> map = GoogleMapWidget.create(activity, activity.getSupportFragmentManager(), root, new LatLng(25.03, 121.56));
        // A one-element array lets the anonymous listener set a flag that the test method can read
        // afterwards.
        final boolean[] loaded = new boolean[1];
        map.setReadyListener(new MapLoadedListener() {
            @Override
            public void onMapLoaded() {
                loaded[0] = true;
            }
        });
        final List<String> selected = new ArrayList<>();
        map.setDataSelectListener(new MapController.OnDataSelectListener<String>() {
            @Override
            public boolean onSelect(ArrayList<String> files) {
                selected.addAll(files);
                return true;
            }
        });
        // The exact 1000 by 1000 measure and layout give the map a real size, and the loaded flag
        // is checked only after this layout and an idle.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loaded[0]);

        // a.mp4 and b.mp4 differ by 0.0001 degrees on each axis, while c.mp4 is about a degree
        // away, so only the first two should share the tapped cluster.
        map.selectItem(25.0330, 121.5650, "a.mp4");
        map.selectItem(25.0331, 121.5651, "b.mp4");
        map.selectItem(24.1500, 120.6700, "c.mp4");
        map.isTracking(); // reclusters
        // maps-utils clusters and renders on worker threads, then animates on the main looper
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // The widget is expected to have added its MapView as the root's first child.
        MapView mapView = (MapView) root.getChildAt(0);
        final GoogleMap[] googleMap = new GoogleMap[1];
        // getMapAsync delivers its callback on the main looper, hence the idle before googleMap[0]
        // is read.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap ready) {
                googleMap[0] = ready;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Converts a.mp4's coordinate to pixels in the 1000 by 1000 view; the cluster marker drawn
        // near it is the tap target.
        Point p = googleMap[0].getProjection().toScreenLocation(new LatLng(25.0330, 121.5650));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and with a shared downTime, make a
        // single tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two: the cluster of a.mp4 and b.mp4, without c.mp4.
        assertEquals(2, selected.size());
        assertTrue(selected.contains("a.mp4") && selected.contains("b.mp4"));
    }

    @Test
    public void markersStayAfterTheCameraMoves() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DeviceSupport.defaultZoom = 10;
        MapController<String> map = GoogleMapWidget.create(activity, activity.getSupportFragmentManager(), root, new LatLng(25.03, 121.56));
        final List<String> selected = new ArrayList<>();
        map.setDataSelectListener(new MapController.OnDataSelectListener<String>() {
            @Override
            public boolean onSelect(ArrayList<String> files) {
                selected.addAll(files);
                return true;
            }
        });
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idle();

        map.selectItem(25.0330, 121.5650, "a.mp4");
        map.selectItem(25.0331, 121.5651, "b.mp4");
        map.isTracking();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // the file map centres on the newest file once its markers are in, keeping the zoom
        map.moveCamera(25.0330, 121.5650, -1);
        // A second pump lets the camera move and any re-render of the markers settle before the
        // tap.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        MapView mapView = (MapView) root.getChildAt(0);
        final GoogleMap[] googleMap = new GoogleMap[1];
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap ready) {
                googleMap[0] = ready;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Point p = googleMap[0].getProjection().toScreenLocation(new LatLng(25.0330, 121.5650));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The marker still yields both files after the camera has moved.
        assertEquals(2, selected.size());
    }

    @Test
    public void gaodeTapFindsTheFilesNearIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DeviceSupport.defaultZoom = 10;
        // The Gaode widget takes the amap LatLng type; there is no layout or looper pumping, since
        // only getPoints is checked.
        MapController<String> map = GaodeMapWidget.create(activity, activity.getSupportFragmentManager(), root, new com.amap.api.maps.model.LatLng(25.03, 121.56));
        map.selectItem(25.0330, 121.5650, "a.mp4");
        map.selectItem(25.0331, 121.5651, "b.mp4");
        map.selectItem(24.1500, 120.6700, "c.mp4");

        // A query at a.mp4's coordinate returns a.mp4 and b.mp4, but not c.mp4 a degree away.
        assertEquals(2, map.getPoints(25.0330, 121.5650).size());
    }

    @Test
    public void clearBeforeTheMapIsReady() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // No layout and no idle have happened yet, so the map is not ready when clear runs.
        MapController<String> map = GoogleMapWidget.create(activity, activity.getSupportFragmentManager(), root, new LatLng(25.03, 121.56));
        // the map comes later on the main looper; a clear before then has nothing to clear
        map.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks that the widget answers true once the ready map has arrived after the early
        // clear.
        assertTrue(map.isTracking());
    }
}
