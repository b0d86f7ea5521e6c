/*
 * Background step that saves the drawer overlay, together with the three corner coordinates, to a
 * file in the drawing cache directory. It then posts a FileUploadTask with that file, which may be
 * null, to the main thread.
 */
package com.alrivel.doweing.fragment.drawing;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.DrawingItem;

import java.io.File;

class SnapshotTask implements Runnable {

    /**
     * The corners are kept so that the later upload steps can send them with the image.
     */
    final LatLng2 topLeft;
    final LatLng2 bottomLeft;
    final LatLng2 topRight;
    final CreateDrawingFragment fragment;

    SnapshotTask(CreateDrawingFragment fragment, LatLng2 topLeft, LatLng2 bottomLeft, LatLng2 topRight) {
        this.fragment = fragment;
        this.topLeft = topLeft;
        this.bottomLeft = bottomLeft;
        this.topRight = topRight;
    }

    @Override
    public void run() {
        File file = fragment.drawerView.saveToFile(
                fragment.requireContext(),
                DrawingItem.CACHE_DIR.getAbsolutePath(),
                topLeft,
                bottomLeft,
                topRight);

        fragment.runOnMain(new FileUploadTask(this, file));
    }
}
