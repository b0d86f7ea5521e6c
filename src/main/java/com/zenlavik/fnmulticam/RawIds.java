/*
 * Re-exposes four raw sound ids from the generated R class as constants of this package, one per
 * sound file.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The sounds of the camera screens (shutter, record start/stop, beep).
 */
public final class RawIds {
    public static final int mc_beep = R.raw.mc_beep;
    public static final int mc_rec_start = R.raw.mc_rec_start;
    public static final int mc_rec_stop = R.raw.mc_rec_stop;
    public static final int mc_shutter = R.raw.mc_shutter;
}
