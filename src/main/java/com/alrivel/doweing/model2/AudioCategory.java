/*
 * Wraps a stored Group record as a category and keeps it in step with a Category from the social
 * API. findById and wrap build wrappers around stored records, while fromSocialCategory builds a
 * new record and passes it through updateFrom. bind copies record fields into plain fields. The
 * update methods compare incoming values with those fields, add one transaction task per
 * difference and report whether anything differed. updatePoints reconciles the category's child
 * points, and updateParent re-links its owning Station.
 */
package com.alrivel.doweing.model2;

import android.util.LongSparseArray;

import app.api.model.Category;
import app.api.model.PagedList;

import com.alrivel.doweing.model3.Book;
import com.alrivel.doweing.model3.Station;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Locale;
import java.util.Objects;

public class AudioCategory extends RealmObjectHolder<com.alrivel.doweing.model3.Group> {
    private long pointId;
    /**
     * title holds the record's emoji and description its title, as bind maps them, and getTitle
     * and getDescription return them under these names.
     */
    private String title, description;
    /**
     * Filled from the record's updatedAt in bind and compared with the API's updatedAt in
     * updateFrom.
     */
    private long socialEnvironmentId;
    /**
     * Local id of the owning Station, or null when the record has no owner; getSocialEnvironmentId
     * returns this value.
     */
    private Long parentId;

    /**
     * Returns null when no Group has the id; findFirst takes the first match if several do.
     */
    static AudioCategory findById(long pointId) {
        AudioCategory category = null;

        RealmQuery<com.alrivel.doweing.model3.Group> query =
                RealmObserver.getRealm().where(com.alrivel.doweing.model3.Group.class);
        query.equalTo("id", pointId);
        com.alrivel.doweing.model3.Group realmCategory = query.findFirst();
        if (realmCategory != null) category = wrap(realmCategory);

        return category;
    }

    static AudioCategory wrap(com.alrivel.doweing.model3.Group realmCategory) {
        return new AudioCategory(realmCategory);
    }

    /**
     * Both arguments are required, because updateFrom rejects nulls as well. The parent link and
     * the child points are set by updateFrom in the same way as for an existing category.
     */
    static AudioCategory fromSocialCategory(Category socialCategory, SocialEnvironment parentSocialEnvironment) {
        if (socialCategory == null) throw new IllegalArgumentException("socialCategory == null");
        if (parentSocialEnvironment == null) {
            throw new IllegalArgumentException("parentSocialEnvironment == null");
        }

        com.alrivel.doweing.model3.Group realmCategory = new com.alrivel.doweing.model3.Group(
                socialCategory.id, socialCategory.emoji, socialCategory.title,
                socialCategory.createdAt, socialCategory.updatedAt
        );

        AudioCategory category = wrap(realmCategory);
        category.updateFrom(socialCategory, parentSocialEnvironment);

        return category;
    }

    @Override
    void bind(com.alrivel.doweing.model3.Group realmCategory, Object[] args) {
        this.pointId = realmCategory.getId();
        this.title = realmCategory.getEmoji();
        this.description = realmCategory.getTitle();
        realmCategory.getCreatedAt();
        this.socialEnvironmentId = realmCategory.getUpdatedAt();
        this.parentId = (realmCategory.getOwner() != null) ? realmCategory.getOwner().getLocalId() : null;
    }

    AudioCategory(com.alrivel.doweing.model3.Group realmCategory) {
        super(com.alrivel.doweing.model3.Group.class, "id", realmCategory.getId(), realmCategory);
    }

    public Long getSocialEnvironmentId() {
        return parentId;
    }

    /**
     * Returns true only when the ids differ: a cached 7 and a new 9 add one task, while 7 and 7
     * add none. A null parent unlinks the owner.
     */
    boolean updateParent(final SocialEnvironment parentSocialEnvironment) {
        boolean changed = false;

        Long parentId = (parentSocialEnvironment != null) ? parentSocialEnvironment.getEnvironmentId() : null;

        if (!Objects.equals(this.parentId, parentId)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Group>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Group realmObject) {
                    Station realmSocialEnvironment = (parentSocialEnvironment != null) ?
                            parentSocialEnvironment.queryRealmObject(realm) : null;
                    realmObject.setOwner(realmSocialEnvironment);
                }
            });
        }

        return changed;
    }

    /**
     * The API's emoji goes to the record's emoji (cached as title), its title to the record's
     * title (cached as description), and updatedAt to updatedAt. Child points are reconciled
     * through updatePoints. The result is true if any step found a difference.
     */
    boolean updateFrom(Category socialCategory, SocialEnvironment parentSocialEnvironment) {
        if (socialCategory == null) throw new IllegalArgumentException("socialCategory == null");
        if (parentSocialEnvironment == null) {
            throw new IllegalArgumentException("parentSocialEnvironment == null");
        }

        boolean changed = false;

        final String title = socialCategory.emoji;
        if (!Objects.equals(this.title, title)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Group>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Group realmObject) {
                    realmObject.setEmoji(title);
                }
            });
        }

        final String description = socialCategory.title;
        if (!Objects.equals(this.description, description)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Group>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Group realmObject) {
                    realmObject.setTitle(description);
                }
            });
        }

        long socialEnvironmentId = socialCategory.updatedAt;
        if (!Objects.equals(this.socialEnvironmentId, socialEnvironmentId)) {
            changed = true;
            addTransactionTask(new RealmTransaction<com.alrivel.doweing.model3.Group>() {
                @Override
                public void execute(io.realm.Realm realm, com.alrivel.doweing.model3.Group realmObject) {
                    realmObject.setUpdatedAt(socialEnvironmentId);
                }
            });
        }

        changed |= updatePoints(socialCategory.groups);

        Long parentId = socialCategory.id;
        if (!Objects.equals(this.parentId, parentId)) {
            changed |= updateParent(parentSocialEnvironment);
        }

        return changed;
    }

    /**
     * A null list changes nothing and returns false.
     */
    boolean updatePoints(PagedList<app.api.model.Group> socialPoints) {
        boolean changed = false;

        if (socialPoints != null) {
            // Local points missing from the list count as gone only when the list is complete
            // (total equals count). For a partial page the map stays empty, so nothing is
            // detached.
            boolean includesAll = socialPoints.total == socialPoints.count;

            LongSparseArray<Group> existingPoints = new LongSparseArray<>();
            if (includesAll) {
                RealmResults<Book> realmPoints = getRealmObject().getGroups();
                if (realmPoints != null) {
                    Group wrapper;
                    for (Book realmPoint : realmPoints) {
                        wrapper = Group.fromRealm(realmPoint, null);
                        existingPoints.put(wrapper.getId(), wrapper);
                    }
                }
            }

            int index;
            Group point;
            // Worked case: local points 1, 2 and 3 and a complete list of 2, 3 and 4. Points 2 and
            // 3 come from the map and are synced. Point 4 is looked up by findById and then synced
            // or created. Point 1 stays in the map for the detach loop.
            for (app.api.model.Group socialPoint : socialPoints.items) {
                // indexOfKey gives a negative index for an absent id. Removing a matched entry
                // keeps it out of the leftover loop.
                index = existingPoints.indexOfKey(socialPoint.id);
                if (index >= 0) {
                    point = existingPoints.valueAt(index);
                    existingPoints.removeAt(index);
                } else {
                    point = Group.findById(socialPoint.id, null);
                }
                if (point != null) {
                    changed |= point.syncFrom(socialPoint, null, null, this, false, false);
                } else {
                    point = Group.createFromSocial(socialPoint, null, null, this, false, false);
                    // A creation counts as a change only when createFromSocial returned a point.
                    changed |= point != null;
                }
            }

            // Each leftover local point is detached with updateCategory(null), and its result is added to the
            // change flag.
            for (int i = 0; i < existingPoints.size(); ++i) {
                Group existingPoint = existingPoints.valueAt(i);
                changed |= existingPoint.updateCategory(null);
            }
        }

        return changed;
    }

    public long getId() {
        return pointId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // When the category has no owner, getSocialEnvironmentId is null, and %d then prints null.
        return String.format(Locale.ENGLISH,
                "category[id: %d, socialEnvironmentId: %d, title: %s]",
                getId(),
                getSocialEnvironmentId(),
                getDescription()
        );
    }
}
