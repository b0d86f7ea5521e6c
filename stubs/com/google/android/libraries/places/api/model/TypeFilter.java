/* Stand-in for the Google Places SDK (com.google.android.libraries.places:places), which no
 * registry here serves. Places is an online service keyed by an API key; without it the client
 * finds no predictions and no place. Only the members the app calls. */
package com.google.android.libraries.places.api.model;

/**
 * The kinds of place a query can be limited to.
 */
public enum TypeFilter {
    ESTABLISHMENT
}
