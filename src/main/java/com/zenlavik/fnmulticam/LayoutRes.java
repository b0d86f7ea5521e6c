/*
 * Re-exposes every layout id of the camera screens from the generated R class as a constant of
 * this package, each field named exactly as its layout resource. Because every value is read
 * straight from R, a renamed or deleted layout fails to compile here. The fields are grouped by
 * name prefix and sorted alphabetically within each group, which makes a missing or duplicate
 * entry easy to spot. A new layout needs both the resource file and a field here before code in
 * this package can refer to it through LayoutRes.
 */
package com.zenlavik.fnmulticam;

import com.zenlavik.nv.camera.R;

/**
 * The layouts of the camera screens.
 */
public final class LayoutRes {
    /**
     * Layouts with the mc_adapter_ prefix.
     */
    public static final int mc_adapter_connectiongroupitem = R.layout.mc_adapter_connectiongroupitem;
    public static final int mc_adapter_connectionitem = R.layout.mc_adapter_connectionitem;
    public static final int mc_adapter_editing_choose_imagelistitem = R.layout.mc_adapter_editing_choose_imagelistitem;
    public static final int mc_adapter_editing_filelistitem = R.layout.mc_adapter_editing_filelistitem;
    public static final int mc_adapter_editing_launch_item = R.layout.mc_adapter_editing_launch_item;
    public static final int mc_adapter_filegriditem = R.layout.mc_adapter_filegriditem;
    public static final int mc_adapter_filelistitem = R.layout.mc_adapter_filelistitem;
    public static final int mc_adapter_filemapitem = R.layout.mc_adapter_filemapitem;
    public static final int mc_adapter_folderitem = R.layout.mc_adapter_folderitem;
    public static final int mc_adapter_fwlistitem = R.layout.mc_adapter_fwlistitem;
    public static final int mc_adapter_live_stream_launch_item = R.layout.mc_adapter_live_stream_launch_item;
    public static final int mc_adapter_multi_function_item = R.layout.mc_adapter_multi_function_item;
    public static final int mc_adapter_previewitem = R.layout.mc_adapter_previewitem;
    public static final int mc_adapter_settinggriditem = R.layout.mc_adapter_settinggriditem;
    public static final int mc_adapter_settingitem = R.layout.mc_adapter_settingitem;
    public static final int mc_adapter_teachitem = R.layout.mc_adapter_teachitem;
    /**
     * Layouts with the mc_dialog_ prefix.
     */
    public static final int mc_dialog_chk_box = R.layout.mc_dialog_chk_box;
    public static final int mc_dialog_download = R.layout.mc_dialog_download;
    public static final int mc_dialog_driverid_setting = R.layout.mc_dialog_driverid_setting;
    public static final int mc_dialog_editing_text = R.layout.mc_dialog_editing_text;
    public static final int mc_dialog_hot_spot_setting = R.layout.mc_dialog_hot_spot_setting;
    public static final int mc_dialog_none_progress = R.layout.mc_dialog_none_progress;
    public static final int mc_dialog_p2p_password = R.layout.mc_dialog_p2p_password;
    public static final int mc_dialog_progress = R.layout.mc_dialog_progress;
    public static final int mc_dialog_wifi_setting = R.layout.mc_dialog_wifi_setting;
    public static final int mc_dialog_wifi_station = R.layout.mc_dialog_wifi_station;
    /**
     * Layouts with the mc_fragment_ prefix.
     */
    public static final int mc_fragment_connection = R.layout.mc_fragment_connection;
    public static final int mc_fragment_disclaimer = R.layout.mc_fragment_disclaimer;
    public static final int mc_fragment_dowload_off_map = R.layout.mc_fragment_dowload_off_map;
    public static final int mc_fragment_editing = R.layout.mc_fragment_editing;
    public static final int mc_fragment_editing_choose_image = R.layout.mc_fragment_editing_choose_image;
    public static final int mc_fragment_editing_launch = R.layout.mc_fragment_editing_launch;
    public static final int mc_fragment_folder = R.layout.mc_fragment_folder;
    public static final int mc_fragment_folder_launch = R.layout.mc_fragment_folder_launch;
    public static final int mc_fragment_fw_management = R.layout.mc_fragment_fw_management;
    public static final int mc_fragment_launch = R.layout.mc_fragment_launch;
    public static final int mc_fragment_live = R.layout.mc_fragment_live;
    public static final int mc_fragment_live_stream_launch = R.layout.mc_fragment_live_stream_launch;
    public static final int mc_fragment_live_stream_preview = R.layout.mc_fragment_live_stream_preview;
    public static final int mc_fragment_live_stream_teach = R.layout.mc_fragment_live_stream_teach;
    public static final int mc_fragment_preview = R.layout.mc_fragment_preview;
    public static final int mc_fragment_recorder = R.layout.mc_fragment_recorder;
    public static final int mc_fragment_setting = R.layout.mc_fragment_setting;
    public static final int mc_fragment_teach = R.layout.mc_fragment_teach;
    /**
     * The one layout with the mc_item_ prefix.
     */
    public static final int mc_item_offlinemap = R.layout.mc_item_offlinemap;
    /**
     * Layouts with the mc_ui_ prefix.
     */
    public static final int mc_ui_actionbar = R.layout.mc_ui_actionbar;
    public static final int mc_ui_capture_ani = R.layout.mc_ui_capture_ani;
    public static final int mc_ui_editing_function = R.layout.mc_ui_editing_function;
    public static final int mc_ui_live_streaming = R.layout.mc_ui_live_streaming;
    public static final int mc_ui_player_ctrl = R.layout.mc_ui_player_ctrl;
    public static final int mc_ui_recording = R.layout.mc_ui_recording;
    public static final int mc_ui_vr_image_ctrl = R.layout.mc_ui_vr_image_ctrl;
}
