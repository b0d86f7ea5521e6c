/*
 * Checks the place-search view against searches saved in PreferenceStore under
 * "group_location_search_tag". The test writes the saved list, builds the view, and registers a
 * listener that records every pick and every dismissal. It then clicks rows through the list's
 * adapter. Each pick should pass a name and position to the listener, dismiss the view and hide
 * it.
 */
package com.alrivel.doweing.fragment.group;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.alrivel.doweing.PreferenceStore;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Place search of the group map: the saved searches are listed, and picking one hands its name
 * and position to the map and closes the search.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLocationSearchViewTest {

    @Test
    public void pickingASavedSearchMovesToItsPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(context);
        JSONArray saved = new JSONArray();
        // Each entry is a JSON object turned into a string and then put into the outer array, so
        // the saved value is encoded twice; the plain-text entry next to it tests the fallback.
        saved.put(new JSONObject().put("name", "Harbour").put("latitude", 25.1).put("longitude", 121.7).toString());
        saved.put("not json");
        PreferenceStore.setStringPref("group_location_search_tag", saved.toString());

        GroupLocationSearchView view = new GroupLocationSearchView(context);
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<LatLng2> places = new ArrayList<>();
        final int[] dismissed = {0};
        // The listener is set after construction, so it only sees the clicks made below.
        view.setListener(new GroupLocationSearchView.SearchListener() {
            @Override
            public void onDismiss() {
                dismissed[0]++;
            }

            @Override
            public void onLocationSelected(String name, LatLng2 position) {
                names.add(name);
                places.add(position);
            }
        });

        ListView list = view.findViewById(R.id.lv_search_list);
        // The plain-text entry still counts as a row, so two entries give two rows.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour", ((TextView) row.findViewById(R.id.txt_keyword)).getText().toString());
        row.findViewById(R.id.ll_keyword).performClick();

        // An entry that is not JSON keeps its raw text as the name and falls back to 0,0.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ll_keyword).performClick();

        // Names arrive in click order. Because each pick also dismisses, the count is 2 and the
        // view ends up GONE.
        assertEquals("[Harbour, not json]", names.toString());
        assertEquals(25.1, places.get(0).latitude, 1e-9);
        assertEquals(121.7, places.get(0).longitude, 1e-9);
        assertEquals(0.0, places.get(1).latitude, 0);
        assertEquals(2, dismissed[0]);
        assertEquals(View.GONE, view.getVisibility());
    }
}
