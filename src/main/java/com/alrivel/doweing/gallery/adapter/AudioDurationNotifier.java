/*
 * Runs after a successful AudioDurationLoader and asks its adapter to rebind the loader's recorded
 * row.
 */
package com.alrivel.doweing.gallery.adapter;

class AudioDurationNotifier implements Runnable {
    final AudioDurationLoader loader;

    AudioDurationNotifier(AudioDurationLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.adapter.notifyItemChanged(loader.position);
    }
}
