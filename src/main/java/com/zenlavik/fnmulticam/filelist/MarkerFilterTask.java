/*
 * Runs on the worker thread started by loadFiles. It flattens the given files into a marker list
 * and hands it to the main thread through the handler as a MarkerRefreshTask. A dirty entry is
 * replaced by whatever fileManager.listFolderItems returns for its path, with no type filter.
 * Other entries are kept only if they are a video or a photo. A null list posts nothing.
 */
package com.zenlavik.fnmulticam.filelist;

import android.os.Handler;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;

/**
 *
 * Task used to collect the files to show as markers, off the main thread
 *
 */
class MarkerFilterTask implements Runnable {

    final Handler handler;

    final FileMapView mapView;

    final ArrayList track;

    final ArrayList files;

    MarkerFilterTask(FileMapView fileMapView, ArrayList files, Handler handler, ArrayList track) {
        this.mapView = fileMapView;
        this.files = files;
        this.handler = handler;
        this.track = track;

    }

    @Override
    public void run() {

        if (files != null) {
            ArrayList localList = new ArrayList();
            for (FileInfo file : (ArrayList<FileInfo>) files) {
                if (file.dirty) {
                    localList.addAll(mapView.fileManager.listFolderItems(null, file.path, null, false, true, true));
                } else {
                    if (file.type == FileInfo.FileType.TYPE_VIDEO
                            || file.type == FileInfo.FileType.TYPE_PHOTO) {
                        localList.add(file);
                    }
                }
            }

            handler.post(new MarkerRefreshTask(this, localList));
        }
    }
}
