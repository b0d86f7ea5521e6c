/*
 * Holds one grid entry: a picture, its point, a caller-supplied sort time and a checked flag the
 * adapter draws as a border.
 */
package com.alrivel.doweing.fragment.gallery.adapter;

import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;

public class GalleryItem {
    /**
     * Fixed at TYPE_IMAGE for every instance.
     */
    public final ItemType type = ItemType.TYPE_IMAGE;
    public final Picture file;
    /**
     * Holds whatever the caller passes; the gallery passes the picture's created time here.
     */
    public final long time;
    public boolean checked;
    public final PointModel album;

    public GalleryItem(PointModel album, Picture file, long time) {
        this.album = album;
        this.file = file;
        this.time = time;
        this.checked = false;
    }

    @Override
    public String toString() {
        return "type: " + type + ", time: " + time;
    }

    /**
     * Ordinals serve as adapter view types, so reordering changes them.
     */
    public enum ItemType {
        TYPE_IMAGE,
        TYPE_VIDEO,
    }
}
