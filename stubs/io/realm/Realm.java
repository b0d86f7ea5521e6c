package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Realm's {@code Realm}: a handle on an in-memory store (one per configuration name,
 * shared by all threads). Writes happen inside a transaction, which holds the store's write lock;
 * objects are stored as managed copies and found again by primary key.
 */
public class Realm {

    static volatile Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (applicationContext == null) {
            Context appContext = context.getApplicationContext();
            applicationContext = appContext != null ? appContext : context;
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Each call here builds a new handle over the shared store and never checks which thread uses
     * it, whereas Realm caches one instance per thread with a reference count and throws when an
     * instance is used from another thread.
     */
    public static Realm getDefaultInstance() {
        RealmStore store;
        synchronized (Realm.class) {
            if (defaultConfiguration == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` and `Realm.setDefaultConfiguration()` first.");
            }
            RealmConfiguration config = defaultConfiguration;
            store = STORES.get(config.name);
            if (store == null) {
                store = new RealmStore(config.schemaVersion);
                STORES.put(config.name, store);
            } else if (store.schemaVersion != config.schemaVersion) {
                if (!config.deleteRealmIfMigrationNeeded) {
                    // Realm throws RealmMigrationNeededException here rather than
                    // IllegalStateException.
                    throw new IllegalStateException("Migration is required: schema version " + store.schemaVersion
                            + " != " + config.schemaVersion);
                }
                store.reset(config.schemaVersion);
            }
        }
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** All handles share the same objects, so there is nothing to reload. */
    public void refresh() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    public void close() {
        if (inTransaction) {
            inTransaction = false;
            store.lock.unlock();
        }
        closed = true;
    }

    /** Stores a managed copy; an object with the same primary key must not exist yet. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        return store.copy(this, object, false);
    }

    /** Stores a managed copy, or overwrites the stored object with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.copy(this, object, true);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }
}
