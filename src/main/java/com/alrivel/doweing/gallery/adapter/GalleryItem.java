/*
 * Holds one gallery entry: a fixed type and file, plus mutable flags that GalleryAdapter reads
 * when binding. The adapter recomputes missingFile on each photo, video or audio bind.
 */
package com.alrivel.doweing.gallery.adapter;

import com.alrivel.doweing.model2.CachedFile;

public class GalleryItem {
    public final GalleryItemType type;
    public final CachedFile file;

    public boolean missingFile = false;
    public boolean selected = false;
    public boolean disabled = false;
    public boolean playing = false;

    public GalleryItem(GalleryItemType type, CachedFile file) {
        this.type = type;
        this.file = file;
    }

    @Override
    public String toString() {
        return "type: " + type + ", fileObj: " + file;
    }

    /**
     * The ordinals double as RecyclerView view types and are mapped back with values() in
     * onCreateViewHolder.
     */
    public enum GalleryItemType {
        TYPE_LOCAL_CAMERA_PHOTO,
        TYPE_LOCAL_CAMERA_VIDEO,
        TYPE_REMOTE_CAMERA_PHOTO,
        TYPE_REMOTE_CAMERA_VIDEO,
        TYPE_PHOTO,
        TYPE_VIDEO,
        TYPE_AUDIO,
    }
}
