package com.alrivel.doweing.fragment;

import static org.junit.Assert.assertEquals;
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
import com.zenlavik.fnmulticam.widget.FNListView;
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
 * Removing a member: the stored members are listed, removal asks by name, and the confirmed kick
 * goes to GroupApi, which without a signed-in token fails and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRemoveMembersFragmentTest {

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void member(Realm realm, Book book, Driver user, String role) {
        realm.where(Annotation.class).equalTo("id", book.getBookId() + "," + user.getLocalId()).findAll().deleteAllFromRealm();
        Annotation member = new Annotation(book.getBookId() + "," + user.getLocalId(), role, false, null, null, null);
        member.setBook(book);
        member.setProgress(user);
        realm.copyToRealm(member);
    }

    @Test
    public void confirmedKickReachesGroupApi() throws Exception {
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Driver.class).equalTo("id", 8531L).findAll().deleteAllFromRealm();
        realm.where(Driver.class).equalTo("id", 8532L).findAll().deleteAllFromRealm();
        realm.where(Book.class).equalTo("id", 8500L).findAll().deleteAllFromRealm();
        Driver ann = realm.copyToRealm(new Driver(8531, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        Driver bob = realm.copyToRealm(new Driver(8532, "bob", "Bob", null, null, null, 0, 0, false, null, null, null, null));
        Book book = realm.copyToRealm(new Book(8500, null, "open", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        member(realm, book, ann, "owner");
        member(realm, book, bob, "member");
        realm.commitTransaction();
        final AtomicReference<Group> group = new AtomicReference<>();
        GroupApi.queryGroup(8500, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                group.set(item);
            }
        });
        idleUntil(() -> group.get() != null);

        GroupRemoveMembersFragment.show(false, UserItem.findById(8531), (GroupLocation) group.get());
        shadowOf(Looper.getMainLooper()).idle();
        FNListView list = activity.findViewById(R.id.lv_members);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        // the row of the second member (members come in store order)
        list.getListChildAt(1).findViewById(R.id.txt_remove).performClick();
        FNAlertDialog confirm = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_kick_member_confirm_message).replace("${MEMBER}", "Bob"),
                confirm.getContentText());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FNAlertDialog && ShadowDialog.getLatestDialog() != confirm);
        FNAlertDialog result = (FNAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_group_kick_member_failed), result.getTitleText());
    }
}
