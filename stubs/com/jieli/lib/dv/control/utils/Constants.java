package com.jieli.lib.dv.control.utils;

/**
 * Stand-in for the JieLi DV SDK's constants (not served by any registry): names of the connection
 * states reported to OnConnectStateListener.
 */
public class Constants {
    public static final int DEVICE_STATE_CONNECTED = 0;
    public static final int DEVICE_STATE_DISCONNECTED = 1;
    public static final int DEVICE_STATE_CONNECTING = 2;

    public static String getConnectDescription(Integer state) {
        if (state == null)
            return "unknown";
        switch (state) {
            case DEVICE_STATE_CONNECTED:
                return "connected";
            case DEVICE_STATE_CONNECTING:
                return "connecting";
            case DEVICE_STATE_DISCONNECTED:
                return "disconnected";
            default:
                return "state " + state;
        }
    }
}
