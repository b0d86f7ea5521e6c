/*
 * Stores one category row keyed by id, linked to its Station owner, and gathers the Book objects
 * filed under it through their theme link. Setting owner makes the category appear in
 * Station.getCategories.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a group category (AudioCategory reads it): label holds the emoji, description
 * the title; owner is the environment, items the groups filed under the category.
 */
public class Group extends RealmObject {

    /**
     * Primary key with no setter, so the value comes only from the constructor and stays unique
     * across rows.
     */
    @PrimaryKey
    private long id;
    private String label;
    private String description;
    /**
     * createdAt has no setter, so its value is fixed once the object is constructed.
     */
    private long createdAt;
    private long updatedAt;

    private Station owner;

    /**
     * Realm fills this from Book's theme field on managed categories; it stays null on an
     * unmanaged instance.
     */
    @LinkingObjects("theme")
    private final RealmResults<Book> items = null;

    public Group() {
    }

    public Group(long id, String label, String description, long createdAt, long updatedAt) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public long getId() {
        return id;
    }

    public String getEmoji() {
        return label;
    }

    public void setEmoji(String label) {
        this.label = label;
    }

    public String getTitle() {
        return description;
    }

    public void setTitle(String description) {
        this.description = description;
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

    public Station getOwner() {
        return owner;
    }

    public void setOwner(Station owner) {
        this.owner = owner;
    }

    public RealmResults<Book> getGroups() {
        return items;
    }
}
