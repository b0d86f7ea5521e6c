package com.alrivel.doweing.fragment.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.alrivel.doweing.MainActivity;
import com.alrivel.doweing.PreferenceStore;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.GenericModelListConsumer;
import com.alrivel.doweing.fragment.group.adapter.GroupListItem;
import com.alrivel.doweing.gps.FNLocationTrackService;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Section;
import com.alrivel.doweing.model3.Trip;
import com.alrivel.doweing.query.ContentQuery;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.nv.camera.R;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Panels of the group map, opened for its owner as the group list opens it. Signed out, the
 * facades refuse without a server call, so each test drives its panel's action until the facade
 * answers and the screen reports it: the members tab of the group drawer (GroupPanel) kicks a
 * member through GroupApi.kickGroupUser, and the pins panel sends a comment through
 * PointManager.newPointComment.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMapPanelsTest {

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void join(Realm realm, Book book, Driver user, String role) {
        Annotation member = new Annotation(book.getBookId() + "," + user.getLocalId(), role, false, null, null, null);
        member.setBook(book);
        member.setProgress(user);
        realm.copyToRealm(member);
    }

    private static String titleOf(Dialog dialog) {
        View title = dialog == null ? null : dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    /** The in-memory store outlives a test class, so this test starts without earlier rows. */
    @Before
    public void clearStore() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Section.class).findAll().deleteAllFromRealm();
        realm.where(Trip.class).findAll().deleteAllFromRealm();
        realm.where(Annotation.class).findAll().deleteAllFromRealm();
        realm.where(Driver.class).findAll().deleteAllFromRealm();
        realm.where(Book.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Stores group 9400 (owner 9041, member 9042, pin 9702) and opens its map for the owner, as
     * the group list does: the owner's groups are loaded for the owner, so the group knows the
     * owner's role.
     */
    private static GroupMapFragment openAsOwner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FNLocationTrackService service = Robolectric.buildService(FNLocationTrackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FNLocationTrackService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), FNLocationTrackService.class)));
        PreferenceStore.setBooleanPref("teach_page", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Driver ann = realm.copyToRealm(new Driver(9041, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        Driver bob = realm.copyToRealm(new Driver(9042, "bob", "Bob", null, null, null, 0, 0, false, null, null, null, null));
        Book riders = realm.copyToRealm(new Book(9400, null, "closed", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        join(realm, riders, ann, "owner");
        join(realm, riders, bob, "member");
        Trip pin = new Trip(9702, 0, 0, 1000L, "poi", "Gate", null, null, 25.04, 121.56, null, 0, 0, null,
                null, null, null, null);
        pin.setOrigin2(riders);
        pin.setOwner2(ann);
        realm.copyToRealm(pin);
        realm.commitTransaction();

        // The group list loads the owner's groups and opens the map of one of them.
        final UserItem owner = UserItem.findById(9041);
        final AtomicReference<Group> group = new AtomicReference<>();
        UserRemote.queryUserGroups(owner, new ContentQuery.Builder().build(), new GenericModelListConsumer<UserItem>() {
            @Override
            public void onDataReady(ApiError error, UserItem user, ArrayList<Group> models) {
                group.set(models.get(0));
            }
        });
        idleUntil(() -> group.get() != null);
        GroupMapFragment.launch(false, owner, (GroupLocation) group.get(), false, false, null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        final GroupMapFragment fragment =
                (GroupMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main);
        idleUntil(() -> fragment.memberMap.size() == 2 && fragment.pinMarkers.size() == 1);
        return fragment;
    }

    @Test
    public void ownerKicksAMemberFromTheMembersTab() throws Exception {
        final GroupMapFragment fragment = openAsOwner();
        // Bob's row in the members tab, and its "more" button.
        final FNListView list = fragment.getContentView().findViewById(R.id.listview_group_member);
        final AtomicReference<Integer> row = new AtomicReference<>();
        idleUntil(() -> {
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                GroupListItem item = (GroupListItem) adapter.getItem(i);
                if (item.member != null && item.member.getUserId() == 9042) {
                    row.set(i);
                }
            }
            return row.get() != null;
        });
        assertNotNull(row.get());
        View rowView = list.getAdapter().getView(row.get(), null, (ViewGroup) list);
        rowView.findViewById(R.id.img_group_member_more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.txt_kick_out).performClick();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        final String failed = fragment.getString(R.string.msg_group_kick_member_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(failed, titleOf(result));
        assertTrue(result.isShowing());
        assertEquals(2, Realm.getDefaultInstance().where(Annotation.class).findAll().size());
    }

    @Test
    public void commentSentFromThePinPanelReachesThePinFacade() throws Exception {
        final GroupMapFragment fragment = openAsOwner();
        PointModel pin = fragment.pinMarkers.get(9702L).getPin();

        // What a tap on the pin's card does: the panel opens anchored on the pin.
        fragment.pinPanel.showAnchored(pin, fragment.memberMap.values());
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            fragment.pinPanel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            fragment.pinPanel.layout(0, 0, 1080, 1920);
        }
        assertFalse(fragment.pinPanel.isHidden());
        assertEquals(pin, fragment.pinPanel.getCurrentPin());

        EditText input = fragment.pinPanel.findViewById(R.id.et_comment);
        input.setText("nice spot");
        fragment.pinPanel.findViewById(R.id.img_send).performClick();
        // The panel hands the text on and clears its box once the request has started.
        assertEquals("", input.getText().toString());

        final String failed = fragment.getString(R.string.msg_add_group_pin_comment_failed);
        idleUntil(() -> failed.equals(titleOf(ShadowDialog.getLatestDialog())));
        assertEquals(failed, titleOf(ShadowDialog.getLatestDialog()));
    }
}
