/*
 * Realm stores one route per row, keyed by localId. Callers fill it either through the full
 * constructor or through setters, and read it back through getters whose names differ from the
 * fields behind them. The polyline is kept as a flat RealmList of Double, because Realm cannot
 * store a Java array, and it is converted in both directions by getPolyline and setPolyline. The
 * owner and origin links are never set by the constructor; callers attach them afterwards with
 * setOwner and setOrigin.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a route (PullRouteModel reads it): updatedAt holds the group id, deletedAt the
 * parent id, seats the tracking duration, name the colour, readings the polyline as lat, lng pairs
 * and ownerId the deleted time (stored under those names); owner is the author, origin the group.
 */
public class Vehicle extends RealmObject {

    /**
     * Primary key, kept in the "id" column. It has no setter, so it only ever comes from the
     * constructor.
     */
    @PrimaryKey
    @RealmField("id")
    private long localId;
    @RealmField("userId")
    private long userId;
    private long updatedAt;
    private Long deletedAt;
    @RealmField("title")
    private String title;
    @RealmField("description")
    private String description;
    private Integer seats;
    private String name;
    private RealmList<Double> readings;
    @RealmField("createdTime")
    private long createdTime;
    @RealmField("updatedTime")
    private long updatedTime;
    private Long ownerId;
    @RealmField("isDisplay")
    private boolean display;

    /**
     * Links to other Realm objects. They stay null until setOwner or setOrigin is called.
     */
    private Driver owner;
    private Book origin;

    public Vehicle() {
    }

    /**
     * The array goes through setPolyline, so a null array leaves readings null, and any other
     * array is copied value by value into a new list.
     */
    public Vehicle(long localId, long userId, long updatedAt, Long deletedAt, String title, String description,
                   Integer seats, String name, Double[] readings, long createdTime, long updatedTime, Long ownerId,
                   boolean display) {
        this.localId = localId;
        this.userId = userId;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.title = title;
        this.description = description;
        this.seats = seats;
        this.name = name;
        setPolyline(readings);
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.ownerId = ownerId;
        this.display = display;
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
        return updatedAt;
    }

    public void setGroupId(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getParentId() {
        return deletedAt;
    }

    public void setParentId(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getTrackingDuration() {
        return seats;
    }

    public void setTrackingDuration(Integer seats) {
        this.seats = seats;
    }

    public String getColor() {
        return name;
    }

    public void setColor(String name) {
        this.name = name;
    }

    /** The polyline as an array; null when none is stored. */
    public Double[] getPolyline() {
        // Builds a new array on every call, so changing the result does not change the stored
        // list. An empty stored list gives an empty array, not null.
        return readings != null ? readings.toArray(new Double[0]) : null;
    }

    public void setPolyline(Double[] values) {
        // A null array clears the stored list, so a later getPolyline returns null rather than an
        // empty array.
        if (values == null) {
            readings = null;
            return;
        }
        // Values are copied in order, so pairs stay together: {31.2, 121.5, 31.3, 121.6} is stored
        // as four entries and read back as the same four.
        RealmList<Double> list = new RealmList<>();
        for (Double value : values) {
            list.add(value);
        }
        readings = list;
    }

    /**
     * createdTime has no setter and is only set through the constructor.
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

    public Long getDeletedTime() {
        return ownerId;
    }

    public void setDeletedTime(Long ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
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
}
