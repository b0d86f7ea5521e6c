package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for reading progress of one book, keyed by bookId. The bookId has no setter, so it
 * is fixed after construction.
 */
public class ReadingProgress extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long bookId;

    private boolean finished;
    private long totalTime;
    private long position;
    private int stepIndex;
    private long sessionTime;

    /**
     * Realm needs this public no-argument constructor. It leaves every field at 0 or false.
     */
    public ReadingProgress() {
    }

    /**
     * The time and position values are stored as given, with no range check, so callers must pass
     * non-negative values.
     */
    public ReadingProgress(long bookId, boolean finished, long totalTime, long position, int stepIndex, long sessionTime) {
        this.bookId = bookId;
        this.finished = finished;
        this.totalTime = totalTime;
        this.position = position;
        this.stepIndex = stepIndex;
        this.sessionTime = sessionTime;
    }

    public long getBookId() {
        return bookId;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public long getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(long sessionTime) {
        this.sessionTime = sessionTime;
    }
}
