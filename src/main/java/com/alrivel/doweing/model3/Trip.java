package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a point on the map (PointModel reads it). The getter names do not follow the
 * point's fields: startDate holds the user id, endDate the group id, createdAt the parent id,
 * title the type, note the title, code the description, label the emoji, distance and cost the
 * latitude and longitude, status the params, durationMs/waitMs/tagId the created, updated and
 * deleted times, and vehicleId/countryId/regionId/accountId the sync times of the child lists.
 */
public class Trip extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long localId;
    @RealmField("userId")
    private long startDate;
    @RealmField("groupId")
    private long endDate;
    @RealmField("parentId")
    private Long createdAt;
    @RealmField("type")
    private String title;
    @RealmField("title")
    private String note;
    @RealmField("description")
    private String code;
    @RealmField("emoji")
    private String label;
    @RealmField("lat")
    private double distance;
    @RealmField("lng")
    private double cost;
    @RealmField("params")
    private String status;
    @RealmField("createdTime")
    private long durationMs;
    @RealmField("updatedTime")
    private long waitMs;
    @RealmField("deletedTime")
    private Long tagId;
    private Long vehicleId;
    private Long countryId;
    private Long regionId;
    private Long accountId;

    @RealmField("parentUser")
    private Driver owner;
    @RealmField("parentGroup")
    private Book origin;

    @LinkingObjects("chapter")
    private final RealmResults<Highlight> legsList = null;
    @LinkingObjects("owner")
    private final RealmResults<Session> routes = null;
    @LinkingObjects("trip")
    private final RealmResults<Receipt> receipts = null;
    @LinkingObjects("owner")
    private final RealmResults<Profile2> stops = null;

    public Trip() {
    }

    public Trip(long localId, long startDate, long endDate, Long createdAt, String title, String note, String code,
                String label, double distance, double cost, String status, long durationMs, long waitMs, Long tagId,
                Long vehicleId, Long countryId, Long regionId, Long accountId) {
        this.localId = localId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.createdAt = createdAt;
        this.title = title;
        this.note = note;
        this.code = code;
        this.label = label;
        this.distance = distance;
        this.cost = cost;
        this.status = status;
        this.durationMs = durationMs;
        this.waitMs = waitMs;
        this.tagId = tagId;
        this.vehicleId = vehicleId;
        this.countryId = countryId;
        this.regionId = regionId;
        this.accountId = accountId;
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

    public void setGroupId(long endDate) {
        this.endDate = endDate;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt2(Long createdAt) {
        this.createdAt = createdAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle2(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote2(String note) {
        this.note = note;
    }

    public String getCode() {
        return code;
    }

    public void setCode2(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel2(String label) {
        this.label = label;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance2(double distance) {
        this.distance = distance;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus2(String status) {
        this.status = status;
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

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId2(Long countryId) {
        this.countryId = countryId;
    }

    public Long getRegionId() {
        return regionId;
    }

    public void setRegionId2(Long regionId) {
        this.regionId = regionId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId2(Long accountId) {
        this.accountId = accountId;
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

    public RealmResults<Highlight> getLegsList() {
        return legsList;
    }

    public RealmResults<Session> getRoutes() {
        return routes;
    }

    public RealmResults<Receipt> getReceipts() {
        return receipts;
    }

    public RealmResults<Profile2> getStops() {
        return stops;
    }
}
