/*
 * Runs through the fragment's runOnMain after rendering. A rendered file goes to
 * FileProcessor.compressFile with SaveFileCallback, while a null file from renderDrawing closes
 * the progress dialog and shows a failure alert.
 */
package com.alrivel.doweing.group.map;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.model2.FileProcessor;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;

class SaveFileTask implements Runnable {
    final CreateFileTask createTask;
    final File file;

    SaveFileTask(CreateFileTask createTask, File file) {
        this.createTask = createTask;
        this.file = file;
    }

    @Override
    public void run() {
        if (file != null)
            FileProcessor.compressFile(createTask.fragment.requireContext(), file, new SaveFileCallback(this));
        else {
            createTask.fragment.dismissProgressDialog();
            AlertDialogs.showAlertDialog(createTask.fragment.requireContext(), createTask.fragment.getString(R.string.title_create_drawing), createTask.fragment.getString(R.string.msg_create_drawing_failed));
        }
    }
}
