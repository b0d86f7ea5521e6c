package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * Removing a member: the stored members are listed, removal asks by name, and the confirmed kick
 * goes to GroupApi, which without a signed-in token fails and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRemoveMembersFragmentTest {

    @Test
    public void confirmedKickReachesGroupApi() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Book book = StoreFixture.group(realm, 8500, "open", "Riders");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 8531, "Ann"), "owner");
        StoreFixture.join(realm, book, StoreFixture.user(realm, 8532, "Bob"), "member");
        realm.commitTransaction();
        Group group = StoreFixture.load(8500);

        GroupRemoveMembersFragment.show(false, UserItem.findById(8531), (GroupLocation) group);
        shadowOf(Looper.getMainLooper()).idle();
        FNListView list = activity.findViewById(R.id.lv_members);
        StoreFixture.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        // the row of the second member (members come in store order)
        list.getListChildAt(1).findViewById(R.id.txt_remove).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_kick_member_confirm_message).replace("${MEMBER}", "Bob"),
                confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        StoreFixture.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != confirm);
        FNAlertDialog result = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_group_kick_member_failed), result.getTitleText());
    }
}
