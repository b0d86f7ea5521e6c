/*
 * Pairs a bitmap with its path, the element ImageListAdapter shows and reports.
 */
package com.zenlavik.fnmulticam.editing.adapter;

import android.graphics.Bitmap;

public class ImageItem {
    public String path;
    public Bitmap bitmap;

    public ImageItem(Bitmap bitmap, String path) {
        this.path = path;
        this.bitmap = bitmap;
    }
}
