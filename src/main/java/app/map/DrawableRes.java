/*
 * Maps drawable names to fixed int ids exposed as static fields. Most fields get a literal at
 * declaration and are compile-time constants. Eight are blank finals that receive their values in
 * the static initializer when the class is loaded. Nothing ties these literals to the generated
 * resource table, so any change in resource numbering has to be copied here by hand.
 */
package app.map;

/** Wrapper for the drawable resources. */
public final class DrawableRes {

  /**
   * Blank final: declared without a value, so the static block must assign it exactly once, and
   * because it is not a constant expression it cannot be a switch case label.
   */
  public static final int mc_end_pointer;

  /**
   * Also set in the static block; a read from another class goes through the field at run time and
   * first triggers this class's initialization.
   */
  public static final int mc_start_pointer;

  /**
   * Has a literal initializer, so javac copies the value into every class that reads it; changing
   * it requires recompiling those readers too.
   */
  public static final int mc_speed_pointer = 2131233288;

  /**
   * The six bubble ids are separate constants rather than an array, so code that chooses among
   * them must name each field directly.
   */
  public static final int mc_bubble_white = 2131232832;

  public static final int mc_bubble_green = 2131232828;

  public static final int mc_bubble_purple = 2131232830;

  public static final int mc_bubble_blue = 2131232827;

  public static final int mc_bubble_orange = 2131232829;

  public static final int mc_bubble_red = 2131232831;

  /**
   * Every literal in this class lies between 2131230727 and 2131233502, below Integer.MAX_VALUE of
   * 2147483647, so each fits an int without an L suffix.
   */
  public static final int mc_photo_file = 2131233280;

  public static final int mc_map_touch = 2131233268;

  public static final int mc_map_bound = 2131233252;

  public static final int mc_map_stay = 2131233267;

  public static final int mc_map_video = 2131233269;

  public static final int mc_map_photo = 2131233264;

  /**
   * mc_maphidden and mc_mapshow are independent constants; no field or method here pairs them or
   * switches between them.
   */
  public static final int mc_maphidden = 2131233270;

  public static final int mc_mapshow = 2131233272;

  public static final int mc_close = 2131232844;

  public static final int mc_full_screen = 2131233050;

  /**
   * Blank final set in the static block, unlike its neighbour mc_maps; both read the same at run
   * time, but only mc_maps is usable as a case label.
   */
  public static final int mc_map;

  public static final int mc_maps = 2131233271;

  public static final int mc_ic_baidu_marker = 2131233058;

  /**
   * These three are blank finals; under Java's definite-assignment rule, dropping or duplicating
   * any of their assignments in the static block is a compile error.
   */
  public static final int mc_now_location;
  public static final int mc_minimap_current_location;
  public static final int mc_rotate_marker_icon;

  /**
   * The fields from here to mc_gps_info_bg carry literals again, so adding one in this style needs
   * no change to the static block.
   */
  public static final int mc_gradient_bg = 2131233055;

  public static final int mc_file_txt_duration_bg = 2131233013;

  public static final int mc_video_dashboard_bg = 2131233334;

  public static final int mc_video_file = 2131233335;

  /**
   * Blank final, assigned 2131233281 in the static block at class load.
   */
  public static final int mc_popupwin;

  /**
   * Blank final, assigned 2131233282 in the static block just after mc_popupwin.
   */
  public static final int mc_popupwin_180;

  /**
   * mc_gradient_bg_hover holds 2131233056, one more than mc_gradient_bg at 2131233055; the two are
   * still separate constants with no link between them.
   */
  public static final int mc_gradient_bg_hover = 2131233056;

  public static final int mc_gps_bearing = 2131233051;

  public static final int mc_gps_clock = 2131233052;

  public static final int mc_gps_position = 2131233054;

  public static final int mc_gps_info_bg = 2131233053;

  /**
   * The mph and km speed backgrounds are distinct fields, so code switching units must pick the
   * matching one itself.
   */
  public static final int mc_video_mph_bg = 2131233336;

  public static final int mc_small_speed_mph_bg = 2131233287;

  public static final int mc_small_speed_km_bg = 2131233286;

  public static final int mc_videolist_selector = 2131233337;

  public static final int mc_cluster_bg = 2131232845;

  /**
   * The fields from here on lack the mc_ prefix but share the class's single namespace, so every
   * name in this class must stay unique.
   */
  public static final int notification_action_background = 2131233363;

  public static final int notification_bg = 2131233364;

  public static final int notification_bg_low = 2131233365;

  public static final int notification_bg_low_pressed = 2131233367;

  public static final int notification_bg_low_normal = 2131233366;

  public static final int notification_bg_normal = 2131233368;

  public static final int notification_bg_normal_pressed = 2131233369;

  public static final int notification_icon_background = 2131233370;

  public static final int notification_template_icon_bg = 2131233372;

  public static final int notification_template_icon_low_bg = 2131233373;

  public static final int notification_tile_bg = 2131233374;

  public static final int notify_panel_notification_icon_bg = 2131233375;

  /**
   * Field order says nothing about numeric order: this field holds 2131230748, while
   * abc_ab_share_pack_mtrl_alpha, declared two fields later, holds 2131230727.
   */
  public static final int abc_ic_ab_back_material = 2131230748;

  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;

  public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

  public static final int abc_action_bar_item_background_material = 2131230728;

  public static final int abc_btn_borderless_material = 2131230729;

  public static final int abc_btn_check_material = 2131230730;

  public static final int abc_btn_check_material_anim = 2131230731;

  /**
   * The _000 and _015 fields are unrelated constants; their suffixes are part of the names and are
   * not read as numbers anywhere here.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;

  public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;

  public static final int abc_btn_colored_material = 2131230734;

  public static final int abc_btn_default_mtrl_shape = 2131230735;

  public static final int abc_btn_radio_material = 2131230736;

  public static final int abc_btn_radio_material_anim = 2131230737;

  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;

  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;

  public static final int abc_cab_background_internal_bg = 2131230742;

  public static final int abc_cab_background_top_material = 2131230743;

  public static final int abc_cab_background_top_mtrl_alpha = 2131230744;

  public static final int abc_control_background_material = 2131230745;

  public static final int abc_dialog_material_background = 2131230746;

  public static final int abc_edit_text_material = 2131230747;

  /**
   * The values resume at 2131230750 here, after 2131230748 and 2131230749 were used by the first
   * two abc_ fields above.
   */
  public static final int abc_ic_clear_material = 2131230750;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;

  public static final int abc_ic_go_search_api_material = 2131230752;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;

  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;

  public static final int abc_ic_menu_overflow_material = 2131230755;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;

  public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;

  public static final int abc_ic_search_api_material = 2131230759;

  public static final int abc_ic_star_black_16dp = 2131230760;

  public static final int abc_ic_star_black_36dp = 2131230761;

  public static final int abc_ic_star_black_48dp = 2131230762;

  public static final int abc_ic_star_half_black_16dp = 2131230763;

  public static final int abc_ic_star_half_black_36dp = 2131230764;

  public static final int abc_ic_star_half_black_48dp = 2131230765;

  public static final int abc_ic_voice_search_api_material = 2131230766;

  /**
   * Holo dark and light variants are separate constants, so a caller picks one by naming it; no
   * theme logic exists here.
   */
  public static final int abc_item_background_holo_dark = 2131230767;

  public static final int abc_item_background_holo_light = 2131230768;

  public static final int abc_list_divider_material = 2131230769;

  public static final int abc_list_divider_mtrl_alpha = 2131230770;

  public static final int abc_list_focused_holo = 2131230771;

  public static final int abc_list_longpressed_holo = 2131230772;

  public static final int abc_list_pressed_holo_dark = 2131230773;

  public static final int abc_list_pressed_holo_light = 2131230774;

  public static final int abc_list_selector_background_transition_holo_dark = 2131230775;

  public static final int abc_list_selector_background_transition_holo_light = 2131230776;

  public static final int abc_list_selector_disabled_holo_dark = 2131230777;

  public static final int abc_list_selector_disabled_holo_light = 2131230778;

  public static final int abc_list_selector_holo_dark = 2131230779;

  public static final int abc_list_selector_holo_light = 2131230780;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;

  public static final int abc_popup_background_mtrl_mult = 2131230782;

  public static final int abc_ratingbar_indicator_material = 2131230783;

  public static final int abc_ratingbar_material = 2131230784;

  public static final int abc_ratingbar_small_material = 2131230785;

  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;

  public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;

  public static final int abc_scrubber_track_mtrl_alpha = 2131230790;

  public static final int abc_seekbar_thumb_material = 2131230791;

  public static final int abc_seekbar_tick_mark_material = 2131230792;

  public static final int abc_seekbar_track_material = 2131230793;

  public static final int abc_spinner_mtrl_am_alpha = 2131230794;

  public static final int abc_spinner_textfield_background_material = 2131230795;

  public static final int abc_switch_thumb_material = 2131230796;

  public static final int abc_switch_track_mtrl_alpha = 2131230797;

  public static final int abc_tab_indicator_material = 2131230798;

  public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

  public static final int abc_text_cursor_material = 2131230800;

  public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;

  public static final int abc_text_select_handle_left_mtrl_light = 2131230802;

  public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;

  public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;

  public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;

  public static final int abc_text_select_handle_right_mtrl_light = 2131230806;

  public static final int abc_textfield_activated_mtrl_alpha = 2131230807;

  public static final int abc_textfield_default_mtrl_alpha = 2131230808;

  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;

  public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;

  public static final int abc_textfield_search_material = 2131230811;

  /**
   * Field reads bind by name, so renaming any field here breaks every class that refers to it,
   * even though the value stays the same.
   */
  public static final int googleg_disabled_color_18 = 2131232468;

  public static final int googleg_standard_color_18 = 2131232469;

  /**
   * The common_ fields are ordinary compile-time constants like the rest; their values lie from
   * 2131231003 to 2131231021 with no gaps.
   */
  public static final int common_full_open_on_phone = 2131231003;

  public static final int common_google_signin_btn_icon_dark = 2131231004;

  public static final int common_google_signin_btn_icon_dark_focused = 2131231005;

  public static final int common_google_signin_btn_icon_dark_normal = 2131231006;

  public static final int common_google_signin_btn_icon_dark_normal_background = 2131231007;

  public static final int common_google_signin_btn_icon_disabled = 2131231008;

  public static final int common_google_signin_btn_icon_light = 2131231009;

  public static final int common_google_signin_btn_icon_light_focused = 2131231010;

  public static final int common_google_signin_btn_icon_light_normal = 2131231011;

  public static final int common_google_signin_btn_icon_light_normal_background = 2131231012;

  public static final int common_google_signin_btn_text_dark = 2131231013;

  public static final int common_google_signin_btn_text_dark_focused = 2131231014;

  public static final int common_google_signin_btn_text_dark_normal = 2131231015;

  public static final int common_google_signin_btn_text_dark_normal_background = 2131231016;

  public static final int common_google_signin_btn_text_disabled = 2131231017;

  public static final int common_google_signin_btn_text_light = 2131231018;

  public static final int common_google_signin_btn_text_light_focused = 2131231019;

  public static final int common_google_signin_btn_text_light_normal = 2131231020;

  public static final int common_google_signin_btn_text_light_normal_background = 2131231021;

  /**
   * tooltip_frame_dark and tooltip_frame_light hold the two largest values in the class;
   * 2131233502 is still 16,250,145 below Integer.MAX_VALUE.
   */
  public static final int tooltip_frame_dark = 2131233501;

  public static final int tooltip_frame_light = 2131233502;

  /**
   * Declared with a literal like its neighbours, so it is inlined into any reader and never
   * triggers class initialization by itself.
   */
  public static final int abc_vector_test = 2131230812;

  public static final int amu_bubble_mask = 2131230815;

  public static final int amu_bubble_shadow = 2131230816;

  /**
   * The four btn_checkbox fields keep declaration order and numeric order the same, from
   * 2131230853 to 2131230856.
   */
  public static final int btn_checkbox_checked_mtrl = 2131230853;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230854;

  public static final int btn_checkbox_unchecked_mtrl = 2131230855;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230856;

  /**
   * The btn_radio fields run from 2131230920 to 2131230923; the last constant in the class ends
   * this group.
   */
  public static final int btn_radio_off_mtrl = 2131230920;

  public static final int btn_radio_off_to_on_mtrl_animation = 2131230921;

  public static final int btn_radio_on_mtrl = 2131230922;

  public static final int btn_radio_on_to_off_mtrl_animation = 2131230923;

  static {
    // Runs once when the class is initialized, before outside code can read any of these eight
    // fields; no assignment reads another, so their order here does not matter.
    mc_end_pointer = 2131232981;
    // mc_map gets 2131233251 here, while the compile-time constant mc_maps holds 2131233271.
    mc_map = 2131233251;
    mc_minimap_current_location = 2131233273;
    mc_now_location = 2131233277;
    mc_popupwin = 2131233281;
    mc_popupwin_180 = 2131233282;
    mc_rotate_marker_icon = 2131233283;
    // The last blank final assigned here; after this block completes, all eight hold fixed values
    // for the rest of the process.
    mc_start_pointer = 2131233292;
  }
}
