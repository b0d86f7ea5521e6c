/*
 * Re-exports the animation resource ids of the imported R class as constants in this package, so
 * callers use AnimIds rather than that R class. Each value is an id to load, not an animation
 * object.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The animations of the camera screens.
 */
public final class AnimIds {
    public static final int mc_loading_alpha_in = R.anim.mc_loading_alpha_in;
    public static final int mc_loading_alpha_out = R.anim.mc_loading_alpha_out;
    public static final int mc_zoomin = R.anim.mc_zoomin;
    public static final int mc_zoomin_large = R.anim.mc_zoomin_large;
}
