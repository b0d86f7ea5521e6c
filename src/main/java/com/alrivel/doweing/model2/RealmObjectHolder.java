/*
 * Ties a Java-side model to one Realm row, found by primaryKey and primaryValue, and buffers edits
 * as RealmTransaction tasks per RealmWorkerThread. A holder built from an unmanaged object keeps
 * it until the first queryRealmObject call inside a transaction copies it into the realm.
 * flushTasks hands over the tasks queued for one thread, runs them on the managed object, and
 * returns a Runnable that rebinds the subclass from the result. addTransactionTask works only on a
 * RealmWorkerThread, and the first task per thread registers the holder with that thread.
 */
package com.alrivel.doweing.model2;

import com.alrivel.doweing.util.Logger;
import io.realm.RealmQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class RealmObjectHolder<T extends io.realm.RealmObject> {
    private static final String TAG = RealmObjectHolder.class.getSimpleName();

    private final Class<T> realmClass;

    private final String primaryKey;

    private final Serializable primaryValue;

    /**
     * Passed back to bind on every rebind.
     */
    private final Object[] constructorArgs;

    /**
     * Holds only a not-yet-written unmanaged object. It is set to null once a managed row is found
     * or the object is copied in.
     */
    private T realmObject;

    /**
     * Each worker thread has its own pending list; flushTasks removes that thread's entry whole.
     */
    private final HashMap<RealmWorkerThread, ArrayList<RealmTransaction<T>>> transactionTasks =
            new HashMap<>();

    RealmObjectHolder(Class<T> realmClass, String primaryKey, Serializable primaryValue,
                      T realmObject, Object ... constructorArgs) {
        this(true, realmClass, primaryKey, primaryValue, realmObject, constructorArgs);
    }

    /**
     * When addTaskIfNotUsed is true and the object is unmanaged, an empty task list is registered
     * so the next flush writes the object even with no edits. That registration throws if the
     * caller is not on a RealmWorkerThread.
     */
    RealmObjectHolder(boolean addTaskIfNotUsed, Class<T> realmClass, String primaryKey, Serializable primaryValue,
                      T realmObject, Object ... constructorArgs) {
        if (realmClass == null) throw new IllegalArgumentException("realmClass == null");
        if (primaryKey == null) throw new IllegalArgumentException("primaryKey == null");
        if (realmObject == null) throw new IllegalArgumentException("object == null");
        this.realmClass = realmClass;
        this.primaryKey = primaryKey;
        this.primaryValue = primaryValue;
        this.constructorArgs = constructorArgs;
        if (!realmObject.isManaged()) {
            this.realmObject = realmObject;
            if (addTaskIfNotUsed) addTransactionTask(null);
        }
        // Binds the object passed in, managed or not, so the subclass fields are filled before any
        // flush.
        bind(realmObject, this.constructorArgs);
    }

    /**
     * Uses the realm from RealmObserver.getRealm(). Inside a transaction it only logs a warning,
     * because callers running a transaction are expected to pass their own realm.
     */
    final T getRealmObject() {
        io.realm.Realm realm = RealmObserver.getRealm();
        if (realm.isInTransaction()) {
            Logger.warn(TAG, "please use getRealmObject(Realm) in PLITransactionTask", new Throwable());
        }
        return queryRealmObject(realm);
    }

    /**
     * A stored row always wins over the held unmanaged copy. Without one, the copy is written only
     * when the realm is in a transaction; outside a transaction it is returned unmanaged, or null
     * if already handed off. Only Long and String primary values are supported.
     */
    final synchronized T queryRealmObject(io.realm.Realm realm) {
        if (primaryValue instanceof Long) {
            RealmQuery<T> query = realm.where(realmClass);
            query.equalTo(primaryKey, (Long) primaryValue);
            T queried = query.findFirst();
            if (queried != null) {
                realmObject = null;
                return queried;
            } else if (realmObject != null && realm.isInTransaction()) {
                T unmanaged = realmObject;
                realmObject = null;
                // realmObject is cleared first, so this holder copies the same unmanaged object at
                // most once.
                return realm.copyToRealm(unmanaged);
            } else return realmObject;
        } else if (primaryValue instanceof String) {
            RealmQuery<T> realmResults = realm.where(realmClass);
            realmResults.equalTo(primaryKey, (String) primaryValue);
            T queried = realmResults.findFirst();
            if (queried != null) {
                realmObject = null;
                return queried;
            } else if (realmObject != null && realm.isInTransaction()) {
                T unmanaged = realmObject;
                realmObject = null;
                return realm.copyToRealm(unmanaged);
            } else return realmObject;
        }
        // Reached for any primary value type other than Long or String.
        throw new IllegalArgumentException(String.format("%s primary value type (%s) is not be defined",
                                                         realmClass.getSimpleName(), primaryValue.getClass().getSimpleName()));
    }

    /**
     * Must run with the realm in a transaction for the task writes and any copy of an unmanaged
     * object. Returns null when this thread has no tasks, when the object cannot be obtained, or
     * when a task leaves the object invalid.
     */
    final Runnable flushTasks(RealmWorkerThread thread, final io.realm.Realm realm) {
        final ArrayList<RealmTransaction<T>> tasks = transactionTasks.remove(thread);
        if (tasks == null) return null;
        final T object = queryRealmObject(realm);
        if (object == null) return null;
        for (RealmTransaction<T> task : tasks) {
            // A task may delete the object, as Message2.recall does, so validity is checked before
            // each task and the remaining tasks are dropped.
            if (!object.isValid()) return null;
            task.execute(realm, object);
        }
        // Rebinding is left to the caller's Runnable, so it can run after the transaction and only
        // if the object is still valid then.
        return new Runnable() {
            @Override
            public void run() {
                if (!object.isValid()) return;
                RealmObjectHolder.this.bind(object, constructorArgs);
            }
        };
    }

    /**
     * A null task adds no work but still registers the holder with the current thread if it was
     * not registered yet.
     */
    final void addTransactionTask(RealmTransaction<T> task) {
        Thread currentThread = Thread.currentThread();
        if (!(currentThread instanceof RealmWorkerThread)) throw new IllegalStateException("addTransactionTask must run in PLIThread");
        RealmWorkerThread workerThread = (RealmWorkerThread) currentThread;
        ArrayList<RealmTransaction<T>> tasks = transactionTasks.get(workerThread);
        if (tasks == null) {
            // Registration happens only once per thread while its list exists; after flushTasks
            // removes the list, the next task registers again.
            workerThread.addSyncItem(this);
            tasks = new ArrayList<>();
            transactionTasks.put(workerThread, tasks);
        }
        if (task != null) tasks.add(task);
    }

    abstract void bind(T realmObject, Object[] constructorArgs);

    /**
     * Rebinds from the realm returned by RealmObserver.getRealm(), and does nothing when the row
     * is gone and no unmanaged copy is held.
     */
    public void refresh() {
        T realmObject = getRealmObject();
        if (realmObject != null) bind(realmObject, constructorArgs);
    }

    /**
     * Holders are equal when they wrap the same Realm class and the same primary value, whatever
     * their cached fields or pending tasks.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof RealmObjectHolder)) return false;
        RealmObjectHolder holder = (RealmObjectHolder) object;
        return realmClass.equals(holder.realmClass) && primaryValue.equals(holder.primaryValue);
    }
}
