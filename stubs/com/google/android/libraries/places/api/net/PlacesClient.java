/* Stand-in for the Google Places SDK (com.google.android.libraries.places:places), which no
 * registry here serves. Places is an online service keyed by an API key; without it the client
 * finds no predictions and no place. Only the members the app calls. */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;

/**
 * Asks the Places service for predictions and place details.
 */
public interface PlacesClient {
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    /**
     * The client without the service: no prediction matches, and no place id resolves.
     */
    final class Offline implements PlacesClient {
        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            // Always fails, with an IllegalStateException where the Places SDK reports errors as
            // ApiException.
            return Tasks.forException(new IllegalStateException("Place not found: " + request.getPlaceId()));
        }

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            // Always an empty list, whatever the query.
            return Tasks.forResult(new FindAutocompletePredictionsResponse(new ArrayList<AutocompletePrediction>()));
        }
    }
}
