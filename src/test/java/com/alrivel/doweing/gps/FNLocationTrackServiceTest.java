/*
 * Drives FNLocationTrackService under Robolectric through its track file in
 * MyApplication.cacheDirPath. A simulated GPS fix is recorded, read back through the listener's
 * onTrackLoaded, and deleted by clearTrack. An empty track file loads no points, and a saved
 * recording duration is reported through onDurationChanged. Each test registers its listener
 * before acting, collects the callback values into a local list, and ends with clearTrack so that
 * no track file carries into the next test.
 */
package com.alrivel.doweing.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alrivel.doweing.MyApplication;
import com.alrivel.doweing.PreferenceStore;
import com.zenlavik.fnmapkit.model.LatLng2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tracking: the service records the current fix into tracking_temp.txt in the app's cache folder
 * and loads the track back from that file.
 */
@RunWith(RobolectricTestRunner.class)
public class FNLocationTrackServiceTest {

    @Test
    public void recordingWritesTheTrackFileAndLoadsItBack() throws Exception {
        // Both location permissions are granted before the service exists, so they are already in
        // place when startTracking asks for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FNLocationTrackService service = Robolectric.setupService(FNLocationTrackService.class);
        final List<LatLng2> loaded = new ArrayList<>();
        // Only onTrackLoaded matters in this test; it copies the loaded points into loaded so the
        // assertions after loadTrack can see them.
        service.setListener(new TrackingCallback() {
            @Override
            public void onDurationChanged(long secondsDuration) {
            }

            @Override
            public void onLocationUpdated(Location newLocation, float distance, long elapsed) {
            }

            @Override
            public void onTrackTick(Location location, boolean update) {
            }

            @Override
            public void onTrackLoaded(ArrayList<LatLng2> points, double currentSpeed, float totalDistance, long secondsDuration) {
                loaded.addAll(points);
            }
        });
        // Clearing first removes any leftover track file, so the file checked below can only come
        // from this recording.
        service.clearTrack();
        service.startTracking();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0330);
        fix.setLongitude(121.5654);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The fix goes through the shadowed LocationManager, and the main looper is idled so the
        // service receives it before startRecording writes the current fix.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        service.startRecording();

        File track = new File(MyApplication.cacheDirPath + "tracking_temp.txt");
        assertTrue(track.exists());
        String written = new String(Files.readAllBytes(track.toPath()));
        // The check looks for 25.033 rather than 25.0330, which allows the written latitude to
        // drop its trailing zero; the file contents serve as the failure message.
        assertTrue(written, written.contains("25.033"));

        // The size check on the next line runs directly after this call, so it relies on loadTrack
        // reporting through onTrackLoaded before returning; one recorded fix gives one point, and
        // its longitude must survive the round trip within 1e-9.
        service.loadTrack();
        assertEquals(1, loaded.size());
        assertEquals(121.5654, loaded.get(0).longitude, 1e-9);

        service.clearTrack();
        // After clearTrack the file is gone from disk, not just emptied.
        assertTrue(!track.exists());
        service.stopTracking();
    }

    @Test
    public void loadingAnEmptyTrackFileLoadsNothing() throws Exception {
        FNLocationTrackService service = Robolectric.setupService(FNLocationTrackService.class);
        final List<LatLng2> loaded = new ArrayList<>();
        service.setListener(new TrackingCallback() {
            @Override
            public void onDurationChanged(long secondsDuration) {
            }

            @Override
            public void onLocationUpdated(Location newLocation, float distance, long elapsed) {
            }

            @Override
            public void onTrackTick(Location location, boolean update) {
            }

            @Override
            public void onTrackLoaded(ArrayList<LatLng2> points, double currentSpeed, float totalDistance, long secondsDuration) {
                loaded.addAll(points);
            }
        });
        File track = new File(MyApplication.cacheDirPath + "tracking_temp.txt");
        // The cache folder may not exist yet in a fresh run, hence mkdirs before the zero-byte
        // file is written.
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[0]);

        service.loadTrack();
        // Whether onTrackLoaded gets an empty list or is not called at all, loaded stays empty and
        // the count is zero.
        assertEquals(0, loaded.size());

        service.clearTrack();
        assertTrue(!track.exists());
    }

    @Test
    public void resumedRecordingShowsTheSavedDurationInMilliseconds() {
        FNLocationTrackService service = Robolectric.setupService(FNLocationTrackService.class);
        final List<Long> durations = new ArrayList<>();
        service.setListener(new TrackingCallback() {
            @Override
            public void onDurationChanged(long secondsDuration) {
                // The reported values are milliseconds, as the 125000 stored below for 2:05 shows.
                durations.add(secondsDuration);
            }

            @Override
            public void onLocationUpdated(Location newLocation, float distance, long elapsed) {
            }

            @Override
            public void onTrackTick(Location location, boolean update) {
            }

            @Override
            public void onTrackLoaded(ArrayList<LatLng2> points, double currentSpeed, float totalDistance, long secondsDuration) {
            }
        });
        // a recording saved at 2:05
        PreferenceStore.setLongPref("track_recording_duration", 125000);
        // The preference must be stored before this call, so that recording resumes from 125000 ms
        // instead of starting from zero.
        service.startRecording();
        shadowOf(Looper.getMainLooper()).idle();

        // 2:05 at once, then 2:06 from the first tick
        assertEquals(Arrays.asList(125000L, 126000L), durations);
        // Cleared as in the other tests, so nothing recorded here carries into the next test.
        service.clearTrack();
    }
}
