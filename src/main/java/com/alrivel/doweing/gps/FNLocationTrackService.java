/*
 * Bound Android service that listens to GPS and network location updates, keeps the newest fix
 * and, while recording, appends one JSON line per sampled point to tracking_temp.txt in the app
 * cache directory. A main-looper Handler drives four self-rescheduling loops: accuracy ticks every
 * 1.5 s, position ticks every 5 s, point sampling every 5 s, and a one-second duration counter
 * that also persists elapsed milliseconds to preferences. Clients bind through LocalBinder, set a
 * TrackingCallback and call startTracking before the recording methods; loadTrack reloads a saved
 * track. Running distance in kilometres lives in a static field shared by every instance.
 */
package com.alrivel.doweing.gps;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FNLocationTrackService extends Service {
    private static final String TAG = "FNLocationTrackService";
    private static final String TRACK_TIME = "track_recording_duration";
    private static final String GPS_CLOSE_ACTION = "com.alrivel.doweing.gps.CLOSE_GPS_SERVER";
    /**
     * Handler message codes. Each loop re-posts its own code, so callers remove a code before
     * posting it to keep a single loop per code.
     */
    private static final int MSG_SHOW_ACCURACY = 0, MSG_SHOW_CURRENT_POS = 1, MSG_RECORDING_POINT = 2, MSG_TRACKING_TIME = 3;
    private LocationManager locationManager;
    /**
     * Elapsed recording seconds. -1 marks no active duration; resetDuration sets it and reports it
     * to the listener as -1 rather than in milliseconds.
     */
    private long durationSeconds = -1;
    /**
     * lastLocation is the newest accepted fix and previousLocation the last sampled one.
     * previousLocation is nulled on pause and stop, so no distance spans the gap and the next
     * sample is always written.
     */
    private Location lastLocation, previousLocation;
    private TrackingCallback listener;
    private LocalBinder binder = new LocalBinder();
    private boolean tracking = false;
    private boolean recording = false;
    /**
     * Wall-clock milliseconds of the latest GPS fix, used to drop network fixes that arrive within
     * 3 s of it.
     */
    private long lastGpsTime;
    /**
     * Running track length in kilometres. It is static, so it outlives an instance, and
     * readTrackFile restores it from the file.
     */
    private static float totalDistance = 0;
    public class LocalBinder extends Binder {
        public FNLocationTrackService getService() {
            return FNLocationTrackService.this;
        }
    }

    /**
     * Converts Location.distanceTo metres into kilometres; for example, 250 m between fixes yields
     * 0.25.
     */
    private float distanceBetween(Location previous, Location current) {
        float totalDistance = 0;
        totalDistance += previous.distanceTo(current);
        return totalDistance / 1000;
    }

    /**
     * Creates path + filename if it is absent. The path is concatenated without a separator, so it
     * must already end with one. Failures are printed, not thrown.
     */
    private File createFile(String path, String filename) {
        ensureDirectory(path);
        File file = null;

        try {
            file = new File(path + filename);

            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Serialises one point line. Distance grows by the gap between previousLocation and
     * lastLocation, not the passed location, and only when both exist and all their coordinates
     * are nonzero.
     */
    private String buildPointJson(Location location) {
        JSONObject object = new JSONObject();

        if (lastLocation != null &&
                previousLocation != null &&
                lastLocation.getLongitude() != 0.0 &&
                lastLocation.getLatitude() != 0.0 &&
                previousLocation.getLongitude() != 0.0 &&
                previousLocation.getLatitude() != 0.0) {
            float distance = distanceBetween(previousLocation, lastLocation);
            totalDistance += distance;
        }

        try {
            object.put("latitude", location.getLatitude());
            object.put("longitude", location.getLongitude());
            object.put("speed", location.getSpeed());
            object.put("distance", totalDistance);
            // Stored in milliseconds, so 65 s becomes 65000; readTrackFile passes this value on
            // unchanged.
            object.put("duration", durationSeconds * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Restarts the one-second loop from the given count. When this is called on the main thread,
     * the queued tick runs after the caller returns, so startRecording and resumeRecording have
     * already set recording true; otherwise the tick would stop at its recording check. The first
     * tick adds one, so 65 becomes 66.
     */
    private void updateDuration(long seconds) {
        handler.removeMessages(MSG_TRACKING_TIME);
        handler.sendEmptyMessage(MSG_TRACKING_TIME);
        durationSeconds = seconds;
        if (listener != null) {
            listener.onDurationChanged(durationSeconds * 1000);
        }
    }

    /**
     * Creates only the last directory level (mkdir, not mkdirs). Errors are logged and ignored.
     */
    private void ensureDirectory(String path) {
        File file;
        try {
            file = new File(path);
            if (!file.exists()) file.mkdir();
        } catch (Exception e) {
            Log.i(TAG, "" + e);
        }
    }

    /**
     * Appends text plus CRLF at the end of the file, so each JSON object sits on its own line for
     * readTrackFile. Mode rwd writes content through to storage on each update. Returns false on
     * any exception.
     */
    private boolean appendToTempFile(String text) {
        boolean result = false;
        Log.i(TAG, "writeFile: " + text);

        createFile(MyApplication.cacheDirPath, "tracking_temp.txt");

        String filePath = MyApplication.cacheDirPath + "tracking_temp.txt";
        text += "\r\n";
        try {
            File file = new File(filePath);

            // If the file does not exist on your file system，Create a new file
            if (!file.exists()) {
                Log.d(TAG, "Create the file:" + filePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            // Seeking to the current length makes the write append instead of overwrite the start.
            raf.seek(file.length());
            raf.write(text.getBytes());
            raf.close();
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Error on write File:" + e);
            result = false;
        }

        return result;
    }
    /**
     * Stops the duration loop without resetting durationSeconds, so resumeRecording continues from
     * the same count.
     */
    private void stopTimer() {
        handler.removeMessages(MSG_TRACKING_TIME);
    }

    /**
     * Rebuilds the saved track. Every line becomes a point, including 0,0 pause markers, while
     * speed, distance and duration come from the last line only. It restores the static distance
     * and hands everything to the listener. A missing file returns silently; a directory, or a
     * file that cannot be opened, logs an error instead.
     */
    private void readTrackFile() {
        ArrayList<LatLng2> points = new ArrayList<>();
        String filePath = MyApplication.cacheDirPath + "tracking_temp.txt";
        File file = new File(filePath);
        if (!file.exists())
            return;
        JSONObject object = null;
        double currentSpeed = 0;
        float totalDistance = 0;
        long secondsDuration = 0;
        if (!file.isDirectory()) {
            try {
                InputStream instream = new FileInputStream(file);

                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;

                while ((line = buffreader.readLine()) != null) {
                    // Malformed JSON on any line aborts the whole load through the JSONException
                    // branch.
                    object = new JSONObject(line);
                    points.add(new LatLng2(object.getDouble("latitude"), object.getDouble("longitude")));
                }
                // An empty file leaves object null here, so there is nothing to load.
                if (object == null) { instream.close(); return; }
                currentSpeed = object.getDouble("speed");
                totalDistance = (float) object.getDouble("distance");
                // Milliseconds, as written by buildPointJson.
                secondsDuration = object.getLong("duration");
                FNLocationTrackService.totalDistance = totalDistance;
                instream.close();

                if (listener != null) {
                    listener.onTrackLoaded(points, currentSpeed, totalDistance, secondsDuration);
                }
                return;
            } catch (FileNotFoundException f) {
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        Log.e(TAG, "The File doesn't not exist.");
    }

    /**
     * Cancels the tick loop and reports -1 directly, not multiplied by 1000, so listeners receive
     * -1 as the reset value.
     */
    private void resetDuration() {
        handler.removeMessages(MSG_TRACKING_TIME);
        durationSeconds = -1;
        if (listener != null) {
            listener.onDurationChanged(durationSeconds);
        }
    }

    /**
     * Samples lastLocation. Because && binds tighter than ||, a line is written when there is no
     * previous sample, or when both latitude and longitude differ; a move in latitude alone is not
     * written. The listener is notified either way, and the sample then becomes previousLocation.
     */
    private void recordPoint() {
        if (lastLocation != null) {
            if (previousLocation != null && previousLocation.getLatitude() != this.lastLocation.getLatitude() && previousLocation.getLongitude() != this.lastLocation.getLongitude() ||
                    previousLocation == null) {
                appendToTempFile(buildPointJson(lastLocation));
            }
            if (listener != null) {
                listener.onLocationUpdated(lastLocation, totalDistance, durationSeconds);
            }
        }
        previousLocation = lastLocation;
    }

    /**
     * A broadcast with GPS_CLOSE_ACTION stops tracking; the recording flag and the track file are
     * left untouched.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case GPS_CLOSE_ACTION:
                    stopTracking();
                    break;
                default:break;
            }
        }
    };

    /**
     * Runs on the main looper, so every loop and listener call happens on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_ACCURACY:
                    if (lastLocation != null && listener != null) {
                        listener.onTrackTick(lastLocation, false);
                    }
                    // Re-posts itself unconditionally, so the loop continues until stopTracking
                    // removes it.
                    sendEmptyMessageDelayed(MSG_SHOW_ACCURACY, 1500);
                    break;
                case MSG_SHOW_CURRENT_POS:
                    if (lastLocation != null && listener != null) {
                        listener.onTrackTick(lastLocation, true);
                    }
                    sendEmptyMessageDelayed(MSG_SHOW_CURRENT_POS, 5000);
                    break;
                case MSG_RECORDING_POINT:
                    if (lastLocation != null && recording) {
                        recordPoint();
                    }
                    sendEmptyMessageDelayed(MSG_RECORDING_POINT, 5000);
                    break;
                case MSG_TRACKING_TIME:
                    // Returning without re-posting ends the loop once recording is off;
                    // updateDuration restarts it.
                    if(!recording) return;
                    sendEmptyMessageDelayed(MSG_TRACKING_TIME, 1000);
                    durationSeconds++;
                    // Persists elapsed milliseconds so startRecording can resume the count; 66 s
                    // stores 66000.
                    PreferenceStore.setLongPref(TRACK_TIME, durationSeconds*1000);
                    Log.e(TAG, "HANDLER_UPDATE_TRACKING_TIME :" + durationSeconds*1000);

                    if (listener != null) {
                        listener.onDurationChanged(durationSeconds*1000);
                    }
                    break;
            }
        }
    };

    /**
     * Accepts fixes from both providers but prefers GPS: a network fix within 3000 ms of the last
     * GPS fix is dropped. With a GPS fix at 10000, a network fix at 12500 is ignored and one at
     * 13500 is accepted. While tracking, it also re-queues any loop that is missing.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    lastGpsTime = System.currentTimeMillis();
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && System.currentTimeMillis() <= (lastGpsTime + 3000)) {
                    return;
                }
                lastLocation = location;

                if (isTracking()) {
                    if (!handler.hasMessages(MSG_SHOW_ACCURACY)) {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_ACCURACY, 1500);
                    }
                    if (!handler.hasMessages(MSG_SHOW_CURRENT_POS)) {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_CURRENT_POS, 5000);
                    }
                    if (!handler.hasMessages(MSG_RECORDING_POINT)) {
                        handler.sendEmptyMessageDelayed(MSG_RECORDING_POINT, 5000);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "location status changed, provider: " + provider + ", status: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "location provider enabled, provider: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "location provider disabled, provider: " + provider);
        }
    };

    public void setListener(TrackingCallback listener) {
        this.listener = listener;
    }

    /**
     * Writes one final sample before previousLocation is cleared, then resets the duration to -1
     * and the distance to 0; the track file is kept.
     */
    public void stopRecording() {
        recordPoint();
        resetDuration();
        recording = false;
        previousLocation = null;
        totalDistance = 0;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Appends a marker line with 0,0 coordinates and zero speed, stops the timer, and nulls
     * previousLocation so the next sample is written unconditionally and no distance spans the
     * pause.
     */
    public void pauseRecording() {
        Location emptyLocation = new Location("");

        emptyLocation.setLongitude(0);
        emptyLocation.setLatitude(0);
        emptyLocation.setSpeed(0);

        appendToTempFile(buildPointJson(emptyLocation));
        stopTimer();
        recording = false;
        previousLocation = null;
    }

    public void loadTrack() {
        readTrackFile();
    }

    /**
     * Samples immediately, then restarts the timer from the current count and resumes periodic
     * sampling.
     */
    public void resumeRecording() {
        recordPoint();
        updateDuration(durationSeconds);
        recording = true;
    }

    /**
     * Requires both location permissions, or throws RuntimeException. It registers for
     * every-change updates from GPS and network, seeds lastLocation from the last known GPS fix
     * and then network, and clears queued loops before posting fresh ones so none runs twice. The
     * duration message ends at once unless recording is on.
     */
    public void startTracking() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            tracking = true;
            lastGpsTime = 0;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

            boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean netEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gpsEnable) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (netEnable && lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            handler.removeMessages(MSG_SHOW_ACCURACY);
            handler.removeMessages(MSG_SHOW_CURRENT_POS);
            handler.removeMessages(MSG_RECORDING_POINT);
            handler.removeMessages(MSG_TRACKING_TIME);
            handler.sendEmptyMessageDelayed(MSG_SHOW_ACCURACY, 1500);
            handler.sendEmptyMessageDelayed(MSG_SHOW_CURRENT_POS, 5000);
            handler.sendEmptyMessageDelayed(MSG_RECORDING_POINT, 5000);
            handler.sendEmptyMessage(MSG_TRACKING_TIME);
        } else {
            throw new RuntimeException("GPS permission error, Please turn on ACCESS_FINE_LOCATION & ACCESS_COARSE_LOCATION permission");
        }
    }

    /**
     * Restores the persisted count: a stored 65000 ms resumes at 65 s, while 0, or the -1 left by
     * clearTrack, starts at 0.
     */
    public void startRecording() {

        long second = PreferenceStore.getLongPref(TRACK_TIME , 0);
        long duration = 0;
        if (second > 0){
            duration = PreferenceStore.getLongPref(TRACK_TIME , 0)/1000;
        }
        updateDuration(duration);
        recordPoint();
        recording = true;
    }

    /**
     * Stops all loops and location updates; the recording flag, duration and file are unchanged.
     */
    public void stopTracking() {
        handler.removeMessages(MSG_SHOW_ACCURACY);
        handler.removeMessages(MSG_SHOW_CURRENT_POS);
        handler.removeMessages(MSG_RECORDING_POINT);
        handler.removeMessages(MSG_TRACKING_TIME);
        this.tracking = false;
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered here and unregistered in onDestroy, so the close broadcast works for the
        // whole life of the service.
        registerReceiver(closeReceiver, new IntentFilter(GPS_CLOSE_ACTION));

    }

    @Override
    public void onDestroy() {

        unregisterReceiver(closeReceiver);
        stopTracking();
        super.onDestroy();

    }

    /**
     * Ends recording, sets the persisted duration to -1 and deletes the temp file, so a later
     * loadTrack finds nothing and startRecording begins at 0.
     */
    public void clearTrack(){
        stopRecording();

        createFile(MyApplication.cacheDirPath, "tracking_temp.txt");
        String filePath = MyApplication.cacheDirPath + "tracking_temp.txt";
        PreferenceStore.setLongPref(TRACK_TIME , -1);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete(); //删除文件
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on deletea a File:" + e);
        }
    }
}
