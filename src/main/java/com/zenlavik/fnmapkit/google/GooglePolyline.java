/*
 * Adapts a Google Maps polyline to the kit's MapPolyline by converting every point between LatLng2
 * and Google's LatLng, in both directions. Equality and hashing follow the wrapped polyline.
 */
package com.zenlavik.fnmapkit.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapPolyline;

import java.util.ArrayList;
import java.util.List;

/**
 * GooglePolyline Class
 */
public class GooglePolyline extends MapPolyline {

    private Polyline polyline;

    GooglePolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    @Override
    public List<LatLng2> getPoints() {
        // A new list is built on every call, so changing the returned list does not move the line.
        // Pass the changed list to setPoints to apply it.
        List<LatLng2> points = new ArrayList<>();
        for (LatLng latLng : polyline.getPoints()) {
            points.add(GoogleMapView.wrapLatLng(latLng));
        }
        return points;
    }

    @Override
    public void setPoints(List<LatLng2> points) {
        // All points are converted up front and handed over in one call that replaces the whole
        // line. An empty list leaves the line with no points.
        List<LatLng> latLngList = new ArrayList<>();
        for (LatLng2 latLng2 : points) {
            latLngList.add(GoogleMapView.toLatLng(latLng2));
        }
        polyline.setPoints(latLngList);
    }

    @Override
    public void setColor(int color) {
        polyline.setColor(color);
    }

    @Override
    public void setVisible(boolean visible) {
        polyline.setVisible(visible);
    }

    @Override
    public void remove() {
        polyline.remove();
    }

    @Override
    public boolean equals(Object target) {
        // Two wrappers are equal when they hold equal Google polylines, matching hashCode below.
        return (target instanceof GooglePolyline && polyline.equals(((GooglePolyline) target).polyline));
    }

    @Override
    public int hashCode() {
        return polyline.hashCode();
    }
}
