/*
 * Wraps one media type so it can be shown and selected as a category in MediaCategoryAdapter; type
 * is public and can be reassigned.
 */
package com.alrivel.doweing.fragment.group.adapter;

public class MediaCategory {

    public MediaType type;

    public MediaCategory(MediaType type) {
        this.type = type;
    }

    public enum MediaType {TYPE_PHOTO, TYPE_DRAWING, TYPE_PIN, TYPE_ROUTE, TYPE_POST, TYPE_PROMOTE}
}
