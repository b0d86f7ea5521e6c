/*
 * Maps a stream error code to a user-facing message loaded from string resources through the
 * application context, so codes can be passed around and turned into text only when shown.
 */
package com.zenlavik.fnmulticam.stream;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.StringRes;

public class StreamErrors {
    /**
     * Only codes -1 through -7 have messages. Any other code, including 0 and positive values,
     * yields null, so callers must handle a null message.
     */
    public static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case -1:
                return AppContext.getAppContext().getString(StringRes.fn_live_stream_dialog_message_network_disconnect);
            case -2:
                return AppContext.getAppContext().getString(StringRes.fn_live_stream_dialog_message_login_fail);
            case -3:
                return AppContext.getAppContext().getString(StringRes.fn_live_stream_dialog_message_logout_fail);
            case -4:
                return AppContext.getAppContext().getString(StringRes.fn_live_stream_dialog_message_login_expire);
            case -5:
                return AppContext.getAppContext().getString(StringRes.fn_live_stream_dialog_message_live_stream_title_invalid);
            case -6:
                return AppContext.getAppContext().getString(StringRes.fn_msg_unknown_error);
            case -7:
                return AppContext.getAppContext().getString(StringRes.msg_error_permission_denied);
            default:
                return null;
        }
    }
}
