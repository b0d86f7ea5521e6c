/*
 * Holds one content item, or the special "content creator" entry, together with a local type tag
 * derived from the wrapper's own type, a modified flag and an enabled flag. The two static
 * factories are the only way to build one from outside the package; the creator entry has null
 * content and is never enabled. setContent swaps the wrapped content and derives the tag again.
 */
package com.alrivel.doweing.mediaselect;

import com.alrivel.doweing.model2.ContentWrapper;

public class ContentSlide {
    /**
     * Mirrors the wrapper's types one to one, plus CONTENT_CREATOR for the entry that has no
     * content of its own.
     */
    public enum ContentType {
        CONTENT_CREATOR, TITLE, BODY, POINT, ROUTE, DRAWING, ARRAY, ERROR
    }

    public final boolean contentCreator;
    /**
     * Starts false, and nothing in this class sets it.
     */
    public boolean modified = false;
    public ContentType type;
    public ContentWrapper content;
    public final boolean enabled;

    /**
     * contentCreator takes priority over content when the tag is chosen. With no content and no
     * creator flag, type stays null, and a wrapper type that matches no case also leaves it null.
     */
    ContentSlide(boolean contentCreator, ContentWrapper content, boolean enabled) {
        this.contentCreator = contentCreator;
        this.content = content;
        this.enabled = enabled;

        if (contentCreator) {
            type = ContentType.CONTENT_CREATOR;
        }
        else if (content != null) {
            switch (content.getType()) {
                case TITLE:
                    type = ContentType.TITLE;
                    break;
                case BODY:
                    type = ContentType.BODY;
                    break;
                case POINT:
                    type = ContentType.POINT;
                    break;
                case ROUTE:
                    type = ContentType.ROUTE;
                    break;
                case ARRAY:
                    type = ContentType.ARRAY;
                    break;
                case DRAWING:
                    type = ContentType.DRAWING;
                    break;
                case ERROR:
                    type = ContentType.ERROR;
                    break;
            }
        }
    }

    public static ContentSlide createContentCreator() {
        return new ContentSlide(true, null, false);
    }

    public static ContentSlide create(ContentWrapper content, boolean enabled) {
        return new ContentSlide(false, content, enabled);
    }

    /**
     * A null argument clears content but keeps the previous type. contentCreator is final, so a
     * creator entry given content gets a mapped type while still reporting contentCreator as true.
     */
    public void setContent(ContentWrapper content) {
        this.content = content;

        if (content != null) {
            switch (content.getType()) {
                case TITLE:
                    type = ContentType.TITLE;
                    break;
                case BODY:
                    type = ContentType.BODY;
                    break;
                case POINT:
                    type = ContentType.POINT;
                    break;
                case ROUTE:
                    type = ContentType.ROUTE;
                    break;
                case ARRAY:
                    type = ContentType.ARRAY;
                    break;
                case DRAWING:
                    type = ContentType.DRAWING;
                    break;
                case ERROR:
                    type = ContentType.ERROR;
                    break;
            }
        }
    }
}
