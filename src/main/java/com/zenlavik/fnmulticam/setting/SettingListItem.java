/*
 * Settings list row: the constructor fixes isHeader, giving a title-only header or a row carrying
 * one SettingItem with no title.
 */
package com.zenlavik.fnmulticam.setting;

public class SettingListItem {
    public final boolean isHeader;
    public String title;
    public com.zenlavik.fnmulticam.prefs.SettingItem setting;

    public SettingListItem(com.zenlavik.fnmulticam.prefs.SettingItem setting) {
        this.isHeader = false;
        this.setting = setting;
    }

    public SettingListItem(String title) {
        this.isHeader = true;
        this.title = title;
    }
}
