/*
 * Stores one post row, keyed by localId in the column "id", with links to its author Driver, its
 * Book group and a Highlight picture. The numeric userId and groupId sit beside the owner and
 * origin links, and nothing here keeps them in step, so a writer must set both. Setting owner puts
 * the post in Driver.getPosts. Comments attach by pointing their type field at this post.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a post (Post reads it): note holds the body, label the file base url, tagId the
 * deleted time, vehicleId the latest comment time and carrier the picture (stored under those
 * names); owner is the author, origin the group.
 */
public class Leg extends RealmObject {

    /**
     * Unique key with no setter, since the key of a managed object can't change.
     */
    @PrimaryKey
    @RealmField("id")
    private long localId;
    @RealmField("userId")
    private long userId;
    @RealmField("groupId")
    private long groupId;
    @RealmField("title")
    private String title;
    private String note;
    private String label;
    @RealmField("createdTime")
    private long createdTime;
    @RealmField("updatedTime")
    private long updatedTime;
    /**
     * Nullable Long, so null is a valid stored value for both times, unlike the primitive time
     * fields, which default to 0.
     */
    private Long tagId;
    private Long vehicleId;

    private Highlight carrier;
    /**
     * Stored as the column parentUser. Driver.legs backlinks through this owner field.
     */
    @RealmField("parentUser")
    private Driver owner;
    /**
     * Stored as the column parentGroup; the constructor doesn't set it.
     */
    @RealmField("parentGroup")
    private Book origin;

    /**
     * Profile2 rows whose type link points here. Realm fills this on managed posts only.
     */
    @LinkingObjects("type")
    private final RealmResults<Profile2> comments = null;

    public Leg() {
    }

    /**
     * Creates an unmanaged post without picture, owner or origin links; those must be set
     * separately with their setters.
     */
    public Leg(long localId, long userId, long groupId, String title, String note, String label, long createdTime,
               long updatedTime, Long tagId, Long vehicleId) {
        this.localId = localId;
        this.userId = userId;
        this.groupId = groupId;
        this.title = title;
        this.note = note;
        this.label = label;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.tagId = tagId;
        this.vehicleId = vehicleId;
    }

    public long getLocalId() {
        return localId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return note;
    }

    public void setBody(String note) {
        this.note = note;
    }

    public String getBaseUrl() {
        return label;
    }

    public void setBaseUrl(String label) {
        this.label = label;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Long getDeletedTime() {
        return tagId;
    }

    public void setDeletedTime(Long tagId) {
        this.tagId = tagId;
    }

    public Long getLatestCommentTime() {
        return vehicleId;
    }

    public void setLatestCommentTime(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Highlight getPicture() {
        return carrier;
    }

    public void setPicture(Highlight carrier) {
        this.carrier = carrier;
    }

    public Driver getOwner() {
        return owner;
    }

    public void setOwner(Driver owner) {
        this.owner = owner;
    }

    public Book getOrigin() {
        return origin;
    }

    public void setOrigin(Book origin) {
        this.origin = origin;
    }

    public RealmResults<Profile2> getComments() {
        return comments;
    }
}
