/*
 * Starts an address pass for the panel's visible rows after a pin refresh has been applied to the
 * list.
 */
package com.alrivel.doweing.fragment.group;

class ScrollRefreshRunnable implements Runnable {
    final PinRefreshRunnable pinRefreshRunnable;

    ScrollRefreshRunnable(PinRefreshRunnable refreshRunnable) {
        this.pinRefreshRunnable = refreshRunnable;
    }

    public void run() {
        this.pinRefreshRunnable.pinLoadTask.panel.loadVisibleAddresses();
    }
}
