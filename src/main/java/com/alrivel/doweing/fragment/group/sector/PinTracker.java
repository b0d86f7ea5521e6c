/*
 * Turns map points that carry a range into PinSector items tracked over Android Location values. A
 * map from point id to the sector currently tracked for it lets a point be replaced or removed by
 * id. Bearing and distance between locations are supplied here for the tracker's hit tests.
 */
package com.alrivel.doweing.fragment.group.sector;

import android.location.Location;

import com.zenlavik.fnmapkit.GeoUtils;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.AudioGuidePoint;
import com.alrivel.doweing.model2.CheckInPoint;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.SpeedCamPoint;
import com.alrivel.doweing.util.Tracker;

import java.util.HashMap;

/**
 * Tracks points that have a range as sectors, keyed by point id.
 */
public class PinTracker extends SectorTracker<PinSector, Location> {

    private HashMap<Long, PinSector> pinsById = new HashMap<>();

    @Override
    protected float bearing(Location location1, Location location2) {
        double bearing = GeoUtils.initialBearing(new LatLng2(location1.getLatitude(), location1.getLongitude()), new LatLng2(location2.getLatitude(), location2.getLongitude()));
        // A negative bearing is shifted into the 0..360 range the sector angles use, so -90
        // becomes 270.
        if (bearing < 0) {
            bearing += 360;
        }
        return (float) bearing;
    }

    @Override
    protected float distance(Location location1, Location location2) {
        return location1.distanceTo(location2);
    }

    public void addPin(PointModel point) {
        Tracker.start();

        if (point == null) {
            throw new IllegalArgumentException("point == null");
        }

        // Check-in and audio guide points cover every direction; only speed cameras narrow the
        // sector to the start and sweep parsed from their direction.
        float startDeg = 0;
        float sweepDeg = 360;
        int radius = 0;

        if (point instanceof CheckInPoint) {
            CheckInPoint checkIn = (CheckInPoint) point;
            radius = checkIn.getRange();
        }
        else if (point instanceof AudioGuidePoint) {
            AudioGuidePoint agp = (AudioGuidePoint) point;
            radius = agp.getRange();
        }
        else if (point instanceof SpeedCamPoint) {
            SpeedCamPoint speedCam = (SpeedCamPoint) point;

            String direction = speedCam.getDirection();
            float[] angles = SpeedCamPoint.parseDirectionAngles(direction);
            startDeg = angles[0];
            sweepDeg = angles[1];
            radius = speedCam.getRange();
        }

        // A point with no range, including any other point type, is not tracked.
        if (radius == 0) {
            return;
        }

        // Removing the old sector queues it in the tracker, which reports it as exited on the next
        // processed location if it was inside.
        PinSector previous = pinsById.remove(point.getId());
        if (previous != null) {
            removeItem(previous);
        }

        PinSector pinSector = new PinSector(point.getId(), point, startDeg, sweepDeg, radius);
        addItem(pinSector);
        // A later add with the same id replaces both the map entry and the earlier active sector.
        pinsById.put(point.getId(), pinSector);
    }

    public void removePin(PointModel point) {
        Tracker.start();

        if (point == null) {
            throw new IllegalArgumentException("pin == null");
        }

        PinSector pinSector = pinsById.remove(point.getId());
        if (pinSector != null) {
            removeItem(pinSector);
        }
    }
}
