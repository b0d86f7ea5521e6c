/*
 * Checks the token supplier from AuthTokenHolder against FirebaseAuth's sign-in state. The
 * supplier is called on a worker thread while the test thread pumps the main looper, because the
 * supplier waits for an answer that is delivered there.
 */
package com.alrivel.doweing.model2;

import static com.alrivel.doweing.StoreFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The token the REST calls carry: none while signed out, the signed-in user's ID token otherwise,
 * fetched by blocking a background thread until the token task answers on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTokenHolderTest {

    private static String tokenFromWorker() throws Exception {
        // The token is wrapped in a one-element array, so a null token still makes the reference
        // non-null and ends the wait.
        final AtomicReference<String[]> result = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(new String[] {AuthTokenHolder.getTokenSupplier().token()});
            }
        });
        worker.start();
        idleUntil(() -> result.get() != null);
        // The timed join keeps a stuck worker from hanging the test once the result has arrived.
        worker.join(1000);
        return result.get()[0];
    }

    @Test
    public void tokenFollowsSignIn() throws Exception {
        RealtimeGroupManager.getInstance();
        FirebaseAuth.getInstance().signOut();
        assertNull(tokenFromWorker());

        FirebaseAuth.getInstance().signInWithCustomToken("id-token-7");
        // Idling the main looper lets the sign-in complete before the next token is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("id-token-7", tokenFromWorker());
        FirebaseAuth.getInstance().signOut();
    }
}
