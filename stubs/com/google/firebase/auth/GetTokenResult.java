package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's {@code GetTokenResult}: holds an ID token. */
public class GetTokenResult {

    /**
     * Only the token is kept; the real result also gives its expiry and claims.
     */
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
