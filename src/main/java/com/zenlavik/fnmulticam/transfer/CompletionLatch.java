/*
 * One-shot gate on a private monitor: threads block in await or awaitTimeout until complete is
 * called. Once released, later waits return at once. isCompleted tells a real completion apart
 * from a wait that ended another way.
 */
package com.zenlavik.fnmulticam.transfer;

public class CompletionLatch {
    private final Object lock = new Object();
    private boolean released = false;
    private boolean completed = false;

    public void awaitTimeout(long timeout) {
        synchronized (lock) {
            if (released) {
            } else {
                try {
                    lock.wait(timeout);
                    boolean timeOut = released;
                    // Any wake-up, including a timeout, releases the gate for good. A timeout of 0
                    // waits without limit, as Object.wait does.
                    released = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void complete() {
        synchronized (lock) {
            completed = true;
            if (released) {
            } else {
                released = true;
                lock.notifyAll();
            }
        }
    }

    public void await() {
        synchronized (lock) {
            if (released) {
            } else {
                try {
                    lock.wait();
                    boolean timeout = released;
                    released = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
