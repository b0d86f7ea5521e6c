/*
 * Gets the result of compressing the saved drawing file and reports upload progress. On success it
 * sends the compressed file's name and the export task's points to GroupApi.updateGroupImages,
 * with a CreateDrawingCallback that links back to this object. On error it hides the route
 * progress and shows an API error dialog.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;
import com.alrivel.doweing.data.callback.FileProgressListener;

class UploadCallback implements FileProgressListener {
    final DrawingUploadTask uploadTask;

    UploadCallback(DrawingUploadTask uploadTask) {
        this.uploadTask = uploadTask;
    }

    @Override
    public void onFileReady(ApiError error, File file, CachedFile result) {
        Tracker.start();
        // After the fragment is detached, this returns without calling the API or showing any
        // dialog, so the chain stops here.
        if (!uploadTask.exportTask.outer.isAdded()) return;

        if (error == null) {
            // CreateDrawingCallback reaches the fragment through this object, so this object is
            // passed instead of the fragment.
            GroupApi.updateGroupImages(uploadTask.exportTask.outer.currentGroup, result.getFileName(),
                    uploadTask.exportTask.first, uploadTask.exportTask.third, uploadTask.exportTask.second,
                    new CreateDrawingCallback(this));
        } else {
            uploadTask.exportTask.outer.hideRouteProgress();
            String message = uploadTask.exportTask.outer.getString(R.string.msg_create_drawing_failed);
            AlertDialogs.showApiErrorDialog(uploadTask.exportTask.outer.requireContext(), message, error);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Progress that arrives after the fragment is detached is dropped.
        if (!uploadTask.exportTask.outer.isAdded()) return;

        // loadingDialog may be null. In that case the progress is not shown anywhere.
        if (uploadTask.exportTask.outer.loadingDialog != null) {
            uploadTask.exportTask.outer.loadingDialog.setPercentage(progress);
        }
    }
}
