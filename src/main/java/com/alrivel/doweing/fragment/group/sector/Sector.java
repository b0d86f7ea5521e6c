package com.alrivel.doweing.fragment.group.sector;

/**
 * This <code>Sector</code> class defines a sector shape around a location, given by a start
 * angle, a sweep angle and a maximum distance (radius).
 * <p/>
 * A sweep angle of 360 degrees contains every direction; a sweep angle of 0 contains none.
 */
public class Sector<Location> {

    /**
     * -1 marks an item that is not inside; the worker sets it to the measured distance on entry
     * and back to -1 on exit.
     */
    float distance = -1;
    /**
     * Smallest distance seen since entry; reset to MAX_VALUE on exit so the next entry starts
     * fresh.
     */
    float minDistance = Float.MAX_VALUE;

    boolean entered = false;

    Location location;
    float maxDistance;

    public boolean isEntered() {
        return entered;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * The startAngle, endAngle and sweepAngle of this Sector.
     */
    private float startAngle, endAngle, sweepAngle;


    /**
     * Constructs a new <code>Sector</code>.
     *
     * @param location   the location of the Sector.
     * @param startAngle the starting angle of the Sector.
     * @param sweepAngle the sweep angle of the Sector.
     * @param radius     the maxDistance of the Sector to be constructed.
     */
    public Sector(Location location, float startAngle, float sweepAngle, float radius) {
        setLocation(location);
        setAngles(startAngle, sweepAngle);
        setMaxDistance(radius);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Sets the angles of this Sector with the supplied specifier values.
     *
     * @param startAngle the starting angle of the Sector.
     * @param sweepAngle the sweep angle of the Sector.
     */
    public void setAngles(float startAngle, float sweepAngle) {
        // Sweeps beyond a full turn in either direction collapse to a full circle.
        if (sweepAngle > 360 || sweepAngle < -360) {
            sweepAngle = 360;

        }
        else if (sweepAngle < 0) {
            sweepAngle *= -1;
            startAngle -= sweepAngle;
        }

        // Java's % keeps the sign, so -30 % 360 is -30 and must be shifted to 330.
        startAngle = startAngle % 360.0f;
        if (startAngle < 0.0f) {
            startAngle += 360.0f;
        }

        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        // End wraps past 0, e.g. start 300 sweep 90 gives end 30; a 360 sweep gives end equal to
        // start, which is why callers test 360 first.
        this.endAngle = (this.startAngle + sweepAngle) % 360.0f;
    }


    /**
     * Sets the maxDistance of this Sector with the supplied specifier value.
     *
     * @param radius the maxDistance of the Sector.
     */
    public void setMaxDistance(float radius) {
        this.maxDistance = radius;
    }


    /////////////////////////////////
    //    hit test section start   //
    /////////////////////////////////

    /**
     * Determines whether or not the specified angle is inside this <code>Sector</code>.
     *
     * @param angle the angle in degrees.
     * @return <code>true</code> if the <code>Sector</code>'s angles range contains the
     * specified <code>angle</code>; <code>false</code> otherwise.
     */
    boolean containsAngle(float angle) {
        if (sweepAngle == 0.0f) {
            return false;
        }
        if (sweepAngle == 360.0f) {
            return true;
        }
        return isAngleBetween(startAngle, endAngle, angle);
    }


    /**
     * Determines whether or not the specified angle lies between the given direction and one
     * edge of this <code>Sector</code>: the start edge if the angle is less than 180 degrees
     * clockwise from the direction, otherwise the end edge.
     *
     * @param direction The direction from the Sector's location to the source point
     * @param angle     The direction to test
     * @return <code>true</code> if the angle lies in that range; <code>false</code> otherwise.
     */
    boolean containsDirection(float direction, float angle) {

        if (sweepAngle == 0.0f) {
            return false;
        }
        if (sweepAngle == 360.0f) {
            return true;
        }

        // d is how far clockwise the direction lies from the angle; under 180 means the angle sits
        // counter-clockwise of the direction.
        float d = direction - angle;
        if (d < 0) {
            d += 360;
        }
        if (d < 180) {
            return isAngleBetween(startAngle, direction, angle);
        }
        else {
            return isAngleBetween(direction, endAngle, angle);
        }

    }


    /**
     * Determines whether or not the specified angle is inside the arc between the start and
     * end angles of this <code>Sector</code>.
     *
     * @param angle The angle to test
     * @return <code>true</code> if the <code>Sector</code>'s angles range contains the
     * specified <code>angle</code>; <code>false</code> otherwise.
     */
    boolean isAngleInArc(float angle) {

        if (sweepAngle == 0.0f) {
            return false;
        }
        if (sweepAngle == 360.0f) {
            return true;
        }
        return isAngleBetween(startAngle, endAngle, angle);
    }


    /**
     * Determines whether the angle lies on the clockwise arc from begin to end, both inclusive.
     * If begin equals end, only that angle matches.
     *
     * @param begin the beginning angle of the arc
     * @param end   the ending angle of the arc
     * @param angle the angle to test
     * @return <code>true</code> if the angle lies on the arc; <code>false</code> otherwise.
     */
    private boolean isAngleBetween(float begin, float end, float angle) {
        boolean rtnFlag = true;
        // With equal ends the clockwise span is zero, so only an exact match counts.
        if (begin == end) {
            if (angle != begin) {
                rtnFlag = false;
            }
        }
        else {

            // Both offsets are measured clockwise from begin into 0..360, so arcs that cross 0
            // compare correctly, e.g. begin 350 end 20 angle 5 gives 15 <= 30.
            float rangeLimitA = end - begin;
            float rangeLimitB = angle - begin;
            if (rangeLimitB < 0) rangeLimitB += 360;
            if (rangeLimitA < 0) rangeLimitA += 360;

            if (!(rangeLimitB <= rangeLimitA)) {
                rtnFlag = false;
            }
        }
        return rtnFlag;
    }
}
