/*
 * Supplies place suggestions to an auto-complete text field using the Places SDK. When the field's
 * filter runs, performFiltering executes on a worker thread and calls fetchPredictions, which
 * sends an autocomplete request and blocks until the result arrives or 60 seconds pass.
 * publishResults then runs on the UI thread, stores a non-empty list in `predictions` and notifies
 * the view. getCount, getItem and getView all read that stored list.
 */
package com.alrivel.doweing.fragment.group.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class extending ArrayAdapter to manage a list of predictions returned
 * from an AutocompleteFilter query.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable
{
    private PlacesClient placesClient;
    /**
     * Replaced only by publishResults when a query returns one or more predictions.
     */
    private List<AutocompletePrediction> predictions;

    public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient) {
        // Uses the platform two-line row, with text1 for the primary text and text2 for the
        // secondary text of each prediction.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.placesClient = placesClient;
    }

    /**
     * Returns the number of results received in the last autocomplete query.
     */
    @Override
    public int getCount() {
        // predictions stays null until the first non-empty result is published, so the count is
        // zero before then.
        return predictions == null ? 0 : predictions.size();
    }

    /**
     * Returns an item from the last autocomplete query.
     */
    @Override
    public AutocompletePrediction getItem(int position) {
        return predictions.get(position);
    }

    /**
     * Returns the view for a specific item in the list of autocomplete results.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row; its text views are then overwritten with the
        // prediction's text.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);

        TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) row.findViewById(android.R.id.text2);
        if (item != null) {
            // Passing null as the style returns the text without highlight spans.
            textView1.setText(item.getPrimaryText(null));
            textView2.setText(item.getSecondaryText(null));
        }
        return row;
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // When a suggestion is chosen, its full text is what the text field receives.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the blocking network wait in
                // fetchPredictions does not block the UI thread.
                FilterResults filterResults = new FilterResults();
                List<AutocompletePrediction> tmp = new ArrayList<>();
                if (constraint != null) {
                    tmp = fetchPredictions(constraint);
                }
                filterResults.values = tmp;
                // A null constraint gives an empty list, and a failed fetch returns null; both
                // give a count of 0.
                filterResults.count = tmp != null ? tmp.size() : 0;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // An empty or failed result calls notifyDataSetInvalidated without replacing the
                // stored predictions.
                if (results != null && results.count > 0) {
                    predictions = (List<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    // 在此處理查詢
    private List<AutocompletePrediction> fetchPredictions(CharSequence constraint) {
        // Fixed bias rectangle, given as southwest and northeast LatLng corners, so results near
        // it are ranked higher.
        RectangularBounds boundsBias = RectangularBounds.newInstance(
                new LatLng(-33.880490, 151.184363), new LatLng(-33.858754, 151.229596));

        // Each request gets a new session token and is limited to establishment-type places.
        FindAutocompletePredictionsRequest.Builder predictionsRequestBuilder =
                FindAutocompletePredictionsRequest.builder()
                        .setQuery(constraint.toString())
                        .setCountry("")
                        .setLocationBias(boundsBias)
                        .setSessionToken(AutocompleteSessionToken.newInstance())
        .setTypeFilter(TypeFilter.ESTABLISHMENT);

        Task<FindAutocompletePredictionsResponse> task = placesClient
                .findAutocompletePredictions(predictionsRequestBuilder.build());

        try {
            // Blocks the worker thread for at most 60 seconds. A timeout, interruption or failure
            // is only logged, and the success check below handles the outcome.
            Tasks.await(task, 60, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        // isSuccessful is false for a task that failed or has not finished, so those cases return
        // null.
        if (task.isSuccessful()) {
            FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = task.getResult();
            if (findAutocompletePredictionsResponse != null) {
                return findAutocompletePredictionsResponse.getAutocompletePredictions();
            }
        }
        return null;
    }

}
