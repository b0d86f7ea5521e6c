/*
 * Holds the data for one row of the settings grid: either a header carrying only headerText, or an
 * item carrying an icon resource, a title and a camera stream. Items come in two forms: a
 * selectable one with a camera mode and a selected flag, and a non-selectable one with an action.
 */
package com.zenlavik.fnmulticam.fragment.live;

public class SettingItem{

    /**
     * This is fixed by the constructor that was used. The adapter reads it to choose the header or
     * item layout and to disable header rows.
     */
    public final boolean isHeader;
    public final boolean selectable;
    public int iconRes;
    public String headerText;
    public String title;
    public com.zenlavik.fnmulticam.prefs.SettingItem action;
    /**
     * This can change after construction, but the row is drawn as selected only while selectable
     * is also true.
     */
    public boolean selected;
    public com.zenlavik.fnmulticam.camera.CameraDevice stream;
    public com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode streamOption;

    // header
    public SettingItem(String headerText){
        isHeader = true;
        selectable = false;
        this.headerText = headerText;
    }

    //item
    public SettingItem(int iconRes, String title, com.zenlavik.fnmulticam.camera.CameraDevice stream, com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode streamOption, boolean selected) {
        isHeader = false;
        selectable = true;
        this.iconRes = iconRes;
        this.title = title;
        this.stream = stream;
        this.streamOption = streamOption;
        this.selected = selected;
    }

    //item
    public SettingItem(int iconRes, String title, com.zenlavik.fnmulticam.camera.CameraDevice stream, com.zenlavik.fnmulticam.prefs.SettingItem action) {
        isHeader = false;
        selectable = false;
        this.iconRes = iconRes;
        this.title = title;
        this.stream = stream;
        this.action = action;
    }
}
