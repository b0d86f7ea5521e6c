package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/**
 * Stand-in for the JieLi DV SDK's notification callback (not served by any registry).
 */
public interface OnNotifyListener {
    void onNotify(NotifyInfo info);
}
