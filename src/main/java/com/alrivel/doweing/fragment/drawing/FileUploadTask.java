/*
 * Runs on the main thread after the snapshot is saved. If a file was produced, it passes the file
 * to FileProcessor.compressFile with an UploadProgressCallback. If saving gave no file, it hides
 * the progress dialog and shows the failure message.
 */
package com.alrivel.doweing.fragment.drawing;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;

class FileUploadTask implements Runnable {

    final SnapshotTask snapshotTask;
    final File file;

    FileUploadTask(SnapshotTask task, File file) {
        this.snapshotTask = task;
        this.file = file;
    }

    @Override
    public void run() {
        if (file != null) {
            FileProcessor.compressFile(snapshotTask.fragment.requireContext(), file, new UploadProgressCallback(this));
        } else {
            snapshotTask.fragment.hideProgress();
            AlertDialogs.showTextDialog(
                    snapshotTask.fragment.requireContext(),
                    snapshotTask.fragment.getString(R.string.title_create_drawing),
                    snapshotTask.fragment.getString(R.string.msg_create_drawing_failed)
            );
        }
    }
}
