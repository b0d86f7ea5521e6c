/* Stand-in for the Google Places SDK (com.google.android.libraries.places:places), which no
 * registry here serves. Places is an online service keyed by an API key; without it the client
 * finds no predictions and no place. Only the members the app calls. */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

/**
 * Groups the queries of one search session.
 */
public final class AutocompleteSessionToken {
    private final String token;

    private AutocompleteSessionToken(String token) {
        this.token = token;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return token;
    }
}
