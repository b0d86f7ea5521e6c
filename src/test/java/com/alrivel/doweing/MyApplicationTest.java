/*
 * Checks what MyApplication.onCreate leaves behind once Robolectric has created the application:
 * its static context, the cache and media folder paths, working preferences and a default Realm. A
 * RealmWorkerThread writes a Station and then posts a flag, while runOnUiThread queues a second
 * task on the main thread. idleUntil drives the main looper until the flag is set; after that,
 * both tasks have run and the row is visible to the main thread's Realm.
 */
package com.alrivel.doweing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model2.RealmWorkerThread;
import com.alrivel.doweing.model3.Station;

import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App start: MyApplication.onCreate sets the paths and helpers, the preferences and the "database"
 * realm, which worker threads share with the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void onCreateSetsUpPathsPreferencesAndRealm() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getAppContext());
        // The cache path ends with the app-specific external cache folder and a trailing slash,
        // e.g. /Android/data/<package>/cache/.
        assertTrue(MyApplication.cacheDirPath.endsWith("/Android/data/" + packageName + "/cache/"));
        assertTrue(MyApplication.folderPath.endsWith("/NVCamera/"));

        PreferenceStore.setStringPref("fcm_push_token", "token-1");
        assertEquals("token-1", PreferenceStore.getStringPref("fcm_push_token", null));

        // a worker thread writes into the same realm the main thread reads
        final AtomicReference<Boolean> done = new AtomicReference<>();
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // The worker opens and closes its own instance, since Realm instances are bound to
                // the thread that opened them.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                // copyToRealmOrUpdate keeps the write repeatable if a Station with id 77 already
                // exists.
                realm.copyToRealmOrUpdate(new Station(77L));
                realm.commitTransaction();
                realm.close();
                // The post happens only after the commit, so once the flag it sets is seen, the
                // row is already stored.
                post(new Runnable() {
                    @Override
                    public void run() {
                        done.set(true);
                    }
                });
            }
        }).start();
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        MyApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ranOn.set(Thread.currentThread());
            }
        });
        StoreFixture.idleUntil(() -> done.get() != null);
        // Checked only after idling, since runOnUiThread may just queue the runnable.
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
        assertNotNull(Realm.getDefaultInstance().where(Station.class).equalTo("id", 77L).findFirst());
    }
}
