package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a cached file (FileRecord reads it): pageId holds the record id, chapterId the
 * point id, title the file name, startOffset the size and endOffset the last-modified time.
 */
public class Bookmark extends RealmObject {

    private long pageId;
    private Long chapterId;
    private String title;
    @RealmField("url")
    private String url;
    private long startOffset;
    private long endOffset;
    private Long createdAt;
    @PrimaryKey
    @RealmField("baseCode")
    private String baseCode;
    @RealmField("localPath")
    private String localPath;

    private Trip highlight;

    /**
     * Realm needs this public no-argument constructor to build instances when it reads them back.
     */
    public Bookmark() {
    }

    /**
     * The point link is never set here, so a record made with this constructor has a null
     * point.
     */
    public Bookmark(long pageId, Long chapterId, String title, String url,
                    long startOffset, long endOffset, Long createdAt, String baseCode, String localPath) {
        this.pageId = pageId;
        this.chapterId = chapterId;
        this.title = title;
        this.url = url;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.createdAt = createdAt;
        this.baseCode = baseCode;
        this.localPath = localPath;
    }

    // ----- Getters & Setters -----

    public long getRecordId() {
        return pageId;
    }

    public Long getPointId() {
        return chapterId;
    }

    public String getFileName() {
        return title;
    }

    public void setFileName(String title) {
        this.title = title;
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

    public long getLastModified() {
        return endOffset;
    }

    /**
     * Only the last-modified time can be changed. The size stays fixed after construction.
     */
    public void setLastModified(long endOffset) {
        this.endOffset = endOffset;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Trip getPoint() {
        return highlight;
    }
}
