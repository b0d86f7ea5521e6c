package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for a user (UserItem reads it): firstName holds the username, lastName the full
 * name, phone the gender, email the birthday, address the locale, company the avatar picture and
 * active whether the user came from a search; the Long fields are sync watermarks. The result sets
 * are the records that link to this user.
 */
public class Driver extends RealmObject {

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
    @RealmField("isSearched")
    private boolean active;
    private Long rating;
    private Long ownerId;
    private Long age;
    private Long score;

    private Highlight company;

    @LinkingObjects("progress")
    private final RealmResults<Annotation> invoices = null;
    @LinkingObjects("owner")
    private final RealmResults<Measurement> coupons = null;
    @LinkingObjects("owner")
    private final RealmResults<Trip> trips = null;
    @LinkingObjects("owner")
    private final RealmResults<Leg> legs = null;
    @LinkingObjects("owner")
    private final RealmResults<Vehicle> vehicles = null;

    public Driver() {
    }

    public Driver(long localId, String firstName, String lastName, String phone, String email, String address,
                  long createdAt, long updatedAt, boolean active, Long rating, Long ownerId, Long age, Long score) {
        this.localId = localId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.active = active;
        this.rating = rating;
        this.ownerId = ownerId;
        this.age = age;
        this.score = score;
    }

    public long getLocalId() {
        return localId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getAge() {
        return age;
    }

    public void setAge(Long age) {
        this.age = age;
    }

    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public Highlight getCompany() {
        return company;
    }

    public void setCompany(Highlight company) {
        this.company = company;
    }

    public RealmResults<Annotation> getInvoices() {
        return invoices;
    }

    public RealmResults<Measurement> getCoupons() {
        return coupons;
    }

    public RealmResults<Trip> getTrips() {
        return trips;
    }

    public RealmResults<Leg> getLegs() {
        return legs;
    }

    public RealmResults<Vehicle> getVehicles() {
        return vehicles;
    }
}
