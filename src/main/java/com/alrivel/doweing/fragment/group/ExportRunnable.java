/*
 * Saves the current drawing from drawerView to a file in the drawing cache directory, using three
 * map points. It passes the file, or null on failure, to ExportCompleteRunnable through runOnMain.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.DrawingItem;

import java.io.File;

class ExportRunnable implements Runnable {

    final GroupMapFragment fragment;
    final LatLng2 firstPoint;
    final LatLng2 secondPoint;
    final LatLng2 thirdPoint;

    ExportRunnable(GroupMapFragment fragment, LatLng2 firstPoint, LatLng2 secondPoint, LatLng2 thirdPoint) {
        this.fragment = fragment;
        this.firstPoint = firstPoint;
        this.secondPoint = secondPoint;
        this.thirdPoint = thirdPoint;
    }

    @Override
    public void run() {
        File file = fragment.drawerView.saveToFile(fragment.requireContext(), DrawingItem.CACHE_DIR.getAbsolutePath(),
                firstPoint, secondPoint, thirdPoint);
        // This runnable is passed on so later steps can read the fragment and the three points.
        fragment.runOnMain(new ExportCompleteRunnable(this, file));
    }
}
