/*
 * Starts the drawing chain by saving the drawer view, with the three given points, to a file under
 * the drawing cache directory. The file goes to DrawingUploadTask through runOnMain, and it may be
 * null there.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.DrawingItem;

import java.io.File;

/**
 * Saves the drawing to a file and passes the result on to {@link DrawingUploadTask}.
 */
class DrawingExportTask implements Runnable {
    final GroupMapFragment outer;
    /**
     * The three points stay on this task because UploadCallback reads them from it later, when it
     * sends the group image update.
     */
    final LatLng2 first;
    final LatLng2 second;
    final LatLng2 third;

    DrawingExportTask(GroupMapFragment outer, LatLng2 first, LatLng2 second, LatLng2 third) {
        this.outer = outer;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run() {
        File file = outer.drawerView.saveToFile(outer.requireContext(), DrawingItem.CACHE_DIR.getAbsolutePath(), first, second, third);
        outer.runOnMain(new DrawingUploadTask(this, file));
    }
}
