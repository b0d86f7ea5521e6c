/*
 * Checks MapClientProxy's GPS tracking session against a LocationTrackService started in the test.
 * Robolectric's bindService is set to hand back that service's binder, so the proxy binds to it on
 * startTracking. Each test first clears the proxy's static instance, so getInstance builds a new,
 * unbound proxy. Bind callbacks and location updates run on the main looper, so the tests idle it
 * before checking what the listener and the track received.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenlavik.fnmulticam.map.MapClientProxy;
import com.zenlavik.map.service.LocationTrackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import app.data.GpsRecord;
import app.map.LocationListener2;

/** The GPS track session: once bound to the track service, fixes reach the listener on the main thread and build the track. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class MapClientProxyTest {

    @Test
    public void trackingDeliversFixesAndKeepsTheTrack() throws Exception {
        // a fresh process: an earlier test's camera home left the process-wide proxy bound to its service
        java.lang.reflect.Field instance = MapClientProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static instance null, getInstance builds a new proxy that binds afresh.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before tracking starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationTrackService service = Robolectric.setupService(LocationTrackService.class);
        // For this component, bindService hands back the binder of the service made here, so the
        // proxy connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class), service.onBind(null));

        MapClientProxy proxy = MapClientProxy.getInstance(app);
        assertNull(proxy.getLastLocation());
        final ArrayList<double[]> fixes = new ArrayList<>();
        proxy.setListener(new LocationListener2() {
            @Override
            public void onLocationUpdate(double lat, double lng, GpsRecord record) {
                fixes.add(new double[]{lat, lng});
            }
        });
        proxy.startTracking();
        // The bind completes on the main looper; idling finishes it before any location is
        // simulated.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager sends the location to the registered listeners, and the idle
        // lets it reach the proxy's listener on the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // One location gives one listener call, one track point and the last location.
        assertEquals(1, fixes.size());
        assertEquals(25.03, fixes.get(0)[0], 1e-9);
        assertEquals(1, proxy.getTrack().size());
        assertEquals(121.56, proxy.getLastLocation().getLongitude(), 1e-9);
        proxy.stopTracking();
    }

    @Test
    public void trackingStartsAgainAfterStop() throws Exception {
        java.lang.reflect.Field instance = MapClientProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        LocationTrackService service = Robolectric.setupService(LocationTrackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationTrackService.class), service.onBind(null));
        MapClientProxy proxy = MapClientProxy.getInstance(app);
        proxy.startTracking();
        shadowOf(Looper.getMainLooper()).idle();
        // stopTracking unbinds at once, so no service connection remains.
        proxy.stopTracking();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

        // A second start on the same proxy binds again, leaving exactly one connection.
        proxy.startTracking();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        proxy.stopTracking();
    }
}
