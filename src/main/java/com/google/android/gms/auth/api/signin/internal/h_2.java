/*
 * Implements b_2 by forwarding each call to static methods of j_2, passing the client with its e()
 * result and, where needed, the GoogleSignInOptions obtained through the private e helper. No
 * state is kept between calls.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

public final class h_2 implements com.google.android.gms.auth.api.signin.b_2 {
    /**
     * Gets the options by calling the client's a with a constant key, then C() on what that
     * returns.
     */
    private static GoogleSignInOptions e(com.google.android.gms.common.api.f_2 client) {
        return client.a(com.google.android.gms.auth.e.a_2.b).C();
    }

    @Override
    public final Intent a(com.google.android.gms.common.api.f_2 client) {
        return j_2.a(client.e(), e(client));
    }

    @Override
    public final com.google.android.gms.auth.api.signin.d_2 a(Intent intent) {
        // The only method here that takes no client: it hands the intent straight to j_2.
        return j_2.a(intent);
    }

    @Override
    public final com.google.android.gms.common.api.i_2<Status> b(com.google.android.gms.common.api.f_2 client) {
        return j_2.b(client, client.e(), false);
    }

    @Override
    public final com.google.android.gms.common.api.h_2<com.google.android.gms.auth.api.signin.d_2> c(com.google.android.gms.common.api.f_2 client) {
        return j_2.a(client, client.e(), e(client), false);
    }

    @Override
    public final com.google.android.gms.common.api.i_2<Status> d(com.google.android.gms.common.api.f_2 client) {
        return j_2.a(client, client.e(), false);
    }
}
