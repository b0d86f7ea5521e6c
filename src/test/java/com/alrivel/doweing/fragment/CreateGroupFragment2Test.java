package com.alrivel.doweing.fragment;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.alrivel.doweing.SocialHost;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing a group from its settings starts from the stored name, asks for a name before saving,
 * and sends the edit to GroupApi, which without a signed-in token fails and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupFragment2Test {

    @Test
    public void editedGroupGoesToGroupApi() throws Exception {
        SocialHost host = new SocialHost();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = StoreFixture.user(realm, 8761, "Ann");
        Book book = StoreFixture.group(realm, 8760, "secret", "Riders");
        StoreFixture.join(realm, book, ann, "owner");
        realm.commitTransaction();
        GroupLocation group = (GroupLocation) StoreFixture.load(8760);

        GroupSettingsFragment.open(false, UserItem.findById(8761), group);
        SocialHost.idle();
        host.activity.findViewById(R.id.ll_groupinfo).performClick();
        SocialHost.idle();
        EditText name = host.activity.findViewById(R.id.et_group_name);
        assertEquals("Riders", name.getText().toString());

        name.setText("");
        host.activity.findViewById(R.id.txt_end).performClick();
        assertEquals(host.activity.getString(R.string.status_name_required), ShadowToast.getTextOfLatestToast());

        name.setText("Night Riders");
        host.activity.findViewById(R.id.txt_end).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        assertEquals(host.activity.getString(R.string.msg_group_info_update_failed),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }
}
