package io.realm;

/** Stand-in for Realm's {@code Case}: whether string conditions ignore letter case. */
public enum Case {
    SENSITIVE, INSENSITIVE
}
