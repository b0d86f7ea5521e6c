/*
 * Stores one user row in Realm and reads it through accessors named for the user's meaning rather
 * than for the fields, so callers never reach the fields directly. The row is keyed by localId,
 * kept in the column "id", and has one link to a Highlight as its picture. Other records attach
 * from their own side. Setting the owner link on a Trip, Leg, Measurement or Vehicle, or the
 * progress link on an Annotation, makes that record appear in the matching result set here.
 * Changing a managed instance needs an open write transaction.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a user (UserItem reads it): firstName holds the username, lastName the full
 * name, phone the gender, email the birthday, address the locale and company the avatar picture;
 * the Long fields are sync watermarks. The result sets are the records that link to this user.
 */
public class Driver extends RealmObject {

    /**
     * Realm keeps this value unique across Driver rows. There is no setter because the key of a
     * managed object can't change.
     */
    @PrimaryKey
    @RealmField("id")
    private long localId;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String address;
    private long createdAt;
    private long updatedAt;
    /**
     * Stored under the column isSearched, while the Java field drops the prefix.
     */
    @RealmField("isSearched")
    private boolean searched;
    /**
     * Boxed Long lets these four columns hold null, unlike the primitive createdAt and updatedAt,
     * which always hold a number and are 0 when never set.
     */
    private Long rating;
    private Long ownerId;
    private Long age;
    private Long score;

    /**
     * Single link to a Highlight, where null means no picture. The full constructor doesn't set
     * it, so setPicture must be called on its own.
     */
    private Highlight company;

    /**
     * Realm builds this set from Annotation's progress field and replaces the null initialiser on
     * managed objects. On an instance made with a constructor and not yet stored, it stays null.
     */
    @LinkingObjects("progress")
    private final RealmResults<Annotation> invoices = null;
    /**
     * Filled from Measurement.owner, the field behind Measurement.setAuthor, so a drawing shows up
     * here once its author is set to this user.
     */
    @LinkingObjects("owner")
    private final RealmResults<Measurement> coupons = null;
    /**
     * Filled from Trip.owner and Leg.owner respectively; getPoints and getPosts return these two
     * sets.
     */
    @LinkingObjects("owner")
    private final RealmResults<Trip> trips = null;
    @LinkingObjects("owner")
    private final RealmResults<Leg> legs = null;
    /**
     * Filled from the owner field of Vehicle and returned by getRoutes.
     */
    @LinkingObjects("owner")
    private final RealmResults<Vehicle> vehicles = null;

    /**
     * Realm needs this no-argument constructor to create managed instances when it reads rows.
     */
    public Driver() {
    }

    /**
     * Builds an unmanaged object that holds the values until it is copied into a Realm. The
     * picture link and all backlink sets are left null.
     */
    public Driver(long localId, String firstName, String lastName, String phone, String email, String address,
                  long createdAt, long updatedAt, boolean searched, Long rating, Long ownerId, Long age, Long score) {
        this.localId = localId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.searched = searched;
        this.rating = rating;
        this.ownerId = ownerId;
        this.age = age;
        this.score = score;
    }

    public long getLocalId() {
        return localId;
    }

    public String getUsername() {
        return firstName;
    }

    public void setUsername(String firstName) {
        this.firstName = firstName;
    }

    public String getFullName() {
        return lastName;
    }

    public void setFullName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return phone;
    }

    public void setGender(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        return email;
    }

    public void setBirthday(String email) {
        this.email = email;
    }

    public String getLocale() {
        return address;
    }

    public void setLocale(String address) {
        this.address = address;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isSearched() {
        return searched;
    }

    public void setSearched(boolean searched) {
        this.searched = searched;
    }

    /**
     * May return null, so unboxing the result into a long without a check throws
     * NullPointerException; the same holds for the other three Long getters.
     */
    public Long getPointsTime() {
        return rating;
    }

    public void setPointsTime(Long rating) {
        this.rating = rating;
    }

    public Long getRoutesTime() {
        return ownerId;
    }

    public void setRoutesTime(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getDrawingsTime() {
        return age;
    }

    public void setDrawingsTime(Long age) {
        this.age = age;
    }

    public Long getPostsTime() {
        return score;
    }

    public void setPostsTime(Long score) {
        this.score = score;
    }

    public Highlight getPicture() {
        return company;
    }

    public void setPicture(Highlight company) {
        this.company = company;
    }

    /**
     * Returns the backlink set, which is live on a managed user and so reflects later writes
     * without a new query. It is null on an unmanaged one.
     */
    public RealmResults<Annotation> getMemberships() {
        return invoices;
    }

    public RealmResults<Measurement> getDrawings() {
        return coupons;
    }

    public RealmResults<Trip> getPoints() {
        return trips;
    }

    public RealmResults<Leg> getPosts() {
        return legs;
    }

    public RealmResults<Vehicle> getRoutes() {
        return vehicles;
    }
}
