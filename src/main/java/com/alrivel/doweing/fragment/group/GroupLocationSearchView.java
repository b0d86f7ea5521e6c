package com.alrivel.doweing.fragment.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.fragment.group.adapter.PlaceAutocompleteAdapter;
import com.alrivel.doweing.fragment.group.adapter.SearchKeywordAdapter;
import com.alrivel.doweing.util.Tracker;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//region description
/*
 * GroupLocationSearchView is a search view for group location when search icon be clicked.
 * The search view contain 3 part and set components, a search list for show list of location key word,
 * a text view for show cancel button on search view, a auto complete edit text for search location.
 * Search rule are get place key word from auto complete edit text, and get place information by
 * this external api call. After success to get place information, than add a new tag in the list and save
 * new tag and set into adapter, than call location selected in listener.
 * */
//endregion
public class GroupLocationSearchView extends RelativeLayout {

    /**
     * The owner is notified when the view is hidden and when a place is picked from a search
     * result or a saved tag.
     */
    public  interface SearchListener {
        void onDismiss();
        void onLocationSelected(String name, LatLng2 position);
    }
    private ListView resultsList;
    private TextView cancelButton;
    private  AutoCompleteTextView searchInput;

    private PlaceAutocompleteAdapter placeAdapter;
    private PlacesClient placesClient;
    private SearchKeywordAdapter tagAdapter;

    private SearchListener listener;
    /**
     * Each entry is normally a JSON object string with name, latitude and longitude, kept in the
     * preference "group_location_search_tag".
     */
    private ArrayList<String> savedTags = new ArrayList<>();

    public GroupLocationSearchView(Context context) {
        this(context, null, 0);
    }

    public GroupLocationSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupLocationSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        savedTags = getSavedTags();
        LayoutInflater.from(context).inflate(R.layout.view_group_location_search, this, true);

        //region description
        //set component for search view
        /*
         * call findViewById() for set search list, cancel button and auto complete edit text
         * for find proper component.
         * call placesClient for check places is Initialized,
         * if not, call places function for Initialized and than create new client for places.
         * call setupSearch(Context context) for set search view's component setting and listener.
         * new SearchKeywordAdapter(Context context, List<String> strings, KeywordSelectListener listener)
         * and call setAdapter(ListAdapter adapter) for set keyword adapter into adapter view.
         * SearchKeywordAdapter will be instance with a interface.
         * When location item be clicked, it will be call
         * if listener isn' null and savedTags is larger than 0,
         * get tag name and push into LatLng2 position.
         * After set data into response, call listener to onLocationSelected(String name, LatLng2 position)
         * and send data to client.
         * call dismiss() to stop apply search action.
         *
         * Set onClickListener() for cancelButton,
         * when cancelButton be clicked than call dismiss() to stop apply search action.
         * */
        //endregion
        findViewById(R.id.rl_search);
        resultsList = (ListView) findViewById(R.id.lv_search_list);
        cancelButton = (TextView) findViewById(R.id.txt_cancel);
        searchInput = (AutoCompleteTextView)findViewById(R.id.auto);
        String apiKey = context.getString(R.string.google_maps_key);
        // The Places SDK is set up once per process; later views reuse that setup and only create
        // their own client.
        if (!Places.isInitialized()) {
            Places.initialize(context, apiKey);
        }
        placesClient = Places.createClient(context);

        setupSearch(context);

        tagAdapter = new SearchKeywordAdapter(context, savedTags, new SearchKeywordAdapter.KeywordSelectListener() {

            @Override
            public void onKeywordSelected(int index) {
                if (listener != null) {
                    // The index comes from the adapter that is built on this same list, and it is
                    // read straight from it.
                    if (savedTags != null && savedTags.size() > 0) {
                        String name = null;
                        double latitude = 0.0;
                        double longitude = 0.0;
                        // If an entry fails to parse, the raw stored string becomes the name and
                        // the position falls back to 0,0.
                        try {
                            JSONObject place = new JSONObject(savedTags.get(index));
                            name = place.getString("name");
                            latitude = place.getDouble("latitude");
                            longitude = place.getDouble("longitude");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onLocationSelected(name != null ? name : savedTags.get(index), new LatLng2(latitude, longitude));
                    }
                }

                // The view is dismissed after any keyword tap, even when no listener is set.
                dismiss();
            }
        });

        resultsList.setAdapter(tagAdapter);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // remove touch effect
        // when touching views below this view
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(frameLayout, 0);
        frameLayout.setSoundEffectsEnabled(false);
    }

    //region description
    /*
     * When set a searching setup, than call a Listener to set actions when searching period.
     * set ThreadHold(1), call setOnItemClickListener(itemClickListener) for search view,
     * new PlaceAutocompleteAdapter(Context context, PlacesClient placesClient),
     * and call setAdapter(ListAdapter adapter), adapter will be searchInput.
     * */
    //endregion
    private void setupSearch(Context context) {
        // Suggestions start after the first typed character.
        searchInput.setThreshold(1);

        searchInput.setOnItemClickListener(itemClickListener);

        placeAdapter = new PlaceAutocompleteAdapter(context, placesClient);
        searchInput.setAdapter(placeAdapter);
    }

    //region description
    /*
     * Searching action be clicked,
     * Start get all AutocompletePrediction, and set it's place Id into predictionPlaceId,
     * than check predictionPlaceId is null or not,
     * if it's not null, than call new placesClient.fetchPlace(request) to stand by pace id check.
     * add a function(off successListener and onFailureListener) to feedback search result.
     * */
    //endregion
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                final AutocompletePrediction item = placeAdapter.getItem(position);
                final String predictionPlaceId = item != null ? item.getPlaceId() : null;
                // Only the ID, name, address and coordinates are requested from Places.
                final List<com.google.android.libraries.places.api.model.Place.Field> predictionPlaceFields = Arrays.asList(com.google.android.libraries.places.api.model.Place.Field.ID, com.google.android.libraries.places.api.model.Place.Field.NAME, com.google.android.libraries.places.api.model.Place.Field.ADDRESS, com.google.android.libraries.places.api.model.Place.Field.LAT_LNG);
                final FetchPlaceRequest request = predictionPlaceId != null ? FetchPlaceRequest.builder(predictionPlaceId, predictionPlaceFields).build() : null;
                if (request != null) {
                    Task<FetchPlaceResponse> getPlaceResponse = placesClient.fetchPlace(request);
                    getPlaceResponse.addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onSuccess(FetchPlaceResponse fetchPlaceResponse) {
                            JSONObject newTag = new JSONObject();

                            try {
                                newTag.put("name", fetchPlaceResponse.getPlace().getName());
                                newTag.put("latitude", fetchPlaceResponse.getPlace().getLatLng().latitude);
                                newTag.put("longitude", fetchPlaceResponse.getPlace().getLatLng().longitude);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Tags are re-read from preferences and the new one is appended.
                            // Duplicates are kept, and there is no cap on the list size.
                            ArrayList<String> savedTags = getSavedTags();
                            JSONArray newArray = new JSONArray();
                            savedTags.add(newTag.toString());

                            for (String savedTag : savedTags) {
                                newArray.put(savedTag);
                            }

                            PreferenceStore.setStringPref("group_location_search_tag", newArray.toString());
                            if (listener != null) {
                                listener.onLocationSelected(fetchPlaceResponse.getPlace().getName().toString(), new LatLng2(fetchPlaceResponse.getPlace().getLatLng().latitude, fetchPlaceResponse.getPlace().getLatLng().longitude));
                            }

                            // The field is reloaded from what was just stored, so the list shows
                            // the persisted order.
                            GroupLocationSearchView.this.savedTags = getSavedTags();
                            tagAdapter.setKeywords(GroupLocationSearchView.this.savedTags);
                            searchInput.setText(null);

                            dismiss();
                        }
                    });

                    getPlaceResponse.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            exception.printStackTrace();
                        }
                    });
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }

    };

    /**
     * Returns an empty list when nothing is stored. If the stored JSON is malformed, the parsing
     * stops and only the entries read so far are returned.
     */
    private ArrayList<String> getSavedTags() {
        String tags = PreferenceStore.getStringPref("group_location_search_tag", null);
        ArrayList<String> tagArr = new ArrayList<>();
        if (tags != null) {
            try {
                JSONArray tagArray = new JSONArray(tags);
                for (int i = 0; i < tagArray.length(); i++) {
                    tagArr.add(tagArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tagArr;
    }


    /**
     * The view is hidden before the listener is told, so onDismiss sees it already gone.
     */
    public void dismiss() {
        Tracker.start();
        setVisibility(GONE);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Dismiss the search view if shown.
     * @return true if search view was dismissed, false otherwise
     */
    public boolean dismissIfShown() {
        Tracker.start();
        if (isShown()) {
            dismiss();
            return true;
        }
        return false;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

}
