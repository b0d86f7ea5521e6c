/*
 * Text speed read-out that converts a GPS speed in metres per second to whole km/h or mph.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * The small speed read-out: the speed as text in the unit the map settings choose (0 km/h,
 * 1 mph).
 */
public class SimpleSpeedDashboard extends TextView {

    public SimpleSpeedDashboard(Context context) {
        super(context);
    }

    public SimpleSpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param speed in m/s
     * @param unit  0 km/h, 1 mph
     */
    public void setSpeed(float speed, int unit) {
        // Negative input clamps to 0. Example: 10 m/s is 36 km/h, and 36 / 1.609344 rounds to 22
        // mph.
        float kmh = Math.max(0, speed * 3.6f);
        // Any unit other than 1 falls back to km/h.
        if (unit == 1) {
            setText(String.format(Locale.US, "%d mph", Math.round(kmh / 1.609344f)));
        } else {
            setText(String.format(Locale.US, "%d km/h", Math.round(kmh)));
        }
    }
}
