/*
 * Stores one group's location-sharing settings as primitives: an on/off flag, a duration, an
 * interval, a precision and an end time. Each is read and replaced through a getter and setter
 * pair whose name differs from the stored field, so isEnabled reads finished and getInterval reads
 * position.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a group's location-sharing settings (GroupItem reads it), keyed by the group id.
 * The id has no setter, so it is fixed after construction.
 */
public class ReadingProgress extends RealmObject {

    /**
     * Realm requires this key to be unique, so there is one settings record per group id. Book
     * links to it through getLocationSettings.
     */
    @PrimaryKey
    @RealmField("id")
    private long groupId;

    /**
     * Every field is a primitive, so a value never set reads as false or 0 rather than null. No
     * ranges are checked.
     */
    private boolean finished;
    private long totalTime;
    private long position;
    private int stepIndex;
    private long sessionTime;

    public ReadingProgress() {
    }

    public ReadingProgress(long groupId, boolean finished, long totalTime, long position, int stepIndex, long sessionTime) {
        this.groupId = groupId;
        this.finished = finished;
        this.totalTime = totalTime;
        this.position = position;
        this.stepIndex = stepIndex;
        this.sessionTime = sessionTime;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isEnabled() {
        return finished;
    }

    public void setEnabled(boolean finished) {
        this.finished = finished;
    }

    public long getDuration() {
        return totalTime;
    }

    public void setDuration(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getInterval() {
        return position;
    }

    public void setInterval(long position) {
        this.position = position;
    }

    public int getPrecision() {
        return stepIndex;
    }

    public void setPrecision(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public long getEndTime() {
        return sessionTime;
    }

    public void setEndTime(long sessionTime) {
        this.sessionTime = sessionTime;
    }
}
