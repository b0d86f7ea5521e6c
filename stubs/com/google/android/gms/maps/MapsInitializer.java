// Stand-in for com.google.android.gms.maps.MapsInitializer of Google Play services maps (not served here).
package com.google.android.gms.maps;

import android.content.Context;

/** Nothing to prepare for the stand-in map; answers success (0). */
public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
