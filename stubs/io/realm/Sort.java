package io.realm;

/** Stand-in for Realm's {@code Sort}: the direction of a query's sort. */
public enum Sort {
    ASCENDING, DESCENDING
}
