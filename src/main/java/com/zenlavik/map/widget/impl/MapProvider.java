/*
 * Abstract map back end that MapWidget forwards its calls to, with Builder.createMap choosing
 * which implementation to build. Positions are latitude and longitude in degrees, and the integer
 * modes and types are those GoogleMapProvider interprets.
 */
package com.zenlavik.map.widget.impl;

import android.graphics.Bitmap;
import android.location.Location;

import com.zenlavik.map.widget.listener.MapLoadedListener;

import app.data.GpsRecord;

import java.util.List;

abstract public class MapProvider {

    abstract public void startRecording(double lat, double lon);

    /**
     * northTo receives the compass heading, and enableLog receives MapWidget's started flag.
     */
    abstract public void updatePosition(double lat, double lon, double northTo, boolean enableLog, boolean animate);

    abstract public void addPointMarker(double lat, double lon, Bitmap icon);

    abstract public void setMapType(int mode);

    abstract public void refreshLocation(Location location);

    abstract public void setReadyListener(final MapLoadedListener listener);

    abstract public void setListener(final MapViewListener listener);

    abstract public void drawRoute(List<GpsRecord> points);

    abstract public boolean isFollowMode();

    abstract public void stopRecording(double lat, double lon);

    abstract public void setMyLocationType(int type);

    abstract public void drawTrack(List<Location> points);

    abstract public void setBearing(int angle);
}
