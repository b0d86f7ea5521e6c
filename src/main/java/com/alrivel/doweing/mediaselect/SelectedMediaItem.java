/*
 * An immutable list entry that is either the add tile with null media or a picture, built only
 * through its two factories.
 */
package com.alrivel.doweing.mediaselect;

import com.alrivel.doweing.model2.Picture;

public class SelectedMediaItem {
    public final boolean isAddItem;
    public final Picture media;

    private SelectedMediaItem(boolean isAddItem, Picture media) {
        this.isAddItem = isAddItem;
        this.media = media;
    }

    public static SelectedMediaItem createAddItem() {
        return new SelectedMediaItem(true, null);
    }

    public static SelectedMediaItem createMediaItem(Picture picture) {
        return new SelectedMediaItem(false, picture);
    }
}
