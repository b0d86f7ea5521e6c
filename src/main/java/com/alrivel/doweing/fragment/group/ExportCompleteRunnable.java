/*
 * Takes the drawing file saved by ExportRunnable and either starts compressing it, with
 * ExportListener receiving progress and the result, or reports failure.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;

class ExportCompleteRunnable implements Runnable {

    final ExportRunnable exportRunnable;
    final File file;

    ExportCompleteRunnable(ExportRunnable exportRunnable, File file) {
        this.exportRunnable = exportRunnable;
        this.file = file;
    }

    @Override
    public void run() {
        // A null file means saving the drawing failed, so the progress is hidden and a failure
        // dialog is shown instead of compressing.
        if (file != null) {
            FileProcessor.compressFile(exportRunnable.fragment.requireContext(), file, new ExportListener(this));
        } else {
            exportRunnable.fragment.hideRouteProgress();
            AlertDialogs.showTextDialog(exportRunnable.fragment.requireContext(),
                    exportRunnable.fragment.getString(R.string.title_create_drawing),
                    exportRunnable.fragment.getString(R.string.msg_create_drawing_failed));
        }
    }
}
