/*
 * Re-exposes one colour id from the generated R class as a constant of this package.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The colour resources the connection list reads.
 */
public final class ColorRes {
    public static final int mc_connection_default_preview_bg = R.color.mc_connection_default_preview_bg;
}
