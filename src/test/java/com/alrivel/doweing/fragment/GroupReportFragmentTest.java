/*
 * Opens the report screen for member 8431 of group 8400, both stored in Realm, on a MainActivity
 * with the tutorial turned off. It checks that the send text does nothing until a reason is
 * picked. It then picks the abuse reason, confirms, and searches the started activities for the
 * chooser to read the mail intent's action, subject and body.
 */
package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
 * Reporting a member: sending stays off until a reason is picked; once confirmed, the report goes
 * to a mail app with the reason and the group/member ids.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupReportFragmentTest {

    @Test
    public void reportGoesToMailWithReasonAndIds() throws Exception {
        // With this preference false the activity opens without the teaching page.
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing after setup removes what startup stored, so the ids written below are the only
        // group and user data.
        StoreFixture.clearStore();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        StoreFixture.join(realm, StoreFixture.group(realm, 8400, "open", "Riders"), StoreFixture.user(realm, 8431, "Bob"), "member");
        realm.commitTransaction();
        Group group = StoreFixture.load(8400);

        GroupReportFragment.open(false, UserItem.findById(8431), (GroupLocation) group);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupReportFragment);

        // no reason yet: the send text does nothing
        activity.findViewById(R.id.txt_end).performClick();
        // No dialog has been shown in this test yet, so a null latest dialog shows that the send
        // asked for no confirmation.
        assertEquals(null, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.img_report_abuse).performClick();
        activity.findViewById(R.id.txt_end).performClick();
        // Once a reason is picked, the send shows the confirm dialog at once, so it is the latest
        // dialog.
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the sign-in screen (no stored user here) is started as well; the chooser is looked up
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Started activities come out in start order, and the loop skips everything before the
        // chooser. If none is a chooser, getNextStartedActivity runs out and returns null, and the
        // test fails on getAction.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
            chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is a single space followed by the report-abuse string.
        assertEquals(" " + activity.getString(R.string.report_abuse), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is G with group id 8400, then M with member id 8431, then a newline.
        assertEquals("G8400M8431\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
