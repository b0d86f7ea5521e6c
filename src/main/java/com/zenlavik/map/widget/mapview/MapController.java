/*
 * Declares the map operations that MapWidgetLayout forwards to: camera moves, map type, info
 * windows, selection callbacks, path drawing, point lookup and tracking state. The one concrete
 * part is the event listener, which subclasses keep and read through the protected field.
 */
package com.zenlavik.map.widget.mapview;

import android.location.Location;
import android.util.Pair;
import android.view.View;

import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public abstract class MapController<E>{

    /**
     * The boolean result is passed back to whichever controller implementation invokes the
     * callback.
     */
    public static interface OnMapClickListener {
        boolean onMapClick(double lat, double lon);
    }

    public  static interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    /**
     * Called with the objects picked on the map. The type parameter matches the controller's item
     * type.
     */
    public static interface OnDataSelectListener<E> {
        boolean onSelect(ArrayList<E> objects);
    }

    /**
     * Set by setListener. MapWidgetLayout passes itself at init and null on detach.
     */
    protected MapEventListener listener;

    public abstract void moveCamera(double latitude, double longitude, float zoom);

    public abstract void setMapType(int pos);

    public abstract void setEventListener(InfoWindowAdapter adapter);

    public abstract void setDataSelectListener(OnDataSelectListener<E> listener);

    /**
     * MapWidgetLayout.stopRecording returns this result directly.
     */
    public abstract ArrayList<Pair<Double,Double>> getPoints(double lat, double lng);

    public abstract void clear();

    public abstract void setMapClickListener(OnMapClickListener listener);

    public void setListener(MapEventListener listener) {
        this.listener = listener;
    }

    public abstract void setReadyListener(MapLoadedListener readyListener);

    public abstract void drawPath(ArrayList<Location> locations);

    public abstract boolean selectItem(double latitude, double longitude, E object);

    public abstract boolean isTracking();

}
