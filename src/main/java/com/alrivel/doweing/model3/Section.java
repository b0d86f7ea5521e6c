/*
 * Stores one message row: author and group ids, an announcement flag, type and content text, a
 * resource reference, created and updated times and a send-state number. It also carries six
 * to-one links to the group, the author and four attachment records. Everything enters through the
 * constructor or the setters, with no checks and no derived values. The id is set only by the
 * constructor, while the links start null and must be set one by one afterwards.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a group message (Message2 reads it): title holds the event type, subtitle the
 * content, summary the resource type, updatedAt the resource id and level the send state (stored
 * under those names); book is the shared group, progress the user, and tag, profile, bookmark and
 * highlight the attached audio, video, file and picture.
 */
public class Section extends RealmObject {

    /**
     * Primary key under column id. Realm requires it unique among Sections, and with no setter a
     * message keeps the id it was built with.
     */
    @PrimaryKey
    @RealmField("id")
    private long sectionId;
    /**
     * The raw userId and groupId sit beside the user and group links, and nothing here keeps them
     * in step. setUserId does not change getUser, and setGroupId does not change getGroup.
     */
    @RealmField("userId")
    private Long userId;
    @RealmField("groupId")
    private Long groupId;
    @RealmField("isAnnouncement")
    private boolean announcement;

    private String title;
    private String subtitle;
    private String summary;

    /**
     * Boxed, so null can mean no resource. Nothing ties this id or the resource type to whichever
     * attachment link is set.
     */
    private Long updatedAt;
    /**
     * Primitive longs, so a time never given reads as 0.
     */
    @RealmField("createdTime")
    private long createdTime;
    @RealmField("updatedTime")
    private long updatedTime;
    private int level;

    /**
     * Book's getMessages backlink collects every Section whose book is that group. Calling
     * setGroup therefore moves this message from one group's list to another's.
     */
    private Book book;
    /**
     * Attachment links. The constructor sets none, so each is null until its setter runs. Setting
     * one does not clear the others, so more than one can be present at once.
     */
    private Session tag;
    private Receipt profile;
    private Bookmark bookmark;
    private Highlight highlight;
    private Driver progress;


    public Section() {
    }

    /**
     * The links are not parameters, so a message built here has no group, user or attachment until
     * the setters are called.
     */
    public Section(long sectionId, Long userId, Long groupId, boolean announcement, String title, String subtitle, String summary, Long updatedAt, long createdTime, long updatedTime, int level) {
        this.sectionId = sectionId;
        this.userId = userId;
        this.groupId = groupId;
        this.announcement = announcement;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.updatedAt = updatedAt;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.level = level;
    }

    public long getSectionId() {
        return sectionId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public boolean isAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(boolean announcement) {
        this.announcement = announcement;
    }

    public String getType() {
        return title;
    }

    public void setType(String title) {
        this.title = title;
    }

    public String getContent() {
        return subtitle;
    }

    public void setContent(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getResourceType() {
        return summary;
    }

    public void setResourceType(String summary) {
        this.summary = summary;
    }

    public Long getResourceId() {
        return updatedAt;
    }

    public void setResourceId(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The created time has no setter and is fixed at construction.
     */
    public long getCreatedTime() {
        return createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * The send state is stored as given with no bounds check.
     */
    public int getSendState() {
        return level;
    }

    public void setSendState(int level) {
        this.level = level;
    }

    public Book getGroup() {
        return book;
    }

    public void setGroup(Book book) {
        this.book = book;
    }

    public Session getAudio() {
        return tag;
    }

    public void setAudio(Session tag) {
        this.tag = tag;
    }

    public Bookmark getFile() {
        return bookmark;
    }

    public void setFile(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public Highlight getPicture() {
        return highlight;
    }

    public void setPicture(Highlight highlight) {
        this.highlight = highlight;
    }

    public Driver getUser() {
        return progress;
    }

    public void setUser(Driver progress) {
        this.progress = progress;
    }

    public Receipt getVideo() {
        return profile;
    }

    public void setVideo(Receipt profile) {
        this.profile = profile;
    }
}
