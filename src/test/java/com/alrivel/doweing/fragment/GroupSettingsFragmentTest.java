/*
 * Stores group 8700 with Bob (8731) as a member in Realm, opens its settings for Bob, and taps
 * leave. The confirm dialog's text is checked and its confirm button pressed. The test then waits
 * for the next dialog, which must carry the leave-failed title while the settings screen stays in
 * the main container.
 */
package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.StoreFixture;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/**
 * Leaving a group from its settings asks first; the confirmed leave goes to UserRemote, which
 * without a signed-in token fails and says so, leaving the settings open.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsFragmentTest {

    @Test
    public void confirmedLeaveReachesUserRemote() throws Exception {
        // Turning the tutorial off lets the activity reach its main container directly.
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared after the activity starts, so 8700 and 8731 are the only local group data.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        StoreFixture.join(realm, StoreFixture.group(realm, 8700, "open", "Riders"), StoreFixture.user(realm, 8731, "Bob"), "member");
        realm.commitTransaction();
        Group group = StoreFixture.load(8700);

        GroupSettingsFragment.open(false, UserItem.findById(8731), (GroupLocation) group);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupSettingsFragment);

        activity.findViewById(R.id.ll_leave).performClick();
        // The leave row shows the confirm dialog without idling, so it is the latest dialog right
        // away.
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_group_leave_message), confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // The result dialog comes once the request completes, so the wait needs an FNAlertDialog
        // distinct from the confirm.
        StoreFixture.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != confirm);
        FNAlertDialog result = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_leave_group_failed), result.getTitleText());
        // GroupSettingsFragment is still in fl_main, so a failed leave does not close the
        // settings.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupSettingsFragment);
    }
}
