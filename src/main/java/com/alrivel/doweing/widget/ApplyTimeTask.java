/*
 * Runs on a RealmWorkerThread in the add-time flow. It copies each new end time from the owning
 * callback's updatedRecords onto the matching GroupLocation, then passes onDone to post.
 */
package com.alrivel.doweing.widget;

import com.alrivel.doweing.model2.Group;
import com.alrivel.doweing.model2.GroupLocation;
import com.alrivel.doweing.model2.RealmThreadTask;
import com.alrivel.doweing.model.TrackRecord;

import java.util.ArrayList;

class ApplyTimeTask extends RealmThreadTask {
    private final UpdateQueryCallback owner;
    private final ArrayList groups;

    ApplyTimeTask(UpdateQueryCallback owner, ArrayList groups) {
        this.owner = owner;
        this.groups = groups;
    }

    @Override
    public void run() {
        for (Group group : (ArrayList<Group>) groups) {
            if (group instanceof GroupLocation) {
                GroupLocation location = (GroupLocation) group;
                // Records are looked up by group id. A group that the add-time request did not
                // cover has no record and keeps its end time.
                TrackRecord record = owner.owner.updatedRecords.get(group.getId());
                if (record != null)
                    location.setEndTime(record.getEndTime());
            }
        }

        post(owner.onDone);
    }
}
