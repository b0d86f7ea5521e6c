/*
 * Runs three map checks under Robolectric. The mini MapWidget must centre its camera on the
 * CoordTransform result for the reported position. LocationTrackService must turn one simulated
 * GPS fix into one listener call, one kept location and one stored database row. CoordTransform
 * must leave a point outside China unchanged while moving a Beijing point a few hundred metres
 * east. Before each test, setUp creates DeviceSupport from a private preferences file.
 */
package com.zenlavik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.TextureMapView;
import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.map.service.LocationTrackService;
import com.zenlavik.map.widget.impl.MapWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.data.GpsDatabase;
import app.data.GpsRecord;
import app.map.DeviceSupport;
import app.map.LocationListener2;
import geo.location.CoordTransform;

/** The dash-cam mini map on the AMap stand-in, and the GPS track service the camera side binds. */
@RunWith(RobolectricTestRunner.class)
public class MapWidgetTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceSupport.create(app.getSharedPreferences("map", Context.MODE_PRIVATE), app);
    }

    @Test
    public void miniMapFollowsTheCameraInGcj02() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapWidget widget = new MapWidget(activity);
        activity.setContentView(widget);
        // not in tracking mode, so the camera follows the position; the AMap provider keeps no
        // ready listener, so none is given
        widget.setup(new MapWidget.Builder(activity, activity.getSupportFragmentManager()).setProvider(1), null);
        shadowOf(Looper.getMainLooper()).idle();

        // No looper idle follows updateLocation, so the widget must move its camera synchronously
        // for the read below to see it.
        widget.startRecording(39.909120, 116.397458);
        widget.updateLocation(39.909120, 116.397458, false);

        // The camera target is read from the first child as a TextureMapView, so the provider
        // chosen in setup must build that view.
        TextureMapView mapView = (TextureMapView) widget.getChildAt(0);
        com.amap.api.maps.model.LatLng target = mapView.getMap().getCameraPosition().target;
        double[] shifted = new double[2];
        // The expected target is computed with the same transform, so this checks that the widget
        // converts exactly once, not the size of the offset; 1e-9 degrees allows only rounding.
        CoordTransform.transform(39.909120, 116.397458, shifted);
        assertEquals(shifted[0], target.latitude, 1e-9);
        assertEquals(shifted[1], target.longitude, 1e-9);
    }

    @Test
    public void trackServiceRecordsFixes() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before create, so the service starts up already holding fine
        // location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationTrackService> controller = Robolectric.buildService(LocationTrackService.class).create();
        // onBind(null) is enough here; the binder's getService must return the very instance the
        // controller built.
        LocationTrackService service = ((LocationTrackService.LocalBinder) controller.get().onBind(null)).getService();
        assertSame(controller.get(), service);
        final List<GpsRecord> updates = new ArrayList<>();
        service.setLocationListener(new LocationListener2() {
            @Override
            public void onLocationUpdate(double lat, double lng, GpsRecord gpsRecord) {
                updates.add(gpsRecord);
            }
        });

        // Speed and time are set so the resulting GpsRecord can be checked field by field, and so
        // its time falls inside the database query window below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.034010);
        fix.setLongitude(121.564478);
        fix.setSpeed(10f);
        fix.setTime(1700000000000L);
        // simulateLocation hands the fix to the registered location listeners, and idling the main
        // looper delivers it to the service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, updates.size());
        assertEquals(10f, updates.get(0).getSpeed(), 0f);
        assertEquals(1, service.getLocations().size());
        assertNotNull(service.getLastLocation());
        // The query window runs 1000 ms from the fix's own timestamp; stored.get(0) throws if no
        // row matched.
        ArrayList<GpsRecord> stored = GpsDatabase.getInstance(app).queryRecords("/DCIM/a.mp4", 1700000000000L, 1700000001000L, false);
        assertEquals(121.564478, stored.get(0).getLongitude(), 1e-6);
        controller.destroy();
    }

    @Test
    public void gcj02ShiftsOnlyInsideChina() {
        double[] out = new double[2];
        // Outside the transform's region the output must equal the input exactly, hence a delta of
        // 0.
        CoordTransform.transform(35.6812, 139.7671, out); // Tokyo
        assertEquals(35.6812, out[0], 0);
        assertEquals(139.7671, out[1], 0);

        CoordTransform.transform(39.909120, 116.397458, out); // Beijing
        // The shift is measured in metres between input and output. It must fall between 300 and
        // 800 m, and the longitude must grow, which means an eastward component.
        double shift = GeoUtils.distanceMeters(new LatLng2(39.909120, 116.397458), new LatLng2(out[0], out[1]));
        assertTrue("shift " + shift, shift > 300 && shift < 800);
        assertTrue(out[1] > 116.397458);
    }
}
