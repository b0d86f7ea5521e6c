package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's {@code RealmList}: the list type of a model's to-many field. It is copied
 * with its owner when the owner is stored.
 */
public class RealmList<E> extends ArrayList<E> {

    /**
     * A plain ArrayList, unlike Realm's.
     */
    public RealmList() {
    }
}
