/*
 * Hands out one shared TokenProvider that returns the signed-in Firebase user's ID token. The
 * first AuthTokenHolder constructed creates it under the class lock, and getTokenSupplier returns
 * it afterwards. Its token() starts a getIdToken request and waits on a latch until the success or
 * failure listener fires. It returns null when no user is signed in, when the request fails, or
 * when the wait is interrupted before a result arrives.
 */
package com.alrivel.doweing.model2;

import app.api.model.TokenProvider;
import com.alrivel.doweing.util.Logger;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.concurrent.CountDownLatch;

public class AuthTokenHolder {

    private static final String TAG = "h0";
    
    /**
     * Static and shared by all instances; it is only assigned inside the synchronized block in the
     * constructor.
     */
    private static TokenProvider tokenSupplier;
    
    /**
     * Constructing again after the first time leaves the existing provider in place.
     */
    AuthTokenHolder() {
        synchronized (AuthTokenHolder.class) {
            if (tokenSupplier == null) {
                tokenSupplier = new TokenProvider() {
                    @Override
                    public String token() {
                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (currentUser != null) {

                            // One-element array so the anonymous listeners can write the result
                            // that token() returns.
                            final String[] token = {null};
                            // Count of one: whichever listener fires releases the waiting caller.
                            final CountDownLatch latch = new CountDownLatch(1);
                            // With false, Firebase reuses its cached token unless it has expired,
                            // so no refresh is forced.
                            com.google.android.gms.tasks.Task<GetTokenResult> task = currentUser.getIdToken(false);
                            task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult tokenResult) {
                                    token[0] = tokenResult.getToken();
                                    latch.countDown();
                                }
                            });
                            task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    token[0] = null;
                                    latch.countDown();
                                }
                            });
                            // blocks the calling thread until the token request completes
                            try {
                                latch.await();
                            } catch (InterruptedException e) {}
                            return token[0];
                        }
                        Logger.warn(TAG, "FirebaseAuth.getInstance().getCurrentUser() == null");
                        return null;
                    }
                };
            }
        }
    }

    /**
     * Null until some AuthTokenHolder has been constructed.
     */
    static TokenProvider getTokenSupplier() {
        return tokenSupplier;
    }
}
