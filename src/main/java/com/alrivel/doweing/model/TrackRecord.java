/*
 * Holds a timed record's start, end and last-seen times, a precision source, and accumulated
 * elapsed time, which starts at 0.
 */
package com.alrivel.doweing.model;

import com.alrivel.doweing.enums.LocationPrecision;

public class TrackRecord {
    private long startTime;
    private long endTime;
    private long lastTime;
    private LocationPrecision source;
    private long elapsed;

    public TrackRecord(long start, long end, long now, LocationPrecision source) {
        this.startTime = start;
        this.endTime = end;
        this.lastTime = now;
        this.source = source;
        this.elapsed = 0;
    }

    public LocationPrecision getSource() {
        return source;
    }

    /**
     * Adds the gap since the last call: with lastTime 1000 and now 1600, elapsed grows by 600 and
     * lastTime becomes 1600.
     */
    public void advance(long now){
        elapsed += now - lastTime;
        lastTime = now;
    }

    public void setSource(LocationPrecision source) {
        this.source = source;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setEndTime(long time){
        this.endTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsed() {
        return elapsed;
    }

    public long getEndTime() {
        return endTime;
    }

    public void resume(){
        elapsed = System.currentTimeMillis() + this.lastTime;
    }
}
