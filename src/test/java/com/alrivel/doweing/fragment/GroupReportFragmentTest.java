package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.widget.FNAlert.FNAlertDialog;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reporting a member: sending stays off until a reason is picked; once confirmed, the report goes
 * to a mail app with the reason and the group/member ids.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupReportFragmentTest {

    @Test
    public void reportGoesToMailWithReasonAndIds() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Annotation.class).equalTo("id", "8400,8431").findAll().deleteAllFromRealm();
        realm.where(Driver.class).equalTo("id", 8431L).findAll().deleteAllFromRealm();
        realm.where(Book.class).equalTo("id", 8400L).findAll().deleteAllFromRealm();
        Driver bob = realm.copyToRealm(new Driver(8431, "bob", "Bob", null, null, null, 0, 0, false, null, null, null, null));
        Book book = realm.copyToRealm(new Book(8400, null, "open", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Annotation member = new Annotation(book.getBookId() + "," + bob.getLocalId(), "member", false, null, null, null);
        member.setBook(book);
        member.setProgress(bob);
        realm.copyToRealm(member);
        realm.commitTransaction();
        final AtomicReference<Group> group = new AtomicReference<>();
        GroupApi.queryGroup(8400, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                group.set(item);
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (group.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        GroupReportFragment.open(false, UserItem.findById(8431), (GroupLocation) group.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupReportFragment);

        // no reason yet: the send text does nothing
        activity.findViewById(R.id.txt_end).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.img_report_abuse).performClick();
        activity.findViewById(R.id.txt_end).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the sign-in screen (no stored user here) is started as well; the chooser is looked up
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()))
            chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(" " + activity.getString(R.string.report_abuse), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("G8400M8431\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
