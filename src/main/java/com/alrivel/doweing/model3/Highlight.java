package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a highlighted text range. The start offset is fixed after construction, while
 * the end offset can be moved.
 */
public class Highlight extends RealmObject {

    @RealmField("id")
    private long highlightId;
    private String tag;
    private Long pageId;
    private String selectedText;
    @RealmField("url")
    private String color;
    private long startOffset;
    @RealmField("updatedTime")
    private long endOffset;
    private Long createdAt;
    @PrimaryKey
    @RealmField("baseCode")
    private String note;
    @RealmField("localPath")
    private String style;

    private Book book;
    private Trip chapter;

    public Highlight() {
    }

    /**
     * The parameter order differs from the field order. Tag comes last here but is declared
     * second, so check positional arguments carefully.
     */
    public Highlight(long highlightId, Long pageId, String selectedText, String color, long startOffset, long endOffset, Long createdAt, String note, String style, String tag) {
        this.highlightId = highlightId;
        this.pageId = pageId;
        this.selectedText = selectedText;
        this.color = color;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.createdAt = createdAt;
        this.note = note;
        this.style = style;
        this.tag = tag;
    }

    public long getHighlightId() {
        return highlightId;
    }

    /**
     * pageId is boxed and may be null, unlike Bookmark, where it is a primitive.
     */
    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    /**
     * Nothing here checks that endOffset stays at or after startOffset.
     */
    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The note has no setter and is fixed at construction.
     */
    public String getNote() {
        return note;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Book getBook() {
        return book;
    }

    public void setBook(Book book) {
        this.book = book;
    }

    public Trip getChapter() {
        return chapter;
    }

    public void setChapter(Trip chapter) {
        this.chapter = chapter;
    }

    /**
     * The tag has no setter and can be set only through the constructor.
     */
    public String getTag() {
        return tag;
    }
}
