/*
 * Holds a version, a type and a Bundle of extras, and writes them as a safe parcel whose field
 * numbers d_2, its CREATOR, reads back.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class a_2 extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    /**
     * d_2 rebuilds instances through the package-private constructor, which only classes in this
     * package can call.
     */
    public static final Parcelable.Creator<a_2> CREATOR = new d_2();
    private final int versionCode;
    private int type;
    private Bundle bundle;

    /**
     * Fields 1, 2 and 3 of the parcel hold version, type and extras, in that order.
     */
    a_2(int version, int type, Bundle extras) {
        this.versionCode = version;
        this.type = type;
        this.bundle = extras;
    }

    public int getType() {
        return this.type;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The position returned by beginObjectHeader must be handed to finishObjectHeader, which
        // fills in the object's total length once all fields are written.
        int header = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(parcel);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(parcel, 2, this.getType());
        // With the last argument false, a null bundle is left out rather than written as null, and
        // d_2 then keeps its default of null.
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeBundle(parcel, 3, this.bundle, false);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
