package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a video file (VideoItem reads it): serial holds the point id, customerName the
 * file name, paymentMethod the remote url, createdAt the duration, totalCents the updated time,
 * currency the cache key ("baseCode"), memo the local path and quantity the category id; trip is
 * the point the video belongs to.
 */
public class Receipt extends RealmObject {

    @RealmField("id")
    private long localId;
    private Long serial;
    private String customerName;
    @RealmField("url")
    private String paymentMethod;
    private long createdAt;
    private long updatedAt;
    private Long totalCents;
    @PrimaryKey
    @RealmField("baseCode")
    private String currency;
    @RealmField("localPath")
    private String memo;
    private Integer quantity;
    private String reference;
    private Double rate;

    private Trip trip;

    public Receipt() {
    }

    public Receipt(long localId, Long serial, String customerName, String paymentMethod, long createdAt,
                   long updatedAt, Long totalCents, String currency, String memo, Integer quantity,
                   String reference, Double rate) {
        this.localId = localId;
        this.serial = serial;
        this.customerName = customerName;
        this.paymentMethod = paymentMethod;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.totalCents = totalCents;
        this.currency = currency;
        this.memo = memo;
        this.quantity = quantity;
        this.reference = reference;
        this.rate = rate;
    }

    public long getLocalId() {
        return localId;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial2(Long serial) {
        this.serial = serial;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName2(String customerName) {
        this.customerName = customerName;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod2(String paymentMethod) {
        this.paymentMethod = paymentMethod;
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

    public Long getTotalCents() {
        return totalCents;
    }

    public void setTotalCents2(Long totalCents) {
        this.totalCents = totalCents;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo2(String memo) {
        this.memo = memo;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity2(Integer quantity) {
        this.quantity = quantity;
    }

    public String getReference() {
        return reference;
    }

    public Double getRate() {
        return rate;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip2(Trip trip) {
        this.trip = trip;
    }
}
