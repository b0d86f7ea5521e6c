/*
 * Copies seven view ids from the generated R class into constants that the map widgets use to find
 * their views.
 */
package app.map.res;

import com.zenlavik.nv.camera.R;

/**
 * View ids of the map widget layouts, read from R.
 */
public final class IdRes {
    public static final int text = R.id.text;
    public static final int list_container = R.id.list_container;
    public static final int close = R.id.close;
    public static final int video_list = R.id.video_list;
    public static final int pop_container = R.id.pop_container;
    public static final int photo_button = R.id.photo_button;
    public static final int video_button = R.id.video_button;
}
