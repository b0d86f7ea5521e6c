/*
 * Holds one entry of the filter list: either a header with only a title, or an option with a
 * filter type, two icon resource ids and a subtitle. Each constructor fixes header and fills only
 * the fields of its kind, leaving the rest null or zero. The mutable expanded flag is toggled by
 * FilterAdapter and picks which icon it shows.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.fragment.group.GroupFilterPopup;

public class FilterItem {

    public final boolean header;
    public final String title;
    public final GroupFilterPopup.FilterType option;

    public final int enabledIcon;
    public final int disabledIcon;

    public final String subtitle;

    /**
     * Starts false, so an option row first shows its disabledIcon.
     */
    private boolean expanded = false;

    public FilterItem(GroupFilterPopup.FilterType option, int enabledIcon, int disabledIcon, String subtitle) {
        this.header = false;
        this.title = null;
        this.option = option;
        this.enabledIcon = enabledIcon;
        this.disabledIcon = disabledIcon;
        this.subtitle = subtitle;
    }

    public FilterItem(String title) {
        this.header = true;
        this.title = title;
        this.option = null;
        this.enabledIcon = 0;
        this.disabledIcon = 0;
        this.subtitle = null;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return this.expanded;
    }
}
