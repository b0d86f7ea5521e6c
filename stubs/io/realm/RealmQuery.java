package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Realm's {@code RealmQuery}: conditions on schema field names (link paths such as
 * "parentGroup.id" included), joined by AND unless {@link #or()} stands between them, with groups,
 * a sort, and the results evaluated against the in-memory store.
 */
public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object object);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmResults<E> base;
    /** Open groups; each is a list of OR-terms, each term a list of AND-ed conditions. */
    private final Deque<List<List<Condition>>> groups = new ArrayDeque<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> base) {
        this.realm = realm;
        this.clazz = clazz;
        this.base = base;
        groups.push(newGroup());
    }

    private static List<List<Condition>> newGroup() {
        List<List<Condition>> group = new ArrayList<>();
        group.add(new ArrayList<Condition>());
        return group;
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static boolean matches(List<List<Condition>> group, Object object) {
        for (List<Condition> term : group) {
            boolean all = true;
            for (Condition condition : term) {
                if (!condition.test(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Checks that a schema path names fields of the model, as Realm does when a condition is added. */
    private String check(String path) {
        Class<?> type = clazz;
        for (String name : path.split("\\.", -1)) {
            Field field = RealmStore.fields(type).get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + type.getSimpleName() + "'.");
            }
            type = field.getType();
        }
        return path;
    }

    private static boolean same(Object value, Object expected) {
        if (value == null || expected == null) {
            return value == expected;
        }
        if (value instanceof Number && expected instanceof Number) {
            if (value instanceof Double || value instanceof Float || expected instanceof Double || expected instanceof Float) {
                return ((Number) value).doubleValue() == ((Number) expected).doubleValue();
            }
            return ((Number) value).longValue() == ((Number) expected).longValue();
        }
        return value.equals(expected);
    }

    private RealmQuery<E> is(final String field, final Object expected, final boolean equal) {
        // Only the path is checked here, so a value whose type does not fit the field simply fails
        // to match, whereas Realm throws IllegalArgumentException when such a condition is added.
        check(field);
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                return same(RealmStore.path(object, field), expected) == equal;
            }
        });
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return is(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, final String value, final Case casing) {
        check(field);
        final String path = field;
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                Object actual = RealmStore.path(object, path);
                if (actual == null || value == null) {
                    return actual == value;
                }
                return casing == Case.INSENSITIVE ? actual.toString().equalsIgnoreCase(value) : actual.equals(value);
            }
        });
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return is(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return is(field, value, true);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return is(field, value, true);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return is(field, value, false);
    }

    public RealmQuery<E> notEqualTo(String field, Long value) {
        return is(field, value, false);
    }

    public RealmQuery<E> contains(String field, final String value, final Case casing) {
        check(field);
        final String path = field;
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                // A field that is not a string is compared through toString here, while Realm
                // rejects a string condition on a non-string field when it is added.
                Object actual = RealmStore.path(object, path);
                if (actual == null || value == null) {
                    return false;
                }
                if (casing == Case.INSENSITIVE) {
                    return actual.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
                }
                return actual.toString().contains(value);
            }
        });
    }

    private RealmQuery<E> compare(final String field, final double bound, final boolean atLeast) {
        check(field);
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                Object actual = RealmStore.path(object, field);
                // A field that is not numeric makes the condition false at read time, whereas
                // Realm throws IllegalArgumentException as soon as a numeric comparison names such
                // a field.
                if (!(actual instanceof Number)) {
                    return false;
                }
                double value = ((Number) actual).doubleValue();
                return atLeast ? value >= bound : value <= bound;
            }
        });
    }

    private RealmQuery<E> compare(final String field, final long bound, final boolean atLeast) {
        check(field);
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                Object actual = RealmStore.path(object, field);
                if (!(actual instanceof Number)) {
                    return false;
                }
                if (actual instanceof Double || actual instanceof Float) {
                    double value = ((Number) actual).doubleValue();
                    return atLeast ? value >= bound : value <= bound;
                }
                long value = ((Number) actual).longValue();
                return atLeast ? value >= bound : value <= bound;
            }
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return compare(field, value, true);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, double value) {
        return compare(field, value, true);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, long value) {
        return compare(field, value, false);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, double value) {
        return compare(field, value, false);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("Unbalanced endGroup()");
        }
        final List<List<Condition>> group = groups.pop();
        return add(new Condition() {
            @Override
            public boolean test(Object object) {
                return matches(group, object);
            }
        });
    }

    public RealmQuery<E> or() {
        List<List<Condition>> group = groups.peek();
        if (group.get(group.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        group.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> sort(String field, Sort order) {
        sortField = check(field);
        sortOrder = order;
        return this;
    }

    /** The matching objects, re-evaluated on each read like Realm's live results. */
    public RealmResults<E> findAll() {
        // No check that the Realm is still open is made here, while Realm's findAll throws
        // IllegalStateException on a closed Realm.
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        final List<List<Condition>> conditions = groups.peek();
        final String sortBy = sortField;
        final Sort order = sortOrder;
        return new RealmResults<>(realm, clazz, new RealmResults.Source<E>() {
            @Override
            public List<E> load() {
                List<E> result = new ArrayList<>();
                for (E item : base != null ? base.snapshot() : realm.store.all(clazz)) {
                    if (item.isValid() && matches(conditions, item)) {
                        result.add(item);
                    }
                }
                if (sortBy != null) {
                    Collections.sort(result, new Comparator<E>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public int compare(E a, E b) {
                            Comparable<Object> x = (Comparable<Object>) RealmStore.path(a, sortBy);
                            Comparable<Object> y = (Comparable<Object>) RealmStore.path(b, sortBy);
                            int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                            return order == Sort.DESCENDING ? -c : c;
                        }
                    });
                }
                return result;
            }
        });
    }

    public E findFirst() {
        List<E> result = findAll().snapshot();
        return result.isEmpty() ? null : result.get(0);
    }
}
