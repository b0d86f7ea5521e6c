/*
 * Final step of creating a drawing: it handles the server reply to the group image update that
 * UploadCallback starts, and reaches the map fragment through uploadCallback, uploadTask,
 * exportTask and outer. On success it caches the returned drawing, refreshes the media panel, sets
 * the camera lock state, hides the route progress and shows a success dialog. On error it hides
 * the progress and shows an API error dialog.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;

class CreateDrawingCallback implements ModelRequestConsumer<GroupLocation> {
    final UploadCallback uploadCallback;

    CreateDrawingCallback(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void onDataReady(ApiError error, GroupLocation model, DrawingItem result) {
        Tracker.start();
        // When the fragment is no longer added, this returns before any getString or
        // requireContext call, so no dialog is shown and the route progress is left as it is.
        if (!uploadCallback.uploadTask.exportTask.outer.isAdded()) return;

        if (error == null) {
            uploadCallback.uploadTask.exportTask.outer.cacheDrawing(result, true, true);
            // This runs after cacheDrawing, so whatever that call stores in the fragment's maps is
            // already there when the panel is refreshed.
            uploadCallback.uploadTask.exportTask.outer.mediaPanel.setData(
                    uploadCallback.uploadTask.exportTask.outer.currentUser,
                    uploadCallback.uploadTask.exportTask.outer.pinsById.values(),
                    uploadCallback.uploadTask.exportTask.outer.drawingMap.values(),
                    uploadCallback.uploadTask.exportTask.outer.routeMap.values(),
                    uploadCallback.uploadTask.exportTask.outer.postsById.values(),
                    uploadCallback.uploadTask.exportTask.outer.memberMap.values());
            // The fragment switches back to camera lock state 1, and the action bar is then refreshed to
            // match that mode.
            uploadCallback.uploadTask.exportTask.outer.cameraLockFlags = 1;
            uploadCallback.uploadTask.exportTask.outer.applyViewState();

            uploadCallback.uploadTask.exportTask.outer.hideRouteProgress();

            String title = uploadCallback.uploadTask.exportTask.outer.getString(R.string.title_create_drawing);
            String message = uploadCallback.uploadTask.exportTask.outer.getString(R.string.msg_create_drawing_success);
            AlertDialogs.showInfoDialog(uploadCallback.uploadTask.exportTask.outer.requireContext(), title, message);
        } else {
            uploadCallback.uploadTask.exportTask.outer.hideRouteProgress();
            String message = uploadCallback.uploadTask.exportTask.outer.getString(R.string.msg_create_drawing_failed);
            // The ApiError goes to the dialog together with the generic failure message, so the
            // details are shown next to it.
            AlertDialogs.showApiErrorDialog(uploadCallback.uploadTask.exportTask.outer.requireContext(), message, error);
        }
    }
}
