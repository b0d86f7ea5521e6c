/*
 * Drives CreateRouteView in a Robolectric activity, once attached to a loaded map view and once
 * with no map at all. The first test adds points through setRoutePoints, steps back and forth with
 * the undo and redo buttons, and records every validity change the view reports. The second
 * touches the view's bottom layer before any map is attached. Both tests read the result through
 * getRoutePoints, so they check the stored route and not what is drawn.
 */
package com.alrivel.doweing.fragment.group.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.GoogleApiAvailability;
import com.zenlavik.fnmapkit.FNMapView;
import com.zenlavik.fnmapkit.MapManager;
import com.zenlavik.fnmapkit.MapProvider;
import com.zenlavik.fnmapkit.MapReadyCallback;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The route tool of the group map: points drawn on the map make a route once there are two,
 * undo and redo step through them, and the map is told when the route becomes usable or not.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRouteViewTest {

    @Test
    public void routeBecomesValidWithTwoPointsAndUndoRedoStepThroughThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Google Play services code reads its version from the app's manifest meta-data, which the
        // test package lacks. So the value is put into the package info Robolectric keeps, before
        // the map is initialised.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Has to run before the map view is constructed, once the package carries the version.
        MapManager.init(activity);
        FrameLayout root = new FrameLayout(activity);
        FNMapView mapView = new FNMapView(activity);
        CreateRouteView routeView = new CreateRouteView(activity);
        root.addView(mapView);
        root.addView(routeView);
        activity.setContentView(root);
        final MapProvider[] map = new MapProvider[1];
        mapView.setOnMapLoadedListener(new MapReadyCallback() {
            @Override
            public void onMapReady(MapProvider provider) {
                map[0] = provider;
            }
        });
        // onCreate starts loading the map, and idling the main looper runs the ready callback that
        // fills map[0]; without the idle, attachMap would receive null.
        mapView.onCreate(null);
        shadowOf(Looper.getMainLooper()).idle();
        routeView.attachMap(mapView, map[0]);

        // Every value passed to onRouteValidChanged, in order; since only changes are reported,
        // the list shows each crossing of the two-point threshold.
        final ArrayList<Boolean> valid = new ArrayList<>();
        routeView.setListener(new CreateRouteView.CreateRouteListener() {
            @Override
            public void onSearchLocationClick(CreateRouteView view) {
            }

            @Override
            public void onRouteValidChanged(CreateRouteView view, boolean isValid) {
                valid.add(isValid);
            }

            @Override
            public void onPositionClick(CreateRouteView view) {
            }

            @Override
            public void onPinVisibleChanged(CreateRouteView view, boolean visible) {
            }
        });

        // Points are appended: one, then two more, give three points, and the single true reflects
        // the one crossing from one point to two or more.
        routeView.setRoutePoints(new LatLng2[]{new LatLng2(25.04, 121.56)});
        routeView.setRoutePoints(new LatLng2[]{new LatLng2(25.05, 121.57), new LatLng2(25.06, 121.58)});
        assertEquals("[true]", valid.toString());
        assertEquals(3, routeView.getRoutePoints().length);

        // Each undo removes one point: going from 3 to 2 keeps the route valid with no callback,
        // and going from 2 to 1 reports false.
        View undo = routeView.findViewById(R.id.ll_undo);
        undo.performClick();
        undo.performClick();
        // Going below two points makes the route unusable again.
        assertEquals("[true, false]", valid.toString());
        assertEquals(1, routeView.getRoutePoints().length);

        // Redo puts back the last point undone, 25.05, at index 1.
        routeView.findViewById(R.id.ll_redo).performClick();
        assertEquals(2, routeView.getRoutePoints().length);
        assertEquals(25.05, routeView.getRoutePoints()[1].latitude, 1e-9);
        assertEquals("[true, false, true]", valid.toString());

        // A new point drops what could still be redone.
        routeView.setRoutePoints(new LatLng2[]{new LatLng2(25.07, 121.59)});
        // Redo has nothing left, since adding a point cleared it, so the count stays 3 with 25.07
        // last.
        routeView.findViewById(R.id.ll_redo).performClick();
        assertEquals(3, routeView.getRoutePoints().length);
        assertEquals(25.07, routeView.getRoutePoints()[2].latitude, 1e-9);
    }

    @Test
    public void touchBeforeTheMapIsAttachedAddsNoPoint() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No attachMap call, so the view has no map to turn a touch into a point.
        CreateRouteView routeView = new CreateRouteView(activity);
        activity.setContentView(routeView);
        shadowOf(Looper.getMainLooper()).idle();

        // the bottom layer that passes touches on to the map, touched while the map still loads
        View mapLayer = routeView.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart, the shape of a tap; the obtained events
        // are recycled after dispatch.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        mapLayer.dispatchTouchEvent(down);
        mapLayer.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, routeView.getRoutePoints().length);
    }
}
