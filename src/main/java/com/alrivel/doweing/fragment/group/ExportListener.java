/*
 * Follows the compression of the exported drawing file. Progress goes to the fragment's loading
 * dialog, and once the file is ready the group images are updated through GroupApi, with
 * CreateResultListener handling the reply.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.FileProgressListener;
import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.GroupApi;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;

import java.io.File;

class ExportListener implements FileProgressListener {

    final ExportCompleteRunnable completeRunnable;

    ExportListener(ExportCompleteRunnable completeRunnable) {
        this.completeRunnable = completeRunnable;
    }

    @Override
    public void onFileReady(ApiError error, File file, CachedFile cachedFile) {
        Tracker.start();

        // A detached fragment gets no upload or dialog, because requireContext and getString would
        // throw.
        if (!completeRunnable.exportRunnable.fragment.isAdded()) return;

        if (error == null) {
            // The uploaded name comes from the compressed CachedFile and is sent with the three
            // points captured by ExportRunnable.
            GroupApi.updateGroupImages(completeRunnable.exportRunnable.fragment.currentGroup,
                    cachedFile.getFileName(), completeRunnable.exportRunnable.firstPoint,
                    completeRunnable.exportRunnable.thirdPoint, completeRunnable.exportRunnable.secondPoint,
                    new CreateResultListener(this));
        } else {
            // Compression errors end the chain here: the progress is hidden and the API error is
            // shown.
            completeRunnable.exportRunnable.fragment.hideRouteProgress();
            AlertDialogs.showApiErrorDialog(completeRunnable.exportRunnable.fragment.requireContext(),
                    completeRunnable.exportRunnable.fragment.getString(R.string.msg_create_drawing_failed),
                    error);
        }
    }

    @Override
    public void onProgress(int percent) {
        if (!completeRunnable.exportRunnable.fragment.isAdded()) return;

        // Progress is dropped when no loading dialog is showing.
        if (completeRunnable.exportRunnable.fragment.loadingDialog != null) {
            completeRunnable.exportRunnable.fragment.loadingDialog.setPercentage(percent);
        }
    }
}
