/*
 * Holds int identifiers for layout resources as named public static final fields that other code
 * reads. Fields with an inline literal are compile-time constants. The others are blank finals
 * that the static block at the end assigns once, during class initialization.
 */
package app.res;

public final class LayoutIds {
    /**
     * The 28 abc_ fields from here through abc_tooltip hold the consecutive values 2131492864
     * through 2131492891 in declaration order, however each one is assigned.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 2131492865;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 2131492868;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131492870;
    public static final int abc_activity_chooser_view_list_item = 2131492871;
    public static final int abc_alert_dialog_button_bar_material = 2131492872;
    public static final int abc_alert_dialog_material = 2131492873;
    public static final int abc_alert_dialog_title_material = 2131492874;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 2131492884;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131492890;
    public static final int abc_tooltip;
    /**
     * After abc_tooltip at 2131492891, the values jump to 2131492994. From here on the runs are
     * short, such as notification_action and notification_action_tombstone at 2131493187 and
     * 2131493188.
     */
    public static final int custom_dialog = 2131492994;
    public static final int notification_action = 2131493187;
    public static final int notification_action_tombstone = 2131493188;
    public static final int notification_template_custom_big = 2131493195;
    public static final int notification_template_icon_group = 2131493196;
    public static final int notification_template_part_chronometer = 2131493200;
    public static final int notification_template_part_time = 2131493201;
    /**
     * The three select_dialog_ fields run from 2131493212 to 2131493214, and the blank final
     * support_simple_spinner_dropdown_item below continues with 2131493215.
     */
    public static final int select_dialog_item_material = 2131493212;
    public static final int select_dialog_multichoice_material = 2131493213;
    public static final int select_dialog_singlechoice_material = 2131493214;
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Assigns each of the 20 blank finals exactly once when LayoutIds is initialized. Code
        // that only reads inline constants such as custom_dialog does not make this block run.
        abc_action_bar_title_item = 2131492864;
        abc_action_menu_item_layout = 2131492866;
        abc_action_menu_layout = 2131492867;
        abc_action_mode_close_item_material = 2131492869;
        abc_cascading_menu_item_layout = 2131492875;
        abc_dialog_title_material = 2131492876;
        abc_expanded_menu_layout = 2131492877;
        abc_list_menu_item_checkbox = 2131492878;
        abc_list_menu_item_icon = 2131492879;
        abc_list_menu_item_layout = 2131492880;
        abc_list_menu_item_radio = 2131492881;
        abc_popup_menu_header_item_layout = 2131492882;
        abc_popup_menu_item_layout = 2131492883;
        abc_screen_simple = 2131492885;
        abc_screen_simple_overlay_action_mode = 2131492886;
        abc_screen_toolbar = 2131492887;
        abc_search_dropdown_item_icons_2line = 2131492888;
        abc_search_view = 2131492889;
        abc_tooltip = 2131492891;
        support_simple_spinner_dropdown_item = 2131493215;
    }
}
