/*
 * Loader whose background work starts sign-in on a set of GoogleApiClient objects and blocks until
 * each started one calls onComplete or five seconds pass. onStartLoading clears leftover permits
 * and forces a load, and loadInBackground counts the sign-ins it started. onComplete, as the
 * SignInConnectionListener, adds one semaphore permit per finished client. The load always yields
 * null, so callers learn only that waiting ended.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class g_2 extends AsyncTaskLoader implements com.google.android.gms.common.api.internal.SignInConnectionListener {
    private Set<com.google.android.gms.common.api.GoogleApiClient> clients;
    private Semaphore semaphore = new Semaphore(0);

    public g_2(Context context, Set<com.google.android.gms.common.api.GoogleApiClient> clients) {
        super(context);
        this.clients = clients;
    }

    /**
     * Registers this loader as the listener of each client it asks to sign in.
     */
    private final Void waitForSignIns() {
        int count = 0;
        Iterator iterator = this.clients.iterator();

        while(iterator.hasNext()) {
            com.google.android.gms.common.api.GoogleApiClient client = (com.google.android.gms.common.api.GoogleApiClient)iterator.next();
            // Only clients for which maybeSignIn(this) returns true are counted, and so waited on.
            if (client.maybeSignIn(this)) {
                ++count;
            }
        }

        // Wait up to five seconds for every started client to report completion
        try {
            // tryAcquire takes all count permits at once or none; its result is ignored, so
            // timeout and success both return null, and a count of 0 returns at once.
            this.semaphore.tryAcquire(count, 5L, TimeUnit.SECONDS);
            return null;
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            // Restores the interrupt flag that the caught exception cleared, so code further up
            // the stack can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    protected final void onStartLoading() {
        // Drops permits released by earlier completions, which would otherwise satisfy the next
        // wait before its own clients finish.
        this.semaphore.drainPermits();
        this.forceLoad();
    }

    @Override
    public final void onComplete() {
        this.semaphore.release();
    }

    @Override
    public final Object loadInBackground() {
        return this.waitForSignIns();
    }
}
