package com.alrivel.doweing.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.StoreFixture;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signed in as a new user, the groups tab lists the groups the social server holds for the user,
 * under the title row; the personal favourites group is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListFragmentTest {

    @Before
    public void startServers() throws Exception {
        hosts.StandIns.start();
    }

    @After
    public void stopServers() {
        // Signing out before the servers stop keeps the account from carrying into the next test.
        FirebaseAuth.getInstance().signOut();
        hosts.StandIns.stop();
    }

    @Test
    public void serverGroupsAreListed() throws Exception {
        // Clearing the store keeps groups saved by earlier tests from adding rows to the count.
        StoreFixture.clearStore();
        // Bob's groups: Ann joins the open one and asks to join the closed one
        StoreFixture.call("ann@example.com", "GET", "users/me");
        JSONObject riders = StoreFixture.call("bob@example.com", "POST", "groups", "type", "open", "name", "Riders");
        JSONObject hikers = StoreFixture.call("bob@example.com", "POST", "groups", "type", "closed", "name", "Hikers");
        // This personal group must stay out of the list: three rows are expected, not four.
        StoreFixture.call("bob@example.com", "POST", "groups", "type", "personal", "name", "Favourites");
        // No user_id is sent here, so the request is made for the calling account itself.
        StoreFixture.call("ann@example.com", "POST", "groups/" + riders.getLong("id") + "/users");
        StoreFixture.call("ann@example.com", "POST", "groups/" + hikers.getLong("id") + "/users");

        MainActivity activity = StoreFixture.signIn("ann@example.com");
        // The list view may not exist until the tabs are inflated, so the poll checks for null
        // before reading the count.
        StoreFixture.idleUntil(() -> {
            FNListView list = activity.findViewById(R.id.lv_groups);
            return list != null && list.getAdapter().getCount() == 3;
        });
        FNListView list = activity.findViewById(R.id.lv_groups);
        assertNotNull(list);
        // the title row and Bob's two groups Ann is in
        assertEquals(3, list.getAdapter().getCount());
        // The count is taken again after pending main-thread work runs, so an update that arrives
        // later cannot change the row count unnoticed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
    }
}
