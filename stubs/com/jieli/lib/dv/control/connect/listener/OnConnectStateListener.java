package com.jieli.lib.dv.control.connect.listener;

/**
 * Stand-in for the JieLi DV SDK's connection state callback (not served by any registry): state 0
 * is connected, 2 connecting, any other value a failure or a drop.
 */
public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
