/*
 * Lets one thread block until another marks it done through pause or resume, or until a wait runs
 * out, recording the outcome in done, paused and timedOut under a private lock; value is a payload
 * passed alongside.
 */
package app.device.net;

public class WaitLatch {
    private final Object lock = new Object();
    private boolean done = false;
    private boolean paused = false;
    private boolean timedOut = false;
    private boolean woken = false;
    private Object value;

    public WaitLatch() {
    }

    public Object getValue() {
        return value;
    }

    /**
     * Each wakeUp restarts the wait for another full timeout; Object.wait with 0 waits with no
     * time limit.
     */
    public void awaitTimeout(long timeout) {
        synchronized (lock) {
            if (done) return;
            while (true) {
                try {
                    woken = false;
                    lock.wait(timeout);
                    // Any return without wakeUp ends the wait: after pause or resume, done is
                    // already true and timedOut stays false; a real timeout sets timedOut.
                    if (!woken) {
                        timedOut = !done;
                        done = true;
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Waits once with no time limit; if wakeUp rather than pause or resume ended the wait, done is
     * still false, so it is recorded as timed out.
     */
    public void awaitDone() {
        synchronized (lock) {
            if (done) return;

            try {
                lock.wait();
                timedOut = !done;
                done = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets woken so awaitTimeout waits again instead of finishing; notify wakes at most one
     * waiting thread.
     */
    public void wakeUp() {
        synchronized (lock) {
            woken = true;
            lock.notify();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * The paused flag is always updated, but only the first of pause and resume marks the latch
     * done and wakes a waiter.
     */
    public void pause() {
        synchronized (lock) {
            paused = true;
            if (done) return;
            done = true;
            lock.notify();
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            if (done) return;
            done = true;
            lock.notify();
        }
    }
}
