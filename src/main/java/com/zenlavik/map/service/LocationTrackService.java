/*
 * Collects GPS fixes for as long as the service lives and hands them to clients that bind to it.
 * onCreate starts GPS updates only when fine-location permission is held. Each fix then runs
 * through the anonymous listener. The listener appends the fix to the shared track under a lock,
 * writes it to GpsDatabase and forwards it to whichever LocationListener2 is set. Clients reach
 * the instance through LocalBinder, then call setLocationListener, getLocations or
 * getLastLocation. onDestroy stops the updates.
 */
package com.zenlavik.map.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.data.GpsDatabase;
import app.data.GpsRecord;
import app.map.LocationListener2;

/**
 * Bound service that follows the phone's GPS while the camera side needs a track: every fix is
 * kept in the track, stored in GpsDatabase and passed to the listener.
 */
public class LocationTrackService extends Service {
    private final LocalBinder binder = new LocalBinder();
    /**
     * Holds every fix since onCreate in arrival order, and nothing here clears it. It is guarded
     * by its own monitor because getLocations copies it on the caller's thread.
     */
    private final List<Location> locations = new ArrayList<>();
    private Location lastLocation;
    private LocationListener2 listener;
    private LocationManager locationManager;

    public class LocalBinder extends Binder {
        public LocationTrackService getService() {
            return LocationTrackService.this;
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            synchronized (locations) {
                locations.add(location);
                lastLocation = location;
            }
            // The argument order differs from the GpsRecord constructor below. insertRecord takes
            // longitude, latitude, bearing, speed, time, while GpsRecord takes id, longitude,
            // latitude, time, bearing, speed.
            GpsDatabase.getInstance(LocationTrackService.this).insertRecord(location.getLongitude(), location.getLatitude(),
                    location.getBearing(), location.getSpeed(), location.getTime(), null);
            // Read once into a local so that a setLocationListener(null) arriving between the null
            // check and the call cannot make the call fail.
            LocationListener2 current = listener;
            if (current != null) {
                current.onLocationUpdate(location.getLatitude(), location.getLongitude(),
                        new GpsRecord(0, location.getLongitude(), location.getLatitude(), location.getTime(),
                                location.getBearing(), location.getSpeed(), null));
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
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A minimum interval of 1000 ms and a minimum distance of 0 m mean fixes arrive about
            // once a second even when standing still, and callbacks run on the main thread.
            // Without the permission no updates are requested, and nothing here asks again.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    public void setLocationListener(LocationListener2 listener) {
        this.listener = listener;
    }

    public List<Location> getLocations() {
        synchronized (locations) {
            // Returns a snapshot, so callers may iterate while new fixes keep being added.
            return new ArrayList<>(locations);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
