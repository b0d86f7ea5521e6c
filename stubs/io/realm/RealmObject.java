package io.realm;

/**
 * Stand-in for Realm's {@code RealmObject}: base of the stored model classes. An object is
 * unmanaged until {@link Realm#copyToRealm} stores a copy of it; the copy is managed, and stops
 * being valid once deleted.
 */
public abstract class RealmObject {

    /** The realm that stores this object; null while unmanaged. */
    transient Realm realm;

    transient boolean deleted;

    public final boolean isManaged() {
        return realm != null;
    }

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public final boolean isValid() {
        // Realm also treats a managed object as invalid once its Realm is closed; this stub does
        // not check that.
        return realm == null || !deleted;
    }

    public final Realm getRealm() {
        return realm;
    }

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (deleted) {
            throw new IllegalStateException("Object is no longer valid to operate on.");
        }
        realm.store.delete(this);
    }
}
