/*
 * Exercises the geofence rules of SectorTracker through a subclass that measures with android
 * Location, and logs only the kind and size of each callback batch. Each test adds sectors given
 * as a center, an arc start and width in degrees, and a radius in metres. It then feeds fixes
 * along a north-south line one at a time, waiting on the main looper after each, where the
 * callbacks arrive. The assertions compare the full ordered log, so both missing and surplus
 * events fail.
 */
package com.alrivel.doweing.fragment.group.sector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Geofencing rules of the group map (auto check-in, speed-camera alerts, audio guides): a pin's
 * sector is entered only inside its radius and when travelling through its arc, it is updated
 * while inside and exited when left or removed.
 */
@RunWith(RobolectricTestRunner.class)
public class SectorTrackerTest {

    /** Same measures as PinTracker, on android.location.Location. */
    static class LocationTracker extends SectorTracker<Sector<Location>, Location> {
        /**
         * Location.bearingTo gives -180..180 degrees; negatives are shifted into 0..360, so due
         * west, -90, becomes 270, the same range the sector arcs use.
         */
        @Override
        protected float bearing(Location a, Location b) {
            float bearing = a.bearingTo(b);
            return bearing < 0 ? bearing + 360 : bearing;
        }

        /**
         * Metres, as Location.distanceTo computes them; the radii passed to Sector are in the same
         * unit.
         */
        @Override
        protected float distance(Location a, Location b) {
            return a.distanceTo(b);
        }
    }

    /**
     * Logs only the batch size, such as "enter1", so each test also checks how many sectors every
     * callback carried.
     */
    static class Events implements SectorListener<Sector<Location>> {
        final ArrayList<String> log = new ArrayList<>();

        @Override
        public void onEnter(ArrayList<Sector<Location>> items) {
            log.add("enter" + items.size());
        }

        @Override
        public void onUpdate(ArrayList<Sector<Location>> items) {
            log.add("update" + items.size());
        }

        @Override
        public void onExit(ArrayList<Sector<Location>> list) {
            log.add("exit" + list.size());
        }
    }

    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Feeds one location and waits until the worker's callbacks reach the main thread. */
    private static void feed(SectorTracker<Sector<Location>, Location> tracker, Events events, Location location,
                             int expectedEvents) throws InterruptedException {
        tracker.updateLocation(location);
        // Each round sleeps 10 ms to let the tracker's other thread work, then drains the main
        // looper; 3000 rounds bound the wait at about 30 s.
        for (int i = 0; events.log.size() < expectedEvents; i++) {
            if (i == 3000) throw new AssertionError("event " + expectedEvents + " not reported in time");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last pause after the expected count is reached, so a surplus callback is already in
        // the log when the caller asserts on it.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullCircleIsEnteredUpdatedAndExited() throws InterruptedException {
        LocationTracker tracker = new LocationTracker();
        Events events = new Events();
        tracker.setListener(events);
        Sector<Location> checkIn = new Sector<>(at(0, 0), 0, 360, 150);
        tracker.addItem(checkIn);

        feed(tracker, events, at(-0.003, 0), 0);       // first fix only seeds the direction
        feed(tracker, events, at(-0.002, 0), 0);       // 222 m: outside the 150 m radius
        assertTrue(events.log.isEmpty());
        feed(tracker, events, at(-0.001, 0), 1);       // 111 m: inside
        // A further fix inside an entered sector reports an update, not a second enter.
        feed(tracker, events, at(-0.0005, 0), 2);      // still inside
        feed(tracker, events, at(0.002, 0), 3);        // 222 m on the far side: left
        assertEquals("[enter1, update1, exit1]", events.log.toString());
        // Once the sector is exited, its distance reads -1 instead of the last measured value.
        assertEquals(-1f, checkIn.getDistance(), 0f);
    }

    @Test
    public void speedCamArcIsEnteredOnlyWhenApproachedThroughIt() throws InterruptedException {
        LocationTracker tracker = new LocationTracker();
        Events events = new Events();
        tracker.setListener(events);
        // Camera at the origin watching the cars that come from the south (arc 170..190 degrees).
        tracker.addItem(new Sector<>(at(0, 0), 170, 20, 150));

        // Driving south towards it from the north: inside the radius but through the wrong side.
        feed(tracker, events, at(0.002, 0), 0);
        // This fix is 111 m from the camera, inside the radius, yet nothing is logged: being
        // within range is not enough when coming from this side.
        feed(tracker, events, at(0.001, 0), 0);
        assertTrue(events.log.isEmpty());

        // A fresh tracker, so the earlier fixes give no direction to the second drive.
        LocationTracker tracker2 = new LocationTracker();
        Events events2 = new Events();
        tracker2.setListener(events2);
        tracker2.addItem(new Sector<>(at(0, 0), 170, 20, 150));
        // Driving north towards it from the south.
        feed(tracker2, events2, at(-0.002, 0), 0);
        // Mirror of the first drive, 111 m south of the camera, and this time the sector is
        // entered.
        feed(tracker2, events2, at(-0.001, 0), 1);
        assertEquals("[enter1]", events2.log.toString());
    }

    @Test
    public void removingAPinReportsAnExitOnlyIfItWasInside() throws InterruptedException {
        LocationTracker tracker = new LocationTracker();
        Events events = new Events();
        tracker.setListener(events);
        Sector<Location> near = new Sector<>(at(0, 0), 0, 360, 150);
        Sector<Location> far = new Sector<>(at(1, 1), 0, 360, 150);
        tracker.addItem(near);
        tracker.addItem(far);

        feed(tracker, events, at(-0.002, 0), 0);
        feed(tracker, events, at(-0.001, 0), 1);
        assertEquals("[enter1]", events.log.toString());

        // The far sector was never entered, so removing it adds nothing; only the near one yields
        // an exit, which is why the log grows by exactly one.
        tracker.removeItem(far);
        tracker.removeItem(near);
        // Same location again: the pass still runs because of the removals.
        feed(tracker, events, at(-0.001, 0), 2);
        assertEquals("[enter1, exit1]", events.log.toString());
        // Removal resets the distance to -1 in the same way as leaving does.
        assertEquals(-1f, near.getDistance(), 0f);
    }
}
