/*
 * Tests GroupApi's local reads. Each test seeds Book, Driver and Annotation rows into the default
 * realm through RealmObserver, then asks GroupApi for a group and for its users. Every call
 * answers through a callback that sets an AtomicReference, and the test waits on that reference
 * with idleUntil while the main looper runs. Memberships are Annotation rows that link one Driver
 * to one Book. The test covers a found group, its members and an id with no row.
 */
package com.alrivel.doweing.model2;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelSingleConsumer;
import com.alrivel.doweing.data.callback.PairListConsumer;
import com.alrivel.doweing.model3.Annotation;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The group facade's local queries: the cached group by id, and its members through the
 * memberships that link users to the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupApiTest {

    private static void await(AtomicReference<?> ref) throws Exception {
        // The wait ends only when the callback stores something non-null, so this helper suits
        // only callbacks that always set a value.
        idleUntil(() -> ref.get() != null);
    }

    private static Annotation member(Book group, Driver user, String role) {
        // The membership id joins the group's book id and the user's local id with a comma, so
        // 7300 and 7331 give "7300,7331". Both links are set before the row is copied into the
        // realm.
        Annotation member = new Annotation(group.getBookId() + "," + user.getLocalId(), role, false, null, null, null);
        member.setGroup(group);
        member.setUser(user);
        return member;
    }

    /** The in-memory store outlives a test class, so this test starts without earlier rows. */
    @Before
    public void clearStore() {
        // The realm is named "database" at schema version 1 and is dropped if a migration would be
        // needed; RealmObserver then opens the realm that every later query uses.
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();
        Realm realm = RealmObserver.getRealm();
        realm.beginTransaction();
        // All three tables are emptied in one transaction, so no membership can be left pointing
        // at a row from an earlier test.
        realm.where(Annotation.class).findAll().deleteAllFromRealm();
        realm.where(Driver.class).findAll().deleteAllFromRealm();
        realm.where(Book.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @Test
    public void cachedGroupAndMembersAreQueried() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();
        Realm realm = RealmObserver.getRealm();
        realm.beginTransaction();
        Book riders = realm.copyToRealm(new Book(7300, null, "public", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Book others = realm.copyToRealm(new Book(7301, null, "public", "Others", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Driver ann = realm.copyToRealm(new Driver(7331, "ann", "Ann", null, null, null, 0, 0, false, null, null, null, null));
        Driver bob = realm.copyToRealm(new Driver(7332, "bob", "Bob", null, null, null, 0, 0, false, null, null, null, null));
        realm.copyToRealm(member(riders, ann, "owner"));
        realm.copyToRealm(member(riders, bob, "member"));
        // Bob also belongs to the Others group, so the member query must filter by group; Riders
        // should list Ann and Bob only.
        realm.copyToRealm(member(others, bob, "member"));
        realm.commitTransaction();

        final AtomicReference<Group> group = new AtomicReference<>();
        GroupApi.queryGroup(7300, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                group.set(item);
            }
        });
        await(group);
        assertEquals("Riders", group.get().getName());

        final AtomicReference<ArrayList<UserItem>> users = new AtomicReference<>();
        GroupApi.queryGroupUsers(group.get(), new PairListConsumer<Group, UserItem>() {
            @Override
            public void onDataReady(ApiError error, Group extra, ArrayList<UserItem> models) {
                users.set(models);
            }
        });
        await(users);
        // The ids go into a set, so the size check counts distinct users and the contains check
        // pins which two they are.
        HashSet<Long> ids = new HashSet<>();
        for (UserItem user : users.get()) {
            ids.add(user.getUserId());
        }
        assertEquals(2, ids.size());
        assertEquals(true, ids.contains(7331L) && ids.contains(7332L));

        final AtomicReference<ApiError> missing = new AtomicReference<>();
        // No group row has id 7302. The callback must get a null item together with an error, and
        // the test pins that error's code.
        GroupApi.queryGroup(7302, new ModelSingleConsumer<Group>() {
            @Override
            public void onDataReady(ApiError error, Group item) {
                assertNull(item);
                missing.set(error);
            }
        });
        await(missing);
        assertEquals(-2004, missing.get().code);
    }
}
