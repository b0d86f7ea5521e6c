/*
 * Collects a line's points and style through chained calls, which a provider reads back when it
 * draws the line.
 */
package com.zenlavik.fnmapkit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a line to add: points, colour, width, joint type (0 default, 1 bevel, 2 round).
 */
public final class PolylineOptions2 {
    /**
     * The list is final and owned here. getPoints returns it directly, so callers that add to the
     * returned list change these options.
     */
    private final List<LatLng2> points = new ArrayList<>();
    /**
     * The default colour is opaque black in ARGB form, and the width defaults to 10.
     */
    private int color = 0xff000000;
    private float width = 10f;
    private float zIndex;
    /**
     * jointType and zIndex default to 0; geodesic starts false and visible starts true.
     */
    private int jointType;
    private boolean geodesic;
    private boolean visible = true;

    /**
     * Points keep their insertion order, duplicates are kept, and ArrayList accepts null as well.
     */
    public PolylineOptions2 add(LatLng2 point) {
        points.add(point);
        return this;
    }

    public PolylineOptions2 addPoint(LatLng2 point) {
        return add(point);
    }

    public PolylineOptions2 color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions2 width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions2 geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions2 setColor(int color) {
        return color(color);
    }

    public PolylineOptions2 setWidth(float width) {
        return width(width);
    }

    public PolylineOptions2 setGeodesic(boolean geodesic) {
        return geodesic(geodesic);
    }

    /**
     * Clears the list and then copies the argument, so later changes to the argument do not reach
     * these options. Passing the list returned by getPoints empties it, because it is cleared
     * before the copy.
     */
    public PolylineOptions2 setPoints(List<LatLng2> points) {
        this.points.clear();
        this.points.addAll(points);
        return this;
    }

    public List<LatLng2> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public int getJointType() {
        return jointType;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isVisible() {
        return visible;
    }
}
