/*
 * Drives the account screen inside MainActivity for a freshly stored user. The sign-out test
 * confirms the FNAlertDialog and waits for the success dialog to replace it. It then dismisses
 * that dialog and checks that the activity finishes and that the next non-sign-in activity started
 * is LaunchActivity. The second test opens the about box and then the favourites entry, where the
 * create-failed alert shows the group creation was attempted.
 */
package com.alrivel.doweing.channel;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alrivel.doweing.LaunchActivity;
import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.firebase.ui.auth.AuthUI;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing out from the account screen, once confirmed, clears the login, says so, and restarts the
 * app from the launch screen when that message is closed. The about box names the version, and
 * the favourites map, with no favourites group stored yet, first asks UserRemote to create one.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountFragmentTest {

    @Test
    public void logoutReturnsToLaunchScreen() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Any existing Driver with this id is deleted first, so the copy below always writes a
        // single fresh row.
        realm.where(Driver.class).equalTo("id", 8031L).findAll().deleteAllFromRealm();
        realm.copyToRealm(new Driver(8031, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        realm.commitTransaction();

        // The assertion below finds UserAccountFragment in fl_main, so show places the fragment
        // there itself.
        UserAccountFragment.show(false, UserItem.findById(8031));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof UserAccountFragment);

        activity.findViewById(R.id.ll_logout).performClick();
        // The logout tap shows the confirmation as the latest dialog. Its confirm button is
        // reached by the SweetAlert library's own id.
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_sign_out_message), confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // Sign-out finishes asynchronously. The loop runs until a dialog other than the
        // confirmation is the latest one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        FNAlertDialog done = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_logout_successfully), done.getContentText());
        // The restart only follows the closing of this message, so the main looper is run after
        // dismiss before checking.
        done.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // the sign-in intent that the social screen starts for no stored owner is passed over
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Started intents are queued in order. Sign-in intents are dropped until the launch-screen
        // intent comes up.
        while (AuthUI.ACTION_SIGN_IN.equals(next.getAction()))
            next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutThenFavouritesWithoutAGroupAskUserRemoteForOne() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Uses its own id 8032 and removes any old row, so it does not depend on the first test's
        // user.
        realm.where(Driver.class).equalTo("id", 8032L).findAll().deleteAllFromRealm();
        realm.copyToRealm(new Driver(8032, "bob", "Bob", null, null, null, 0, 0, false, null, null, null, null));
        realm.commitTransaction();

        UserAccountFragment.show(false, UserItem.findById(8032));
        shadowOf(Looper.getMainLooper()).idle();
        // the about box names the app's version
        activity.findViewById(R.id.ll_app_about).performClick();
        FNAlertDialog about = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.doweing_about_title), about.getTitleText());
        // The content text must carry the version string.
        assertTrue(about.getContentText().contains("v2.1.2"));
        about.dismiss();
        // no personal favourites group is stored yet, so one is created first
        activity.findViewById(R.id.ll_my_favorite).performClick();
        // Waits for the alert that the favourites tap ends in, since the group creation runs off
        // the main thread.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog);
        // The create-failed title shows that the group creation ran before any favourites map
        // opened.
        assertEquals(activity.getString(R.string.msg_create_group_failed),
                ((FNAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }
}
