/*
 * Wraps a PointModel as a Sector around the point's coordinates so a SectorTracker can track it.
 * It keeps the pin, its id, the angles and radius it was built with, and a visibility flag.
 */
package com.alrivel.doweing.fragment.group.sector;

import android.location.Location;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.PointModel;

public class PinSector extends Sector<Location> {

    public final long pinId;
    public final PointModel pin;
    /**
     * These hold the values as passed in, while the Sector base keeps normalized copies; for a
     * sweep of -90, toString still shows -90.
     */
    public final float startDeg, sweepDeg, radius;

    private boolean visible;


    public PinSector(long pinId, PointModel pin, float startDeg, float sweepDeg, float radius) {
        super(toLocation(pin), startDeg, sweepDeg, radius);

        this.pinId = pinId;
        this.pin = pin;
        toLocation(pin);
        this.startDeg = startDeg;
        this.sweepDeg = sweepDeg;
        this.radius = radius;
    }

    private static Location toLocation(PointModel pin) {
        Location location = new Location(pin.getTitle());
        LatLng2 latLng = pin.getLatLng();
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public boolean isVisible() {
        return visible;
    }


    @Override
    public String toString() {
        return "[id: " + pinId + ", location: " + pin.getLatLng() + ", startAngle: " + startDeg + ", sweepAngle: " + sweepDeg + ", radius: " + radius + "]";
    }
}
