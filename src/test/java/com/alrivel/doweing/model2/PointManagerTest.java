/*
 * Tests PointManager and PointModel. Server-style Point2 records are stored through
 * PointModel.create on a RealmWorkerThread and read back there with PointModel.queryList under an
 * ItemFilter. The found list is then posted to the main thread, where the test waits for it.
 * PointManager.queryPoint is then checked from the main thread for a stored id and for an absent
 * id. Every point in these tests has an id from 7900 to 7999, and each query is limited to that
 * range, so rows left in the shared store by other tests are not counted.
 */
package com.alrivel.doweing.model2;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.model.Point2;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.LinkSimpleConsumer;
import com.alrivel.doweing.query.ItemFilter;
import com.alrivel.doweing.model3.Trip;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Points stored from server records through PointModel, read back through PointManager's local
 * query and PointModel's filtered list.
 */
@RunWith(RobolectricTestRunner.class)
public class PointManagerTest {

    /** The in-memory store outlives a test class, so this test starts without earlier rows. */
    @Before
    public void clearStore() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();
        Realm realm = RealmObserver.getRealm();
        realm.beginTransaction();
        realm.where(Trip.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    private static Point2 point(long id, String type, String title, double lat, double lng) throws Exception {
        // The JSON keeps user 7, group 3, description "d" and a null emoji for every point; only
        // id, type, title, lat and lng change.
        return new Point2("{\"id\":" + id + ",\"user_id\":7,\"group_id\":3,\"parent_id\":null,\"type\":\"" + type
                + "\",\"title\":\"" + title + "\",\"description\":\"d\",\"emoji\":null,\"lat\":" + lat + ",\"lng\":" + lng
                + ",\"params\":null,\"created_at\":\"2024-05-01 10:00:00\",\"updated_at\":\"2024-05-01 10:00:00\","
                + "\"deleted_at\":null}");
    }

    private static void await(AtomicReference<?> ref) throws Exception {
        idleUntil(() -> ref.get() != null);
    }

    @Test
    public void storedPointsAreQueriedLocally() throws Exception {
        final Point2 camera = point(7901, "speed_cam", "Bridge camera", 25.0, 121.5);
        final Point2 checkIn = point(7902, "check_in", "Night market", 25.1, 121.6);
        final AtomicReference<ArrayList<PointModel>> inBox = new AtomicReference<>();
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // create runs on the worker thread, and syncImmediately is called before querying
                // so the rows created here are in the realm that the query reads.
                PointModel.create(camera, null, null);
                PointModel.create(checkIn, null, null);
                syncImmediately();
                // The box runs from (24.9, 121.4) to (25.05, 121.55). The camera at (25.0, 121.5)
                // lies inside it, while the check-in at (25.1, 121.6) is outside on both axes, so
                // only 7901 is expected.
                ItemFilter filter = new ItemFilter.Builder()
                        .setBounds(new LatLngBounds2(new LatLng2(24.9, 121.4), new LatLng2(25.05, 121.55))).build();
                final ArrayList<PointModel> found = PointModel.queryList(
                        RealmObserver.getRealm().where(Trip.class)
                        .greaterThanOrEqualTo("id", 7900L).lessThanOrEqualTo("id", 7999L).findAll(), filter);
                // The list is handed to the main thread by post, and the test thread's await picks
                // it up from there.
                post(new Runnable() {
                    @Override
                    public void run() {
                        inBox.set(found);
                    }
                });
            }
        }).start();
        await(inBox);
        assertEquals(1, inBox.get().size());
        assertEquals(7901, inBox.get().get(0).getId());

        final AtomicReference<Object[]> result = new AtomicReference<>();
        // A row stored with type speed_cam is expected back as a SpeedCamPoint with its title and
        // latitude intact.
        PointManager.queryPoint(7901, new LinkSimpleConsumer() {
            @Override
            public void onDataReady(ApiError error, PointModel src) {
                result.set(new Object[] {error, src});
            }
        });
        await(result);
        assertNull(result.get()[0]);
        PointModel found = (PointModel) result.get()[1];
        assertTrue(found instanceof SpeedCamPoint);
        assertEquals(7901, found.getId());
        assertEquals(25.0, found.getLatLng().latitude, 0);
        assertEquals("Bridge camera", found.getTitle());

        final AtomicReference<Object[]> missing = new AtomicReference<>();
        // Id 7999 falls inside the tests' id range but was never created. The callback must get a
        // null point and an error whose exact code the test pins.
        PointManager.queryPoint(7999, new LinkSimpleConsumer() {
            @Override
            public void onDataReady(ApiError error, PointModel src) {
                missing.set(new Object[] {error, src});
            }
        });
        await(missing);
        assertEquals(-2005, ((ApiError) missing.get()[0]).code);
        assertNull(missing.get()[1]);
    }

    /** A box across the date line matches both edges; every keyword must hit title, description or emoji. */
    @Test
    public void dateLineBoxAndKeywordFilters() throws Exception {
        // The three longitudes are 179.5 (east of the date line), -172.1 (just west of it) and
        // -149.5 (far west of it).
        final Point2 east = point(7911, "check_in", "Fiji harbour", -17.7, 179.5);
        final Point2 west = point(7912, "check_in", "Samoa harbour", -13.8, -172.1);
        final Point2 middle = point(7913, "check_in", "Tahiti harbour", -17.6, -149.5);
        final AtomicReference<Object[]> found = new AtomicReference<>();
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                PointModel.create(east, null, null);
                PointModel.create(west, null, null);
                PointModel.create(middle, null, null);
                syncImmediately();
                // The box's west edge (170) is greater than its east edge (-170), so it spans the
                // date line. 179.5 is at least 170 and -172.1 is at most -170, so both match,
                // while -149.5 meets neither.
                ItemFilter box = new ItemFilter.Builder()
                        .setBounds(new LatLngBounds2(new LatLng2(-20, 170), new LatLng2(-10, -170))).build();
                final ArrayList<PointModel> inBox = PointModel.queryList(
                        RealmObserver.getRealm().where(Trip.class)
                        .greaterThanOrEqualTo("id", 7900L).lessThanOrEqualTo("id", 7999L).findAll(), box);
                // All three titles contain "harbour" in some case, but only one contains "samoa".
                // Since every keyword must match, only 7912 passes, and the differing letter cases
                // show the match ignores case.
                ItemFilter words = new ItemFilter.Builder().setKeywords(new String[] {"HARBOUR", "samoa"}).build();
                final ArrayList<PointModel> matching = PointModel.queryList(
                        RealmObserver.getRealm().where(Trip.class)
                        .greaterThanOrEqualTo("id", 7900L).lessThanOrEqualTo("id", 7999L).findAll(), words);
                post(new Runnable() {
                    @Override
                    public void run() {
                        found.set(new Object[] {inBox, matching});
                    }
                });
            }
        }).start();
        await(found);
        ArrayList<Long> boxIds = new ArrayList<>();
        // The worker packed both lists into an Object[], so each slot is cast back to a list here.
        for (PointModel point : (ArrayList<PointModel>) found.get()[0]) {
            boxIds.add(point.getId());
        }
        assertTrue(boxIds.contains(7911L) && boxIds.contains(7912L));
        assertTrue(!boxIds.contains(7913L));
        ArrayList<PointModel> matching = (ArrayList<PointModel>) found.get()[1];
        assertEquals(1, matching.size());
        assertEquals(7912, matching.get(0).getId());
    }
}
