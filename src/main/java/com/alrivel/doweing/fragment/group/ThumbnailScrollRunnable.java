/*
 * Posted by ItemsApplier so that loadThumbnails runs as a separate step after new rows are
 * applied.
 */
package com.alrivel.doweing.fragment.group;

class ThumbnailScrollRunnable implements Runnable {
    final ItemsApplier applier;

    ThumbnailScrollRunnable(ItemsApplier applier) {
        this.applier = applier;
    }

    @Override
    public void run() {
        applier.loader.panel.loadThumbnails();
    }
}
