/*
 * Handles compression of the rendered drawing file started by SaveFileTask. On success the
 * compressed file's name and the three map points go to GroupApi.updateGroupImages, whose answer
 * CreateDrawingCallback handles. On error the progress dialog closes and the error is shown, and
 * progress updates feed the fragment's progress dialog.
 */
package com.alrivel.doweing.group.map;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;

class SaveFileCallback implements FileProgressListener {
    final SaveFileTask saveTask;

    SaveFileCallback(SaveFileTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void onFileReady(ApiError error, File destination, CachedFile file) {
        Tracker.start();
        GroupMapFragment fragment = saveTask.createTask.fragment;
        // For a detached fragment, requireContext and getString would throw, so the result is
        // dropped.
        if (!fragment.isAdded())
            return;
        if (error == null)
            GroupApi.updateGroupImages(fragment.currentUser, file.getFileName(), saveTask.createTask.firstPoint, saveTask.createTask.thirdPoint, saveTask.createTask.secondPoint,
                    new CreateDrawingCallback(this));
        else {
            fragment.dismissProgressDialog();
            AlertDialogs.showTextDialog(fragment.requireContext(), fragment.getString(R.string.msg_create_drawing_failed), error);
        }
    }

    @Override
    public void onProgress(int percent) {
        GroupMapFragment fragment = saveTask.createTask.fragment;
        if (!fragment.isAdded())
            return;
        // The progress dialog may be absent, and progress is set only when it exists.
        if (fragment.progressDialog != null)
            fragment.progressDialog.setProgress(percent);
    }
}
