/*
 * Inserts two fixes 2 s apart for one clip into the GpsDatabase singleton, then reads them back
 * over a 4 s span, with and without calibration.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GPS track store behind the map: rows are read back one per second of the asked span, gaps
 * repeat the last fix, a track that starts a minute late is none, and calibrated reads move
 * points in China onto the GCJ-02 datum.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsDatabaseTest {

    @Test
    public void storesAndReadsATrackOneFixPerSecond() {
        GpsDatabase db = GpsDatabase.getInstance(RuntimeEnvironment.getApplication());
        long t0 = 1_500_000_000_000L;
        db.insertRecord(121.5654177, 25.0329694, 90f, 10f, t0, "CLIP1.MP4");
        db.insertRecord(121.5660000, 25.0330000, 91f, 12f, t0 + 2000, "CLIP1.MP4");

        // The span t0 to t0 + 4000, inclusive, gives one slot per second from 0 to 4 s, hence 5
        // rows. The query path /DCIM/CLIP1.MP4 finds rows that were stored under CLIP1.MP4.
        ArrayList<GpsRecord> track = db.queryRecords("/DCIM/CLIP1.MP4", t0, t0 + 4000, false);
        assertEquals(5, track.size());
        assertEquals(121.565418, track.get(0).getLongitude(), 1e-9); // stored rounded to 6 places
        assertEquals(t0 + 2000, track.get(1).getTime());               // slot 1 repeats the next fix
        assertEquals(t0 + 2000, track.get(4).getTime());               // trailing slots repeat the last
        // A span starting 60 s before the first fix returns null rather than a padded list.
        assertNull(db.queryRecords("/DCIM/CLIP1.MP4", t0 - 60_000, t0 + 1000, false));

        ArrayList<GpsRecord> calibrated = db.queryRecords("/DCIM/CLIP1.MP4", t0, t0 + 1000, true);
        // Calibration shifts the latitude by more than 1e-6 but less than 0.01 degrees.
        assertNotEquals(track.get(0).getLatitude(), calibrated.get(0).getLatitude(), 1e-6);
        assertEquals(track.get(0).getLatitude(), calibrated.get(0).getLatitude(), 0.01);
    }
}
