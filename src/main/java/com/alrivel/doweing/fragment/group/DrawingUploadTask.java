/*
 * Second step of the drawing chain, run through runOnMain. A non-null file is compressed by
 * FileProcessor with an UploadCallback that links back to this task. A null file from saveToFile
 * ends the chain: the route progress is hidden and a plain text dialog reports the failure.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;

/**
 * Processes the saved drawing file, or reports that saving failed.
 */
class DrawingUploadTask implements Runnable {
    final DrawingExportTask exportTask;
    final File file;

    DrawingUploadTask(DrawingExportTask exportTask, File file) {
        this.exportTask = exportTask;
        this.file = file;
    }

    @Override
    public void run() {
        if (file != null) {
            // UploadCallback reaches the fragment and the three points through exportTask, so it
            // is given this task rather than the values themselves.
            FileProcessor.compressFile(exportTask.outer.requireContext(), file, new UploadCallback(this));
        } else {
            exportTask.outer.hideRouteProgress();
            String title = exportTask.outer.getString(R.string.title_create_drawing);
            String message = exportTask.outer.getString(R.string.msg_create_drawing_failed);
            AlertDialogs.showTextDialog(exportTask.outer.requireContext(), title, message);
        }
    }
}
