/*
 * Holds one trim-bar frame in two public mutable fields, so the bitmap can be filled in later on
 * the same item.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.graphics.Bitmap;

/**
 * One frame of the trim bar: the frame's bitmap (null until it is decoded) and its time label in
 * seconds.
 */
public class ThumbItem {
    public Bitmap bitmap;
    public String time;

    public ThumbItem(Bitmap bitmap, String time) {
        this.bitmap = bitmap;
        this.time = time;
    }
}
