/*
 * Holds one row of the settings grid: either a non-clickable header with only titleText, or a
 * clickable display-mode choice with an icon, label, lens mode, selection flag and the image view
 * it acts on.
 */
package com.zenlavik.fnmulticam.vrimageview;

import com.zenlavik.fnmulticam.prefs.PreferenceHelper;

public class SettingItem {
    public String titleText;
    public int iconRes;
    public String label;
    public final boolean isTitle;
    /**
     * Neither constructor sets extra, settingsType or direction, so they stay null unless assigned
     * directly.
     */
    public PreferenceHelper.SettingsType extra;
    public boolean selected;
    public final boolean clickable;
    public PreferenceHelper.LensMode displayMode;
    public PreferenceHelper.SettingsType settingsType;
    public PreferenceHelper.SettingsPosition direction;
    public FNVRImageView imageView;

    public SettingItem(String titleText) {
        this.isTitle = true;
        this.clickable = false;
        this.titleText = titleText;
    }

    public SettingItem(int iconRes, String label, FNVRImageView imageView ,PreferenceHelper.LensMode mode, boolean selected) {
        this.isTitle = false;
        this.clickable = true;
        this.iconRes = iconRes;
        this.label = label;
        this.displayMode = mode;
        this.selected = selected;
        this.imageView = imageView;
    }
}
