/*
 * Final step of creating a drawing, handling the server's answer to GroupApi.updateGroupImages
 * sent from SaveFileCallback. On success the new drawing is added and both panels are rebuilt from
 * the fragment's maps. In both cases the progress dialog is closed and a dialog reports the
 * outcome.
 */
package com.alrivel.doweing.group.map;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.api.ApiError;
import com.alrivel.doweing.data.callback.ModelRequestConsumer;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.AlertDialogs;

class CreateDrawingCallback implements ModelRequestConsumer<GroupLocation> {
    final SaveFileCallback fileCallback;

    CreateDrawingCallback(SaveFileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    @Override
    public void onDataReady(ApiError error, GroupLocation resource, DrawingItem refresh) {
        Tracker.start();
        GroupMapFragment fragment = fileCallback.saveTask.createTask.fragment;
        // The answer can arrive after the fragment is detached, when requireContext and getString
        // would throw, so it is dropped.
        if (!fragment.isAdded())
            return;
        if (error == null) {
            // The drawing comes from the refresh argument and is added before the panels refresh,
            // so they include it.
            fragment.addDrawing(refresh, true, true);
            fragment.mediaPanel.refresh(fragment.currentGroup, fragment.pinMap.values(), fragment.drawingsById.values(), fragment.mediaById.values(), fragment.postsById.values(), fragment.memberMap.values());
            fragment.chatPanel.refresh(fragment.memberMap.values(), fragment.chatsById.values(), fragment.pinMap, fragment.drawingsById, fragment.mediaById, fragment.postsById);
            // editMode is set to 1 before updateActionBar so the action bar is built for that
            // mode.
            fragment.editMode = 1;
            fragment.updateActionBar();
            fragment.dismissProgressDialog();
            // Show success message.
            AlertDialogs.showInfoDialog(fragment.requireContext(), fragment.getString(R.string.title_create_drawing), fragment.getString(R.string.msg_create_drawing_success));
        } else {
            fragment.dismissProgressDialog();
            AlertDialogs.showTextDialog(fragment.requireContext(), fragment.getString(R.string.msg_create_drawing_failed), error);
        }
    }
}
