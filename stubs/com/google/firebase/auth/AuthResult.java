package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's {@code AuthResult}: the outcome of a sign-in. */
public interface AuthResult {
    /**
     * Only getUser is offered here; the real interface also gives the credential and additional
     * user info.
     */
    FirebaseUser getUser();
}
