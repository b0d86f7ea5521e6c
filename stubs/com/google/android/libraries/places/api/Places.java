/* Stand-in for the Google Places SDK (com.google.android.libraries.places:places), which no
 * registry here serves. Places is an online service keyed by an API key; without it the client
 * finds no predictions and no place. Only the members the app calls. */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Entry point: initialise once with the API key, then create clients.
 */
public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("API key must not be empty");
        }
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first");
        }
        // Returns a client that never reaches the service, whatever the key.
        return new PlacesClient.Offline();
    }
}
