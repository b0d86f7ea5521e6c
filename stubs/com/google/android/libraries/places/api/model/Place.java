/* Stand-in for the Google Places SDK (com.google.android.libraries.places:places), which no
 * registry here serves. Places is an online service keyed by an API key; without it the client
 * finds no predictions and no place. Only the members the app calls. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place with the fields that were asked for.
 */
public final class Place {
    public enum Field {
        ID,
        NAME,
        ADDRESS,
        LAT_LNG
    }

    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
