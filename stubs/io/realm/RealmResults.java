package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Realm's {@code RealmResults}: the live outcome of a query or a backlink field; each
 * read evaluates it against the current store, and iterators walk a snapshot.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    /** Produces the current elements. */
    interface Source<E> {
        List<E> load();
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Source<E> source;

    RealmResults(Realm realm, Class<E> clazz, Source<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    List<E> snapshot() {
        return source.load();
    }

    @Override
    public E get(int index) {
        return snapshot().get(index);
    }

    @Override
    public int size() {
        // Reads never check whether the Realm is closed, while Realm's results throw
        // IllegalStateException there.
        return snapshot().size();
    }

    @Override
    public Iterator<E> iterator() {
        return snapshot().iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, this);
    }

    /** Deletes every element from the store; true if there was any. */
    public boolean deleteAllFromRealm() {
        List<E> items = snapshot();
        for (E item : items) {
            if (item.isValid()) {
                item.deleteFromRealm();
            }
        }
        return !items.isEmpty();
    }
}
