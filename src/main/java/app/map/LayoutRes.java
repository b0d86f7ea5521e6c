/*
 * Copies four layout ids from the app's generated R class into constants that the map code reads
 * instead of R.
 */
package app.map;

import com.zenlavik.nv.camera.R;

/**
 * Layout ids of the map widgets, read from R.
 */
public final class LayoutRes {
    public static final int mc_text_bubble = R.layout.mc_text_bubble;
    public static final int mc_mini_map = R.layout.mc_mini_map;
    public static final int mc_file_map = R.layout.mc_file_map;
    public static final int mc_map_popup = R.layout.mc_map_popup;
}
