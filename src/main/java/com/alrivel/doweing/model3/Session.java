/*
 * Stores one audio file row keyed by the String baseCode, with a link to its Trip point. Setting
 * the point makes the audio appear in Trip.getAudios, which backlinks through the owner field. The
 * numeric id and point id are plain columns that aren't checked against the key or the link.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for an audio file (AudioItem reads it): userId holds the point id, name the file
 * name, startTime and endTime the size and last-modified time, count the deleted time and level
 * the range (stored under those names); owner is the point the audio belongs to.
 */
public class Session extends RealmObject {

    private long id;
    private Long userId;
    private String name;
    @RealmField("url")
    private String url;
    /**
     * startTime has only a getter (getSize), so its value is fixed by the constructor; endTime can
     * still change through setLastModified.
     */
    private long startTime;
    private long endTime;
    private Long count;
    /**
     * Primary key, given only through the constructor and unique across audio rows.
     */
    @PrimaryKey
    @RealmField("baseCode")
    private String baseCode;
    @RealmField("localPath")
    private String localPath;
    private Integer level;

    private Trip owner;

    public Session() {
    }

    /**
     * Builds an unmanaged audio row with the point link left null; it must be copied into a Realm
     * to persist.
     */
    public Session(long id, Long userId, String name, String url, long startTime, long endTime, Long count,
                   String baseCode, String localPath, Integer level) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.baseCode = baseCode;
        this.localPath = localPath;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public Long getPointId() {
        return userId;
    }

    public void setPointId(Long userId) {
        this.userId = userId;
    }

    public String getFileName() {
        return name;
    }

    public void setFileName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return startTime;
    }

    public long getLastModified() {
        return endTime;
    }

    public void setLastModified(long endTime) {
        this.endTime = endTime;
    }

    public Long getDeletedTime() {
        return count;
    }

    public void setDeletedTime(Long count) {
        this.count = count;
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

    public Integer getRange() {
        return level;
    }

    public void setRange(Integer level) {
        this.level = level;
    }

    public Trip getPoint() {
        return owner;
    }

    public void setPoint(Trip owner) {
        this.owner = owner;
    }
}
