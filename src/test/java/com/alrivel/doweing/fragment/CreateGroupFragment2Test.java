/*
 * Runs group editing against the servers started by the StoreFixture rule. A group named Riders is
 * created on the server for ann, its settings open for her, and the group info row leads to the
 * edit form. The test checks the prefilled name and the empty-name toast. It then reads the group
 * back from the server to confirm the new name and description.
 */
package com.alrivel.doweing.fragment;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing a group from its settings starts from the group's name, asks for a name before saving,
 * and sends the edit to the social server, which then holds the new name and description.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupFragment2Test {

    /**
     * The rule starts the servers for the test, so serverGroup and call reach them.
     */
    @Rule
    public final StoreFixture.Servers servers = new StoreFixture.Servers();

    @Test
    public void editedGroupGoesToTheServer() throws Exception {
        GroupLocation group = (GroupLocation) StoreFixture.serverGroup("ann@example.com", "secret", "Riders");
        MainActivity activity = StoreFixture.activity;
        // ann's numeric id comes from the server, so UserItem.findById looks up the same id the
        // group is tied to.
        long ann = StoreFixture.call("ann@example.com", "GET", "users/me").getLong("id");

        GroupSettingsFragment.open(false, UserItem.findById(ann), group);
        SocialHost.idle();
        activity.findViewById(R.id.ll_groupinfo).performClick();
        SocialHost.idle();
        EditText name = activity.findViewById(R.id.et_group_name);
        assertEquals("Riders", name.getText().toString());

        name.setText("");
        activity.findViewById(R.id.txt_end).performClick();
        // The toast is already the latest one right after the click, with no idling, so the name
        // check runs synchronously on submit.
        assertEquals(activity.getString(R.string.status_name_required), ShadowToast.getTextOfLatestToast());

        name.setText("Night Riders");
        ((EditText) activity.findViewById(R.id.et_group_description)).setText("After dark");
        // The dialog shown before the save is remembered so that the wait needs a new
        // FNAlertDialog, the one that follows the save; an older dialog would satisfy the wait at
        // once.
        Object before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != before);
        // Reading from the server rather than the screen shows that the edit was actually sent.
        JSONObject saved = StoreFixture.call("ann@example.com", "GET", "groups/" + group.getId());
        assertEquals("Night Riders", saved.getString("name"));
        assertEquals("After dark", saved.getString("description"));
    }
}
