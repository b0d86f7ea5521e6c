/*
 * On a RealmWorkerThread started by StopQueryCallback, turns off every enabled GroupLocation in
 * the fetched list and leaves other group types alone. It then passes the callback's onDone to
 * post so the stop flow can finish.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealmThreadTask;

import java.util.ArrayList;

class StopSharingTask extends RealmThreadTask {
    private final StopQueryCallback owner;
    private final ArrayList groups;

    StopSharingTask(StopQueryCallback owner, ArrayList groups) {
        this.owner = owner;
        this.groups = groups;
    }

    @Override
    public void run() {
        for (Group group : (ArrayList<Group>) groups) {
            if (group instanceof GroupLocation) {
                GroupLocation location = (GroupLocation) group;
                if (location.isEnabled())
                    location.setEnabled(false);
            }
        }

        post(owner.onDone);
    }
}
