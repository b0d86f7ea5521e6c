/*
 * Frame layout that hosts a map and forwards map operations to a MapProvider built through its
 * nested Builder. setup must run first, since several methods use impl without a null check; it
 * creates the provider, which adds its view into this layout, and starts the Builder's compass
 * loop. The Builder listens to the orientation sensor for a target bearing and reposts
 * rotationTask every 30 ms to ease the current bearing toward it and pass the result to the
 * provider's setBearing. Attaching to the window starts a CompassSensor for updateLocation
 * headings and restarts the loop; detaching stops both and clears the map's overlays.
 */
package com.zenlavik.map.widget.impl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.zenlavik.map.widget.listener.MapLoadedListener;

import app.map.CompassSensor;
import app.map.DeviceSupport;
import app.map.DrawableRes;
import app.map.LayoutRes;
import app.gps.error.GpsDataException;
import app.data.GpsRecord;

import java.util.List;

public class MapWidget extends FrameLayout {

    private int originalWidth = 0;

    private int originalHeight = 0;

    private int originalMapWidth = 0;

    private MapProvider impl;

    private CompassSensor orientationSensor;

    /**
     * Half-transparent blue, used for lines drawn by drawTrack.
     */
    static final int trackColor = Color.argb(127, 0, 0, 255);

    /**
     * True between a follow-mode startRecording and stopRecording, which keeps repeated calls from
     * adding extra start or end markers. It is also passed to updatePosition as enableLog.
     */
    private boolean started;

    private MapViewListener listener;

    private Builder builder;

    public static class IconBitmaps {
        public Bitmap locationIcon;

        public Bitmap startIcon;

        public Bitmap endIcon;

        public Bitmap mapIcon;

        public Bitmap rotateIcon;
    }

    /**
     * Shared by all widgets and providers: the provider's camera-change callback writes these
     * fields and its camera moves read them. 16 is the starting zoom.
     */
    public static float zoom = 16;

    public static float bearing;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used as the origin for the drag threshold.
     */
    private int downX, downY;

    public MapWidget(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(LayoutRes.mc_mini_map, this, true);
    }


    private int getDensityDpi() {
        final Activity activity = (Activity)getContext();
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.densityDpi;
    }

    /**
     * In follow mode, only the first call after setup or stopRecording reaches the provider;
     * otherwise every call does and adds another start marker.
     */
    public void startRecording(double lat, double lon) {
        if (impl.isFollowMode()) {
            if (!started) {
                impl.startRecording(lat, lon);
            }

            started = true;
        } else {
            impl.startRecording(lat, lon);
        }
    }

    public void addPointMarker(double lat, double lon, Bitmap icon) {
        impl.addPointMarker(lat, lon, icon);
    }

    public void updateLocation(double lat, double lon, boolean animateToLocation) {
        // Does nothing until onAttachedToWindow has first created the sensor, and the heading is 0
        // while the sensor is not running.
        if (orientationSensor != null) {
            double northTo = 0.0;
            if (orientationSensor.isRunning()) {
                northTo = orientationSensor.getHeading();
            }

            if (impl != null) {
                impl.updatePosition(lat, lon, northTo, started, animateToLocation);
            }
        }
    }

    public void refreshLocation(Location location) {
        if (impl != null) {
            impl.refreshLocation(location);
        }
    }

    /**
     * Only the first call builds a provider, and later calls do nothing. A null provider, as when
     * GoogleMapProvider.create catches an IllegalStateException, raises GpsDataException.
     */
    public void setup(MapWidget.Builder builder, MapLoadedListener listener) throws GpsDataException {
        if (impl == null) {
            impl = builder.createMap(this);
            if (impl != null) {
                impl.setReadyListener(listener);
                if (impl instanceof GoogleMapProvider) {

                } else if (impl instanceof GaodeMapWidget) {

                }
                this.builder = builder;
                builder.start(impl);
                // Reset so that the next follow-mode startRecording reaches the provider.
                started = false;
            } else {
                throw new GpsDataException("cannot create map");
            }
        }
    }

    public void drawRoute(List<GpsRecord> records) {
        impl.drawRoute(records);
    }

    /**
     * Mirrors startRecording: in follow mode only a recording that reached the provider is
     * stopped, and only once.
     */
    public void stopRecording(double lat, double lon) {
        if (impl.isFollowMode()) {
            if (started) {
                impl.stopRecording(lat, lon);
            }

            started = false;
        } else {
            impl.stopRecording(lat, lon);
        }
    }

    public void drawTrack(List<Location> locations) {
        impl.drawTrack(locations);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getRawX();
                int moveY = (int) event.getRawY();

                int intervalX = Math.abs(downX - moveX);
                int intervalY = Math.abs(downY - moveY);

                // A move of 20 raw pixels or more on either axis from the down point counts as a
                // drag, and every further move past that reports again.
                if (intervalX >= 20 || intervalY >= 20) {
                    if (listener != null) {
                        listener.onMapDragged();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // The event still goes to the children, so the map handles the gesture as well.
        return super.dispatchTouchEvent(event);
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public int getOriginalMapWidth() {
        return originalMapWidth;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new sensor is created on every attach, and updateLocation reads its heading.
        orientationSensor = new CompassSensor(getContext());
        orientationSensor.setLandscape(true);
        orientationSensor.start();

        // stop runs before start so a reattach leaves only one rotationTask posted; builder stays
        // null until setup.
        if (builder != null) {
            builder.stop();
            builder.start(impl);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationSensor.stop();
        // With a null location, the provider clears its overlays and recreates only the position
        // markers.
        refreshLocation(null);
        if (builder != null) {
            builder.stop();
        }
    }

    public void setMode(int mode) {
        if (impl != null) {
            impl.setMapType(mode);
        }
    }

    public void setMyLocationType(int type) {
        impl.setMyLocationType(type);
    }

    /**
     * The widget keeps the listener for drags and hands it to the provider for taps, so setup must
     * have run.
     */
    public void setOnMapViewListener(MapViewListener listener) {
        this.listener = listener;
        impl.setListener(this.listener);
    }

    public static class Builder {

        private int providerType;

        /**
         * Stored as Object so either FragmentManager type fits; createMap casts it according to
         * useSupportFragments.
         */
        private Object fragmentManager;

        private Context context;

        private boolean useSupportFragments = true;

        private MapProvider impl;

        /**
         * Starting camera target for the Google and empty providers, replaced by
         * setDefaultLocation.
         */
        private com.google.android.gms.maps.model.LatLng defaultLocation = new com.google.android.gms.maps.model.LatLng(25.034010, 121.564478);

        /**
         * Latitude and longitude of the starting position for the Amap provider, kept as two
         * doubles.
         */
        private double amapLocation[] = {39.909120, 116.397458};

        protected final Handler handler = new Handler();

        /**
         * Follow mode for the provider, set by enable(); it also picks which location icon
         * loadIcons decodes.
         */
        private boolean enabled = false;

        private Sensor sensor;
        private SensorManager sensorManager;

        /**
         * Bearings in degrees within [0, 360). targetBearing comes from the sensor, and
         * currentBearing eases toward it in rotationTask.
         */
        private float currentBearing;
        private float targetBearing;

        private AccelerateInterpolator interpolator;

        private IconBitmaps icons;

        protected Runnable rotationTask = new Runnable() {
            @Override
            public void run() {
                if (currentBearing != targetBearing) {
                    float bearing = targetBearing;

                    // Unwraps the target so the turn takes the short way: a current bearing of 350
                    // and a target of 10 give 370, a difference of +20 rather than -340.
                    if (bearing - currentBearing > 180) {
                        bearing -= 360;
                    } else if (bearing - currentBearing < -180) {
                        bearing += 360;
                    }

                    float gap = bearing - currentBearing;

                    if (Math.abs(gap) > 1.0f) {
                        gap = (gap > 0) ? 1.0f : -1.0f;
                    }

                    // With gap clamped to at most 1 in size, the input here is 0.3.
                    // AccelerateInterpolator with its default factor returns t squared, 0.09, so
                    // each tick covers 9% of the remaining difference: from 350 toward 370 that is
                    // 1.8, giving 351.8.
                    currentBearing = normalizeAngle(currentBearing + interpolator.getInterpolation(Math.abs(gap) > 1.0f ? 0.4f : 0.3f) * (bearing - currentBearing));
                }

                // The provider receives 360 minus the bearing, truncated: 351.8 gives 8, and 0
                // gives 360.
                impl.setBearing(Math.abs((int) (currentBearing - 360.0f)));
                // Reschedules itself every 30 ms until stop() removes it. While posted, the
                // handler keeps this Builder and the provider alive.
                handler.postDelayed(rotationTask, 30);
            }

        };

        private SensorEventListener sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // angle between the magnetic north direction
                float bearing = event.values[0] * -1.0f;
                // The negated azimuth lies in (-360, 0], and normalizing maps it into [0, 360), so
                // -30 becomes 330.
                targetBearing = normalizeAngle(bearing);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

        };

        /**
         * Adding 720 first keeps Java's remainder non-negative for any angle from -720 upward.
         */
        private float normalizeAngle(float angle) {
            angle += 720;
            angle %= 360;
            return angle;
        }

        public Builder(final Context context, final FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
            this.context = context;
        }

        /**
         * Decodes all five icons from resources, with follow mode choosing a different location
         * icon.
         */
        private IconBitmaps loadIcons(boolean followMode) {
            IconBitmaps icons = new IconBitmaps();
            Resources resource = context.getResources();
            icons.locationIcon = BitmapFactory.decodeResource(resource, followMode ? DrawableRes.mc_minimap_current_location : DrawableRes.mc_now_location);
            icons.mapIcon = BitmapFactory.decodeResource(resource, DrawableRes.mc_map);
            icons.startIcon = BitmapFactory.decodeResource(resource, DrawableRes.mc_start_pointer);
            icons.endIcon = BitmapFactory.decodeResource(resource, DrawableRes.mc_end_pointer);
            icons.rotateIcon = BitmapFactory.decodeResource(resource, DrawableRes.mc_rotate_marker_icon);
            return icons;
        }

        /**
         * Icons are decoded once per Builder and reused. Provider 0 with Google services present
         * gives GoogleMapProvider, and provider 1 with Amap present gives GaodeMapWidget. Anything
         * else, including an unavailable provider, falls back to EmptyMapWidget, and a null result
         * is rejected by setup.
         */
        MapProvider createMap(ViewGroup container) {
            if (icons == null) {
                icons = loadIcons(enabled);
            }

            if (providerType == 0 && DeviceSupport.isGoogleAvailable()) {
                if (useSupportFragments) {
                    return GoogleMapProvider.create(context, (FragmentManager) fragmentManager, container, icons, defaultLocation, enabled);
                } else {
                    return GoogleMapProvider.create(context, (android.app.FragmentManager) fragmentManager, container, icons, defaultLocation, enabled);
                }
            }

            if (providerType == 1 && DeviceSupport.isAmapAvailable()) {
                com.amap.api.maps.model.LatLng gaodeLatLng = new com.amap.api.maps.model.LatLng(amapLocation[0], amapLocation[1]);

                if (useSupportFragments) {
                    return GaodeMapWidget.create(context, (FragmentManager) fragmentManager, container, icons, gaodeLatLng, enabled);
                } else {
                    return GaodeMapWidget.create(context, (android.app.FragmentManager) fragmentManager, container, icons, gaodeLatLng, enabled);
                }
            }

            if (useSupportFragments) {
                return EmptyMapWidget.create(context, (FragmentManager) fragmentManager, container, icons, defaultLocation, enabled);
            } else {
                return EmptyMapWidget.create(context, (android.app.FragmentManager) fragmentManager, container, icons, defaultLocation, enabled);
            }
        }

        public Builder enable() {
            enabled = true;
            return this;
        }

        public Builder setProvider(int value) {
            providerType = value;
            return this;
        }

        public Builder setAmapLocation(com.amap.api.maps.model.LatLng Location) {
            amapLocation = new double[]{Location.latitude, Location.longitude};
            return this;
        }

        public Builder setDefaultLocation(com.google.android.gms.maps.model.LatLng Location) {
            defaultLocation = Location;
            return this;
        }

        /**
         * Points rotationTask at the provider, resets both bearings to 0, and registers for
         * orientation events when the device has that sensor. It then posts the first rotation
         * tick after 20 ms; each call posts another copy of the task, so stop must come first, as
         * onAttachedToWindow does.
         */
        public void start(MapProvider map) {
            impl = map;

            currentBearing = 0.0f;
            targetBearing = 0.0f;

            interpolator = new AccelerateInterpolator();

            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            android.location.Criteria criteria = new android.location.Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }

            handler.postDelayed(rotationTask, 20);
        }

        /**
         * Removes pending rotation ticks and unregisters the sensor listener, skipping the sensor
         * step when start has never run.
         */
        private void stop() {
            handler.removeCallbacks(rotationTask);
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        }
    }
}
