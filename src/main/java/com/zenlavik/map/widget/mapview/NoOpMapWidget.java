/*
 * Gives a MapController that displays nothing. Every query returns an empty or false result and
 * every setter and action is ignored, so callers can use the controller interface without a map
 * backend.
 */
package com.zenlavik.map.widget.mapview;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.util.Pair;
import android.view.ViewGroup;

import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class NoOpMapWidget<E> extends MapController<E>{


    private NoOpMapWidget(Context context) {

    }

    /**
     * Both overloads ignore everything except the context, which the constructor also ignores, and
     * never return null.
     */
    public static MapController create(Context context, FragmentManager fragmentManager, ViewGroup rootView, LatLng defaultPos) {
        return new NoOpMapWidget(context);
    }

    public static MapController create(Context context, androidx.fragment.app.FragmentManager fragmentManager, ViewGroup rootView, LatLng defaultPos) {
        return new NoOpMapWidget(context);
    }

    /**
     * Always returns a new empty list, so callers can iterate the result without a null check.
     */
    @Override
    public ArrayList<Pair<Double, Double>> getPoints(double x, double y) {
        return new ArrayList<>();
    }

    @Override
    public void clear() {

    }

    @Override
    public void moveCamera(double latitude, double longitude, float zoom) {

    }

    @Override
    public void setMapType(int mapType) {

    }

    @Override
    public void setEventListener(InfoWindowAdapter eventListener) {

    }

    @Override
    public void setDataSelectListener(OnDataSelectListener<E> dataSelectListener) {

    }

    @Override
    public void setMapClickListener(OnMapClickListener clickListener) {

    }

    @Override
    public void setReadyListener(MapLoadedListener listener) {

    }

    @Override
    public void drawPath(ArrayList<Location> locList) {

    }

    /**
     * Always returns false, so added items are never accepted.
     */
    @Override
    public boolean selectItem(double latitude, double longitude, E userInfo) {
        return false;
    }

    /**
     * Always returns false, the same answer the real widgets give before their map is ready.
     */
    @Override
    public boolean isTracking() {
        return false;
    }
}
