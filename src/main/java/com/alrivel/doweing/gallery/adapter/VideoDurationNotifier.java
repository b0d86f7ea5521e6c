/*
 * Runs after a successful VideoDurationLoader and asks its adapter to rebind the loader's recorded
 * row.
 */
package com.alrivel.doweing.gallery.adapter;

class VideoDurationNotifier implements Runnable {
    final VideoDurationLoader loader;

    VideoDurationNotifier(VideoDurationLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.adapter.notifyItemChanged(loader.position);
    }
}
