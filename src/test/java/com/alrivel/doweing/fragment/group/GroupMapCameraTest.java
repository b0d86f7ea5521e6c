/*
 * Checks how the camera follows the group map's my-position button and the place search. The
 * owner's position arrives through GroupMapHost.ownerAt as a member marker, and the device's own
 * fix is set through deviceAt. The camera target is polled through centredOn until it matches.
 * Saved places are written to PreferenceStore before the map opens, because the search view is
 * built with the map.
 */
package com.alrivel.doweing.fragment.group;

import static com.alrivel.doweing.fragment.group.GroupMapHost.OWNER;
import static com.alrivel.doweing.fragment.group.GroupMapHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrivel.doweing.PreferenceStore;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The group map's camera: the my-position button centres on the owner and follows the owner's
 * moves, a second tap turns on the compass; a place picked in the place search is centred.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapCameraTest {

    private static final long GROUP = 9530;

    /**
     * Compares within 1e-6 degrees, and is false while the map is not yet ready, so it can be
     * polled from the start.
     */
    private static boolean centredOn(GroupMapFragment fragment, double lat, double lng) {
        LatLng2 target = fragment.map == null ? null : fragment.map.getCameraPosition().target;
        return target != null && Math.abs(target.latitude - lat) < 1e-6 && Math.abs(target.longitude - lng) < 1e-6;
    }

    @Before
    public void clearStore() {
        GroupMapHost.clearStore();
    }

    @After
    public void forgetDeviceFix() throws Exception {
        // Clears the device fix after each test, so that a position set here does not reach the
        // next test.
        GroupMapHost.deviceAt(null, 0);
    }

    @Test
    public void myPositionCentresOnMeFollowsMeAndTurnsOnTheCompass() throws Exception {
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null);
        GroupMapHost.ownerAt(GROUP, 25.05, 121.55, 3f);
        // Waits for the owner's marker before tapping, so the button has a position to centre on.
        idleUntil(() -> fragment.memberMarkers.get(OWNER) != null);
        GroupMapHost.deviceAt(25.05, 121.55);

        View button = fragment.getView().findViewById(R.id.img_position);
        button.performClick();
        idleUntil(() -> centredOn(fragment, 25.05, 121.55));
        assertEquals(25.05, fragment.map.getCameraPosition().target.latitude, 1e-6);
        // Centring is expected at zoom 15.
        assertEquals(15f, fragment.map.getCameraPosition().zoom, 1e-3);

        GroupMapHost.ownerAt(GROUP, 25.06, 121.56, 3f);
        // While following, a new owner position moves the camera with no further tap.
        idleUntil(() -> centredOn(fragment, 25.06, 121.56));
        assertEquals(25.06, fragment.map.getCameraPosition().target.latitude, 1e-6);

        button.performClick();
        ImageView compass = fragment.getView().findViewById(R.id.img_position_icon);
        // The second tap switches the button's icon to the north-needle drawable, which is checked
        // through the resource it was created from.
        assertEquals(R.drawable.icon_img_north_niddie, shadowOf(compass.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void placePickedInTheSearchIsCentred() throws Exception {
        // Uses the same double-encoded format as the search view's own test: each entry is a JSON
        // string inside the array.
        JSONArray saved = new JSONArray();
        saved.put(new JSONObject().put("name", "Harbour").put("latitude", 25.1).put("longitude", 121.7).toString());
        PreferenceStore.setStringPref("group_location_search_tag", saved.toString());
        final GroupMapFragment fragment = GroupMapHost.open(GROUP, null, null);

        fragment.getView().findViewById(R.id.img_search_loc).performClick();
        View search = fragment.getView().findViewById(R.id.searchview_search_location);
        assertEquals(View.VISIBLE, search.getVisibility());
        ListView list = search.findViewById(R.id.lv_search_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_keyword).performClick();

        idleUntil(() -> centredOn(fragment, 25.1, 121.7));
        assertEquals(121.7, fragment.map.getCameraPosition().target.longitude, 1e-6);
        // Picking a place also closes the search, so the view is GONE after the camera centres.
        assertEquals(View.GONE, search.getVisibility());
    }
}
