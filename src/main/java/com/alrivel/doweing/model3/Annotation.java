package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a group membership (GroupUserInfo reads it): note holds the role, and positionX,
 * positionY and scale the member's latitude, longitude and speed, boxed so null means no location.
 */
public class Annotation extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private String id;
    private String note;
    private boolean pinned;
    private Double positionX;
    private Double positionY;
    private Float scale;

    @RealmField("parentGroup")
    private Book book;
    @RealmField("parentUser")
    private Driver progress;

    /**
     * Realm needs this public no-argument constructor.
     */
    public Annotation() {
    }

    /**
     * The group and user links are not set here. They stay null until setGroup or setUser is
     * called.
     */
    public Annotation(String id, String note, boolean pinned, Double positionX, Double positionY, Float scale) {
        this.id = id;
        this.note = note;
        this.pinned = pinned;
        this.positionX = positionX;
        this.positionY = positionY;
        this.scale = scale;
    }

    /**
     * The id has no setter, so it is fixed at construction.
     */
    public String getId() {
        return id;
    }

    public String getRole() {
        return note;
    }

    public void setRole(String note) {
        this.note = note;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public Double getLatitude() {
        return positionX;
    }

    public void setLatitude(Double positionX) {
        this.positionX = positionX;
    }

    public Double getLongitude() {
        return positionY;
    }

    public void setLongitude(Double positionY) {
        this.positionY = positionY;
    }

    public Float getSpeed() {
        return scale;
    }

    public void setSpeed(Float scale) {
        this.scale = scale;
    }

    public Book getGroup() {
        return book;
    }

    public void setGroup(Book book) {
        this.book = book;
    }

    public Driver getUser() {
        return progress;
    }

    public void setUser(Driver progress) {
        this.progress = progress;
    }
}
