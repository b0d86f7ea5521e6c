/*
 * Checks that PinTracker builds each stored pin's sector from the pin's own type and params, and
 * reports entering and leaving it through its listener. Pins are written to Realm as Trip rows and
 * read back as typed PointModel objects. They are then handed to the tracker, and fixes are fed
 * one at a time. The tracker reports fixes on the main looper, so each feed waits there until the
 * expected number of events is logged.
 */
package com.alrivel.doweing.fragment.group.sector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.model3.Trip;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The group map's pin geofence: pins of the local store are tracked with the range their type
 * carries (check-in / speed camera params); a pin without a range is not tracked; a pin is removed
 * by id, whichever instance is passed.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTrackerTest {

    /**
     * The only ids the pins of this class use; clearStore deletes exactly these rows, so a pin
     * with any other id would stay in the store after the test.
     */
    private static final long[] IDS = {9801, 9802, 9803};

    /**
     * Records each callback as one string, its kind followed by the pin ids of the batch, such as
     * "enter 9801"; the tests compare the whole log, so an extra or missing event fails them.
     */
    static class Events implements SectorListener<PinSector> {
        final ArrayList<String> log = new ArrayList<>();

        private void add(String kind, ArrayList<PinSector> items) {
            StringBuilder ids = new StringBuilder(kind);
            for (PinSector sector : items) ids.append(' ').append(sector.pinId);
            log.add(ids.toString());
        }

        @Override
        public void onEnter(ArrayList<PinSector> items) {
            add("enter", items);
        }

        @Override
        public void onUpdate(ArrayList<PinSector> items) {
            add("update", items);
        }

        @Override
        public void onExit(ArrayList<PinSector> items) {
            add("exit", items);
        }
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Feeds one fix, then polls the main looper every 10 ms for at most 3000 rounds until the log
     * holds expected entries. The final 30 ms wait and idle let a surplus event reach the log
     * before the caller asserts. With expected 0 the loop is skipped and only that final wait
     * runs.
     */
    private static void feed(PinTracker tracker, Events events, Location location, int expected) throws InterruptedException {
        tracker.updateLocation(location);
        for (int i = 0; events.log.size() < expected; i++) {
            if (i == 3000) throw new AssertionError("event " + expected + " not reported in time");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stored pin: the type is kept in the title, latitude/longitude in distance/cost, params in status. */
    private static PointModel pin(long id, String type, double lat, double lng, String params) {
        // Writes the row in its own transaction and reads it back by id, so the result is the
        // PointModel subclass that the stored type maps to, as the instanceof checks in the test
        // confirm.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Trip(id, 0, 0, 1000L, type, "pin " + id, null, null, lat, lng, params, 0, 0,
                null, null, null, null, null));
        realm.commitTransaction();
        return PointModel.findByIdDeprecated(id);
    }

    /**
     * Runs after every test, passed or failed, so the fixed ids are free again for the next pin()
     * call.
     */
    @After
    public void clearStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (long id : IDS) {
            realm.where(Trip.class).equalTo("id", Long.valueOf(id)).findAll().deleteAllFromRealm();
        }
        realm.commitTransaction();
    }

    @Test
    public void storedPinsAreTrackedWithTheRangeOfTheirType() throws InterruptedException {
        PointModel checkIn = pin(9801, "check_in", 0, 0, CheckInPoint.buildParams(150, null, null));
        PointModel plain = pin(9802, "poi", 0, 0.0001, null);
        PointModel camera = pin(9803, "speed_cam", 1, 1, SpeedCamPoint.toJsonParams("fixed", 200, null, "0", 60));
        assertTrue(checkIn instanceof CheckInPoint);
        assertTrue(camera instanceof SpeedCamPoint);

        PinTracker tracker = new PinTracker();
        Events events = new Events();
        tracker.setListener(events);
        tracker.addPin(checkIn);
        tracker.addPin(plain);
        tracker.addPin(camera);

        // At about 111 m per 0.001 degree of latitude, this fix is about 222 m south of the
        // check-in point and the next one about 111 m. Only the second lies within the 150 passed
        // to buildParams, which gives the single enter. The plain pin, 0.0001 degree east, is only
        // about 112 m away at the second fix, so its silence shows it is not tracked.
        feed(tracker, events, at(-0.002, 0), 0);
        feed(tracker, events, at(-0.001, 0), 1);
        // Only the check-in point is entered: the plain pin has no range, the camera is far away.
        assertEquals("[enter 9801]", events.log.toString());

        // Removal goes by id, so a fresh copy of the stored pin removes the tracked one.
        tracker.removePin(PointModel.findByIdDeprecated(9801));
        // The same fix as before, so there is no movement; the removal alone produces the exit.
        feed(tracker, events, at(-0.001, 0), 2);
        assertEquals("[enter 9801, exit 9801]", events.log.toString());
    }
}
