/*
 * Tests the Realm worker framework. BookHolder is a RealmObjectHolder over one Book row, and its
 * setters queue RealmTransaction tasks instead of writing at once. A RealmWorkerThread runs a
 * RealmThreadTask, and the test checks the main realm and the holder only after the task's posted
 * Runnable has run on the main thread. By that point the queued writes must be stored, and the
 * holder rebound to the main realm's managed row. A write queued after a delete in the same flush
 * must be dropped, and RealmObserver's shared realm must refuse a thread other than the main one.
 */
package com.alrivel.doweing.model2;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.alrivel.doweing.model3.Book;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Realm framework: a holder created on a PLIThread is stored and its queued writes flushed in
 * one transaction, the rebind and the posted result reach the main thread, and the shared realm
 * refuses other threads.
 */
@RunWith(RobolectricTestRunner.class)
public class RealmWorkerThreadTest {

    /** Mirrors one Book row, as the model facades do. */
    static class BookHolder extends RealmObjectHolder<Book> {
        /**
         * This is the row's type as last seen by bind; the tests read it to tell whether, and with
         * which row state, the holder was bound.
         */
        String type;

        BookHolder(Book book) {
            // The holder is keyed by the Book class, its primary-key field "id" and that key's
            // value, and it starts from the given row.
            super(Book.class, "id", book.getBookId(), book);
        }

        @Override
        void bind(Book book, Object[] args) {
            // Only the type is copied, which is all the tests compare.
            type = book.getType();
        }

        void delete() {
            // The delete is queued and runs when the holder's transaction tasks are flushed, not
            // when this method is called.
            addTransactionTask(new RealmTransaction<Book>() {
                @Override
                public void execute(Realm realm, Book book) {
                    book.deleteFromRealm();
                }
            });
        }

        void setType(final String value) {
            // The value is final so the queued transaction can capture it and apply it later,
            // during the flush.
            addTransactionTask(new RealmTransaction<Book>() {
                @Override
                public void execute(Realm realm, Book book) {
                    book.setType(value);
                }
            });
        }
    }

    /** The in-memory store outlives a test class, so this test starts without earlier rows. */
    @Before
    public void clearStore() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();
        Realm realm = RealmObserver.getRealm();
        realm.beginTransaction();
        realm.where(Book.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @Test
    public void queuedWritesAreFlushedAndPostedToMainThread() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();

        final AtomicReference<BookHolder> holder = new AtomicReference<>();
        final AtomicReference<Thread> postedOn = new AtomicReference<>();
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                // Book 4242 is made on the worker with type "secret", and the queued setType must
                // leave "public" both in the stored row and in the holder.
                BookHolder created = new BookHolder(new Book(4242, null, "secret", "Riders", null, null, 0, 0, false,
                        null, false, false, null, null, null, null, null, null));
                created.setType("public");
                holder.set(created);
                // The Runnable records the thread it runs on, and the test expects the main
                // looper's thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        postedOn.set(Thread.currentThread());
                    }
                });
            }
        }).start();

        idleUntil(() -> postedOn.get() != null);
        assertSame(Looper.getMainLooper().getThread(), postedOn.get());

        // By the time the posted Runnable has run, the row is in the main realm with the queued
        // type. The holder has been rebound to the same managed instance that a main-realm query
        // returns.
        Book stored = RealmObserver.getRealm().where(Book.class).equalTo("id", 4242L).findFirst();
        assertNotNull(stored);
        assertEquals("public", stored.getType());
        assertEquals("public", holder.get().type);
        assertSame(stored, holder.get().getRealmObject());

        final AtomicReference<Throwable> refused = new AtomicReference<>();
        // A plain thread asking RealmObserver for the realm must get an IllegalStateException
        // rather than the main thread's instance.
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RealmObserver.getRealm();
                } catch (Throwable e) {
                    refused.set(e);
                }
            }
        });
        other.start();
        other.join();
        assertTrue(refused.get() instanceof IllegalStateException);
    }

    /** Writes queued after a delete in the same flush are dropped, and the holder is not rebound. */
    @Test
    public void writesAfterDeleteAreDropped() throws Exception {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("database").schemaVersion(1L)
                .deleteRealmIfMigrationNeeded().build());
        RealmObserver.openRealm();
        Realm main = RealmObserver.getRealm();
        main.beginTransaction();
        // Row 4343 is seeded on the main thread with type "secret", so the worker has an existing
        // row to delete.
        main.copyToRealm(new Book(4343, null, "secret", "Old", null, null, 0, 0, false, null, false, false,
                null, null, null, null, null, null));
        main.commitTransaction();

        final AtomicReference<BookHolder> holder = new AtomicReference<>();
        final AtomicReference<Boolean> done = new AtomicReference<>();
        new RealmWorkerThread(new RealmThreadTask() {
            @Override
            public void run() {
                BookHolder existing = new BookHolder(RealmObserver.getRealm().where(Book.class)
                        .equalTo("id", 4343L).findFirst());
                // delete is queued before setType, so in the single flush the set targets a row
                // that is already gone.
                existing.delete();
                existing.setType("public");
                holder.set(existing);
                post(new Runnable() {
                    @Override
                    public void run() {
                        done.set(true);
                    }
                });
            }
        }).start();
        idleUntil(() -> done.get() != null);
        assertTrue(done.get());
        assertNull(RealmObserver.getRealm().where(Book.class).equalTo("id", 4343L).findFirst());
        // The holder keeps the type it had when it was made, which shows that it was not bound
        // again after the flush.
        assertEquals("secret", holder.get().type);
    }
}
