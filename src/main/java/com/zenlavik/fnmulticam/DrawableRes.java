/*
 * Re-exposes drawable ids from the generated R class as constants of this package, one field per
 * drawable, each named exactly as its resource, so a renamed or deleted drawable fails to compile
 * here.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The drawables of the connection list and the teaching pages (the same ids DrawableIds holds).
 */
public final class DrawableRes {
    /**
     * Drawables whose names begin with mc_connection_, kept in alphabetical order.
     */
    public static final int mc_connection_btn_connect = R.drawable.mc_connection_btn_connect;
    public static final int mc_connection_btn_disconnect = R.drawable.mc_connection_btn_disconnect;
    public static final int mc_connection_btn_go = R.drawable.mc_connection_btn_go;
    public static final int mc_connection_local_connected_bg = R.drawable.mc_connection_local_connected_bg;
    public static final int mc_connection_remote_connected_bg = R.drawable.mc_connection_remote_connected_bg;
    public static final int mc_connection_switchable_bg = R.drawable.mc_connection_switchable_bg;
    /**
     * A dot and its selected form, then five step images numbered in step order from 1 to 5.
     */
    public static final int mc_teach_dot = R.drawable.mc_teach_dot;
    public static final int mc_teach_dot_selected = R.drawable.mc_teach_dot_selected;
    public static final int mc_teach_step1 = R.drawable.mc_teach_step1;
    public static final int mc_teach_step2 = R.drawable.mc_teach_step2;
    public static final int mc_teach_step3 = R.drawable.mc_teach_step3;
    public static final int mc_teach_step4 = R.drawable.mc_teach_step4;
    public static final int mc_teach_step5 = R.drawable.mc_teach_step5;
}
