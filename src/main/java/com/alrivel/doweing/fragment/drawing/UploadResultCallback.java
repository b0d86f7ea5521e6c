/*
 * Final step of the chain. It reaches the fragment through UploadProgressCallback, FileUploadTask
 * and SnapshotTask, and ignores the result if the fragment is no longer added. On success it
 * passes the new drawing id from the extra data to onDrawingCreated; otherwise it calls showError.
 */
package com.alrivel.doweing.fragment.drawing;

import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.util.Tracker;

class UploadResultCallback implements ModelRequestConsumer<GroupLocation> {

    final UploadProgressCallback uploadProgressCallback;

    UploadResultCallback(UploadProgressCallback uploadProgressCallback) {
        this.uploadProgressCallback = uploadProgressCallback;
    }

    @Override
    public void onDataReady(ApiError err, GroupLocation model, DrawingItem extraData) {
        Tracker.start();

        CreateDrawingFragment fragment = uploadProgressCallback.fileUploadTask.snapshotTask.fragment;

        if (!fragment.isAdded()) {
            return;
        }

        if (err == null) {
            // The drawing id comes from extraData, not from the returned GroupLocation model.
            fragment.onDrawingCreated(extraData.getDrawingId());
        } else {
            fragment.showError(err);
        }
    }


}
