package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a bookmark. The persisted fields are managed by Realm once the object is stored,
 * so changes to them take effect only inside a write transaction.
 */
public class Bookmark extends RealmObject {

    private long pageId;
    private Long chapterId;
    private String title;
    @RealmField("url")
    private String text;
    private long startOffset;
    private long endOffset;
    private Long createdAt;
    @PrimaryKey
    @RealmField("baseCode")
    private String color;
    @RealmField("localPath")
    private String note;

    private Trip highlight;

    /**
     * Realm needs this public no-argument constructor to build instances when it reads them back.
     */
    public Bookmark() {
    }

    /**
     * The related highlight is never set here, so a bookmark made with this constructor has a null
     * highlight.
     */
    public Bookmark(long pageId, Long chapterId, String title, String text,
                    long startOffset, long endOffset, Long createdAt, String color, String note) {
        this.pageId = pageId;
        this.chapterId = chapterId;
        this.title = title;
        this.text = text;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.createdAt = createdAt;
        this.color = color;
        this.note = note;
    }

    // ----- Getters & Setters -----

    public long getPageId() {
        return pageId;
    }

    public Long getChapterId() {
        return chapterId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    /**
     * Only the end offset can be changed. The start offset stays fixed after construction, so
     * callers adjusting a range must keep the end on the right side of it.
     */
    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getColor() {
        return color;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Trip getHighlight() {
        return highlight;
    }
}
