/*
 * Base timeline item holding a start time, end time and layer, all zero by default; subclasses
 * that produce an image override getBitmap to return it.
 */
package com.alrivel.fnediting.clip;

import android.graphics.Bitmap;

public class Clip {
    protected int startTime;
    protected int endTime;
    protected int layer;

    public Clip() {
        startTime = 0;
        endTime = 0;
        layer = 0;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int time) {
        endTime = time;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int time) {
        startTime = time;
    }

    /**
     * A plain Clip has no image, so it returns null, and FrameCaptureTask would then store null.
     */
    public Bitmap getBitmap() {
        return null;
    }

    public void setLayer(int layer){
        this.layer = layer;
    }

    public int getLayer(){
        return layer;
    }
}
