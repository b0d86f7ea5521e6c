/*
 * Stores one video file row whose primary key is the String baseCode, not the numeric localId, and
 * links it to the Trip it belongs to. Setting that link through setPoint makes the video appear in
 * Trip.getVideos, which backlinks through the trip field. The serial field repeats the point id as
 * a plain column beside the link, and nothing here keeps the two equal.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a video file (VideoItem reads it): serial holds the point id, customerName the
 * file name, totalCents the deleted time and quantity the category id (stored under those names);
 * trip is the point the video belongs to.
 */
public class Receipt extends RealmObject {

    /**
     * Stored in the column id but not the key, so two rows may share the same value; Realm
     * enforces uniqueness on baseCode only.
     */
    @RealmField("id")
    private long localId;
    private Long serial;
    private String customerName;
    @RealmField("url")
    private String url;
    private long createdAt;
    private long updatedAt;
    private Long totalCents;
    /**
     * Primary key: Realm keeps baseCode unique across rows. There is no setter because a managed
     * object's key can't change.
     */
    @PrimaryKey
    @RealmField("baseCode")
    private String baseCode;
    @RealmField("localPath")
    private String localPath;
    /**
     * Boxed Integer, so the category id may be null, and unboxing it without a check throws
     * NullPointerException.
     */
    private Integer quantity;
    /**
     * reference and rate are set only by the constructor; no setter writes them afterwards.
     */
    private String reference;
    private Double rate;

    private Trip trip;

    public Receipt() {
    }

    /**
     * Builds an unmanaged video. baseCode must be given here, since it can't be set later, and the
     * point link stays null.
     */
    public Receipt(long localId, Long serial, String customerName, String url, long createdAt,
                   long updatedAt, Long totalCents, String baseCode, String localPath, Integer quantity,
                   String reference, Double rate) {
        this.localId = localId;
        this.serial = serial;
        this.customerName = customerName;
        this.url = url;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.totalCents = totalCents;
        this.baseCode = baseCode;
        this.localPath = localPath;
        this.quantity = quantity;
        this.reference = reference;
        this.rate = rate;
    }

    public long getLocalId() {
        return localId;
    }

    public Long getPointId() {
        return serial;
    }

    public void setPointId(Long serial) {
        this.serial = serial;
    }

    public String getFileName() {
        return customerName;
    }

    public void setFileName(String customerName) {
        this.customerName = customerName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
        return totalCents;
    }

    public void setDeletedTime(Long totalCents) {
        this.totalCents = totalCents;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Integer getCategoryId() {
        return quantity;
    }

    public void setCategoryId(Integer quantity) {
        this.quantity = quantity;
    }

    public String getReference() {
        return reference;
    }

    public Double getRate() {
        return rate;
    }

    public Trip getPoint() {
        return trip;
    }

    public void setPoint(Trip trip) {
        this.trip = trip;
    }
}
