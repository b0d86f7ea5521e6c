package com.alrivel.doweing.model3;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a route (PullRouteModel reads it): createdAt holds the user id, updatedAt the
 * group id, deletedAt the parent id, plate the title, model the description, seats the tracking
 * duration, name the colour, readings the polyline as lat, lng pairs, maxLoad/odometer/ownerId
 * the created, updated and deleted times and active whether it is displayed; owner is the author,
 * origin the group.
 */
public class Vehicle extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long localId;
    @RealmField("userId")
    private long createdAt;
    private long updatedAt;
    private Long deletedAt;
    @RealmField("title")
    private String plate;
    @RealmField("description")
    private String model;
    private Integer seats;
    private String name;
    private RealmList<Double> readings;
    @RealmField("createdTime")
    private long maxLoad;
    @RealmField("updatedTime")
    private long odometer;
    private Long ownerId;
    @RealmField("isDisplay")
    private boolean active;

    private Driver owner;
    private Book origin;

    public Vehicle() {
    }

    public Vehicle(long localId, long createdAt, long updatedAt, Long deletedAt, String plate, String model,
                   Integer seats, String name, Double[] readings, long maxLoad, long odometer, Long ownerId,
                   boolean active) {
        this.localId = localId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.plate = plate;
        this.model = model;
        this.seats = seats;
        this.name = name;
        setReadings(readings);
        this.maxLoad = maxLoad;
        this.odometer = odometer;
        this.ownerId = ownerId;
        this.active = active;
    }

    public long getLocalId() {
        return localId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt2(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt2(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt2(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate2(String plate) {
        this.plate = plate;
    }

    public String getModel() {
        return model;
    }

    public void setModel2(String model) {
        this.model = model;
    }

    public Integer getSeats() {
        return seats;
    }

    public void setSeats2(Integer seats) {
        this.seats = seats;
    }

    public String getName() {
        return name;
    }

    public void setName2(String name) {
        this.name = name;
    }

    /** The polyline as an array; null when none is stored. */
    public Double[] getReadingsArray() {
        return readings != null ? readings.toArray(new Double[0]) : null;
    }

    public void setReadings(Double[] values) {
        if (values == null) {
            readings = null;
            return;
        }
        RealmList<Double> list = new RealmList<>();
        for (Double value : values) {
            list.add(value);
        }
        readings = list;
    }

    public long getMaxLoad() {
        return maxLoad;
    }

    public long getOdometer() {
        return odometer;
    }

    public void setOdometer2(long odometer) {
        this.odometer = odometer;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId2(Long ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive2(boolean active) {
        this.active = active;
    }

    public Driver getOwner() {
        return owner;
    }

    public void setOwner2(Driver owner) {
        this.owner = owner;
    }

    public Book getOrigin() {
        return origin;
    }

    public void setOrigin2(Book origin) {
        this.origin = origin;
    }
}
