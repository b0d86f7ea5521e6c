/*
 * Base class for Runnables handed to a RealmWorkerThread. bindThread records the thread but not
 * the Realm, post stores a single follow-up Runnable for getPendingTask, and syncImmediately syncs
 * the bound thread only from that same thread.
 */
package com.alrivel.doweing.model2;

import io.realm.Realm;

public abstract class RealmThreadTask implements Runnable {

    private RealmWorkerThread thread;
    private Runnable pendingTask;

    Runnable getPendingTask() {
        return pendingTask;
    }

    void bindThread(RealmWorkerThread thread, Realm realm) {
        this.thread = thread;
    }

    protected void post(final Runnable task) {
        if (pendingTask != null) {
            throw new IllegalStateException("post can only be called once");
        }
        pendingTask = task;
    }

    protected void syncImmediately() {
        // Also throws when bindThread was never called, since thread is then null.
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("syncImmediately must run in the same PLIThread");
        }
        thread.syncToRealm();
    }

}
