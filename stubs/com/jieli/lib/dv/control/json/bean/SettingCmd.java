package com.jieli.lib.dv.control.json.bean;

import androidx.collection.ArrayMap;

/**
 * Stand-in for the JieLi DV SDK's PUT command (not served by any registry): a request command
 * that also carries parameters.
 */
public class SettingCmd extends RequestCmd {
    private ArrayMap<String, String> params;

    public void setParams(ArrayMap<String, String> params) {
        this.params = params;
    }

    public ArrayMap<String, String> getParams() {
        return params;
    }
}
