package com.firebase.ui.auth;

import android.content.Intent;

/**
 * Stand-in for FirebaseUI's {@code IdpResponse}: the sign-in result carried by the result intent;
 * null when there is none (the user backed out).
 */
public class IdpResponse {

    private final String providerType;

    private IdpResponse(String providerType) {
        this.providerType = providerType;
    }

    /**
     * Unlike FirebaseUI's response, this one carries no e-mail, token or error getters, so only a
     * null or non-null result has meaning.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra("provider")) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra("provider"));
    }
}
