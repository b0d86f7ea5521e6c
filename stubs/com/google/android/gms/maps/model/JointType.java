// Stand-in for com.google.android.gms.maps.model.JointType of Google Play services maps (not served here).
package com.google.android.gms.maps.model;

/** Polyline joint types. */
public final class JointType {
    public static final int DEFAULT = 0;
    public static final int BEVEL = 1;
    public static final int ROUND = 2;
}
