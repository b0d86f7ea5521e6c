/*
 * A map provider that draws nothing and keeps no state. Both factories build an instance without
 * adding any view to the parent. Every override is empty except isFollowMode, so calls made on it
 * have no effect.
 */
package com.zenlavik.map.widget.impl;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.ViewGroup;

import com.zenlavik.map.widget.listener.MapLoadedListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import app.data.GpsRecord;

public class EmptyMapWidget extends MapProvider {
    /**
     * The context is ignored and nothing is stored. The constructor is private, so instances come
     * only from the create factories.
     */
    private EmptyMapWidget(Context context) {
    }

    /**
     * All arguments are ignored. This overload, taking the platform FragmentManager, and the
     * androidx overload below both return a new instance and never return null.
     */
    public static MapProvider create(Context context, FragmentManager host, ViewGroup parent,
                                     MapWidget.IconBitmaps icons, LatLng currentLocation, boolean isMapTracking) {
        return new EmptyMapWidget(context);
    }

    public static MapProvider create(Context context, androidx.fragment.app.FragmentManager host, ViewGroup parent,
                                     MapWidget.IconBitmaps icons, LatLng currentLocation, boolean isMapTracking) {
        return new EmptyMapWidget(context);
    }

    @Override
    public void startRecording(double lat, double lng) {

    }

    @Override
    public void updatePosition(double lat, double lng, double lastLat, boolean goTo, boolean record) {

    }

    @Override
    public void addPointMarker(double lat, double lng, Bitmap icon) {

    }

    @Override
    public void setMapType(int pos) {

    }

    @Override
    public void refreshLocation(Location location) {

    }

    @Override
    public void setReadyListener(MapLoadedListener readyListener) {

    }

    @Override
    public void setListener(MapViewListener listener) {

    }

    @Override
    public void drawRoute(List<GpsRecord> gpsRecords) {

    }

    /**
     * current is follow mode
     */
    @Override
    public boolean isFollowMode() {
        // Returns the constant false, so callers never see this provider as following the
        // position.
        return false;
    }

    @Override
    public void stopRecording(double lat, double lng) {

    }

    @Override
    public void setMyLocationType(int locationType) {

    }

    @Override
    public void drawTrack(List<Location> gpsRecords) {

    }

    @Override
    public void setBearing(int value) {

    }
}
