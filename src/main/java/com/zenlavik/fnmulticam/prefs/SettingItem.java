/*
 * SettingItem models one app or camera setting: its key, raw string value, the permitted options,
 * a permission kind and display flags, plus an optional change listener. The constructors assign
 * the key first, then call setValue and parseOptions, which both read the key; they also derive an
 * on/off flag from the raw inputs. getTitle, getValueText and getOptionLabels turn the key and raw
 * values into localized text through StringRes ids and a Context, and return the raw text when
 * nothing matches. notifyListener hands the item itself to the listener when one was supplied.
 */
package com.zenlavik.fnmulticam.prefs;

import android.content.Context;

import com.zenlavik.fnmulticam.StringRes;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Public fields are read and written directly, so derived fields such as hasOnOffOptions and
 * hasListener are only consistent with what the constructor was given. They are not consistent
 * with later direct assignments.
 */
public class SettingItem {
    /**
     * Callback reached only through notifyListener, which passes the changed item itself, so the
     * receiver can read key and value from it.
     */
    public interface SettingListener {
        void onSettingChanged(SettingItem item);
    }

    /**
     * Marks whether an item belongs to the app or to the camera. Within this class it is only
     * stored and printed by toString.
     */
    public enum SettingType {
        TYPE_APP,
        TYPE_CAMERA
    }

    /**
     * Access kind supplied by the caller. Nothing in this class reads it except toString, so any
     * enforcement happens where items are consumed.
     */
    public enum SettingPermission {
        PERMISSION_SETTABLE,
        PERMISSION_MULTIPLE_SETTABLE,
        PERMISSION_READONLY,
        PERMISSION_WRITEONLY,
        PERMISSION_UNKNOWN
    }

    /**
     * Lookup key that drives every branch in setValue, parseOptions, localizeValue and getTitle.
     * The constructors call key.equals, so it must be non-null when an item is built.
     */
    public String key;
    /**
     * Raw, unlocalized value. For the camera_clock key it comes from PreferenceHelper rather than
     * from the caller (see setValue).
     */
    public String value;
    /**
     * Raw option values in the order they were parsed. It is null when the options string is null
     * or empty, so readers must check for null. getOptionLabels keeps the same indices.
     */
    public ArrayList<String> options;
    public SettingPermission permission;
    public SettingType type;
    public String summary;
    public String hint;
    /**
     * Boxed Boolean, so it can be null. The seven- and eight-argument constructors never assign
     * it, which leaves it null, and callers must not unbox it blindly.
     */
    public Boolean enabled;
    public boolean visible;
    public boolean editable;
    /**
     * Set once by the constructors from the raw options string and raw value. setValue and
     * parseOptions do not recompute it afterwards.
     */
    public boolean hasOnOffOptions; // options are exactly on/off and the value is one of them
    /**
     * Assigned only by the constructors. No setter exists in this class.
     */
    private SettingListener listener;
    /**
     * Mirrors listener != null at construction time. It lets outside code test for a listener
     * without the private field.
     */
    public boolean hasListener;
    /**
     * Read only by getTitle, where null selects the default title resource for video_timelapse and
     * parking_monitor_emr.
     */
    private String model;

    /**
     * Full constructor, the only one that sets summary, hint and enabled. key is assigned before
     * setValue and parseOptions because both call key.equals and would throw on a null key.
     */
    public SettingItem(SettingType type, String key, String value, String options, SettingPermission permission, String summary, String hint, Boolean enabled, boolean visible, boolean editable, SettingListener listener) {
        this.type = type;
        this.key = key;
        // Runs after key is set so the camera_clock override can apply. For that key the value
        // argument is ignored in favor of the stored sync mode.
        setValue(value);
        // For camera_clock the options string is ignored and the two sync modes are used instead.
        // Otherwise options is split on semicolons.
        this.parseOptions(options);
        this.permission = permission;
        this.summary = summary;
        this.enabled = enabled;
        this.hint = hint;
        this.visible = visible;
        this.editable = editable;
        this.listener = listener;
        // True only for the exact strings "off;on;" or "on;off;" with value "on" or "off". For
        // example, options "off;on;" with value "on" gives true, while "on;off" without the
        // trailing semicolon or the value "ON" gives false. It uses the value argument, not
        // this.value.
        this.hasOnOffOptions = (options != null && (options.equals("off;on;") || options.equals("on;off;")) && value != null && (value.equals("on") || value.equals("off")));
        this.hasListener = (listener != null);
    }

    /**
     * Convenience form with no listener; it delegates to the eight-argument constructor, so
     * hasListener ends up false.
     */
    public SettingItem(SettingType type, String key, String value, String options, SettingPermission permission, boolean visible, boolean editable) {
        this(type, key, value, options, permission, visible, editable, null);
    }

    /**
     * Same ordering rules as the full constructor, but summary, hint and enabled are not assigned.
     * They stay null for items built this way.
     */
    public SettingItem(SettingType type, String key, String value, String options, SettingPermission permission, boolean visible, boolean editable, SettingListener listener) {
        this.type = type;
        this.key = key;
        setValue(value);
        this.parseOptions(options);
        this.permission = permission;
        this.visible = visible;
        this.editable = editable;
        this.listener = listener;
        // Same exact-string test as the full constructor, applied to the raw arguments before any
        // camera_clock override.
        this.hasOnOffOptions = (options != null && (options.equals("off;on;") || options.equals("on;off;")) && value != null && (value.equals("on") || value.equals("off")));
        this.hasListener = (listener != null);
    }

    /**
     * Maps a raw value to display text in two stages. First comes a branch chosen by key, which
     * returns only when it recognizes the value (app_p2p_domain_otus always returns). Then
     * unmatched values fall through to generic token mappings shared by all keys, and finally the
     * raw value itself. A null value yields null.
     */
    private String localizeValue(Context ctx, String value) {
        if (value == null) {
            return null;
        }

        // The key-specific branches below sit inside a null check on key. Values left unmatched by
        // a branch continue to the generic mappings after this block.
        if (key != null) {
            // Sort order is stored as "0" or "1". Any other value falls through to the generic
            // mappings.
            if (key.equals("file_sort")) {
                if (value.equals("0")) {
                    return ctx.getString(StringRes.fn_item_new_old);
                } else if (value.equals("1")) {
                    return ctx.getString(StringRes.fn_item_old_new);
                }
            } else if (key.equals("file_cache_clear") || key.equals("camera_free") || key.equals("camera_total")) {
                // Sizes are treated as byte counts and scaled by 1024 per step. For example,
                // "5242880" becomes 5120 KB, is not below 1024, and so becomes 5.0 MB and returns
                // "5.0 MB".
                try {
                    // The float literals are widened to double, so the whole computation is done
                    // in double precision.
                    double fSize = Double.parseDouble(value) / 1024.0f;
                    // String.format without an explicit Locale uses the default locale, so the
                    // decimal separator can be a comma on some devices.
                    if (fSize < 1024.0f) {
                        return String.format("%.1f KB", fSize);
                    }

                    fSize = fSize / 1024.0f;
                    if (fSize < 1024.0f) {
                        return String.format("%.1f MB", fSize);
                    }

                    // Anything at or above 1024 MB is shown in GB. There is no larger unit, so
                    // very large values just produce large GB numbers.
                    return String.format("%.1f GB", fSize / 1024.0f);
                }
                catch(NumberFormatException e) {
                    // A non-numeric size is logged and then falls through to the generic mappings,
                    // usually coming back unchanged.
                    e.printStackTrace();
                }
            } else if(key.equals("language")) {
                // Each recognized code returns its own StringRes label. To add a language, add an
                // else-if here with a new resource.
                if (value.equalsIgnoreCase("en")) {
                    return ctx.getString(StringRes.fn_item_en);
                } else if (value.equalsIgnoreCase("fr")) {
                    return ctx.getString(StringRes.fn_item_fr);
                } else if (value.equalsIgnoreCase("es")) {
                    return ctx.getString(StringRes.fn_item_es);
                } else if (value.equalsIgnoreCase("de")) {
                    return ctx.getString(StringRes.fn_item_de);
                } else if (value.equalsIgnoreCase("it")) {
                    return ctx.getString(StringRes.fn_item_it);
                } else if (value.equalsIgnoreCase("sc")) {
                    return ctx.getString(StringRes.fn_item_sc);
                } else if (value.equalsIgnoreCase("tc")) {
                    return ctx.getString(StringRes.fn_item_tc);
                } else if (value.equalsIgnoreCase("ru")) {
                    return ctx.getString(StringRes.fn_item_ru);
                } else if (value.equalsIgnoreCase("ar")) {
                    return ctx.getString(StringRes.fn_item_ar);
                } else if (value.equalsIgnoreCase("bg")) {
                    return ctx.getString(StringRes.fn_item_bg);
                } else if (value.equalsIgnoreCase("ca")) {
                    return ctx.getString(StringRes.fn_item_ca);
                } else if (value.equalsIgnoreCase("cs")) {
                    return ctx.getString(StringRes.fn_item_cs);
                } else if (value.equalsIgnoreCase("da")) {
                    return ctx.getString(StringRes.fn_item_da);
                } else if (value.equalsIgnoreCase("fi")) {
                    return ctx.getString(StringRes.fn_item_fi);
                } else if (value.equalsIgnoreCase("he")) {
                    return ctx.getString(StringRes.fn_item_he);
                } else if (value.equalsIgnoreCase("hu")) {
                    return ctx.getString(StringRes.fn_item_hu);
                } else if (value.equalsIgnoreCase("id")) {
                    return ctx.getString(StringRes.fn_item_id);
                } else if (value.equalsIgnoreCase("ka")) {
                    return ctx.getString(StringRes.fn_item_ka);
                } else if (value.equalsIgnoreCase("ko")) {
                    return ctx.getString(StringRes.fn_item_ko);
                } else if (value.equalsIgnoreCase("mn")) {
                    return ctx.getString(StringRes.fn_item_mn);
                } else if (value.equalsIgnoreCase("nl")) {
                    return ctx.getString(StringRes.fn_item_nl);
                } else if (value.equalsIgnoreCase("pl")) {
                    return ctx.getString(StringRes.fn_item_pl);
                } else if (value.equalsIgnoreCase("pt")) {
                    return ctx.getString(StringRes.fn_item_pt);
                } else if (value.equalsIgnoreCase("br")) {
                    return ctx.getString(StringRes.fn_item_br);
                } else if (value.equalsIgnoreCase("ro")) {
                    return ctx.getString(StringRes.fn_item_ro);
                } else if (value.equalsIgnoreCase("sk")) {
                    return ctx.getString(StringRes.fn_item_sk);
                } else if (value.equalsIgnoreCase("sl")) {
                    return ctx.getString(StringRes.fn_item_sl);
                } else if (value.equalsIgnoreCase("sq")) {
                    return ctx.getString(StringRes.fn_item_sq);
                } else if (value.equalsIgnoreCase("sv")) {
                    return ctx.getString(StringRes.fn_item_sv);
                } else if (value.equalsIgnoreCase("te")) {
                    return ctx.getString(StringRes.fn_item_te);
                } else if (value.equalsIgnoreCase("th")) {
                    return ctx.getString(StringRes.fn_item_th);
                } else if (value.equalsIgnoreCase("tr")) {
                    return ctx.getString(StringRes.fn_item_tr);
                } else if (value.equalsIgnoreCase("vi")) {
                    return ctx.getString(StringRes.fn_item_vi);
                } else if (value.equalsIgnoreCase("ja")) {
                    return ctx.getString(StringRes.fn_item_ja);
                } else if (value.equalsIgnoreCase("ms")) {
                    return ctx.getString(StringRes.fn_item_ms);
                }
            } else if (key.equals("pip_style")) {
                // The comparison lowercases the value, so "1T1F" and "1t1f" give the same label.
                if (value.toLowerCase().equals("1t1f")) return ctx.getString(StringRes.fn_item_1t1f);
                else if (value.toLowerCase().equals("1t1b2s")) return ctx.getString(StringRes.fn_item_1t1b2s);
                else if (value.toLowerCase().equals("1t1s2b")) return ctx.getString(StringRes.fn_item_1t1s2b);
                else if (value.toLowerCase().equals("2t2f")) return ctx.getString(StringRes.fn_item_2t2f);
                else if (value.toLowerCase().equals("2t1b2s")) return ctx.getString(StringRes.fn_item_2t1b2s);
                else if (value.toLowerCase().equals("2t1s2b")) return ctx.getString(StringRes.fn_item_2t1s2b);
            } else if (key.equals("button_sound")) {
                // "off" maps to a label. Otherwise an integer value gets a percent sign, so "50"
                // becomes "50%". Non-numeric text falls through.
                if (value.toLowerCase().equals("off")) return ctx.getString(StringRes.fn_item_volume_off);

                // The parse failure is silently ignored on purpose so the generic mappings below
                // get a chance at the value.
                try {
                    return Integer.parseInt(value) + "%";
                } catch (NumberFormatException ignored) {}
            } else if (key.equals("sensor_sensitivity")) {
                // This branch maps to sensor-specific labels, which take priority over the generic
                // low/medium/high labels further down.
                if (value.toLowerCase().equals("low")) return ctx.getString(StringRes.fn_item_sensor_sensitivity_low);
                else if (value.toLowerCase().equals("medium")) return ctx.getString(StringRes.fn_item_sensor_sensitivity_medium);
                else if (value.toLowerCase().equals("high")) return ctx.getString(StringRes.fn_item_sensor_sensitivity_high);
            } else if (key.equals("wb")) {
                // Case-insensitive match of white-balance names. The parenthesized fluorescent
                // variants need the exact spelling, including the parentheses.
                if (value.toLowerCase().equals("daylight")) return ctx.getString(StringRes.fn_item_daylight);
                else if (value.toLowerCase().equals("cloudy")) return ctx.getString(StringRes.item_cloudy);
                else if (value.toLowerCase().equals("tungsten")) return ctx.getString(StringRes.item_tungsten);
                else if (value.toLowerCase().equals("fluorescent")) return ctx.getString(StringRes.item_fluorescent);
                else if (value.toLowerCase().equals("fluorescent(daylight)")) return ctx.getString(StringRes.fn_item_fluorescent_daylight);
                else if (value.toLowerCase().equals("fluorescent(natural)")) return ctx.getString(StringRes.fn_item_fluorescent_natural);
                else if (value.toLowerCase().equals("fluorescent(white)")) return ctx.getString(StringRes.fn_item_fluorescent_white);
                else if (value.toLowerCase().equals("incandescent")) return ctx.getString(StringRes.fn_item_incandescent);
            } else if (key.equals("ev") || key.equals("back_ev")) {
                // Exposure values must match the exact text with one decimal, so "+1.0" maps but
                // "1.0" or "+1" falls through unchanged.
                if (value.toLowerCase().equals("+3.0")) return ctx.getString(StringRes.fn_item_ev_p3);
                else if (value.toLowerCase().equals("+2.0")) return ctx.getString(StringRes.fn_item_ev_p2);
                else if (value.toLowerCase().equals("+1.0")) return ctx.getString(StringRes.fn_item_ev_p1);
                else if (value.toLowerCase().equals("0.0")) return ctx.getString(StringRes.fn_item_ev_0);
                else if (value.toLowerCase().equals("-1.0")) return ctx.getString(StringRes.fn_item_ev_n1);
                else if (value.toLowerCase().equals("-2.0")) return ctx.getString(StringRes.fn_item_ev_n2);
                else if (value.toLowerCase().equals("-3.0")) return ctx.getString(StringRes.fn_item_ev_n3);
            } else if (key.equals("stitching_mode")) {
                // Only "normal" and "short" are mapped; "short" uses the near-stitch label.
                if (value.toLowerCase().equals("normal")) return ctx.getString(StringRes.fn_item_stitch_normal);
                else if (value.toLowerCase().equals("short")) return ctx.getString(StringRes.fn_item_stitch_near);
            } else if (key.equals("video_fisheye_mode") || key.equals("photo_fisheye_mode")) {
                // Unlike most branches, this one compares case-sensitively. "single_fisheye" and
                // "dual_fisheye" share one label.
                if (value.equals("single_fisheye") || value.equals("dual_fisheye")) return ctx.getString(StringRes.fn_title_display_mode_fisheyes);
                else if (value.equals("360_all")) return ctx.getString(StringRes.fn_item_p360_all);
                else if (value.equals("half_dewarp")) return ctx.getString(StringRes.fn_title_display_mode_vr);
                else if (value.equals("full_dewarp")) return ctx.getString(StringRes.fn_title_display_mode_720);
                else if (value.equals("2in1")) return ctx.getString(StringRes.fn_item_p360_separated);
                else if (value.equals("normal")) return ctx.getString(StringRes.fn_item_p180_two);
                else if (value.equals("3in1")) return ctx.getString(StringRes.fn_item_3in1);
                else if (value.equals("4in1")) return ctx.getString(StringRes.fn_item_4in1);
                else if (value.equals("fisheye_ball")) return ctx.getString(StringRes.fn_title_display_mode_ball);
                else if (value.equals("180_front")) return ctx.getString(StringRes.fn_title_display_mode_180_front);
                else if (value.equals("180_back")) return ctx.getString(StringRes.fn_title_display_mode_180_back);
                else if (value.equals("car_mode")) return ctx.getString(StringRes.fn_title_display_mode_car);
            } else if (key.equals("parking_monitor")) {
                // This branch provides parking-monitor labels. An "off" value here uses the same
                // off label as the generic mapping.
                if (value.toLowerCase().equals("off")) return ctx.getString(StringRes.fn_item_off);
                else if (value.toLowerCase().equals("low_bit_rate")) return ctx.getString(StringRes.fn_item_low_bit_rate);
                else if (value.toLowerCase().equals("time_lapse")) return ctx.getString(StringRes.fn_item_time_lapse);
                else if (value.toLowerCase().equals("detect_mode")) return ctx.getString(StringRes.fn_item_detect_mode);
            } else if (key.equals("vr_fisheyes")) {
                // The value is the decimal ordinal of a PreferenceHelper enum constant. Reordering
                // those enum constants changes which stored strings match here.
                if (value.equals(Integer.toString(PreferenceHelper.CameraMode.MODE_NORMAL.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_display_mode_normal);
                } else if (value.equals(Integer.toString(PreferenceHelper.CameraMode.MODE_360_VR.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_display_mode_vr);
                } else if (value.equals(Integer.toString(PreferenceHelper.CameraMode.MODE_BALL.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_display_mode_ball);
                } else if (value.equals(Integer.toString(PreferenceHelper.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_display_mode_4in1);
                } else if (value.equals(Integer.toString(PreferenceHelper.CameraMode.MODE_ASTEROID.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_display_mode_asteroid);
                }
            } else if (key.equals("vr_direction")) {
                // Same ordinal-string matching as vr_fisheyes, against
                // PreferenceHelper.SettingsPosition.
                if (value.equals(Integer.toString(PreferenceHelper.SettingsPosition.SETTINGS_BOTTOM.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_cam_direction_bottom);
                } else if (value.equals(Integer.toString(PreferenceHelper.SettingsPosition.SETTINGS_UPPER.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_cam_direction_up);
                } else if (value.equals(Integer.toString(PreferenceHelper.SettingsPosition.SETTINGS_FRONT.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_cam_direction_front);
                }
            } else if (key.equals("vr_glass")) {
                // Ordinal-string matching against PreferenceHelper.SettingsType. Only the two
                // listed constants have labels.
                if (value.equals(Integer.toString(PreferenceHelper.SettingsType.SETTINGS_NORMAL.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_vr_mode_normal);
                } else if (value.equals(Integer.toString(PreferenceHelper.SettingsType.SETTINGS_VR.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_vr_mode_glass);
                }
            } else if (key.equals("vr_control")) {
                // Ordinal-string matching against PreferenceHelper.ControlMode. An ordinal outside
                // these three falls through to the generic mappings and usually returns as a
                // digit.
                if (value.equals(Integer.toString(PreferenceHelper.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_vr_control_motion_with_touch);
                } else if (value.equals(Integer.toString(PreferenceHelper.ControlMode.CONTROL_MOTION.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_vr_control_motion);
                } else if (value.equals(Integer.toString(PreferenceHelper.ControlMode.CONTROL_TOUCH.ordinal()))) {
                    return ctx.getString(StringRes.fn_title_vr_control_touch);
                }
            } else if (key.equals("map_setting")) {
                // Map choice is stored as "0" or "1" and shown with the corresponding map label.
                if(value.equals("0")) {
                    return ctx.getString(StringRes.fn_item_google_map);
                } else if(value.equals("1")) {
                    return ctx.getString(StringRes.fn_item_gaode_map);
                }
            } else if (key.equals("speed_unit")) {
                // Unit choice is stored as "0" or "1"; other values fall through.
                if(value.equals("0")) {
                    return ctx.getString(StringRes.fn_item_km);
                } else if(value.equals("1")) {
                    return ctx.getString(StringRes.fn_item_mile);
                }
            } else if (key.equals("auto_screen_poweroff") || key.equals("auto_poweroff") || key.equals("tired_tip")) {
                // This branch handles unit suffixes written without a space. For example, "30sec"
                // becomes "30 " followed by the seconds label, while "30 sec" is skipped here and
                // handled by the generic " sec" rule below.
                if (value.toLowerCase().endsWith("sec") && (!value.toLowerCase().endsWith(" sec"))) {
                    // String.replace is case-sensitive and replaces every occurrence, while the
                    // test above lowercases. The test and the replacement therefore agree only for
                    // lowercase suffixes.
                    return value.replace("sec", " " + ctx.getString(StringRes.fn_item_sec));
                }
                else if (value.toLowerCase().endsWith("min") && (!value.toLowerCase().endsWith(" min"))) {
                    // "10min" becomes "10 " followed by the minutes label. The check on the
                    // preceding space keeps already-spaced values for the generic rule.
                    return value.replace("min", " " + ctx.getString(StringRes.fn_item_min));
                }
                else if (value.toLowerCase().endsWith("h") && (!value.toLowerCase().endsWith(" h"))) {
                    // This branch is tested last so the "sec" and "min" endings win over a bare
                    // trailing "h". For example, "1h" becomes "1 " followed by the hour label.
                    return value.replace("h", " " + ctx.getString(StringRes.fn_item_hour));
                }
            } else if (key.equals("app_p2p_domain_otus")) {
                // This branch always returns. Any value containing "com.cn" gets the China label,
                // and every other value gets the global label, so nothing reaches the generic
                // mappings.
                if(value.toLowerCase().contains("com.cn")) return ctx.getString(StringRes.fn_item_p2p_domain_otus_china);
                else return ctx.getString(StringRes.fn_item_p2p_domain_otus_global);
            } else if (key.equals("file_cover")) {
                if(value.equalsIgnoreCase("off")) return ctx.getString(StringRes.fn_item_file_cover_off);
                else if(value.equalsIgnoreCase("cover_recording")) return ctx.getString(StringRes.fn_item_file_cover_cover_recording);
                else if(value.equalsIgnoreCase("cover_all")) return ctx.getString(StringRes.fn_item_file_cover_cover_all);
            } else if (key.equals("parking_timelapse")) {
                // A frame-rate suffix such as "1fps" becomes "1 " followed by the fps label.
                // Values without "fps" fall through.
                if(value.toLowerCase().contains("fps")) return value.replace("fps", " " + ctx.getString(StringRes.fn_item_fps));
            }
        }

        // The generic mappings apply to every key, and the first match wins. Values containing "
        // min" or " sec" have the unit word swapped for its label, and then exact tokens are
        // checked in order.
        if (value.toLowerCase().contains(" min")) return value.replace(" min", " " + ctx.getString(StringRes.fn_item_min));
        else if (value.toLowerCase().contains(" sec")) return value.replace(" sec", " " + ctx.getString(StringRes.fn_item_sec));
        else if (value.equals("AUTOMATIC_SYNC")) return ctx.getString(StringRes.fn_item_sync_auto);
        else if (value.equals("MANUAL_SYNC")) return ctx.getString(StringRes.fn_item_sync_manual);
        else if (value.toLowerCase().equals("super fine")) return ctx.getString(StringRes.fn_item_superfine);
        else if (value.toLowerCase().equals("fine")) return ctx.getString(StringRes.fn_item_fine);
        else if (value.toLowerCase().equals("normal")) return ctx.getString(StringRes.fn_item_normal);
        else if (value.toLowerCase().equals("auto")) return ctx.getString(StringRes.fn_item_auto);
        else if (value.toLowerCase().equals("off")) return ctx.getString(StringRes.fn_item_off);
        else if (value.toLowerCase().equals("on")) return ctx.getString(StringRes.fn_item_on);
        else if (value.toLowerCase().equals("date")) return ctx.getString(StringRes.fn_item_date);
        else if (value.toLowerCase().equals("time")) return ctx.getString(StringRes.fn_item_time);
        else if (value.toLowerCase().equals("date/time")) return ctx.getString(StringRes.fn_item_date_time);
        else if (value.toLowerCase().equals("date/time/driverid")) return ctx.getString(StringRes.fn_item_date_time_driverid);
        else if (value.toLowerCase().equals("normal")) return ctx.getString(StringRes.fn_item_precise_quality);
        else if (value.toLowerCase().equals("continue")) return ctx.getString(StringRes.fn_item_precise_quality_cont);
        else if (value.toLowerCase().equals("burst1")) return ctx.getString(StringRes.fn_item_burst_quality_cont);
        else if (value.toLowerCase().equals("burst2")) return ctx.getString(StringRes.fn_item_burst_mode);
        else if (value.toLowerCase().equals("low")) return ctx.getString(StringRes.fn_item_low);
        else if (value.toLowerCase().equals("medium")) return ctx.getString(StringRes.fn_item_mid);
        else if (value.toLowerCase().equals("high")) return ctx.getString(StringRes.fn_item_high);
        else if (value.toLowerCase().equals("ap")) return ctx.getString(StringRes.fn_item_ap);
        else if (value.toLowerCase().equals("station")) return ctx.getString(StringRes.fn_item_station);
        else if (value.toLowerCase().equals("driver_id")) return ctx.getString(StringRes.fn_title_camera_driverid);
        else if (value.toLowerCase().equals("level 1")) return ctx.getString(StringRes.fn_item_level1);
        else if (value.toLowerCase().equals("level 2")) return ctx.getString(StringRes.fn_item_level2);
        else if (value.toLowerCase().equals("level 3")) return ctx.getString(StringRes.fn_item_level3);
        else if (value.toLowerCase().equals("yyyy/mm/dd")) return ctx.getString(StringRes.fn_item_date_format_yyyy_mm_dd);
        else if (value.toLowerCase().equals("mm/dd/yyyy")) return ctx.getString(StringRes.fn_item_date_format_mm_dd_yyyy);
        else if (value.toLowerCase().equals("dd/mm/yyyy")) return ctx.getString(StringRes.fn_item_date_format_dd_mm_yyyy);
        else if (key.equals("video_output_format") || key.equals("photo_output_format") || key.equals("gps")) return value.toUpperCase();
        // Nothing matched, so the raw value is shown as-is. Callers always get non-null text for a
        // non-null value.
        return value;
    }

    /**
     * This method replaces the options list on every call. It reads key, so key must be set first.
     */
    public void parseOptions(String optionsString) {
        // Options for camera_clock are fixed to the two sync modes whatever string was passed,
        // which matches the values setValue can produce for that key.
        if (key.equals("camera_clock")) {
            String[] splits = {"AUTOMATIC_SYNC", "MANUAL_SYNC"};
            options = new ArrayList<>(Arrays.asList(splits));
        }
        else {
            // Both null and the empty string yield a null list, not an empty one, and
            // getOptionLabels then returns null.
            if (optionsString == null || optionsString.equals("")) {
                options = null;
            }
            else {
                // String.split drops trailing empty strings, so "off;on;" gives ["off", "on"]. A
                // leading or doubled semicolon still yields an empty entry, as in ";a" giving ["",
                // "a"].
                String[] splits = optionsString.split(";");
                // The list is wrapped in a new ArrayList, so it can be resized independently of
                // the split array.
                options = new ArrayList<>(Arrays.asList(splits));
            }
        }
    }

    /**
     * Debug text only. Note the labels: key is printed as "type" and value as "status".
     */
    @Override
    public String toString() {
        return "settingType: " + type + ", type: " + key + ", status: " + value + ", options: " + options + ", permission: " + permission;
    }

    /**
     * Returns false when no listener was supplied, so callers can tell whether anyone was told.
     * Otherwise it calls the listener synchronously on the current thread before returning true.
     */
    public boolean notifyListener() {
        if (listener == null) return false;
        listener.onSettingChanged(this);
        return true;
    }

    /**
     * Builds display labels parallel to options, so index i of the result describes
     * options.get(i). This lets a chosen index map straight back to a raw option.
     */
    public String[] getOptionLabels(Context ctx) {
        // A null list gives null rather than an empty array, and callers must handle that.
        if (options == null) return null;
        String[] labels = new String[options.size()];
        for (int i=0; i<options.size(); i++) {
            // Each option goes through the same key-aware localization as the value, so an option
            // and a matching value render identically.
            labels[i] = localizeValue(ctx, options.get(i));
        }
        return labels;
    }

    /**
     * Display text for the current raw value. It is null only when value is null.
     */
    public String getValueText(Context ctx) {
        return localizeValue(ctx, value);
    }

    // the camera clock setting always takes its stored sync mode instead of the given value
    public void setValue(String value) {
        // The fallback "AUTOMATIC_SYNC" is passed as the default argument to PreferenceHelper. Any
        // other key simply stores the given value, null included.
        this.value = key.equals("camera_clock") ? PreferenceHelper.getString("camera_clock", "AUTOMATIC_SYNC") : value;
    }

    /**
     * Returns a localized title for the key. A null key returns null. An unrecognized key returns
     * the key string itself, so new keys still show something without a resource.
     */
    public String getTitle(Context ctx) {
        if (key == null) return null;
        int resStringId;
        // Each recognized key assigns exactly one resource id. Several keys share a title, for
        // example app_live_rtmp and both rtmp_stream_id keys.
        if (key.equals("file_sort")) resStringId = StringRes.fn_title_file_sort;
        else if (key.equals("file_cache_clear")) resStringId = StringRes.fn_title_clear_cache;
        else if (key.equals("app_version")) resStringId = StringRes.fn_title_app_version;
        else if (key.equals("app_about")) resStringId = StringRes.fn_title_about;
        else if (key.equals("app_disclaimer")) resStringId = StringRes.fn_title_disclaimer;
        else if (key.equals("app_ota")) resStringId = StringRes.fn_titile_app_ota_upgrade;
        else if (key.equals("fw_ota")) resStringId = StringRes.fn_titile_fw_ota_upgrade;
        else if (key.equals("app_live_rtmp")) resStringId = StringRes.title_live_cam_live_setting;
        else if (key.equals("app_live_mirror")) resStringId = StringRes.fn_title_camera_mirror;
        else if (key.equals("pip_style")) resStringId = StringRes.fn_title_camera_pip_style;
        else if (key.equals("live_resolution")) resStringId = StringRes.fn_title_camera_streaming_resolution;
        else if (key.equals("video_resolution")) resStringId = StringRes.fn_title_camera_video_resolution;
        else if (key.equals("video_quality")) resStringId = StringRes.fn_title_camera_video_quality;
        else if (key.equals("video_timelapse")) {
            // When a model is set and it is neither "DR99Y" nor "DR99Y1" (ignoring case), the
            // substitute title is used. A null model uses the default title.
            if (model != null && !model.equalsIgnoreCase("DR99Y") && !model.equalsIgnoreCase("DR99Y1")) {
                // This applies to every non-null model outside the two named ones.
                resStringId = StringRes.fn_title_camera_video_timelapse_substitute;
            }
            else {
                // This is reached when model is null or equals one of the two named strings.
                resStringId = StringRes.fn_title_camera_video_timelapse;
            }
        }
        else if (key.equals("video_stamp")) resStringId = StringRes.fn_title_camera_video_stamp;
        else if (key.equals("video_stamp_date")) resStringId = StringRes.fn_title_camera_video_stamp_date;
        else if (key.equals("video_stamp_time")) resStringId = StringRes.fn_title_camera_video_stamp_time;
        else if (key.equals("video_stamp_driverid")) resStringId = StringRes.fn_title_camera_video_stamp_driverid;
        else if (key.equals("video_hdr")) resStringId = StringRes.fn_title_camera_video_hdr;
        else if (key.equals("video_cyclic")) resStringId = StringRes.fn_title_camera_video_cyclic;
        else if (key.equals("photo_resolution")) resStringId = StringRes.fn_title_camera_photo_resolution;
        else if (key.equals("photo_quality")) resStringId = StringRes.fn_title_camera_photo_quality;
        else if (key.equals("photo_timelapse")) resStringId = StringRes.fn_title_camera_photo_timelapse;
        else if (key.equals("photo_stamp")) resStringId = StringRes.fn_title_camera_photo_stamp;
        else if (key.equals("photo_stamp_date")) resStringId = StringRes.fn_title_camera_photo_stamp_date;
        else if (key.equals("photo_stamp_time")) resStringId = StringRes.fn_title_camera_photo_stamp_time;
        else if (key.equals("photo_stamp_driverid")) resStringId = StringRes.fn_title_camera_photo_stamp_driverid;
        else if (key.equals("photo_selftimer")) resStringId = StringRes.fn_title_camera_photo_selftimer;
        else if (key.equals("capture_mode")) resStringId = StringRes.fn_title_camera_capture_mode;
        else if (key.equals("video_audio")) resStringId = StringRes.fn_title_camera_video_audio;
        else if (key.equals("video_motion_det") || key.equals("motion_detect")) resStringId = StringRes.fn_title_camera_video_motion_det;
        else if (key.equals("power_voice")) resStringId = StringRes.fn_title_camera_power_voice;
        else if (key.equals("sos")) resStringId = StringRes.fn_title_camera_sos;
        else if (key.equals("sensor_sensitivity")) resStringId = StringRes.fn_title_camera_sensor_sensitivity;
        else if (key.equals("auto_record")) resStringId = StringRes.fn_title_camera_auto_record;
        else if (key.equals("gps")) resStringId = StringRes.fn_title_camera_gps;
        else if (key.equals("gps_voice")) resStringId = StringRes.fn_title_camera_gps_voice;
        else if (key.equals("fcws")) resStringId = StringRes.fn_title_camera_fcws;
        else if (key.equals("ldws")) resStringId = StringRes.fn_title_camera_ldws;
        else if (key.equals("ev")) resStringId = StringRes.fn_title_camera_ev;
        else if (key.equals("wifi_mode")) resStringId = StringRes.fn_title_camera_wifi_mode;
        else if (key.equals("auto_poweroff")) resStringId = StringRes.fn_title_camera_auto_poweroff;
        else if (key.equals("tv_mode")) resStringId = StringRes.fn_title_camera_tv_mode;
        else if (key.equals("language")) resStringId = StringRes.fn_title_camera_language;
        else if (key.equals("wifi")) resStringId = StringRes.fn_title_camera_wifi;
        else if (key.equals("driverid")) resStringId = StringRes.fn_title_camera_driverid;
        else if (key.equals("camera_clock")) resStringId = StringRes.fn_title_camera_clock;
        else if (key.equals("camera_reset")) resStringId = StringRes.fn_title_camera_reset;
        else if (key.equals("format")) resStringId = StringRes.fn_title_camera_format_sd;
        else if (key.equals("camera_free")) resStringId = StringRes.fn_title_camera_free;
        else if (key.equals("fw_ver")) resStringId = StringRes.fn_title_camera_firmware;
        else if (key.equals("volume")) resStringId = StringRes.fn_title_camera_volume;
        else if (key.equals("parking_monitor")) resStringId = StringRes.fn_title_camera_parking_monitor;
        else if (key.equals("auto_screen_poweroff")) resStringId = StringRes.fn_title_camera_auto_screen_poweroff;
        else if (key.equals("button_sound")) resStringId = StringRes.fn_title_camera_button_sound;
        else if (key.equals("video_fisheye_mode")) resStringId = StringRes.fn_title_camera_video_fisheye_mode;
        else if (key.equals("video_wdr")) resStringId = StringRes.fn_title_camera_video_wdr;
        else if (key.equals("video_ev")) resStringId = StringRes.fn_title_camera_video_ev;
        else if (key.equals("video_slowmotion")) resStringId = StringRes.fn_title_camera_video_slowmotion;
        else if (key.equals("photo_fisheye_mode")) resStringId = StringRes.fn_title_camera_photo_fisheye_mode;
        else if (key.equals("photo_wdr")) resStringId = StringRes.fn_title_camera_photo_wdr;
        else if (key.equals("photo_ev")) resStringId = StringRes.fn_title_camera_photo_ev;
        else if (key.equals("photo_burst")) resStringId = StringRes.fn_title_burst_mode;
        else if (key.equals("sensor_rotate")) resStringId = StringRes.fn_title_camera_sensor_rotate;
        else if (key.equals("light_frequency")) resStringId = StringRes.fn_title_camera_light_frequency;
        else if (key.equals("secure_connection")) resStringId = StringRes.title_camera_secure_connection;
        else if (key.equals("stamp")) resStringId = StringRes.title_camera_stamp;
        else if (key.equals("open_light_onoff")) resStringId = StringRes.title_camera_open_light_remind;
        else if (key.equals("tired_tip")) resStringId = StringRes.title_camera_fatigue_driving_remind;
        else if (key.equals("wb")) resStringId = StringRes.fn_title_camera_wb;
        else if (key.equals("rtmp_stream_id") || key.equals("rtmp_stream_id_facebook")) resStringId = StringRes.title_live_cam_live_setting;
        else if (key.equals("sn")) resStringId = StringRes.fn_title_camera_sn;
        else if (key.equals("back_sensor_rotate")) resStringId = StringRes.fn_title_camera_back_sensor_rotate;
        else if (key.equals("gps_timezone")) resStringId = StringRes.fn_title_camera_gps_timezone;
        else if (key.equals("speed_warning")) resStringId = StringRes.fn_title_camera_speed_warning;
        else if (key.equals("back_ev")) resStringId = StringRes.fn_title_camera_back_ev;
        else if (key.equals("stamp_iso")) resStringId = StringRes.fn_title_camera_stamp_iso;
        else if (key.equals("stamp_gps")) resStringId = StringRes.fn_title_camera_stamp_gps;
        else if (key.equals("p2p_enable")) resStringId = StringRes.fn_title_camera_p2p;
        else if (key.equals("stitching_mode")) resStringId = StringRes.fn_title_camera_vr_stitch;
        else if (key.equals("vr_fisheyes")) resStringId = StringRes.fn_title_display_mode;
        else if (key.equals("vr_direction")) resStringId = StringRes.fn_title_cam_direction;
        else if (key.equals("vr_glass")) resStringId = StringRes.fn_title_vr_mode;
        else if (key.equals("vr_control")) resStringId = StringRes.fn_title_vr_control;
        else if (key.equals("vr_youtube_format")) resStringId = StringRes.fn_title_vr_youtube_format;
        else if (key.equals("auto_reconnect")) resStringId = StringRes.fn_title_connect_to_device;
        else if (key.equals("map_setting")) resStringId = StringRes.fn_title_map_setting;
        else if (key.equals("speed_unit")) resStringId = StringRes.fn_title_speed_unit;
        else if (key.equals("offlinemap")) resStringId = StringRes.fn_title_off_line_map;
        else if (key.equals("app_p2p_domain_otus")) resStringId = StringRes.fn_title_p2p_domain_otus;
        else if (key.equals("parking_monitor_emr")) {
            // Same model test as video_timelapse. A null model or one of the two named strings
            // keeps the default parking-monitor title.
            if (model != null && !model.equalsIgnoreCase("DR99Y") && !model.equalsIgnoreCase("DR99Y1")) {
                resStringId = StringRes.fn_title_camera_parking_monitor_substitute;
            }
            else {
                resStringId = StringRes.fn_title_camera_parking_monitor_emr;
            }
        }
        else if (key.equals("gsensor_x")) resStringId = StringRes.fn_title_camera_sensor_sensitivity_x;
        else if (key.equals("gsensor_y")) resStringId = StringRes.fn_title_camera_sensor_sensitivity_y;
        else if (key.equals("gsensor_z")) resStringId = StringRes.fn_title_camera_sensor_sensitivity_z;
        else if (key.equals("file_cover")) resStringId = StringRes.fn_title_camera_file_cover;
        else if (key.equals("card_status")) resStringId = StringRes.fn_title_card_status;
        else if (key.equals("night_mode")) resStringId = StringRes.fn_title_camera_night_mode;
        else if (key.equals("parking_timelapse")) resStringId = StringRes.fn_title_camera_parking_timelapse;
        else if (key.equals("back_mirror")) resStringId = StringRes.fn_title_real_camera_mirror;
        else if (key.equals("date_format")) resStringId = StringRes.fn_title_camera_date_format;
        else if (key.equals("iso")) resStringId = StringRes.fn_title_camera_iso;
        else if (key.equals("photo_dis")) resStringId = StringRes.fn_title_camera_photo_dis;
        else if (key.equals("photo_exp_time")) resStringId = StringRes.fn_title_camera_photo_exp_time;
        else if (key.equals("photo_iso")) resStringId = StringRes.fn_title_camera_photo_iso;
        else if (key.equals("photo_output_format")) resStringId = StringRes.fn_title_camera_photo_output_format;
        else if (key.equals("photo_scene")) resStringId = StringRes.fn_title_camera_photo_scene;
        else if (key.equals("photo_sharpness")) resStringId = StringRes.fn_title_camera_photo_sharpness;
        else if (key.equals("photo_spot_metering")) resStringId = StringRes.fn_title_camera_photo_spot_metering;
        else if (key.equals("photo_wb")) resStringId = StringRes.fn_title_camera_photo_wb;
        else if (key.equals("poweron_action")) resStringId = StringRes.fn_title_camera_poweron_action;
        else if (key.equals("spot_metering")) resStringId = StringRes.fn_title_camera_spot_metering;
        else if (key.equals("timelapse_duration")) resStringId = StringRes.fn_title_camera_timelapse_duration;
        else if (key.equals("video_codec")) resStringId = StringRes.fn_title_camera_video_codec;
        else if (key.equals("video_dis")) resStringId = StringRes.fn_title_camera_video_dis;
        else if (key.equals("video_iso")) resStringId = StringRes.fn_title_camera_video_iso;
        else if (key.equals("video_ldc")) resStringId = StringRes.fn_title_camera_video_ldc;
        else if (key.equals("video_photo")) resStringId = StringRes.fn_title_camera_video_photo;
        else if (key.equals("video_spot_metering")) resStringId = StringRes.fn_title_camera_video_spot_metering;
        else if (key.equals("video_wb")) resStringId = StringRes.fn_title_camera_video_wb;
        else if (key.equals("video_output_format")) resStringId = StringRes.fn_title_camera_video_output_format;
        else if (key.equals("adas")) resStringId = StringRes.fn_title_camera_adas;
        else return key;

        // resStringId is definitely assigned here, because every branch that does not assign it
        // returns the key instead.
        return ctx.getString(resStringId);
    }
}
