/*
 * Holds one row for SharingMemberAdapter. It is either a group with a selected flag and state
 * TYPE_NONE, or a state-only entry with no group and selected set to false. The adapter fills
 * views only for the first kind, and its icon click flips selected in place.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.Group;

public class SharingMemberItem {

    public final Group member;
    public SelectState state;
    public boolean selected;

    public SharingMemberItem(Group item, boolean selected) {
        this.member = item;
        this.state = SelectState.TYPE_NONE;
        this.selected = selected;
    }

    public SharingMemberItem(SelectState state){
        this.member = null;
        this.state = state;
        this.selected = false;
    }

    public enum SelectState {
        TYPE_NONE, TYPE_ENABLE, TYPE_DISABLE
    }
}
