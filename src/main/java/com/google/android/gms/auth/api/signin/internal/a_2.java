package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class a_2 extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<a_2> CREATOR = new d_2();
    private final int a;
    private int b;
    private Bundle c;

    /**
     * Fields 1, 2 and 3 of the parcel hold version, result code and extras, in that order.
     */
    a_2(int version, int resultCode, Bundle extras) {
        this.a = version;
        this.b = resultCode;
        this.c = extras;
    }

    public int m() {
        return this.b;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes a header here that is closed at the end, so every field written in between falls
        // inside that one object.
        int header = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(parcel);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(parcel, 1, this.a);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(parcel, 2, this.m());
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeBundle(parcel, 3, this.c, false);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
