/*
 * Holds one grid entry for the image settings panel: either a header carrying only a title, or a
 * selectable option tied to an image view and a dewarp mode.
 */
package com.alrivel.doweing.vrimageview;

import com.alrivel.doweing.PreferenceStore.DewarpMode;
import com.alrivel.doweing.PreferenceStore.SettingsPosition;
import com.alrivel.doweing.PreferenceStore.SettingsProfile;

public class ImageSettingItem
{
    public final boolean isHeader;
    public final boolean isSelectable;
    public int iconRes;
    public boolean selected;
    public String text;
    public String title;
    public FNVRImageView view;
    public DewarpMode mode;
    public SettingsProfile settingType;
    public SettingsPosition direction;

    /**
     * Option entries are always selectable and never headers; settingType and direction stay null
     * unless assigned afterwards.
     */
    public ImageSettingItem(int iconRes, String text, FNVRImageView vrView, DewarpMode displayMode, boolean selected)
    {
        this.isHeader = false;
        this.isSelectable = true;
        this.iconRes = iconRes;
        this.text = text;
        this.mode = displayMode;
        this.selected = selected;
        this.view = vrView;
    }

    /**
     * Header entries leave icon, text, view and mode at their defaults, so the adapter shows only
     * the title.
     */
    public ImageSettingItem(String title)
    {
        this.isHeader = true;
        this.isSelectable = false;
        this.title = title;
    }
}
