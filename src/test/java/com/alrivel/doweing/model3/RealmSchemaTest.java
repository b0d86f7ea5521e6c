/*
 * Pins the realm behaviour that the model facades rely on. Every test gets a fresh, separately
 * named realm from setUp and starts inside an open write transaction. The tests check Trip queries
 * by schema field name with inclusive ranges, a grouped keyword match and sorting, then
 * primary-key inserts and upserts, backlink result sets through Book and Driver, and the rule that
 * writes and deletes need a transaction. writesNeedATransaction commits setUp's transaction itself
 * and reopens one before it ends.
 */
package com.alrivel.doweing.model3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the model facades rest on: the schema names they query (each model field's RealmField
 * name), backlink result sets, primary-key upserts, range conditions and deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmSchemaTest {

    /**
     * The field is static because JUnit makes a new instance per test. The counter names each
     * realm "schema-test-0", "schema-test-1" and so on, so no rows carry over between tests.
     */
    private static int run;
    private Realm realm;

    @Before
    public void setUp() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("schema-test-" + (run++)).schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        realm = Realm.getDefaultInstance();
        // Each test starts inside a write transaction, so its copyToRealm calls need no
        // transaction of their own.
        realm.beginTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private static Trip point(long id, long userId, String type, String title, double lat, double lng, long created) {
        // Every Trip is in group 7, with description "desc " plus its id and emoji ":)", and both
        // timestamps set to the given created value.
        return new Trip(id, userId, 7L, null, type, title, "desc " + id, ":)", lat, lng, null, created, created, null,
                null, null, null, null);
    }

    @Test
    public void pointQueriesUseSchemaNamesAndRanges() {
        realm.copyToRealm(point(1, 10, "speed_cam", "Bridge camera", 25.00, 121.50, 1000));
        realm.copyToRealm(point(2, 11, "check_in", "Night market", 25.10, 121.60, 2000));
        realm.copyToRealm(point(3, 10, "audio_guide", "Old bridge", 26.00, 122.00, 3000));

        // userId 10 is on points 1 and 3, so the equality query gives 2 and the inequality query
        // gives the remaining point 2.
        assertEquals(2, realm.where(Trip.class).equalTo("userId", 10L).findAll().size());
        assertEquals(1, realm.where(Trip.class).notEqualTo("userId", 10L).findAll().size());
        assertEquals("check_in", realm.where(Trip.class).equalTo("id", 2L).findFirst().getType());

        // time range is inclusive at both ends
        RealmResults<Trip> inTime = realm.where(Trip.class).greaterThanOrEqualTo("createdTime", 1000L)
                .lessThanOrEqualTo("createdTime", 2000L).findAll();
        // Times 1000 and 2000 both count because both bounds are inclusive, while point 3 at 3000
        // is left out.
        assertEquals(2, inTime.size());

        // lat/lng box
        RealmResults<Trip> inBox = realm.where(Trip.class).greaterThanOrEqualTo("lat", 24.9).lessThanOrEqualTo("lat", 25.2)
                .greaterThanOrEqualTo("lng", 121.55).lessThanOrEqualTo("lng", 121.7).findAll();
        // The latitude range keeps points 1 and 2, and the longitude floor of 121.55 drops point 1
        // at 121.50, leaving point 2.
        assertEquals(1, inBox.size());
        assertEquals(2L, inBox.get(0).getLocalId());

        // keyword over title or description, ignoring case, inside a group
        RealmResults<Trip> found = realm.where(Trip.class).beginGroup().contains("title", "BRIDGE", Case.INSENSITIVE).or()
                .contains("description", "BRIDGE", Case.INSENSITIVE).endGroup().equalTo("userId", 10L)
                .sort("createdTime", Sort.DESCENDING).findAll();
        // "BRIDGE" matches "Bridge camera" and "Old bridge" in any case, and both belong to user
        // 10. Sorting by createdTime descending puts point 3 (3000) ahead of point 1 (1000).
        assertEquals(2, found.size());
        assertEquals(3L, found.get(0).getLocalId());

        try {
            // "nickname" is not a Trip field name, and the condition is rejected as soon as it is
            // added, before any findAll.
            realm.where(Trip.class).equalTo("nickname", "x");
            fail("unknown schema name accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void primaryKeyUpsertKeepsOneObject() {
        Trip first = realm.copyToRealm(point(5, 10, "speed_cam", "Old", 1, 2, 10));
        // The same key 5 makes copyToRealmOrUpdate update the existing row, so the test expects
        // the same instance with the new title and still one row.
        Trip again = realm.copyToRealmOrUpdate(point(5, 12, "speed_cam", "New", 1, 2, 10));
        assertSame(first, again);
        assertEquals("New", first.getTitle());
        assertEquals(1, realm.where(Trip.class).findAll().size());
        try {
            // A plain copyToRealm with a key that already exists must throw instead of overwriting
            // the row.
            realm.copyToRealm(point(5, 13, "speed_cam", "Dup", 1, 2, 10));
            fail("duplicate primary key stored");
        } catch (IllegalArgumentException expected) {
        }

        // media rows are keyed by their "baseCode"
        Session audio = new Session(-1, null, "a.mp3", null, 0, 0, null, "code-1", "/tmp/a.mp3", null);
        // copyToRealm returns a managed copy, and the object passed in stays unmanaged.
        Session stored = realm.copyToRealm(audio);
        assertNotSame(audio, stored);
        assertFalse(audio.isManaged());
        assertTrue(stored.isManaged());
        assertSame(stored, realm.where(Session.class).equalTo("baseCode", "code-1").findFirst());
        // The stored row is found both by its baseCode and by its localPath.
        assertSame(stored, realm.where(Session.class).equalTo("localPath", "/tmp/a.mp3").findFirst());
    }

    @Test
    public void backlinksFollowLinksAndDeletion() {
        Book group = realm.copyToRealm(new Book(100, 3L, "public", "Riders", null, null, 0, 0, false, "open",
                false, false, null, null, null, null, null, null));
        Driver user = realm.copyToRealm(new Driver(10, "rider", "Rider One", null, null, null, 0, 0, false,
                null, null, null, null));
        Annotation member = new Annotation("100,10", "owner", false, null, null, null);
        member.setGroup(group);
        member.setUser(user);
        // The membership and the pin are copied only after their links are set, so the realm
        // copies carry those links.
        member = realm.copyToRealm(member);
        Trip pin = point(1, 10, "check_in", "Here", 0, 0, 0);
        pin.setOrigin(group);
        pin.setOwner(user);
        pin = realm.copyToRealm(pin);

        // The backlink sets on group and user fill in from the Annotation and Trip links without
        // being written directly.
        assertEquals(1, group.getMemberships().size());
        assertEquals(1, group.getPoints().size());
        assertEquals(1, user.getPoints().size());
        // The backlink results can be queried further through the link path "parentGroup.id";
        // group 101 does not exist, so that query finds nothing.
        assertSame(member, user.getMemberships().where().equalTo("parentGroup.id", 100L).findFirst());
        assertNull(user.getMemberships().where().equalTo("parentGroup.id", 101L).findFirst());
        assertEquals(1, realm.where(Annotation.class).equalTo("parentGroup.name", "RIDERS", Case.INSENSITIVE)
                .findAll().size());
        // notEqualTo null matches the one Book, whose status is "open".
        assertEquals(1, realm.where(Book.class).notEqualTo("status", (String) null).findAll().size());

        pin.deleteFromRealm();
        assertFalse(pin.isValid());
        // Deleting the pin invalidates it and drops it from the group's backlink set right away.
        assertEquals(0, group.getPoints().size());
        // deleteAllFromRealm on a backlink result set removes the membership rows themselves, so
        // the user's memberships also become empty.
        assertTrue(group.getMemberships().deleteAllFromRealm());
        assertFalse(member.isValid());
        assertEquals(0, user.getMemberships().size());
    }

    @Test
    public void writesNeedATransaction() {
        // This commits the transaction that setUp opened, so the copy below runs with no
        // transaction open.
        realm.commitTransaction();
        try {
            realm.copyToRealm(point(9, 1, "check_in", "x", 0, 0, 0));
            fail("write outside a transaction");
        } catch (IllegalStateException expected) {
        }
        realm.beginTransaction();
        Trip stored = realm.copyToRealm(point(9, 1, "check_in", "x", 0, 0, 0));
        realm.commitTransaction();
        try {
            stored.deleteFromRealm();
            fail("delete outside a transaction");
        } catch (IllegalStateException expected) {
        }
        // A transaction is opened again so the test ends in the same state as the other tests.
        realm.beginTransaction();
    }
}
