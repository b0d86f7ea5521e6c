/*
 * Duration option for the voice message settings list: seconds are fixed at construction while
 * VoiceMsgSettingsAdapter toggles the selected flag, and setSelected returns the instance for
 * chaining.
 */
package com.alrivel.doweing.fragment.group.adapter;

public class VoiceSetting {
    private int seconds;
    private boolean selected;

    public VoiceSetting(int seconds, boolean selected) {
        this.seconds = seconds;
        this.selected = selected;
    }

    public int getSeconds() {
        return seconds;
    }

    public boolean isSelected() {
        return selected;
    }

    public VoiceSetting setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }
}
