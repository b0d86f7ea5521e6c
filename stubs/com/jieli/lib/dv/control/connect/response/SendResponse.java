package com.jieli.lib.dv.control.connect.response;

/**
 * Stand-in for the JieLi DV SDK's send callback (not served by any registry): 1 means the command
 * was sent, anything else that it was not.
 */
public interface SendResponse {
    void onResponse(Integer response);
}
