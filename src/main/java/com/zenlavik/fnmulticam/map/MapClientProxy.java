/*
 * Keeps one process-wide GPS tracking session and binds it to the app's lifetime rather than to
 * any screen. startTracking registers a stop receiver and binds LocationTrackService. Once the
 * service connects, a listener is installed that reposts every location update to the main thread
 * for the app's listener, and the notification is shown. While the service is bound, getTrack and
 * getLastLocation read from it. Before that, or after stopTracking or the "com.zenlavik.gps.stop"
 * broadcast, they return an empty list or null. queryTrack always goes to GpsDatabase, whatever
 * the binding state.
 */
package com.zenlavik.fnmulticam.map;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zenlavik.map.service.LocationTrackService;
import com.google.android.gms.maps.MapsInitializer;

import java.util.ArrayList;
import java.util.List;

import app.map.LocationListener2;
import app.data.GpsDatabase;
import app.data.GpsRecord;

/**
 * Map client proxy implementation of map/location service, this class provide GPS tracking
 * session during lifecycle of living application.
 *
 */
public class MapClientProxy implements TrackProvider {
    /**
     * Created by the first getInstance call; the Application passed to later calls is ignored.
     */
    private static MapClientProxy instance;

    private TrackConnection connection;
    /**
     * Set in onServiceConnected and cleared by stopTracking or onServiceDisconnected;
     * startTracking, stopTracking, getTrack and getLastLocation all treat non-null as "tracking is
     * running".
     */
    private LocationTrackService trackService;
    /**
     * Main-looper handler, so listener callbacks run on the UI thread whatever thread the service
     * reports from.
     */
    private Handler handler;
    private StopReceiver stopReceiver = new StopReceiver();
    private Context context;
    private Notification.Builder notificationBuilder;
    /**
     * Read when each update is delivered, so it can be replaced or nulled at any time; updates
     * arriving while it is null are dropped.
     */
    private LocationListener2 listener;
    private GpsDatabase trackDatabase;

    /**
     * Get singleton instance of {@link MapClientProxy}.
     */
    public static MapClientProxy getInstance(Application app) {
        if (instance == null) {
            instance = new MapClientProxy(app);
        }

        return instance;
    }

    private MapClientProxy(Application app) {
        MapsInitializer.initialize(app);
        handler = new Handler(Looper.getMainLooper());
        context = app;
        trackDatabase = GpsDatabase.getInstance(app);
        connection = new TrackConnection();
    }

    private class TrackConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works for an in-process service that returns its LocalBinder.
            trackService = ((LocationTrackService.LocalBinder) service).getService();
            trackService.setLocationListener(new LocationListener2() {
                @Override
                public void onLocationUpdate(final double latitude, final double longitude,
                              final GpsRecord record) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLocationUpdate(latitude, longitude, record);
                            }
                        }
                    });
                }
            });
            // The notification appears only after the bind succeeds, not when startTracking is
            // called.
            showNotification();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // stopTracking may already have dropped the service.
            if (trackService != null) {
                trackService.setLocationListener(null);
            }
            trackService = null;
        }
    }

    /**
     * Cancel notification that show navigation notification.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the same id that showNotification posts with.
        notificationManager.cancel(1);
    }

    /**
     * Show notification that tell user that navigation service is enabled.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification() {
        if(notificationBuilder != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notificationBuilder.build());
        } else {
            Log.e("MapClientProxyImpl", "notification builder is null, couldn't create notification");
        }
    }

    /**
     * Query recorded track data.
     * @param uri pip uri
     * @param startSec pip start time
     * @param endSec pip end time
     */
    @Override
    public ArrayList<GpsRecord> queryTrack(String uri, long startSec, long endSec, boolean isPIP) {
       // Reads stored records directly, so it works whether or not tracking is running.
       return trackDatabase.queryRecords(uri, startSec, endSec, isPIP);
    }

    @Override
    public void startTracking() {
        // A call while a service is connected only logs a warning, so the receiver is not
        // registered twice.
        if (trackService == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenlavik.gps.stop");
            // The receiver is registered before binding, so a stop broadcast can end tracking
            // through StopReceiver.
            context.registerReceiver(stopReceiver, filter);
            Intent service = new Intent(context, LocationTrackService.class);
            // Binding is asynchronous: trackService stays null until onServiceConnected runs, so
            // reads made right after this return an empty list or null.
            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
        } else {
            Log.w("MapClientProxyImpl", "service is started");
        }
    }

    @Override
    public void setListener(LocationListener2 listener) {
        this.listener = listener;
    }

    @Override
    public List<Location> getTrack() {
        if(trackService == null) {
            return new ArrayList<>();
        }
        // Copied, so the caller can keep or change the list without touching the service's own
        // list.
        return new ArrayList<Location>(trackService.getLocations());
    }

    @Override
    public Location getLastLocation()
    {
        return trackService != null ? trackService.getLastLocation() : null;
    }

    public void stopTracking() {
        // Cancelled unconditionally, even if no service is bound.
        cancelNotification();
        if (trackService != null) {
            // Context throws IllegalArgumentException when the receiver or connection is not
            // registered; that case is only logged.
            try {
                context.unregisterReceiver(stopReceiver);
                context.unbindService(connection);
            } catch (IllegalArgumentException ex) {
                Log.w("MapClientProxyImpl", "receiver or service is not registered");
            }
            // Cleared here because unbindService does not call onServiceDisconnected, which only
            // reports an unexpected loss.
            trackService = null;
        }
    }

    /**
     * Broadcast receiver class of notification
     */
    public class StopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered only for this action, so the single case is the only one
            // that can match.
            switch (action) {
                case "com.zenlavik.gps.stop":
                    stopTracking();
                    break;
            }
        }
    }
}
