/*
 * Both tests build the same group on the social server: ann creates the open group Riders, then
 * bob and cy join it. After ann signs in and the groups list shows the group, its members are
 * pulled into the local store and the remove-members screen opens for ann. The first test removes
 * bob through his row's remove button and checks both the server and the list. The second uses
 * select all from the long-press sheet, deselects Cy, and checks that only Bob is removed and Cy
 * is not left selected.
 */
package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * Removing a member: the group's members on the social server are listed (without the owner),
 * removal asks by name, and the confirmed kick takes the member out on the server and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRemoveMembersFragmentTest {

    /**
     * Each test gets fresh servers, so both can rebuild the group with the same users.
     */
    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    @Test
    public void confirmedKickRemovesTheMemberOnTheServer() throws Exception {
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        long group = StoreFixture.call("ann@example.com", "POST", "groups", "type", "open", "name", "Riders").getLong("id");
        // Posting to the group's users path as bob adds him as a member. Joining bob before cy
        // fixes the row order the clicks below rely on.
        StoreFixture.call("bob@example.com", "POST", "groups/" + group + "/users");
        StoreFixture.call("cy@example.com", "POST", "groups/" + group + "/users");
        MainActivity activity = StoreFixture.signIn("ann@example.com");
        // A count of 2 is the title row plus Riders, so the group is synced and StoreFixture.load
        // can find it locally.
        StoreFixture.idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);
        Group riders = StoreFixture.load(group);
        // the members as the group map pulls them
        java.util.concurrent.atomic.AtomicBoolean pulled = new java.util.concurrent.atomic.AtomicBoolean();
        // The pull fills the local member data the screen lists. Its callback only sets the flag,
        // and the wait holds until it has run, so the screen opens with members present.
        GroupApi.pullGroupUsers((GroupLocation) riders, (error, g, members) -> pulled.set(true));
        StoreFixture.idleUntil(pulled::get);

        GroupRemoveMembersFragment.show(false, UserItem.findById(ann), (GroupLocation) riders);
        shadowOf(Looper.getMainLooper()).idle();
        FNListView list = activity.findViewById(R.id.lv_members);
        // Two rows, bob and cy; the owner ann is not listed.
        StoreFixture.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        // the row of the first member (Bob joined first)
        list.getListChildAt(0).findViewById(R.id.txt_remove).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        // The confirm text puts the member's username in place of ${MEMBER}.
        assertEquals(activity.getString(R.string.alert_kick_member_confirm_message).replace("${MEMBER}", "bob"),
                confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // A new FNAlertDialog, distinct from the confirm, shows that the kick has had its reply.
        StoreFixture.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != confirm);
        FNAlertDialog result = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.group_kick_member_title), result.getTitleText());
        JSONArray members = StoreFixture.call("ann@example.com", "GET", "groups/" + group + "/users").getJSONArray("items");
        // Two of the three users remain on the server, and cy is at index 1.
        assertEquals(2, members.length());
        assertEquals("cy", members.getJSONObject(1).getString("username"));
        // The list updates after the server reply, so the count is awaited rather than read at
        // once.
        StoreFixture.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void membersLeftAfterASelectAllKickAreNotSelectedAgain() throws Exception {
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");
        long group = StoreFixture.call("ann@example.com", "POST", "groups", "type", "open", "name", "Riders").getLong("id");
        StoreFixture.call("bob@example.com", "POST", "groups/" + group + "/users");
        StoreFixture.call("cy@example.com", "POST", "groups/" + group + "/users");
        MainActivity activity = StoreFixture.signIn("ann@example.com");
        StoreFixture.idleUntil(() -> ((FNListView) activity.findViewById(R.id.lv_groups)).getAdapter().getCount() == 2);
        Group riders = StoreFixture.load(group);
        java.util.concurrent.atomic.AtomicBoolean pulled = new java.util.concurrent.atomic.AtomicBoolean();
        GroupApi.pullGroupUsers((GroupLocation) riders, (error, g, members) -> pulled.set(true));
        StoreFixture.idleUntil(pulled::get);

        GroupRemoveMembersFragment.show(false, UserItem.findById(ann), (GroupLocation) riders);
        shadowOf(Looper.getMainLooper()).idle();
        FNListView list = activity.findViewById(R.id.lv_members);
        StoreFixture.idleUntil(() -> list.getAdapter().getCount() == 2);

        // a long press opens the selection sheet, whose "select all" marks Bob and Cy
        list.getListChildAt(0).findViewById(R.id.rl_item).performLongClick();
        // The selection sheet is the latest dialog right after the long press.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.txt_select_all).performClick();
        // The check image's tag holds the drawable id it shows. The checked drawable on row 1
        // shows that select all reached Cy's row.
        StoreFixture.idleUntil(() -> Integer.valueOf(R.drawable.icon_checked_remove_member)
                .equals(list.getListChildAt(1).findViewById(R.id.img_remove_check).getTag()));
        // Cy is taken out of the selection, so only Bob is removed
        list.getListChildAt(1).findViewById(R.id.img_remove_check).performClick();
        TextView confirmButton = activity.findViewById(R.id.text_confirm_remove);
        // The bracketed number counts the selected members: 2 after select all, 1 once Cy is
        // deselected.
        assertEquals(activity.getString(R.string.confirm_remove) + " (1)", confirmButton.getText().toString());
        confirmButton.performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names only bob, so the selection holds a single member.
        assertEquals(activity.getString(R.string.alert_kick_member_confirm_message).replace("${MEMBER}", "bob"),
                confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // the list comes back with Cy alone and unselected: no remove button would take Cy as well
        StoreFixture.idleUntil(() -> list.getAdapter().getCount() == 1);
        // The confirm button is hidden because the remaining member is unselected; a selection of
        // Cy carried over would keep it visible.
        assertEquals(View.GONE, confirmButton.getVisibility());
        JSONArray members = StoreFixture.call("ann@example.com", "GET", "groups/" + group + "/users").getJSONArray("items");
        // Two users are left on the server, so only bob was removed and cy stayed.
        assertEquals(2, members.length());
    }
}
