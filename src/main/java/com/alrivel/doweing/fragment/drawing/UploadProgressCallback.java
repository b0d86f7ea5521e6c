/*
 * Receives progress and the final result of the compress-and-upload step that FileUploadTask
 * starts. On success it attaches the uploaded file name and the three snapshot corners to the
 * fragment's location through GroupApi, and UploadResultCallback receives the answer. On error it
 * shows the failure dialog. Progress percentages go to the fragment's progress dialog when one
 * exists, and both callbacks do nothing once the fragment is detached.
 */
package com.alrivel.doweing.fragment.drawing;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.util.Tracker;

import java.io.File;

class UploadProgressCallback implements FileProgressListener {

    final FileUploadTask fileUploadTask;

    UploadProgressCallback(FileUploadTask fileUploadTask) {
        this.fileUploadTask = fileUploadTask;
    }

    @Override
    public void onFileReady(ApiError err, File localFile, CachedFile fd) {
        Tracker.start();

        if (!fileUploadTask.snapshotTask.fragment.isAdded()) {
            return;
        }

        if (err == null) {
            // Attach the uploaded image to the location together with its map corners
            GroupLocation loc = fileUploadTask.snapshotTask.fragment.drawing;
            // The corners are passed as topLeft, topRight, bottomLeft, which differs from the
            // topLeft, bottomLeft, topRight order of SnapshotTask's constructor.
            GroupApi.updateGroupImages(
                    loc,
                    fd.getFileName(),
                    fileUploadTask.snapshotTask.topLeft,
                    fileUploadTask.snapshotTask.topRight,
                    fileUploadTask.snapshotTask.bottomLeft,
                    new UploadResultCallback(this));
        } else {
            fileUploadTask.snapshotTask.fragment.showError(err);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (!fileUploadTask.snapshotTask.fragment.isAdded()) {
            return;
        }

        if (fileUploadTask.snapshotTask.fragment.progressDialog != null) {
            fileUploadTask.snapshotTask.fragment.progressDialog.setPercentage(progress);
        }
    }
}
