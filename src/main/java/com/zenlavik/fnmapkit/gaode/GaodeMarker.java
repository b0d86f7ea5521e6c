/*
 * Wraps an AMap Marker as a MapMarker, forwarding position, anchor, icon and z-index calls to it
 * and converting coordinates through GaodeMap's helpers. Z-index changes, removal and info window
 * show or hide are also reported to the MarkerListener, which in GaodeMap keeps each marker's
 * custom info window view in step. Equality and hash code defer to the wrapped Marker.
 */
package com.zenlavik.fnmapkit.gaode;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.zenlavik.fnmapkit.model.ImageDescriptor;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.MapMarker;

public class GaodeMarker extends MapMarker {
	private MarkerListener listener;
	private Marker marker;

	/**
	 * Callbacks receive the raw AMap Marker so the listener can look it up in its own marker-keyed
	 * map.
	 */
	public interface MarkerListener {
		void onMarkerRemoved(Marker marker);
		void onMarkerZIndexChanged(Marker marker, float zIndex);
		void onMarkerInfoVisibilityChanged(Marker marker, boolean visibility);
	}

	GaodeMarker(Marker marker, MarkerListener listener) {
		this.marker = marker;
		this.listener = listener;
	}

	@Override
	public LatLng2 getPosition() {
		return GaodeMap.toGeoPoint(marker.getPosition());
	}

	@Override
	public void setZIndex(float zIndex) {
		marker.setZIndex(zIndex);
		// The marker is updated first, then the listener moves any open info window view to the
		// same z.
		listener.onMarkerZIndexChanged(this.marker, zIndex);
	}

	@Override
	public void setAnchor(float anchorU, float anchorV) {
		marker.setAnchor(anchorU, anchorV);
	}

	@Override
	public void setIcon(ImageDescriptor icon) {
		marker.setIcon(icon.resolve(BitmapDescriptorFactory.class, BitmapDescriptor.class));
	}

	@Override
	public void setPosition(LatLng2 position) {
		marker.setPosition(GaodeMap.toAMapLatLng(position));
	}

	@Override
	public void hideInfoWindow() {
		listener.onMarkerInfoVisibilityChanged(marker, false);
	}

	@Override
	public void remove() {
		marker.remove();
		listener.onMarkerRemoved(marker);
	}

	@Override
	public void showInfoWindow() {
		listener.onMarkerInfoVisibilityChanged(marker, true);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GaodeMarker && marker.equals(((GaodeMarker) o).marker);
	}

	@Override
	public int hashCode() {
		return marker.hashCode();
	}
}
