/*
 * Copies the two popup dimension ids from the generated R class into constants.
 */
package app.map.core;

import com.zenlavik.nv.camera.R;

/**
 * Dimension ids of the map widgets, read from R.
 */
public final class DimenRes {
    public static final int mc_filemap_popup_width = R.dimen.mc_filemap_popup_width;
    public static final int mc_filemap_popup_height = R.dimen.mc_filemap_popup_height;
}
