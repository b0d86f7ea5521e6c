package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a picture (Picture reads it): pageId holds the point id, selectedText the file
 * name, startOffset the created time (read as the size) and createdAt the deleted time (stored
 * under those names); book is the group and chapter the point the picture belongs to.
 */
public class Highlight extends RealmObject {

    @RealmField("id")
    private long highlightId;
    private String tag;
    private Long pageId;
    private String selectedText;
    @RealmField("url")
    private String url;
    private long startOffset;
    @RealmField("updatedTime")
    private long updatedTime;
    private Long createdAt;
    @PrimaryKey
    @RealmField("baseCode")
    private String baseCode;
    @RealmField("localPath")
    private String localPath;

    private Book book;
    private Trip chapter;

    public Highlight() {
    }

    /**
     * The parameter order differs from the field order. Tag comes last here but is declared
     * second, so check positional arguments carefully.
     */
    public Highlight(long highlightId, Long pageId, String selectedText, String url, long startOffset, long updatedTime, Long createdAt, String baseCode, String localPath, String tag) {
        this.highlightId = highlightId;
        this.pageId = pageId;
        this.selectedText = selectedText;
        this.url = url;
        this.startOffset = startOffset;
        this.updatedTime = updatedTime;
        this.createdAt = createdAt;
        this.baseCode = baseCode;
        this.localPath = localPath;
        this.tag = tag;
    }

    public long getHighlightId() {
        return highlightId;
    }

    /**
     * pageId is boxed and may be null, unlike Bookmark, where it is a primitive.
     */
    public Long getPointId() {
        return pageId;
    }

    public void setPointId(Long pageId) {
        this.pageId = pageId;
    }

    public String getFileName() {
        return selectedText;
    }

    public void setFileName(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return startOffset;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Long getDeletedTime() {
        return createdAt;
    }

    public void setDeletedTime(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The baseCode has no setter and is fixed at construction.
     */
    public String getBaseCode() {
        return baseCode;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Book getGroup() {
        return book;
    }

    public void setGroup(Book book) {
        this.book = book;
    }

    public Trip getPoint() {
        return chapter;
    }

    public void setPoint(Trip chapter) {
        this.chapter = chapter;
    }

    /**
     * The tag has no setter and can be set only through the constructor.
     */
    public String getTag() {
        return tag;
    }
}
