/*
 * Holds the data for one page as plain public fields. Every field except selected is final and set
 * once by the constructor.
 */
package com.alrivel.doweing.preview;

import com.alrivel.doweing.model2.CachedFile;
import com.zenlavik.fnmapkit.model.LatLng2;

/**
 * One page of the media preview: the file to show, the two title lines of the action bar, an
 * optional description and place, and the position in the caller's list, which is handed back
 * with the preview's result.
 */
public class GroupListItem {
    public final int requestPosition;
    public final String firstTitle;
    public final String secondTitle;
    public final String description;
    public final LatLng2 location;
    public final CachedFile file;
    /**
     * The only mutable field, so the preview can toggle a page's selection in place without
     * building a new item.
     */
    public boolean selected;

    public GroupListItem(int requestPosition, String firstTitle, String secondTitle, String description,
                         LatLng2 location, CachedFile file, boolean selected) {
        this.requestPosition = requestPosition;
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        this.description = description;
        this.location = location;
        this.file = file;
        this.selected = selected;
    }
}
