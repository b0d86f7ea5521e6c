/*
 * Walks the create-group form from the groups tab of a signed-in user, using the toolbar's end
 * text to submit. Each rejected submit is checked by its toast, in the order the form validates:
 * first the name, then the category once public is chosen. Choosing private lets the submit
 * through. The test waits for the form to close and the list to refresh, then asks the server for
 * the user's groups.
 */
package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.StoreFixture;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Creating a group from the groups tab checks the form before anything is sent (a name first,
 * then a category for groups that are not secret), then creates it on the social server with the
 * user as its owner and lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupFragmentTest {

    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    @Test
    public void createsAPrivateGroupOnTheServer() throws Exception {
        MainActivity activity = StoreFixture.signIn("ann@example.com");
        activity.findViewById(R.id.btn_create_group).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof CreateGroupFragment);

        // With every field empty, the name toast comes first, ahead of any category check.
        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(activity.getString(R.string.status_name_required), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_group_name)).setText("Weekend Ride");
        // Public needs a category, so this submit fails on the category even though the name is
        // now set.
        activity.findViewById(R.id.rl_public).performClick();
        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(activity.getString(R.string.status_category_required), ShadowToast.getTextOfLatestToast());

        // Private passes without a category. The later check that the type is "secret" shows that
        // private is sent as that server type.
        activity.findViewById(R.id.rl_private).performClick();
        activity.findViewById(R.id.txt_end).performClick();
        // Both conditions are needed. The form being gone shows the submit finished, and a count
        // of 2 shows the list was reloaded with the new group.
        StoreFixture.idleUntil(() -> activity.findViewById(R.id.et_group_name) == null
                && ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);

        JSONArray groups = StoreFixture.call("ann@example.com", "GET", "users/me/groups").getJSONArray("items");
        // Exactly one group shows the create request was sent once.
        assertEquals(1, groups.length());
        JSONObject group = groups.getJSONObject(0);
        assertEquals("Weekend Ride", group.getString("name"));
        assertEquals("secret", group.getString("type"));
        assertEquals("owner", group.getString("role"));
        // the title row and the new group
        assertEquals(2, ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount());
    }
}
