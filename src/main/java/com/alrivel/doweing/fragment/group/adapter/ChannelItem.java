/*
 * Holds one row of the channel list: either a header with only a title, or a channel row with a
 * GroupLocation and its displayed flag. The fields that do not apply to a row's kind are left null
 * or false.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.GroupLocation;

public class ChannelItem {

    /**
     * Used as the prefix in both toString formats.
     */
    private static final String TAG = "z";

    public final boolean isHeader;
    public final String title;

    public final GroupLocation channel;
    public final boolean displayed;

    public ChannelItem(GroupLocation channel, boolean displayed) {
        isHeader = false;
        title = null;
        this.channel = channel;
        this.displayed = displayed;
    }

    public ChannelItem(String title) {
        isHeader = true;
        this.title = title;
        channel = null;
        displayed = false;
    }

    @Override
    public String toString() {
        if (isHeader) {
            return String.format("%s[%s]", TAG, title);
        } else {
            return String.format("%s[%s, isDisplayed: %s]", TAG, channel, displayed);
        }
    }
}
