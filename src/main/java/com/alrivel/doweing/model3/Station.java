/*
 * Stores the environment row, keyed by localId in the column id, with a link to its owner Driver.
 * Groups and categories attach from their own side: Book's settings field fills one result set and
 * Group's owner field fills the other.
 */
package com.alrivel.doweing.model3;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

/**
 * Realm model for the single social environment (SocialEnvironment reads it, id 0): owner is the
 * signed-in user; the result sets are the groups and the categories that link to it.
 */
public class Station extends RealmObject {

    @PrimaryKey
    @RealmField("id")
    private long localId;

    private Driver owner;

    /**
     * Realm fills both sets on managed objects only; they stay null on an instance made with a
     * constructor.
     */
    @LinkingObjects("settings")
    private final RealmResults<Book> locations = null;
    @LinkingObjects("owner")
    private final RealmResults<Group> tickets = null;

    public Station() {
    }

    public Station(long localId) {
        this.localId = localId;
    }

    public long getLocalId() {
        return localId;
    }

    public Driver getOwner() {
        return owner;
    }

    public void setOwner(Driver owner) {
        this.owner = owner;
    }

    public RealmResults<Book> getGroups() {
        return locations;
    }

    public RealmResults<Group> getCategories() {
        return tickets;
    }
}
