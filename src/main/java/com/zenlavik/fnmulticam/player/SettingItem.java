/*
 * Holds one row of the settings grid: either a header with only a title, or a selectable row
 * carrying an icon, a label, a lens mode and the FNPlayerView to apply it to.
 */
package com.zenlavik.fnmulticam.player;

import com.zenlavik.fnmulticam.prefs.PreferenceHelper;


public class SettingItem {
    /**
     * header and selectable are fixed by whichever constructor runs and are always opposite.
     */
    public final boolean header;
    public final boolean selectable;
    public boolean selected;
    public int iconRes;
    public String title;
    public String label;
    public PreferenceHelper.LensMode mode;
    public PreferenceHelper.SettingsType category;
    public FNPlayerView playerView;

    public SettingItem(int iconRes,
                       String label,
                       FNPlayerView playerView,
                       PreferenceHelper.LensMode mode,
                       boolean selected) {
        this.header = false;
        this.selectable = true;
        this.iconRes = iconRes;
        this.label = label;
        this.mode = mode;
        this.selected = selected;
        this.playerView = playerView;
    }

    public SettingItem(String label) {
        this.header = true;
        this.selectable = false;
        this.title = label;
    }
}
