/*
 * Text view that prints a latitude, longitude pair, or dashes until a position arrives and while
 * location display is turned off.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

import app.data.GpsRecord;

/**
 * Shows the current position as latitude, longitude; with location hidden it shows dashes.
 */
public class LocationInfoView extends TextView {
    private boolean locationVisible = true;
    private double latitude, longitude;
    /**
     * False until the first setLocation, so the view shows dashes rather than 0, 0.
     */
    private boolean hasLocation;

    public LocationInfoView(Context context) {
        super(context);
    }

    public LocationInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        hasLocation = true;
        refresh();
    }

    public void setGpsData(GpsRecord record) {
        if (record != null) {
            setLocation(record.getLatitude(), record.getLongitude());
        }
    }

    public void setLocationVisibility(boolean visible) {
        // The stored position is kept while hidden and shown again when visibility returns.
        locationVisible = visible;
        refresh();
    }

    private void refresh() {
        if (locationVisible && hasLocation) {
            // Locale.US keeps the decimal point a dot whatever the device language, with six
            // decimals, e.g. 12.345678, 98.765432.
            setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        } else {
            setText("--, --");
        }
    }
}
