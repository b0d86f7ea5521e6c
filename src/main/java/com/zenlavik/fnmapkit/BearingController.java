/*
 * Turns compass readings and GPS movement into one map bearing and feeds it, smoothed, to
 * registered listeners on the main thread. The orientation sensor updates heading. GPS fixes
 * faster than 3.61 m/s give a travel direction, gpsBearing, which becomes the target instead of
 * heading until five seconds pass without a new one or GPS is disabled. When either source moves
 * by at least a degree, one OrientationThread starts; every 50 ms it steps each listener toward
 * the target and posts the value through the main-thread handler. init must run before
 * getInstance, and sensing runs only while at least one listener is registered.
 */
package com.zenlavik.fnmapkit;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.zenlavik.fnmapkit.model.LatLng2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BearingController {
    private static final String TAG = MapManager.class.getSimpleName();
    private static BearingController instance;

    private SensorManager sensorManager;
    private WindowManager windowManager;
    private LocationManager locationManager;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Maps each listener to a one-element array holding the last bearing it accepted, or -999 when
     * it gave none. The array is written back on the main thread when the listener returns true,
     * so the sentinel lasts only until its first accepted value. All access to the map is
     * synchronized on it.
     */
    private final HashMap<BearingListener, Float[]> listeners = new HashMap<>();
    /**
     * Loop condition of OrientationThread; stopSensing clears it so a running thread ends at its
     * next pass.
     */
    private boolean sensing = false;
    private Timer rotationTimer;
    /**
     * The single running animation thread, or null. A thread keeps looping only while it is still
     * this reference, and it nulls the field on exit so the next bearing change can start a fresh
     * one.
     */
    private OrientationThread rotationThread;

    /**
     * declination comes from the latest fix of any provider and is added to the compass reading;
     * heading is the latest compass bearing, folded to (-180, 180].
     */
    private float declination, heading;
    private Location lastLocation;
    /**
     * Travel direction from the last two fast GPS fixes, or null when none is current; when
     * non-null it is the target instead of heading.
     */
    private Float gpsBearing;

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // compass heading adjusted for display rotation and magnetic declination
                float bearing = (event.values[0] + getDisplayRotation() + declination) % 360;

                if (bearing > 180) {
                    bearing -= 360;
                } else if (bearing < -180) {
                    bearing += 360;
                }
                // NaN compares false against both bounds above, so it is caught here and replaced
                // by north.
                if (Float.isNaN(bearing)) {
                    bearing = 0;
                }

                // Sub-degree jitter does not count as a change and never starts a thread, but
                // heading is still updated for a thread that is already running.
                boolean bearingChanged = Math.abs(angleDifference(heading, bearing)) >= 1;
                heading = bearing;

                // always use gps heading if available unless it has not changed for a certain time
                if (bearingChanged && gpsBearing == null && rotationThread == null) {
                    // Only one thread runs at a time; a running one picks up the new heading on
                    // its next 50 ms pass.
                    OrientationThread it = rotationThread = new OrientationThread();
                    it.start();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GeomagneticField geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), System.currentTimeMillis());
            // Declination is refreshed from every fix, including non-GPS providers, before the
            // speed filter below.
            declination = geomagneticField.getDeclination();

            if (location.getProvider().equals(LocationManager.GPS_PROVIDER) && location.hasSpeed()) {
                if (location.getSpeed() > 3.61f) { // 13 * (5/18) km/h to m/s = 3.61m/s
                    // The first fast fix after a reset only becomes lastLocation, so a bearing
                    // needs two fast fixes. A slow fix leaves lastLocation untouched, so the next
                    // fast fix measures from the last fast one.
                    if (lastLocation != null) {
                        // direction of travel adjusted for display rotation
                        float bearing = ((float) GeoUtils.initialBearing(new LatLng2(lastLocation.getLatitude(), lastLocation.getLongitude()),
                                new LatLng2(location.getLatitude(), location.getLongitude())) + getDisplayRotation()) % 360;

                        if (bearing > 180) {
                            bearing -= 360;
                        } else if (bearing < -180) {
                            bearing += 360;
                        }
                        if (Float.isNaN(bearing)) {
                            bearing = 0;
                        }

                        // With no previous GPS bearing any value counts as a change, so the first
                        // travel direction always starts a thread if none is running.
                        boolean bearingChanged = gpsBearing != null ? Math.abs(angleDifference(gpsBearing, bearing)) >= 1 : true;
                        gpsBearing = bearing;

                        if (bearingChanged && rotationThread == null) {
                            OrientationThread it = rotationThread = new OrientationThread();
                            it.start();
                        }

                        // Each fast fix restarts a 5000 ms countdown. If no fresh fix arrives in
                        // time, gpsBearing and lastLocation are cleared and the compass heading
                        // becomes the target again.
                        if (rotationTimer != null)
                            rotationTimer.cancel();
                        final Timer timer = rotationTimer = new Timer();
                        rotationTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread, so the reset is done on the main thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A cancelled timer whose task had already fired may still
                                        // post here; the identity check keeps it from clearing
                                        // state that a newer fix has set.
                                        if (rotationTimer == timer) {
                                            gpsBearing = null;
                                            lastLocation = null;
                                        }
                                    }
                                });
                            }
                        }, 5000);
                    }

                    lastLocation = location;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Turning GPS off drops the travel direction at once rather than waiting for the
            // timer, so listeners fall back to the compass heading.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                if (rotationTimer != null)
                    rotationTimer.cancel();
                gpsBearing = null;
                lastLocation = null;
            }
        }
    };

    /**
     * get angle degree difference when 180 degree is the limit
     *
     * @param a, b between -360 to 360 range values
     * @return difference in degree between -180 ~ 180
     */
    private float angleDifference(float a, float b) {
        // Folds a - b once into [-180, 180], which is enough for inputs in [-180, 180]. Example: a
        // = 170, b = -170 gives 340, folded to -20, the short way round.
        float diff = a - b;
        if (diff > 180.0f)
            diff -= 360.0f;
        else if (diff < -180.0f)
            diff += 360.0f;
        // Only when a - b is above 540, outside the documented input range, can the value still
        // exceed 180 at this point.
        if (diff > 180.0f) {
            throw new IllegalStateException("diff > 180, angle1 = " + a + ", angle2 = " + b + ", diff = " + diff);
        }

        return diff;
    }

    /**
     * Throws until init has been called; this method never creates the instance itself.
     */
    public static BearingController getInstance() {
        if (instance != null)
            return instance;
        else
            throw new RuntimeException("please called MapRotateManager.init(Context) first");
    }

    /**
     * The class lock makes concurrent init calls build a single instance, and later calls are
     * ignored. Keeping the application context instead of ctx means the singleton does not hold a
     * shorter-lived context.
     */
    public static void init(Context ctx) {
        synchronized (BearingController.class) {
            if (instance == null) {
                instance = new BearingController(ctx.getApplicationContext());
            }
        }
    }

    private BearingController(Context ctx) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Converts the display rotation to degrees that are added to sensor and GPS bearings.
     * ROTATION_270 gives -90, the same angle as 270 once folded, and ROTATION_0 falls through to
     * 0.
     */
    private int getDisplayRotation() {
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return -90;
        }
        return 0;
    }

    private void startSensing() {
        sensing = true;
        // Clearing lastLocation keeps a fix taken before the last stop from being paired with the
        // first new one.
        lastLocation = null;

        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_NORMAL);
        // GPS updates use a minimum interval of 1000 ms and a minimum distance of 3 m; the
        // platform throws SecurityException here when location permission is missing.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 3, locationListener);
    }

    private void stopSensing() {
        // Clearing sensing makes a running OrientationThread exit at its next loop check.
        sensing = false;

        locationManager.removeUpdates(locationListener);
        sensorManager.unregisterListener(sensorListener);
    }

    public void removeListener(BearingListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");
        synchronized (listeners) {
            // Sensing stops only when a listener was actually removed and none remain; removing an
            // unknown listener changes nothing.
            if (listeners.remove(listener) != null && listeners.size() == 0)
                stopSensing();
        }
    }

    public boolean addListener(BearingListener listener, float bearing, boolean isValueProvide) {
        if (listener == null)
            throw new IllegalArgumentException("listener == null");
        // Without an orientation sensor nothing is registered and false is returned.
        if (sensorManager == null || sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
            Log.w(TAG, "orientation sensor not support");
            return false;
        }
        synchronized (listeners) {
            boolean needStartSensing = listeners.size() == 0;
            // -999 marks a listener with no starting value, which then receives the target
            // directly instead of a smoothed step. Adding the same listener again replaces its
            // stored value and does not restart sensing.
            listeners.put(listener, new Float[]{isValueProvide ? bearing : -999});

            if (needStartSensing)
                startSensing();
            return true;
        }
    }

    /**
     * Returning true stores the delivered bearing as the listener's current value, which the next
     * step starts from. Returning false makes the thread offer a value again 50 ms later.
     */
    public interface BearingListener {
        /**
         * @return if use this bearing
         */
        boolean onBearingChanged(float heading);
    }

    private class OrientationThread extends Thread {

        @Override
        public void run() {
            // Exits when sensing stops or when this thread is no longer rotationThread.
            while (sensing && rotationThread == Thread.currentThread()) {
                boolean need = false;
                synchronized (listeners) {
                    for (Iterator<Map.Entry<BearingListener, Float[]>> iterator = listeners.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<BearingListener, Float[]> entry = iterator.next();

                        final BearingListener listener = entry.getKey();
                        final Float[] values = entry.getValue();
                        float current = values[0];
                        boolean provideRotation = current != -999;

                        // Example with a stored value: target 90 and current 0 give 0 + 90 * 0.2 =
                        // 18. Once each step is accepted, the values are 32.4 and then 43.92, each
                        // step covering 20% of the remaining gap.
                        final float bearing;
                        if (provideRotation)
                            // move 20% of the way towards the target heading on each step
                            bearing = (angleDifference(gpsBearing != null ? gpsBearing : heading, current) * 0.2f + current) % 360;
                        else
                            bearing = gpsBearing != null ? gpsBearing : heading;

                        // Listeners without a value are always posted to and keep need true.
                        // Smoothed listeners stop being posted to once they are within 1 degree of
                        // the target.
                        if (!provideRotation || Math.abs(angleDifference(current, bearing)) >= 1) {
                            need = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener.onBearingChanged(bearing)) {
                                        values[0] = bearing;
                                    }
                                }
                            });
                        }
                    }
                }

                // No listener needs moving, so the thread ends; a later bearing change starts a
                // new one.
                if (!need) {
                    break;
                }

                // An interruption only ends the sleep early; only sensing and the identity check
                // end the loop.
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
            rotationThread = null;
        }
    }

}
