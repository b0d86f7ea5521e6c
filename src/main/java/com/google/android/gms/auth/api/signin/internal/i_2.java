/*
 * Client for the service named by the ISignInService descriptor; it fixes its GoogleSignInOptions
 * at construction and hands them to j_2 when building the sign-in intent. The constructor merges
 * the scopes from the client settings into those options. a turns a service binder into an
 * interface object, and x and y return the descriptor and start action strings.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Iterator;

public final class i_2 extends com.google.android.gms.common.internal.i_2 {
    /**
     * Options returned by C and used by j; set once in the constructor, after a null argument has
     * been replaced.
     */
    private final GoogleSignInOptions D;

    public i_2(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings,
            GoogleSignInOptions options, com.google.android.gms.common.api.f_2.b_2 connectionCallbacks,
            com.google.android.gms.common.api.f_2.c_2 failedListener) {
        super(context, looper, 91, clientSettings, connectionCallbacks, failedListener);
        if (options == null) {
            // A null argument is replaced by the result of a() on a new GoogleSignInOptions.a_2.
            options = (new com.google.android.gms.auth.api.signin.GoogleSignInOptions.a_2()).a();
        }

        // Add every scope from the client settings to the sign-in options
        if (!clientSettings.d().isEmpty()) {
            GoogleSignInOptions.a_2 builder = new GoogleSignInOptions.a_2(options);
            Iterator iterator = clientSettings.d().iterator();

            while(iterator.hasNext()) {
                Scope scope = (Scope)iterator.next();
                builder.a(scope);
            }

            options = builder.a();
        }

        this.D = options;
    }

    public final GoogleSignInOptions C() {
        return this.D;
    }

    @Override
    protected final IInterface a(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            // queryLocalInterface returns an object only when one was attached to this binder in
            // this process under this descriptor. That object is used as is when it is a w; any
            // other case wraps the raw binder in a new x.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInService");
            return (IInterface)(localInterface instanceof w ? (w)localInterface : new x(binder));
        }
    }

    @Override
    public final boolean c() {
        return true;
    }

    @Override
    public final int h() {
        return 12451000;
    }

    @Override
    public final Intent j() {
        // Builds the sign-in intent from s() and the options fixed in the constructor.
        return j_2.a(this.s(), this.D);
    }

    @Override
    protected final String x() {
        // Must equal the descriptor passed to queryLocalInterface in a, since that lookup compares
        // the strings.
        return "com.google.android.gms.auth.api.signin.internal.ISignInService";
    }

    @Override
    protected final String y() {
        return "com.google.android.gms.auth.api.signin.service.START";
    }
}
