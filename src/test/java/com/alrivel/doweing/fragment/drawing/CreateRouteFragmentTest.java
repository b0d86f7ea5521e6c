/*
 * Runs the group-route form against the StoreFixture.Servers rule's servers. A group is created on
 * the server and the user's id is fetched from users/me. CreateRouteFragment is opened, the test
 * waits until the form's end button has a listener, and the action-bar title is checked. A first
 * click with no points must raise no dialog. After two points are set on the route view, a second
 * click must end in a success dialog. The server then lists exactly one route with both points,
 * and the group map counts it.
 */
package com.alrivel.doweing.fragment.drawing;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.fragment.group.GroupMapHost;
import com.alrivel.doweing.fragment.group.view.CreateRouteView;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.FNActionBar;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.nv.camera.R;


import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A route for a group: two points are needed, then it goes to the social server (with its
 * points), the form closes and the group map lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateRouteFragmentTest {

    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    @Test
    public void twoPointsAreNeededThenTheRouteGoesToTheServer() throws Exception {
        GroupLocation group = (GroupLocation) StoreFixture.serverGroup("ann@example.com", "open", "Riders");
        MainActivity activity = StoreFixture.activity;
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        CreateRouteFragment.open(UserItem.findById(ann), group, null, null, 8);
        // The end button gets its listener only once the form is set up, so clicking before this
        // point would test nothing.
        idleUntil(() -> activity.findViewById(R.id.txt_end).hasOnClickListeners());
        FNActionBar bar = activity.findViewById(R.id.actionbar);
        // The title template's ${MEMBER} placeholder is expected to be replaced by the username
        // "ann".
        assertEquals(activity.getString(R.string.title_member_route).replace("${MEMBER}", "ann"), bar.getEditTitleText());

        // without points nothing is sent and no dialog answers
        Object before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.txt_end).performClick();
        // assertSame shows that no new dialog was raised, neither success nor error.
        assertSame(before, ShadowDialog.getLatestDialog());

        CreateRouteView route = activity.findViewById(R.id.create_route_view);
        // Two points are enough; the second point's latitude, 25.05, is checked again on the
        // server side.
        route.setRoutePoints(new LatLng2[]{new LatLng2(25.04, 121.56), new LatLng2(25.05, 121.57)});
        activity.findViewById(R.id.txt_end).performClick();
        // The wait needs an FNAlertDialog other than the one seen before the first click, so an
        // older dialog cannot satisfy it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != before);
        assertEquals(activity.getString(R.string.msg_create_route_success),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        JSONArray routes = StoreFixture.call("ann@example.com", "GET", "groups/" + group.getId() + "/routes")
                .getJSONArray("items");
        assertEquals(1, routes.length());
        JSONArray points = routes.getJSONObject(0).getJSONArray("coordinates");
        assertEquals(2, points.length());
        // Point order is kept: index 1 is the second point sent, compared within 1e-9.
        assertEquals(25.05, points.getJSONObject(1).getDouble("lat"), 1e-9);
        // and the group map lists it
        GroupMapHost.mapLists(group.getId(), 1, 0, 0);
    }
}
