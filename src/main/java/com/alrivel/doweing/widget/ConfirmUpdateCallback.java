/*
 * Reacts to the result of restarting check-ins with extended end times. It keeps the new records
 * by group id so that UpdateQueryCallback and ApplyTimeTask can copy them onto the user's
 * GroupLocation objects once the groups are fetched. When isOn is false, it runs finishCallback
 * straight away.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.model2.UserItem;
import com.alrivel.doweing.model2.UserRemote;
import com.alrivel.doweing.callback.SwitchListener;
import com.alrivel.doweing.model.TrackRecord;

import java.util.HashMap;

class ConfirmUpdateCallback implements SwitchListener {
    private final ShareActionListener listener;
    final HashMap<Long, TrackRecord> updatedRecords;

    ConfirmUpdateCallback(ShareActionListener listener, HashMap newRecords) {
        this.listener = listener;
        updatedRecords = newRecords;
    }

    @Override
    public void onToggle(boolean isOn, final Runnable finishCallback) {
        if (isOn) {
            UserItem user = listener.owner.session.getEnvironment();
            if (user != null)
                UserRemote.queryUserGroups(user, null, new UpdateQueryCallback(this, finishCallback));
        } else {
            finishCallback.run();
        }
    }
}
