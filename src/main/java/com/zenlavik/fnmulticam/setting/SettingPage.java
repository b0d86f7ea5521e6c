/*
 * One settings tab: its index, title, rows and the CameraDevice that SettingPagerAdapter passes to
 * the page's row adapter and to each SettingDialog it opens.
 */
package com.zenlavik.fnmulticam.setting;

import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.util.ArrayList;

public class SettingPage {
    public int index;
    public String title;
    public ArrayList<SettingListItem> items;
    public CameraDevice callback;

    public SettingPage(int index, String title, ArrayList<SettingListItem> items, CameraDevice callback) {
        this.index = index;
        this.title = title;
        this.items = items;
        this.callback = callback;
    }
}
