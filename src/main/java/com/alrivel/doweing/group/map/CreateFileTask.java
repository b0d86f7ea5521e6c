/*
 * First step of creating a drawing. It renders the drawer view into a file under
 * DrawingItem.CACHE_DIR from three map points, then hands that file to SaveFileTask through the
 * fragment's runOnMain.
 */
package com.alrivel.doweing.group.map;

import com.zenlavik.fnmapkit.model.LatLng2;
import com.alrivel.doweing.model2.DrawingItem;

import java.io.File;

class CreateFileTask implements Runnable {
    final GroupMapFragment fragment;
    final LatLng2 firstPoint;
    final LatLng2 secondPoint;
    final LatLng2 thirdPoint;

    CreateFileTask(GroupMapFragment fragment, LatLng2 first, LatLng2 second, LatLng2 third) {
        this.fragment = fragment;
        this.firstPoint = first;
        this.secondPoint = second;
        this.thirdPoint = third;
    }

    @Override
    public void run() {
        // renderDrawing may return null, and SaveFileTask treats that as a failed drawing.
        File file = fragment.drawerView.renderDrawing(fragment.requireContext(), DrawingItem.CACHE_DIR.getAbsolutePath(), firstPoint, secondPoint, thirdPoint);
        fragment.runOnMain(new SaveFileTask(this, file));
    }
}
