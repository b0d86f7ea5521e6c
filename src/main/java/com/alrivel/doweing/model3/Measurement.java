/*
 * Stores one map overlay row keyed by id, holding the positions of three corners as plain doubles.
 * It links to a Highlight picture, the authoring Driver and the Book it belongs to. Setting the
 * author makes the drawing show up in Driver.getDrawings, since that set backlinks through the
 * owner field. The numeric userId and group id are separate columns from the author and group
 * links, so both sides need updating together.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a drawing laid on the map (DrawingItem reads it): ownerId holds the group id,
 * sourceId the parent id, latitude/longitude, altitude/accuracy and speed/bearing the top-left,
 * top-right and bottom-left corners and version the deleted time (stored under those names); kind
 * is the picture, owner the author, target the group.
 */
public class Measurement extends RealmObject {

    /**
     * Primary key with no setter: Realm keeps it unique across rows and it can't change once the
     * object is managed.
     */
    @PrimaryKey
    private long id;
    /**
     * Boxed, so these three ids may be null, where a primitive long column would store 0 instead.
     */
    @RealmField("userId")
    private Long userId;
    private Long ownerId;
    private Long sourceId;
    /**
     * Unset doubles read as 0.0, which is also a real coordinate. An unset corner therefore can't
     * be told apart from one at latitude or longitude 0.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private double accuracy;
    private double speed;
    private double bearing;
    @RealmField("createdTime")
    private long createdTime;
    @RealmField("updatedTime")
    private long updatedTime;
    /**
     * A null value reads back through getDeletedTime, and unboxing it without a check throws
     * NullPointerException.
     */
    private Long version;
    /**
     * Stored under the column isDisplay. It is false on an object made with the no-argument
     * constructor until setDisplay is called.
     */
    @RealmField("isDisplay")
    private boolean display;

    private Highlight kind;
    /**
     * The link behind setAuthor and the field Driver.coupons backlinks through; the full
     * constructor doesn't set it.
     */
    private Driver owner;
    private Book target;

    public Measurement() {
    }

    /**
     * Arguments are taken by position, so the six doubles must come as top-left, top-right and
     * bottom-left latitude/longitude pairs to match the getters. The picture, author and group
     * links are left null.
     */
    public Measurement(long id, Long userId, Long ownerId, Long sourceId, double latitude, double longitude,
                       double altitude, double accuracy, double speed, double bearing, long createdTime,
                       long updatedTime, Long version, boolean display) {
        this.id = id;
        this.userId = userId;
        this.ownerId = ownerId;
        this.sourceId = sourceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.version = version;
        this.display = display;
    }

    public long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return ownerId;
    }

    public void setGroupId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getParentId() {
        return sourceId;
    }

    public void setParentId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public double getTopLeftLatitude() {
        return latitude;
    }

    public void setTopLeftLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getTopLeftLongitude() {
        return longitude;
    }

    public void setTopLeftLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getTopRightLatitude() {
        return altitude;
    }

    public void setTopRightLatitude(double altitude) {
        this.altitude = altitude;
    }

    public double getTopRightLongitude() {
        return accuracy;
    }

    public void setTopRightLongitude(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getBottomLeftLatitude() {
        return speed;
    }

    public void setBottomLeftLatitude(double speed) {
        this.speed = speed;
    }

    public double getBottomLeftLongitude() {
        return bearing;
    }

    public void setBottomLeftLongitude(double bearing) {
        this.bearing = bearing;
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
        return version;
    }

    public void setDeletedTime(Long version) {
        this.version = version;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public Highlight getPicture() {
        return kind;
    }

    public void setPicture(Highlight kind) {
        this.kind = kind;
    }

    public Driver getAuthor() {
        return owner;
    }

    public void setAuthor(Driver owner) {
        this.owner = owner;
    }

    public Book getGroup() {
        return target;
    }

    public void setGroup(Book target) {
        this.target = target;
    }
}
