/*
 * Stores one comment row keyed by id, linked to its author Driver and to a Trip point or a Leg
 * post. Setting the point puts the comment in Trip.getComments, and setting the post puts it in
 * Leg.getComments, because those sets backlink through the owner and type fields. The commentable
 * type and id are kept as plain columns beside these links and aren't checked against them.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a comment (CommentItem reads it): version holds the user id, name the
 * commentable type, parentId the commentable id, email the content, score the deleted time; role
 * is the author, owner the commented point and type the commented post.
 */
public class Profile2 extends RealmObject {

    /**
     * Primary key with no setter; Realm keeps it unique across comment rows.
     */
    @PrimaryKey
    private long id;
    /**
     * Primitive long, so it is stored as 0 when unset and can never be null, unlike the nullable
     * score.
     */
    private long version;
    private String name;
    private long parentId;
    private String email;
    private long createdAt;
    private long updatedAt;
    private Long score;
    /**
     * Both flags are set only through the constructor and have no setters, so they stay false on
     * an object built with the no-argument constructor.
     */
    private boolean active;
    private boolean verified;

    private Driver role;
    private Trip owner;
    private Leg type;

    public Profile2() {
    }

    /**
     * Builds an unmanaged comment; the author, point and post links stay null until their setters
     * are called.
     */
    public Profile2(long id, long version, String name, long parentId, String email, long createdAt, long updatedAt,
                    Long score, boolean active, boolean verified) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.parentId = parentId;
        this.email = email;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.score = score;
        this.active = active;
        this.verified = verified;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return version;
    }

    public void setUserId(long version) {
        this.version = version;
    }

    public String getCommentableType() {
        return name;
    }

    public void setCommentableType(String name) {
        this.name = name;
    }

    public long getCommentableId() {
        return parentId;
    }

    public void setCommentableId(long parentId) {
        this.parentId = parentId;
    }

    public String getContent() {
        return email;
    }

    public void setContent(String email) {
        this.email = email;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getDeletedTime() {
        return score;
    }

    public void setDeletedTime(Long score) {
        this.score = score;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVerified() {
        return verified;
    }

    public Driver getAuthor() {
        return role;
    }

    public void setAuthor(Driver role) {
        this.role = role;
    }

    public Trip getPoint() {
        return owner;
    }

    public void setPoint(Trip owner) {
        this.owner = owner;
    }

    public Leg getPost() {
        return type;
    }

    public void setPost(Leg type) {
        this.type = type;
    }
}
