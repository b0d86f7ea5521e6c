// Stand-in for com.google.android.gms.maps.model.Polyline of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line kept by the stand-in map. */
public final class Polyline {
    private final Runnable onRemove;
    private List<LatLng> points;
    private int color;
    private boolean visible;

    /**
     * Width, zIndex, jointType and geodesic from the options are not kept here.
     */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        points = new ArrayList<>(options.points);
        color = options.color;
        visible = options.visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onRemove.run();
    }
}
