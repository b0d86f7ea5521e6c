package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a drawing laid on the map (DrawingItem reads it): groupId holds the user id,
 * ownerId the group id, sourceId the parent id, latitude/longitude, altitude/accuracy and
 * speed/bearing the top-left, top-right and bottom-left corners, version the deleted time and
 * active whether it is displayed; kind is the picture, owner the author, target the group.
 */
public class Measurement extends RealmObject {

    @PrimaryKey
    private long id;
    @RealmField("userId")
    private Long groupId;
    private Long ownerId;
    private Long sourceId;
    private double latitude;
    private double longitude;
    private double altitude;
    private double accuracy;
    private double speed;
    private double bearing;
    @RealmField("createdTime")
    private long createdAt;
    @RealmField("updatedTime")
    private long updatedAt;
    private Long version;
    @RealmField("isDisplay")
    private boolean active;

    private Highlight kind;
    private Driver owner;
    private Book target;

    public Measurement() {
    }

    public Measurement(long id, Long groupId, Long ownerId, Long sourceId, double latitude, double longitude,
                       double altitude, double accuracy, double speed, double bearing, long createdAt,
                       long updatedAt, Long version, boolean active) {
        this.id = id;
        this.groupId = groupId;
        this.ownerId = ownerId;
        this.sourceId = sourceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.version = version;
        this.active = active;
    }

    public long getId() {
        return id;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId2(Long groupId) {
        this.groupId = groupId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId2(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId2(Long sourceId) {
        this.sourceId = sourceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude2(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude2(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude2(double altitude) {
        this.altitude = altitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy2(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed2(double speed) {
        this.speed = speed;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing2(double bearing) {
        this.bearing = bearing;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt2(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion2(Long version) {
        this.version = version;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive2(boolean active) {
        this.active = active;
    }

    public Highlight getKind() {
        return kind;
    }

    public void setKind2(Highlight kind) {
        this.kind = kind;
    }

    public Driver getOwner() {
        return owner;
    }

    public void setOwner2(Driver owner) {
        this.owner = owner;
    }

    public Book getTarget() {
        return target;
    }

    public void setTarget2(Book target) {
        this.target = target;
    }
}
