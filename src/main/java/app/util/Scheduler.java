/*
 * Posts at most one delayed Runnable to a Handler on the main looper; schedule() cancels the
 * current one first, and all access to pending goes through the object's lock.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One re-armable timer on the main thread: schedule() replaces any pending task, cancel() drops it.
 */
public class Scheduler {

    /** What fires when the delay has passed. */
    public interface Task {
        void onFire(Scheduler scheduler);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public synchronized void schedule(long delayMillis, final Task task) {
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                synchronized (Scheduler.this) {
                    // Cleared before onFire runs, so a schedule() made inside onFire is kept and a
                    // cancel() there finds nothing to remove.
                    pending = null;
                }
                task.onFire(Scheduler.this);
            }
        };
        handler.postDelayed(pending, delayMillis);
    }

    public synchronized void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
