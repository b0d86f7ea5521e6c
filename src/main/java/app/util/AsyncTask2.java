/*
 * Bridges a callback-style body either to a blocking return or to a main-thread callback, using a
 * CountDownLatch as the one completion signal. The emitter stores the first result and opens the
 * latch, and when a callback exists it posts the result to the main looper. The latch never
 * resets, so each instance delivers a single result.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a task body that hands its result to an emitter. Without a callback, execute() runs the body
 * on the calling thread and waits until the body has emitted, then returns that result. With a
 * callback, the body runs in the background and the first emitted result goes to the callback on
 * the main thread.
 */
public class AsyncTask2<R, P> {

    /** The work itself; it calls emitter.emit once with its result, from any thread. */
    public interface TaskBody<R, P> {
        void run(Emitter<R> emitter, P... params);
    }

    /** Takes the result of a task body. */
    public interface Emitter<R> {
        void emit(R result);
    }

    /** Receives the result on the main thread. */
    public interface Callback<R> {
        void onComplete(R result);
    }

    private final TaskBody<R, P> body;
    private final Callback<R> callback;
    /**
     * Opens once; after that, emit ignores new results and a blocking execute returns the stored
     * one without waiting.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * volatile so the thread calling execute sees the value written by an emitting thread.
     */
    private volatile R result;

    public AsyncTask2(TaskBody<R, P> body, Callback<R> callback) {
        this.body = body;
        this.callback = callback;
    }

    private final Emitter<R> emitter = new Emitter<R>() {
        @Override
        public void emit(final R r) {
            // Later emits are dropped, so a body that emits twice reports only its first result.
            if (done.getCount() == 0) {
                return;
            }
            // The result is stored before the latch opens, so execute can read it as soon as await
            // returns.
            result = r;
            done.countDown();
            if (callback != null) {
                // Posted rather than called, so onComplete always runs on the main thread on a
                // later loop turn, even when the body emits from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(r);
                    }
                });
            }
        }
    };

    /**
     * Without a callback: runs the body here and returns its result once emitted. With one: starts
     * the body in the background and returns null.
     */
    @SafeVarargs
    public final R execute(P... params) {
        // With a callback this never blocks and always returns null; the result reaches only the
        // callback.
        if (callback != null) {
            executeOnExecutor(Executors.newCachedThreadPool(), params);
            return null;
        }
        // The body runs on the caller's thread; if it emits from another thread, await blocks
        // until then, and if it never emits, this waits forever.
        body.run(emitter, params);
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and result is returned as it stands, which is
            // null if nothing was emitted yet.
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /** Runs the body on the executor; the result goes to the callback. */
    @SafeVarargs
    public final void executeOnExecutor(Executor executor, final P... params) {
        // The call returns once the executor accepts the task; params reach the body as given.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                body.run(emitter, params);
            }
        });
    }
}
