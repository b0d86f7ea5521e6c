/*
 * Holds one immutable reading of latitude, longitude and speed. Static factories build it from an
 * Android Location, a LatLng2 map position or a UserLocation API record, and toPosition turns it
 * back into a LatLng2. The fields are set only in the private constructor and have no setters.
 */
package com.alrivel.doweing.model2;

import android.location.Location;

import com.zenlavik.fnmapkit.model.LatLng2;


import java.util.Locale;

public class GeoLocation {

	private double latitude;
	private double longitude;
	private float speed;

	public static GeoLocation of(double latitude, double longitude, float speed) {
		return new GeoLocation(latitude, longitude, speed);
	}

	public static GeoLocation fromLocation(Location location) {
		if (location == null) {
			throw new IllegalArgumentException("location == null");
		}
		
		// Location.getSpeed is used only when hasSpeed is true. Otherwise speed is -1, the same
		// value fromPosition uses because a position carries only coordinates.
		return new GeoLocation(location.getLatitude(), location.getLongitude(), location.hasSpeed() ? location.getSpeed() : -1);
	}

	public static GeoLocation fromPosition(LatLng2 position) {
		if (position == null) {
			throw new IllegalArgumentException("position == null");
		}
		
		return new GeoLocation(position.latitude, position.longitude, -1);
	}

	public static GeoLocation fromRecord(app.api.model.UserLocation record) {
		if (record == null) {
			throw new IllegalArgumentException("location == null");
		}
		
		return new GeoLocation(record.lat, record.lng, record.speed);
	}

	private GeoLocation(double latitude, double longitude, float speed) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.speed = speed;
	}

	// Getters
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public LatLng2 toPosition() {
		return new LatLng2(latitude, longitude);
	}
	public float getSpeed() {
		return speed;
	}

	@Override
	public String toString() {
		// Locale.ENGLISH keeps the number formatting the same whatever the device locale is.
		return String.format(Locale.ENGLISH, "location[latitude: %s, longitude: %s, speed: %s]",
			getLatitude(), getLongitude(), getSpeed());
	}
}
