/*
 * Wraps an AMap SDK Polyline as the library's MapPolyline, so callers never handle SDK types.
 * Color, visibility and removal go straight to the wrapped object. Points are converted in both
 * directions: getPoints runs each SDK point through GaodeMap.toGeoPoint, and setPoints runs each
 * LatLng2 through GaodeMap.toAMapLatLng.
 */
package com.zenlavik.fnmapkit.gaode;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapPolyline;

import java.util.ArrayList;
import java.util.List;

/**
 * GaodePolyline Class
 */
public class GaodePolyline extends MapPolyline {

    private Polyline polyline;

    /**
     * Instantiates a new GaodePolyline.
     *
     * @param polyline the polyline
     */
    GaodePolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public List<LatLng2> getPoints() {
        // Each call builds a new list, so editing the returned list does not change the drawn
        // line. Pass the edited list to setPoints to apply the changes.
        List<LatLng2> points = new ArrayList<>();
        for (LatLng latLng : polyline.getPoints()) {
            points.add(GaodeMap.toGeoPoint(latLng));
        }
        return points;
    }

    @Override
    public void setColor(int color) {
        polyline.setColor(color);
    }

    @Override
    public void setPoints(List<LatLng2> points) {
        List<LatLng> latLngList = new ArrayList<>();
        for (LatLng2 latLng2 : points) {
            latLngList.add(GaodeMap.toAMapLatLng(latLng2));
        }
        polyline.setPoints(latLngList);
    }

    @Override
    public void setVisible(boolean visible) {
        polyline.setVisible(visible);
    }

    @Override
    public void remove() {
        polyline.remove();
    }

    /**
     * Two wrappers are equal when their wrapped polylines are equal, so two wrappers around the
     * same SDK polyline work as one key in a HashMap or HashSet.
     */
    @Override
    public boolean equals(Object target) {
        return (target instanceof GaodePolyline && polyline.equals(((GaodePolyline) target).polyline));
    }

    @Override
    public int hashCode() {
        return polyline.hashCode();
    }
}
