/*
 * Runnable that puts the clip's bitmap into the first slot of a shared one-element array, then
 * wakes a thread waiting on that array's monitor and sets the shared done flag.
 */
package com.alrivel.fnediting;

import android.graphics.Bitmap;
import com.alrivel.fnediting.clip.Clip;

class FrameCaptureTask implements Runnable {

    final boolean[] done;
    final Bitmap[] bitmaps;
    final Clip clip;

    FrameCaptureTask(FNEditingManager manager, Bitmap[] bitmaps, Clip clip, boolean[] done) {
        this.bitmaps = bitmaps;
        this.clip = clip;
        this.done = done;
    }

    @Override
    public void run() {
        bitmaps[0] = clip.getBitmap();
        // notify and the done flag are both handled under the array's lock, so a waiter that
        // checks done under the same lock before waiting either finds it set or is woken.
        synchronized (bitmaps) {
            bitmaps.notify();
            done[0] = true;
        }
    }
}
