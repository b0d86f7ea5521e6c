/*
 * Re-exports the colour resource ids of the imported com.zenlavik.nv.camera R class under this
 * package. There is one constant per resource, and each keeps its resource name as it is.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The colour resources of the camera screens.
 */
public final class ColorIds {
    /**
     * Every value is a resource id, not an ARGB colour. Resolve it with ContextCompat.getColor or
     * Resources.getColor before setting it on a paint or view; otherwise the id's number would be
     * drawn as a colour.
     */
    public static final int black = R.color.black;
    /**
     * Entries are in alphabetical order of resource name, so a missing or doubled id is easy to
     * spot.
     */
    public static final int mc_actionbar_pop_item_end_bg = R.color.mc_actionbar_pop_item_end_bg;
    public static final int mc_actionbar_pop_item_start_bg = R.color.mc_actionbar_pop_item_start_bg;
    public static final int mc_actionbar_popup_msg = R.color.mc_actionbar_popup_msg;
    public static final int mc_actionbar_popup_title = R.color.mc_actionbar_popup_title;
    public static final int mc_circle_progress = R.color.mc_circle_progress;
    public static final int mc_circle_progress_base = R.color.mc_circle_progress_base;
    public static final int mc_circle_progress_bg = R.color.mc_circle_progress_bg;
    public static final int mc_circle_progress_text = R.color.mc_circle_progress_text;
    public static final int mc_connection_local_connected_bg = R.color.mc_connection_local_connected_bg;
    public static final int mc_connection_remote_connected_bg = R.color.mc_connection_remote_connected_bg;
    public static final int mc_file_list_item_bg = R.color.mc_file_list_item_bg;
    public static final int mc_live_no_live_streaming = R.color.mc_live_no_live_streaming;
    public static final int mc_live_stream_create_setting_create_broadcast_text = R.color.mc_live_stream_create_setting_create_broadcast_text;
    public static final int mc_live_stream_create_setting_delete_broadcast_text = R.color.mc_live_stream_create_setting_delete_broadcast_text;
    public static final int mc_live_stream_create_setting_hint = R.color.mc_live_stream_create_setting_hint;
    public static final int mc_live_stream_create_setting_text = R.color.mc_live_stream_create_setting_text;
    public static final int mc_live_stream_launch_choose_service_text = R.color.mc_live_stream_launch_choose_service_text;
    public static final int mc_live_stream_launch_login_text = R.color.mc_live_stream_launch_login_text;
    public static final int mc_live_stream_launch_un_login_text = R.color.mc_live_stream_launch_un_login_text;
    public static final int mc_live_stream_launch_web_link_message = R.color.mc_live_stream_launch_web_link_message;
    public static final int mc_live_stream_launch_web_link_text = R.color.mc_live_stream_launch_web_link_text;
    public static final int mc_live_stream_preview_control_text = R.color.mc_live_stream_preview_control_text;
    public static final int mc_live_stream_preview_help_text = R.color.mc_live_stream_preview_help_text;
    public static final int mc_live_stream_preview_off_air = R.color.mc_live_stream_preview_off_air;
    public static final int mc_live_stream_preview_watch_on_facebook_text = R.color.mc_live_stream_preview_watch_on_facebook_text;
    public static final int mc_live_stream_teach_text = R.color.mc_live_stream_teach_text;
    public static final int mc_main_text_level1 = R.color.mc_main_text_level1;
    public static final int mc_mc_file_list_item_bg_selected = R.color.mc_mc_file_list_item_bg_selected;
    public static final int mc_text_image_border = R.color.mc_text_image_border;
    public static final int mc_thumb_shadow_bg = R.color.mc_thumb_shadow_bg;
    /**
     * transparent, black and white refer to R.color of the imported R class, not to
     * android.R.color.
     */
    public static final int transparent = R.color.transparent;
    public static final int white = R.color.white;
}
