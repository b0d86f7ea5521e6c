/*
 * Turns integer result codes from camera commands into user-facing messages, either as text or as
 * a toast. getErrorMessage resolves a code to a localized string through a Context, while
 * reportError maps a code to a string resource and hands it to AppContext along with an id.
 * handleResult and handleResultMap read a code out of a CommandResult or a map and pass it to
 * reportError only when a code is present. The two switch tables are near copies but not
 * identical: 0 and -105 are handled differently, and only reportError shows the raw value for
 * unknown codes.
 */
package com.zenlavik.fnmulticam.message;

import android.content.Context;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CommandResult;

import java.util.HashMap;

/**
 * Has no fields and only static methods, so it keeps no state between calls and is used without an
 * instance.
 */
public class ErrorMessages {

    /**
     * Looks up the message for one code and returns its text; nothing is shown to the user. Codes
     * 0 to 6 give success or info messages, and the listed negative codes give failure messages.
     * Any other code falls to the generic unknown-error text, which is returned without the
     * number. For example, -9 yields the no-more-space text, while 7 or -105 yields the
     * unknown-error text. The context is dereferenced unconditionally.
     */
    public static String getErrorMessage(Context context, int errorCodes) {

        int resId;
        switch (errorCodes) {
            case -100:
                resId = StringRes.fn_msg_setting_fail;
                break;
            // Both 0 and 1 give the setting-success text here, whereas reportError stays silent
            // for 0.
            case 0:
            case 1:
                resId = StringRes.fn_msg_setting_success;
                break;
            // Codes 2 to 4 choose among Wi-Fi reset notices for a camera restart, a camera Wi-Fi
            // restart, or a disconnect.
            case 2:
                resId = StringRes.msg_wifi_reset_after_camera_restart;
                break;
            case 3:
                resId = StringRes.msg_wifi_reset_after_camera_wifi_restart;
                break;
            case 4:
                resId = StringRes.msg_wifi_reset_after_disconnect;
                break;
            case 5:
                resId = StringRes.fn_msg_refresh_success;
                break;
            case 6:
                resId = StringRes.fn_msg_capture_success;
                break;
            case -104:
                resId = StringRes.fn_live_stream_toast_message_live_stream_busy;
                break;
            case -103:
                resId = StringRes.fn_msg_play_after_downloaded;
                break;
            case -102:
                resId = StringRes.fn_msg_file_not_found;
                break;
            case -101:
                resId = StringRes.fn_msg_capture_failed;
                break;

            // The negative codes are not contiguous: -1, -2, -18, -27, -29, -31 and everything
            // from -34 to -99 are not listed, so they reach the default.
            case -32:
                resId = StringRes.fn_msg_rtmp_is_on;
                break;
            case -33:
                resId = StringRes.fn_msg_p2p_is_on;
                break;
            case -106:
                resId = StringRes.fn_msg_p2p_playback_not_support;
                break;
            case -30:
                resId = StringRes.fn_msg_stop_recording;
                break;
            case -28:
                resId = StringRes.fn_msg_wait_downloading;
                break;
            case -26:
                resId = StringRes.fn_msg_error_force_stop;
                break;
            case -25:
                resId = StringRes.fn_msg_error_piv_not_allow;
                break;
            case -24:
                resId = StringRes.fn_msg_error_battery_low;
                break;
            case -23:
                resId = StringRes.fn_msg_error_delete_fail;
                break;
            case -22:
                resId = StringRes.fn_msg_error_authentication_fail;
                break;
            case -21:
                resId = StringRes.fn_msg_error_permission_denied;
                break;
            case -20:
                resId = StringRes.fn_msg_error_folder_full;
                break;
            case -19:
                resId = StringRes.fn_msg_error_dir_exist;
                break;
            case -17:
                resId = StringRes.fn_msg_error_hdmi_insert;
                break;
            case -16:
                resId = StringRes.fn_msg_error_fw_error;
                break;
            case -15:
                resId = StringRes.fn_msg_card_removed;
                break;
            case -14:
                resId = StringRes.fn_msg_card_error;
                break;
            case -13:
                resId = StringRes.fn_msg_camera_busy;
                break;

            case -12:
                resId = StringRes.fn_msg_error_invalid_path;
                break;
            case -11:
                resId = StringRes.fn_msg_error_file_error;
                break;
            case -10:
                resId = StringRes.fn_msg_error_file_read_only;
                break;

            case -9:
                resId = StringRes.fn_msg_no_more_space;
                break;
            case -8:
                resId = StringRes.fn_msg_error_max_client;
                break;

            case -7:
                resId = StringRes.fn_msg_error_session_fail;
                break;

            case -6:
                resId = StringRes.fn_msg_error_receieve_command_error;
                break;
            case -5:
                resId = StringRes.fn_msg_error_command_error;
                break;
            case -4:
                resId = StringRes.fn_msg_error_timeout;
                break;
            case -3:
                resId = StringRes.fn_msg_error_token_error;
                break;
            // A fallback resource is assigned, so resId is always set before getString runs.
            default:
                resId = StringRes.fn_msg_unknown_error;
                break;
        }
        // getString resolves the resource against the context's current configuration, so the
        // returned text follows its locale.
        return context.getString(resId);
    }

    /**
     * Unlike getErrorMessage, reports the outcome as a toast through AppContext and returns
     * nothing. The id is passed unchanged to whichever AppContext call runs. Each non-zero code
     * shows exactly one toast, while 0 shows none.
     */
    public static void reportError(int errorCodes, int id) {

        int resId;
        switch (errorCodes) {
            case -100:
                resId = StringRes.fn_msg_setting_fail;
                break;
            // -105 is listed only in this table; getErrorMessage sends it to unknown-error.
            case -105:
                resId = StringRes.fn_msg_repeat_setting;
                break;
            // Returns before any toast, so a plain 0 result is silent, while 1 still shows the
            // success message.
            case 0:
                return;
            case 1:
                resId = StringRes.fn_msg_setting_success;
                break;
            case 2:
                resId = StringRes.msg_wifi_reset_after_camera_restart;
                break;
            case 3:
                resId = StringRes.msg_wifi_reset_after_camera_wifi_restart;
                break;
            case 4:
                resId = StringRes.msg_wifi_reset_after_disconnect;
                break;
            case 5:
                resId = StringRes.fn_msg_refresh_success;
                break;
            case 6:
                resId = StringRes.fn_msg_capture_success;
                break;
            case -104:
                resId = StringRes.fn_live_stream_toast_message_live_stream_busy;
                break;
            case -103:
                resId = StringRes.fn_msg_play_after_downloaded;
                break;
            case -102:
                resId = StringRes.fn_msg_file_not_found;
                break;
            case -101:
                resId = StringRes.fn_msg_capture_failed;
                break;

            case -32:
                resId = StringRes.fn_msg_rtmp_is_on;
                break;
            case -33:
                resId = StringRes.fn_msg_p2p_is_on;
                break;
            case -106:
                resId = StringRes.fn_msg_p2p_playback_not_support;
                break;
            case -30:
                resId = StringRes.fn_msg_stop_recording;
                break;
            case -28:
                resId = StringRes.fn_msg_wait_downloading;
                break;
            case -26:
                resId = StringRes.fn_msg_error_force_stop;
                break;
            case -25:
                resId = StringRes.fn_msg_error_piv_not_allow;
                break;
            case -24:
                resId = StringRes.fn_msg_error_battery_low;
                break;
            case -23:
                resId = StringRes.fn_msg_error_delete_fail;
                break;
            case -22:
                resId = StringRes.fn_msg_error_authentication_fail;
                break;
            case -21:
                resId = StringRes.fn_msg_error_permission_denied;
                break;
            case -20:
                resId = StringRes.fn_msg_error_folder_full;
                break;
            case -19:
                resId = StringRes.fn_msg_error_dir_exist;
                break;
            case -17:
                resId = StringRes.fn_msg_error_hdmi_insert;
                break;
            case -16:
                resId = StringRes.fn_msg_error_fw_error;
                break;
            case -15:
                resId = StringRes.fn_msg_card_removed;
                break;
            case -14:
                resId = StringRes.fn_msg_card_error;
                break;
            case -13:
                resId = StringRes.fn_msg_camera_busy;
                break;

            case -12:
                resId = StringRes.fn_msg_error_invalid_path;
                break;
            case -11:
                resId = StringRes.fn_msg_error_file_error;
                break;
            case -10:
                resId = StringRes.fn_msg_error_file_read_only;
                break;

            case -9:
                resId = StringRes.fn_msg_no_more_space;
                break;
            case -8:
                resId = StringRes.fn_msg_error_max_client;
                break;

            case -7:
                resId = StringRes.fn_msg_error_session_fail;
                break;

            case -6:
                resId = StringRes.fn_msg_error_receieve_command_error;
                break;
            case -5:
                resId = StringRes.fn_msg_error_command_error;
                break;
            case -4:
                resId = StringRes.fn_msg_error_timeout;
                break;
            case -3:
                resId = StringRes.fn_msg_error_token_error;
                break;
            // The default uses the value-formatting toast instead of the plain one.
            default:
                // Unknown codes are shown together with the raw error code
                AppContext.showToastWithValue(StringRes.fn_msg_unknown_error, Integer.valueOf(errorCodes), id);
                // Returning here skips the plain showToast below, so an unknown code produces one
                // toast. For example, 7 shows the unknown-error text together with the value 7.
                return;
        }
        // Reached only for the listed non-zero codes, each of which has set resId above.
        AppContext.showToast(resId, id);
    }

    /**
     * Reports a command's outcome only when it carries a code. The result object itself is
     * dereferenced, so it must not be null.
     */
    public static void handleResult(CommandResult commandResult, int id) {

        Integer errorCode = commandResult.errorCode;
        // A null errorCode means the result has no code, and the method returns without any toast.
        if (errorCode != null) {
            ErrorMessages.reportError(errorCode.intValue(), id);
        }
    }

    /**
     * Does the same as handleResult for results held in a raw map under the key "errorCode". If
     * the key is missing or maps to null, nothing is shown. A value that is not an Integer fails
     * the cast with a ClassCastException before reportError is reached.
     */
    public static void handleResultMap(HashMap map, int id) {

        Object obj = map.get("errorCode");
        if (obj != null) {
            ErrorMessages.reportError(((Integer) obj).intValue(), id);
        }
    }
}
