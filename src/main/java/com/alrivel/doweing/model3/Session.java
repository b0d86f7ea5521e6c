package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for an audio file (AudioItem reads it): userId holds the point id, name the file
 * name, title the remote url, startTime and endTime the size and last-modified time, count the
 * deleted time, note the cache key ("baseCode"), color the local path and level the range; owner
 * is the point the audio belongs to.
 */
public class Session extends RealmObject {

    private long id;
    private Long userId;
    private String name;
    @RealmField("url")
    private String title;
    private long startTime;
    private long endTime;
    private Long count;
    @PrimaryKey
    @RealmField("baseCode")
    private String note;
    @RealmField("localPath")
    private String color;
    private Integer level;

    private Trip owner;

    public Session() {
    }

    public Session(long id, Long userId, String name, String title, long startTime, long endTime, Long count,
                   String note, String color, Integer level) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.note = note;
        this.color = color;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId2(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle2(String title) {
        this.title = title;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime2(long endTime) {
        this.endTime = endTime;
    }

    public Long getCount() {
        return count;
    }

    public void setCount2(Long count) {
        this.count = count;
    }

    public String getNote() {
        return note;
    }

    public String getColor() {
        return color;
    }

    public void setColor2(String color) {
        this.color = color;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel2(Integer level) {
        this.level = level;
    }

    public Trip getOwner() {
        return owner;
    }

    public void setOwner2(Trip owner) {
        this.owner = owner;
    }
}
