package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a post (Post reads it): startDate holds the user id, endDate the group id, name
 * the title, note the body, label the file base url, durationMs/waitMs/tagId the created, updated
 * and deleted times, vehicleId the latest comment time and carrier the picture; owner is the
 * author, origin the group, stops the comments on the post.
 */
public class Leg extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long localId;
    @RealmField("userId")
    private long startDate;
    @RealmField("groupId")
    private long endDate;
    @RealmField("title")
    private String name;
    private String note;
    private String label;
    @RealmField("createdTime")
    private long durationMs;
    @RealmField("updatedTime")
    private long waitMs;
    private Long tagId;
    private Long vehicleId;

    private Highlight carrier;
    @RealmField("parentUser")
    private Driver owner;
    @RealmField("parentGroup")
    private Book origin;

    @LinkingObjects("type")
    private final RealmResults<Profile2> stops = null;

    public Leg() {
    }

    public Leg(long localId, long startDate, long endDate, String name, String note, String label, long durationMs,
               long waitMs, Long tagId, Long vehicleId) {
        this.localId = localId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.name = name;
        this.note = note;
        this.label = label;
        this.durationMs = durationMs;
        this.waitMs = waitMs;
        this.tagId = tagId;
        this.vehicleId = vehicleId;
    }

    public long getLocalId() {
        return localId;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate2(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate2(long endDate) {
        this.endDate = endDate;
    }

    public String getName() {
        return name;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote2(String note) {
        this.note = note;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel2(String label) {
        this.label = label;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getWaitMs() {
        return waitMs;
    }

    public void setWaitMs2(long waitMs) {
        this.waitMs = waitMs;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId2(Long tagId) {
        this.tagId = tagId;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId2(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public Highlight getCarrier() {
        return carrier;
    }

    public void setCarrier2(Highlight carrier) {
        this.carrier = carrier;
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

    public RealmResults<Profile2> getStops() {
        return stops;
    }
}
