/*
 * Adapts one Google Maps marker to the kit's MapMarker. Positions are converted through
 * GoogleMapView's static helpers, and icons are resolved into Google's BitmapDescriptor type.
 * Info-window, removal and z-index calls are also handed to the MarkerListener given at
 * construction. Equality and hashing follow the wrapped Google marker, so two wrappers of one
 * marker match as keys in sets and maps.
 */
package com.zenlavik.fnmapkit.google;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.zenlavik.fnmapkit.model.ImageDescriptor;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;

/**
 * Wraps one Google marker; info windows and their stacking go through the listener because they
 * are views in the provider's marker container.
 */
public class GoogleMarker extends MapMarker {
    private Marker marker;
    private MarkerListener listener;

    /**
     * Callbacks supplied by the owner of the wrapper; every call passes the wrapped Google marker,
     * so the owner can find the state it keeps for that marker.
     */
    public interface MarkerListener {
        void remove(Marker marker);

        void rotate(Marker marker, float rotation);

        void setOpen(Marker marker, boolean open);
    }

    /**
     * Package-private, so wrappers are only made inside this package; no method here checks either
     * argument for null.
     */
    GoogleMarker(Marker marker, MarkerListener listener) {
        this.marker = marker;
        this.listener = listener;
    }

    @Override
    public LatLng2 getPosition() {
        return GoogleMapView.wrapLatLng(marker.getPosition());
    }

    @Override
    public void setPosition(LatLng2 position) {
        marker.setPosition(GoogleMapView.toLatLng(position));
    }

    @Override
    public void setZIndex(float zIndex) {
        marker.setZIndex(zIndex);
        listener.rotate(marker, zIndex);
    }

    @Override
    public void setAnchor(float anchorU, float anchorV) {
        marker.setAnchor(anchorU, anchorV);
    }

    @Override
    public void setIcon(ImageDescriptor icon) {
        // BitmapDescriptorFactory.fromBitmap is reached through reflection, so the model package
        // needs no Google import.
        marker.setIcon(icon.resolve(BitmapDescriptorFactory.class, BitmapDescriptor.class));
    }

    @Override
    public void showInfoWindow() {
        // Open or closed state is not kept in this class; each call only reports the wanted state
        // to the listener.
        listener.setOpen(marker, true);
    }

    @Override
    public void hideInfoWindow() {
        listener.setOpen(marker, false);
    }

    @Override
    public void remove() {
        // The Google marker is removed first, and then the listener is told, so it can drop
        // anything tied to that marker.
        marker.remove();
        listener.remove(marker);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the wrapped markers, not the wrappers, matching hashCode below.
        return o instanceof GoogleMarker && marker.equals(((GoogleMarker) o).marker);
    }

    @Override
    public int hashCode() {
        return marker.hashCode();
    }
}
