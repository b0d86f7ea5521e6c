/*
 * Process-wide singleton that owns the binding to FNLocationTrackService and relays its
 * TrackingCallback events to one TrackingListener. A startTracking issued before the service
 * connects sets pendingStart, and onServiceConnected starts tracking once the binder arrives.
 * Every other control call delegates to the bound service and does nothing while it is unbound, so
 * recording calls only take effect after binding. getLastLocation also works without the service,
 * falling back to the system's last known fixes.
 */
package com.alrivel.doweing.gps;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.MyApplication;

import java.util.ArrayList;

public class GpsManager {
    private static GpsManager instance;
    private Context context;
    private FNLocationTrackService service;
    private LocationManager locationManager;
    private TrackingListener listener;

    /**
     * True while a startTracking waits for the connection. stopTracking clears it, so a late
     * connection does not start tracking.
     */
    private boolean pendingStart = false;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((FNLocationTrackService.LocalBinder)binder).getService();
            service.setListener(serviceListener);
            if (pendingStart) {
                pendingStart = false;
                service.startTracking();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service.setListener(null);
            service = null;
        }
    };

    /**
     * Forwards each service event unchanged to the current listener and drops it when none is set;
     * values keep the service's units.
     */
    private TrackingCallback serviceListener = new TrackingCallback() {
        @Override
        public void onDurationChanged(long secondsDuration) {
            if (listener != null) {
                listener.onDurationChanged(secondsDuration);
            }
        }

        @Override
        public void onLocationUpdated(Location newLocation, float distance, long elapsed) {
            if (listener != null) {
                listener.onLocationUpdated(newLocation, distance, elapsed);
            }
        }

        @Override
        public void onTrackTick(Location location, boolean update) {
            if (listener != null) {
                listener.onTrackTick(location, update);
            }
        }

        @Override
        public void onTrackLoaded(ArrayList<LatLng2> points, double currentSpeed, float totalDistance, long secondsDuration) {
            if (listener != null) {
                listener.onTrackLoaded(points, currentSpeed, totalDistance, secondsDuration);
            }
        }
    };

    private GpsManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Lazily creates the single instance under a class lock, using the application context.
     */
    public static GpsManager getInstance() {
        synchronized (GpsManager.class) {
            if (instance == null) {
                instance = new GpsManager(MyApplication.getAppContext());
            }
        }

        return instance;
    }

    public void bindService() {
        if (service == null) {

            Intent intent = new Intent(context, FNLocationTrackService.class);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void setListener(TrackingListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the missing location permissions, coarse before fine; an empty array means both are
     * granted.
     */
    public String[] getMissingPermissions(Context context) {
        ArrayList<String> missingPermissions = new ArrayList<>();

        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return missingPermissions.toArray(new String[0]);
    }

    public void clearTrack() {
        if (service != null) {
            service.clearTrack();
        }
    }

    public void stopRecording() {
        if (service != null) {
            service.stopRecording();
        }
    }

    /**
     * Prefers the service's newest fix, then the system's last known GPS fix, then network.
     * Returns null when none exists or the permissions are missing.
     */
    public Location getLastLocation() {
        Location lastLocation = null;
        if (service != null) {
            lastLocation = service.getLastLocation();
        }

        if (lastLocation == null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocation == null) {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                Log.d("FNGPSManager", "GPS permission error, Please turn on ACCESS_FINE_LOCATION & ACCESS_COARSE_LOCATION permission");
            }
        }

        return lastLocation;
    }

    public void pauseRecording() {
        if (service != null) {
            service.pauseRecording();
        }
    }

    public void loadTrack() {
        if (service != null) {
            service.loadTrack();
        }
    }

    public void resumeRecording() {
        if (service != null) {
            service.resumeRecording();
        }
    }

    /**
     * Starts at once when bound; otherwise it marks the start pending and binds, and
     * onServiceConnected completes it.
     */
    public void startTracking() {
        if (service != null) {
            service.startTracking();
        } else {
            pendingStart = true;
            bindService();
        }

        Intent intent = new Intent(context, FNLocationTrackService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void startRecording() {
        if (service != null) {
            service.startRecording();
        }
    }

    /**
     * Stops tracking, unbinds and drops the service reference, so later control calls are ignored
     * until startTracking binds again.
     */
    public void stopTracking() {
        pendingStart = false;
        if (service != null) {
            service.stopTracking();
            context.unbindService(connection);
            service.setListener(null);
            service = null;
        }
    }
}
