/*
 * Re-exposes three dimension ids from the generated R class as constants of this package.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The dimension resources of the camera screens.
 */
public final class DimenRes {
    public static final int mc_editing_add_text = R.dimen.mc_editing_add_text;
    public static final int mc_editing_color_bar_height = R.dimen.mc_editing_color_bar_height;
    public static final int mc_file_list = R.dimen.mc_file_list;
}
