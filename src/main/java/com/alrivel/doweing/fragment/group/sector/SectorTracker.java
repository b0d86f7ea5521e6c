/*
 * Matches a stream of locations against a set of sector items on a worker thread, and reports on
 * the main thread which items were entered, updated and exited. Callers add and remove items and
 * push locations; updateLocation queues each location and starts the worker if none is running.
 * The worker stops after five seconds without a location. Subclasses supply bearing and distance
 * for their location type, and per-item state lives in the Sector fields distance, minDistance and
 * entered, which the worker updates.
 */
package com.alrivel.doweing.fragment.group.sector;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <code>SectorTracker</code> tracks multiple sector items against a stream of locations
 * on a worker thread and reports, on the main thread, the items that were entered,
 * updated and exited.
 */
public abstract class SectorTracker<Item extends Sector<Location>, Location> {

    /**
     * activeItems also serves as the lock for inactiveItems, which holds items removed since the
     * last processed location so the worker can report them as exited.
     */
    private final HashSet<Item> activeItems = new HashSet<Item>();
    private final HashSet<Item> inactiveItems = new HashSet<Item>();
    private final HashSet<Item> insideItems = new HashSet<Item>();
    /**
     * Unbounded, so offer never blocks the caller; locations are handled one at a time in arrival
     * order.
     */
    private final LinkedBlockingQueue<Location> locationQueue = new LinkedBlockingQueue<Location>();

    private Handler handler = new Handler(Looper.getMainLooper());

    private SectorListener<Item> listener;
    private Worker worker;

    private float hysteresis = 0.0f;

    private Location lastLocation;

    protected abstract float bearing(Location location1, Location location2);
    protected abstract float distance(Location location1, Location location2);


    public void setHysteresis(float hysteresis) {
        this.hysteresis = hysteresis < 0 ? 0 : hysteresis;
    }

    public void addItem(Item item) {

        synchronized (activeItems) {
            // Re-adding an item that was removed but not yet processed cancels its pending exit
            // report.
            inactiveItems.remove(item);
            activeItems.add(item);
        }
    }

    public void setListener(SectorListener<Item> listener) {
        this.listener = listener;
    }

    public synchronized void updateLocation(Location location) {

        if (location == null) {
            throw new IllegalArgumentException("location == null");
        }
        locationQueue.offer(location);

        if (worker == null) {
            worker = new Worker();
            worker.start();
        }
    }

    public void removeItem(Item item) {

        synchronized (activeItems) {
            if (activeItems.remove(item)) {
                inactiveItems.add(item);
            }
        }
    }


    private class Worker extends Thread {

        @SuppressWarnings({"InfiniteLoopStatement"})
        @Override
        public void run() {

            Thread current = Thread.currentThread();
            try {

                while (worker == current) {

                    // After five seconds with no location the thread ends and clears worker, so
                    // the next updateLocation starts a new one; lastLocation is kept.
                    Location location = locationQueue.poll(5, TimeUnit.SECONDS);
                    if (location == null) {
                        break; // timed out
                    }

                    // The first location only sets the reference point, since a direction of
                    // travel needs two locations.
                    if (lastLocation == null) {
                        lastLocation = location;
                        continue;
                    }

                    // make thread safe copies (we don't want to hold the lock to do work with this)
                    final HashSet<Item> active, removed;
                    // Copying under the lock lets addItem and removeItem proceed while the worker
                    // computes; clearing inactiveItems means each removal is handled once.
                    synchronized (activeItems) {
                        active = new HashSet<Item>(activeItems);
                        removed = new HashSet<Item>(inactiveItems);
                        inactiveItems.clear();
                    }

                    // An unchanged location with no removals produces no callbacks and leaves
                    // lastLocation as it is.
                    if (lastLocation.equals(location) && removed.size() == 0) {
                        continue;
                    }

                    // Stays null until needed, so the bearing is computed at most once per
                    // location and only if an item not yet inside is within range.
                    Float bearingAtoB = null;

                    final HashSet<Item> entered = new HashSet<Item>();
                    final HashSet<Item> updated = new HashSet<Item>();
                    final HashSet<Item> exited = new HashSet<Item>();


                    for (Item item : active) {

                        float distance = distance(location, item.location);

                        // entered turns true once the item has been passed, that is, once its
                        // distance exceeds the closest distance seen plus the hysteresis. With
                        // minDistance 40 and hysteresis 5, a distance of 46 sets it and 45 does
                        // not.
                        boolean inRange = item.entered || distance - hysteresis > item.minDistance ? true : false;

                        // A distance of -1 marks an item that is not inside. It enters only if it
                        // is within maxDistance, the travel direction lies in its arc, and the
                        // bearing from the item to the location passes both angle tests.
                        if (item.distance == -1) {

                            if (distance > item.maxDistance) {
                                continue;
                            }

                            // calculate direction once per location update
                            if (bearingAtoB == null) {
                                // This is the bearing from the new location back to the previous
                                // one.
                                bearingAtoB = bearing(location, lastLocation) % 360;
                                if (bearingAtoB < 0) {
                                    bearingAtoB = bearingAtoB + 360;
                                }
                            }

                            if (!item.isAngleInArc(bearingAtoB)) {
                                continue;
                            }

                            float bearingBtoA = bearing(item.location, location) % 360;
                            if (bearingBtoA < 0) {
                                bearingBtoA = bearingBtoA + 360;
                            }

                            if (item.containsAngle(bearingBtoA) && item.containsDirection(bearingBtoA, bearingAtoB)) {

                                item.distance = distance;
                                item.minDistance = distance;

                                insideItems.add(item);
                                entered.add(item);
                            }

                        }
                        else if (distance > item.maxDistance) { // left

                            // Leaving resets all tracking state so the item can enter again; no
                            // direction check applies on the way out.
                            item.entered = false;
                            item.distance = -1;
                            item.minDistance = Float.MAX_VALUE;

                            insideItems.remove(item);
                            exited.add(item);

                        }
                        else { // inside

                            if (inRange && !item.entered) {
                                item.entered = true;
                            }

                            // An item that is inside is updated on every location regardless of
                            // direction, while minDistance keeps its closest approach.
                            item.distance = distance;
                            if (distance < item.minDistance) {
                                item.minDistance = distance;
                            }
                            updated.add(item);
                        }
                    }

                    // items removed from the tracker while inside are reported as exited
                    for (Item item : removed) {
                        // Only removed items that were inside are reported, and their state is
                        // reset so the same object starts fresh if it is added again.
                        if (item.distance != -1) {

                            item.entered = false;
                            item.distance = -1;
                            item.minDistance = Float.MAX_VALUE;

                            insideItems.remove(item);
                            exited.add(item);
                        }
                    }

                    // sort objects that is nearest to furthest depending on it's distance
                    final ArrayList<Item> enteredList = new ArrayList<Item>(entered);
                    // The entered and updated lists go out nearest first by current distance; the
                    // exited list has no order.
                    Collections.sort(enteredList, new Comparator<Item>() {

                        @Override
                        public int compare(Item ll, Item rr) {
                            return Float.compare(ll.distance, rr.distance);
                        }
                    });

                    // sort objects that is nearest to furthest depending on it's distance
                    final ArrayList<Item> updatedList = new ArrayList<Item>(updated);
                    Collections.sort(updatedList, new Comparator<Item>() {

                        @Override
                        public int compare(Item ll, Item rr) {
                            return Float.compare(ll.distance, rr.distance);
                        }
                    });

                    final ArrayList<Item> exitedList = new ArrayList<Item>(exited);


                    // The lists are built before posting, and the listener is read when the
                    // runnable runs on the main thread. Callbacks fire in exit, update, enter
                    // order, each only when its list is non-empty.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (listener != null) {
                                if (exitedList.size() > 0) {
                                    listener.onExit(exitedList);
                                }
                                if (updatedList.size() > 0) {
                                    listener.onUpdate(updatedList);
                                }
                                if (enteredList.size() > 0) {
                                    listener.onEnter(enteredList);
                                }
                            }

                        }
                    });

                    // This is reached only for processed locations, so skipped duplicates do not
                    // move the reference point.
                    lastLocation = location;
                }

            }
            catch (InterruptedException e) {

            }

            worker = null;
        }
    }

}
