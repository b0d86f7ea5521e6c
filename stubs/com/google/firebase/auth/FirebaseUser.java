package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Firebase Authentication's {@code FirebaseUser}: a signed-in user and its ID token. */
public class FirebaseUser {

    /**
     * No getter reads uid here, though the real class offers getUid.
     */
    private final String uid;
    private final String idToken;

    FirebaseUser(String uid, String idToken) {
        this.uid = uid;
        this.idToken = idToken;
    }

    /** There is no account server to reload from, so this completes at once. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    /** The token is issued locally, so refreshing changes nothing. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }
}
