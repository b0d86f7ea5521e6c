/*
 * Carries one member's location record, whether it is the current user, and a distance that
 * MemberGridAdapter shows only for the current user and only when it is not negative.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.UserLocation;

public class GridMemberItem {
    public final UserLocation member;
    public final boolean isSelf;
    public final float distance;

    public GridMemberItem(UserLocation member, boolean isSelf, float distance, boolean clocking) {
        this.member = member;
        this.isSelf = isSelf;
        this.distance = distance;
    }
}
