package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Leaving a group from its settings asks first; the confirmed leave goes to UserRemote, which
 * without a signed-in token fails and says so, leaving the settings open.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsFragmentTest {

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmedLeaveReachesUserRemote() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Annotation.class).equalTo("id", "8700,8731").findAll().deleteAllFromRealm();
        realm.where(Driver.class).equalTo("id", 8731L).findAll().deleteAllFromRealm();
        realm.where(Book.class).equalTo("id", 8700L).findAll().deleteAllFromRealm();
        Driver bob = realm.copyToRealm(new Driver(8731, "bob", "Bob", null, null, null, 0, 0, false, null, null, null, null));
        Book book = realm.copyToRealm(new Book(8700, null, "open", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Annotation member = new Annotation("8700,8731", "member", false, null, null, null);
        member.setBook(book);
        member.setProgress(bob);
        realm.copyToRealm(member);
        realm.commitTransaction();
        final AtomicReference<Group> group = new AtomicReference<>();
        GroupApi.queryGroup(8700, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                group.set(item);
            }
        });
        idleUntil(() -> group.get() != null);

        GroupSettingsFragment.open(false, UserItem.findById(8731), (GroupLocation) group.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupSettingsFragment);

        activity.findViewById(R.id.ll_leave).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_group_leave_message), confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != confirm);
        FNAlertDialog result = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_leave_group_failed), result.getTitleText());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof GroupSettingsFragment);
    }
}
