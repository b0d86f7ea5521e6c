/*
 * Keeps a single in-process wrapper around the Station record with id 0, creating that record on
 * first use, and merges paged server lists of categories and groups into local Realm data.
 * getInstance builds the instance lazily under a class lock, and bind copies the station's local
 * id and owner id into fields. The three merge methods share one pattern. When a page holds the
 * full set, local entries are indexed by id; each server item then updates a matching entry or
 * creates one, and the local entries left unmatched are detached. Accessors for the current user
 * return null whenever no Firebase user is signed in.
 */
package com.alrivel.doweing.model2;

import android.util.LongSparseArray;

import app.api.model.Category;
import app.api.model.PagedList;
import com.alrivel.doweing.query.ContentQuery;
import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Driver;
import com.alrivel.doweing.model3.Station;
import com.google.firebase.auth.FirebaseAuth;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Singleton wrapper around the locally stored social environment record.
 */
public class SocialEnvironment extends RealmObjectHolder<Station> {

    /**
     * Set by bind; toString reports it.
     */
    private long environmentId;

    /**
     * Set by bind; null when the station has no owner, and the value updateOwner compares against.
     */
    private Long ownerId;

    /**
     * Taken once at construction; sign-in state is checked on each call to getEnvironment and
     * getOwnerId, not cached.
     */
    private FirebaseAuth auth = FirebaseAuth.getInstance();

    private SocialEnvironment(Station environment) {
        super(Station.class, "id", environment.getLocalId(), environment);
    }

    private static SocialEnvironment instance;

    /**
     * Only a call that finds instance null creates it; later calls return the same object.
     */
    public static SocialEnvironment getInstance() {
        synchronized (SocialEnvironment.class) {
            if (instance == null) {
                createInstance();
            }
        }
        return instance;
    }

    /**
     * Finds or creates the Station with id 0, then either refreshes the existing wrapper or builds
     * the first one, so references callers already hold keep pointing at the live wrapper.
     */
    static void createInstance() {
        Realm realm = RealmObserver.getRealm();
        RealmQuery<Station> query = realm.where(Station.class);
        query.equalTo("id", 0L);
        Station station = query.findFirst();
        if (station == null) {
            Station newObj = new Station(0L);
            // Realm forbids nested transactions, so inside a caller's transaction the copy joins
            // it and commits with it; otherwise a short transaction of its own is opened and
            // committed.
            if (realm.isInTransaction()) {
                station = realm.copyToRealmOrUpdate(newObj);
            } else {
                realm.beginTransaction();
                station = realm.copyToRealmOrUpdate(newObj);
                realm.commitTransaction();
            }
        }
        if (instance != null) {
            instance.refresh();
        } else {
            instance = new SocialEnvironment(station);
        }
    }

    /**
     * Returns all groups whose status is set, filtered by query for the current user; that user is
     * null when nobody is signed in.
     */
    ArrayList<Group> findGroups(ContentQuery query) {
        SocialEnvironment environment = getInstance();
        UserItem user = environment.getEnvironment();
        RealmQuery<Book> groups = getRealmObject().getRealm().where(Book.class);
        groups.notEqualTo("status", (String) null);
        return Group.queryGroups(groups.findAll(), query, user);
    }

    @Override
    void bind(Station environment, Object[] objects) {
        environmentId = environment.getLocalId();
        Driver owner = environment.getOwner();
        ownerId = owner == null ? null : owner.getLocalId();
    }

    /**
     * Returns true and queues a write when the user's id differs from the cached ownerId; a null
     * user clears the owner. Example: ownerId 7 and a user with id 7 returns false and queues
     * nothing.
     */
    boolean updateOwner(final UserItem user) {
        Long userId = user == null ? null : user.getUserId();
        boolean changed;
        // The assignment inside the condition both stores and tests the comparison.
        if (changed = !Objects.equals(ownerId, userId)) {
            addTransactionTask(new RealmTransaction<Station>() {
                @Override
                public void execute(Realm realm, Station station) {
                    // The owner is re-queried in the transaction's realm rather than taken from
                    // the UserItem as is.
                    Driver owner2 = user == null ? null : user.queryRealmObject(realm);
                    station.setOwner(owner2);
                }
            });
        }
        return changed;
    }

    /**
     * Merges a page of server categories into the station's categories and returns whether any was
     * created, updated or detached.
     */
    boolean mergeDrawings(PagedList<Category> socialCategories) {
        boolean changed = false;
        if (socialCategories != null) {
            // Local entries missing from the page are only detached when the page holds the full set.
            boolean allSynced = socialCategories.total == socialCategories.count;
            // Stays empty for a partial page, e.g. total 12 with count 5, so the final detach loop
            // does nothing; with total 5 and count 5 every local category is indexed.
            LongSparseArray<AudioCategory> recyclerIn = new LongSparseArray<>();
            if (allSynced) {
                RealmResults<com.alrivel.doweing.model3.Group> realmCategories = getRealmObject().getCategories();
                if (realmCategories != null) {
                    for (com.alrivel.doweing.model3.Group realmCategory : realmCategories) {
                        AudioCategory audioCategory = AudioCategory.wrap(realmCategory);
                        recyclerIn.put(audioCategory.getId(), audioCategory);
                    }
                }
            }

            int changeFlags = 0;

            for (Category socialCategory : socialCategories.items) {
                int index = recyclerIn.indexOfKey(socialCategory.id);
                AudioCategory category;
                // Removing each matched entry leaves only local categories the server no longer
                // lists; ids missing from the index are looked up directly, which covers partial
                // pages.
                if (index >= 0) {
                    category = recyclerIn.valueAt(index);
                    recyclerIn.removeAt(index);
                } else {
                    category = AudioCategory.findById(socialCategory.id);
                }
                int changeFlag = category != null ?
                        (category.updateFrom(socialCategory, this) ? 1 : 0) :
                        (AudioCategory.fromSocialCategory(socialCategory, this) != null ? 1 : 0);
                // Each flag is 0 or 1, so bit 0 ends up set if anything changed: an updated item,
                // an unchanged one and a detached leftover give 1|0|1, so changed is true.
                changeFlags |= changeFlag;
            }

            for (int i = 0; i < recyclerIn.size(); i++) {
                // Unmatched categories are detached by clearing their parent, not deleted.
                changeFlags |= recyclerIn.valueAt(i).updateParent(null) ? 1 : 0;
            }

            changed = (changeFlags & 1) != 0;
        }
        return changed;
    }

    /**
     * Same merge as mergeDrawings, over all groups with a non-null status; unmatched local groups
     * have their code cleared instead of being deleted.
     */
    boolean mergeGroupsByStatus(PagedList<app.api.model.Group> socialGroups) {
        boolean changed = false;
        if (socialGroups != null) {
            boolean allSynced = socialGroups.total == socialGroups.count;
            LongSparseArray<Group> recyclerIn = new LongSparseArray<>();
            if (allSynced) {
                RealmQuery<Book> query = getRealmObject().getRealm().where(Book.class);
                query.notEqualTo("status", (String) null);
                RealmResults<Book> groups = query.findAll();
                if (groups != null) {
                    for (Book group : groups) {
                        Group control = Group.fromRealm(group, null);
                        recyclerIn.put(control.getId(), control);
                    }
                }
            }

            int changeFlags = 0;

            for (app.api.model.Group socialGroup : socialGroups.items) {
                int index = recyclerIn.indexOfKey(socialGroup.id);
                Group control;
                if (index >= 0) {
                    control = recyclerIn.valueAt(index);
                    recyclerIn.removeAt(index);
                } else {
                    control = Group.findById(socialGroup.id, null);
                }
                int changeFlag = control != null ?
                        (control.syncFrom(socialGroup, null, null, null, false, true) ? 1 : 0) :
                        (Group.createFromSocial(socialGroup, null, null, null, false, true) != null ? 1 : 0);
                changeFlags |= changeFlag;
            }

            for (int i = 0; i < recyclerIn.size(); i++) {
                changeFlags |= recyclerIn.valueAt(i).setCode(null) ? 1 : 0;
            }

            changed = (changeFlags & 1) != 0;
        }
        return changed;
    }

    /**
     * Unlike findGroups, reads the station's own group list instead of every group with a status.
     */
    ArrayList<Group> loadGroups(ContentQuery query) {
        SocialEnvironment environment = getInstance();
        UserItem user = environment.getEnvironment();
        RealmResults<Book> groups = getRealmObject().getGroups();
        return Group.queryGroups(groups, query, user);
    }

    /**
     * Merges server groups into the station's group list, passing this as the environment argument
     * when syncing or creating; unmatched local groups get their environment set to null.
     */
    boolean mergeGroups(PagedList<app.api.model.Group> socialGroups) {
        boolean changed = false;
        if (socialGroups != null) {
            boolean allSynced = socialGroups.total == socialGroups.count;
            LongSparseArray<Group> recyclerIn = new LongSparseArray<>();
            if (allSynced) {
                RealmResults<Book> groups = getRealmObject().getGroups();
                if (groups != null) {
                    for (Book realmGroup : groups) {
                        Group group = Group.fromRealm(realmGroup, null);
                        recyclerIn.put(group.getId(), group);
                    }
                }
            }

            int changeFlags = 0;

            for (app.api.model.Group socialGroup : socialGroups.items) {
                int index = recyclerIn.indexOfKey(socialGroup.id);
                Group control;
                if (index >= 0) {
                    control = recyclerIn.valueAt(index);
                    recyclerIn.removeAt(index);
                } else {
                    control = Group.findById(socialGroup.id, null);
                }

                int changeFlag = control != null ?
                        (control.syncFrom(socialGroup, null, this, null, false, false) ? 1 : 0) :
                        (Group.createFromSocial(socialGroup, null, this, null, false, false) != null ? 1 : 0);
                changeFlags |= changeFlag;
            }

            for (int i = 0; i < recyclerIn.size(); i++) {
                changeFlags |= recyclerIn.valueAt(i).updateSocialEnvironment(null) ? 1 : 0;
            }

            changed = (changeFlags & 1) != 0;
        }
        return changed;
    }

    /**
     * Wraps each stored category; returns an empty list, never null, when the station has none.
     */
    ArrayList<AudioCategory> getDrawings() {
        ArrayList<AudioCategory> categories = new ArrayList<>();

        RealmResults<com.alrivel.doweing.model3.Group> realmCategories = getRealmObject().getCategories();
        if (realmCategories == null) {
            return categories;
        }

        for (com.alrivel.doweing.model3.Group category : realmCategories) {
            categories.add(AudioCategory.wrap(category));
        }
        return categories;
    }

    public long getEnvironmentId() {
        return environmentId;
    }

    /**
     * Returns null while nobody is signed in, even if the station still stores an owner.
     */
    public UserItem getEnvironment() {
        com.google.firebase.auth.FirebaseUser firebaseUser = auth.getCurrentUser();
        if (firebaseUser == null) {
            return null;
        }

        Driver owner = getRealmObject().getOwner();

        return owner != null ? UserItem.create(owner, null) : null;
    }

    public Long getOwnerId() {
        if (auth.getCurrentUser() == null) {
            return null;
        }
        return ownerId;
    }

    /**
     * Collects every Driver flagged isSearched, whatever the owner or sign-in state.
     */
    ArrayList<UserItem> getSearchedEnvironments() {
        ArrayList<UserItem> searchedEnvironments = new ArrayList<>();
        RealmQuery<Driver> query = getRealmObject().getRealm().where(Driver.class);
        query.equalTo("isSearched", true);
        RealmResults<Driver> environments = query.findAll();
        if (environments == null) {
            return searchedEnvironments;
        }

        for (Driver ds : environments) {
            searchedEnvironments.add(UserItem.create(ds, null));
        }
        return searchedEnvironments;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the formatted digits the same whatever the device locale.
        return String.format(Locale.ENGLISH, "socialEnvironment[id: %d]", getEnvironmentId());
    }
}
