/*
 * Handles the server reply after a drawing image has been exported, compressed and uploaded as
 * group images, the last step of the chain started by ExportRunnable. On success it caches the
 * drawing, refreshes the media and chat panels from the fragment's maps and reports success. On an
 * API error it reports the failure. Both paths hide the route progress before showing a dialog.
 */
package com.alrivel.doweing.fragment.group;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;

class CreateResultListener implements ModelRequestConsumer<GroupLocation> {

    final ExportListener listener;

    CreateResultListener(ExportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDataReady(ApiError error, GroupLocation result, DrawingItem drawing) {
        Tracker.start();

        // Skips all work once the fragment is detached, since requireContext and getString would
        // fail without a host.
        if (!listener.completeRunnable.exportRunnable.fragment.isAdded()) return;

        if (error == null) {
            // Caching runs before the panel refreshes below, which read the fragment's maps,
            // including drawingMap.
            listener.completeRunnable.exportRunnable.fragment.cacheDrawing(drawing, true, true);
            listener.completeRunnable.exportRunnable.fragment.mediaPanel.setData(
                    listener.completeRunnable.exportRunnable.fragment.currentUser,
                    listener.completeRunnable.exportRunnable.fragment.pinsById.values(),
                    listener.completeRunnable.exportRunnable.fragment.drawingMap.values(),
                    listener.completeRunnable.exportRunnable.fragment.routeMap.values(),
                    listener.completeRunnable.exportRunnable.fragment.postsById.values(),
                    listener.completeRunnable.exportRunnable.fragment.memberMap.values());
            // The chat panel gets the maps themselves, not their values, for pins, drawings,
            // routes and posts.
            listener.completeRunnable.exportRunnable.fragment.chatPanel.refresh(
                    listener.completeRunnable.exportRunnable.fragment.memberMap.values(),
                    listener.completeRunnable.exportRunnable.fragment.chatMap.values(),
                    listener.completeRunnable.exportRunnable.fragment.pinsById,
                    listener.completeRunnable.exportRunnable.fragment.drawingMap,
                    listener.completeRunnable.exportRunnable.fragment.routeMap,
                    listener.completeRunnable.exportRunnable.fragment.postsById);
            // The lock flags are set before applyViewState runs.
            listener.completeRunnable.exportRunnable.fragment.cameraLockFlags = 1;
            listener.completeRunnable.exportRunnable.fragment.applyViewState();
            listener.completeRunnable.exportRunnable.fragment.hideRouteProgress();
            AlertDialogs.showInfoDialog(listener.completeRunnable.exportRunnable.fragment.requireContext(),
                    listener.completeRunnable.exportRunnable.fragment.getString(R.string.title_create_drawing),
                    listener.completeRunnable.exportRunnable.fragment.getString(R.string.msg_create_drawing_success));
        } else {
            // On error there is no cache or panel update. Only the progress is hidden and the
            // error is shown.
            listener.completeRunnable.exportRunnable.fragment.hideRouteProgress();
            AlertDialogs.showApiErrorDialog(listener.completeRunnable.exportRunnable.fragment.requireContext(),
                    listener.completeRunnable.exportRunnable.fragment.getString(R.string.msg_create_drawing_failed),
                    error);
        }
    }
}
