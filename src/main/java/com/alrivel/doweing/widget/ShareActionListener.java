/*
 * Handles the sharing popup's actions for an FNActionBar. Stop-all and add-time go through the
 * bar's CheckInManager, passing SwitchListener callbacks that fetch the user's groups and update
 * them afterwards. Selecting a group opens its map screen, and close dismisses the popup.
 */
package com.alrivel.doweing.widget;

import android.app.Activity;
import android.widget.Toast;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.channel.SharingPopup;
import com.alrivel.doweing.fragment.group.GroupMapFragment;
import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model.TrackRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ShareActionListener implements SharingPopup.SharingListener {
    /**
     * Read by ConfirmStopCallback and ConfirmUpdateCallback to reach the bar's session.
     */
    final FNActionBar owner;

    ShareActionListener(FNActionBar owner) {
        this.owner = owner;
    }

    @Override
    public void onStopAll(SharingPopup popup) {
        popup.dismiss();
        owner.sharingManager.stopCheckIn(new ConfirmStopCallback(this));
        ToastHelper.showToast(owner.getContext(), owner.getContext().getString(R.string.toast_sharing_stop_all), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAddTime(SharingPopup popup, int seconds) {
        HashMap<Long, TrackRecord> records = owner.sharingManager.getActiveRecords();
        HashMap<Long, TrackRecord> updated = new HashMap<Long, TrackRecord>();
        long timeNow = System.currentTimeMillis();
        for (Map.Entry<Long, TrackRecord> entry : records.entrySet()) {
            Long id = entry.getKey();
            TrackRecord record = entry.getValue();
            // With the 24 hour cap: an end time 23 h 50 min ahead plus 1800 seconds would be 24 h
            // 20 min ahead, so it is cut to now plus 24 h. An end time 1 h ahead becomes 1 h 30
            // min ahead.
            long newEndTime = record.getEndTime() + seconds * 1000;
            if (newEndTime - timeNow > 24 * 60 * 60 * 1000) { // 24 hours limit
                newEndTime = timeNow + 24 * 60 * 60 * 1000;
            }
            // Each record is rebuilt with the same id, last time and source; only the end time
            // changes.
            updated.put(id, new TrackRecord(id, newEndTime, record.getLastTime(), record.getSource()));
        }

        // The bar's context must be an Activity, since it is cast here. The updated map goes to
        // the callback so that ApplyTimeTask can copy the end times onto the groups.
        owner.sharingManager.startCheckIn((Activity) owner.getContext(), new ArrayList<TrackRecord>(updated.values()), new ConfirmUpdateCallback(this, updated));
        ToastHelper.showToast(owner.getContext(), owner.getContext().getString(R.string.toast_sharing_add_all_30min), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGroupSelected(SharingPopup popup, Group group) {
        popup.dismiss();
        // The selected group is cast to GroupLocation.
        GroupMapFragment.launch(false, owner.session.getEnvironment(),
                (GroupLocation) group, false, true, null, null, null, null);
    }

    @Override
    public void onClose(SharingPopup popup) {
        popup.dismiss();
    }
}
