/*
 * An immutable row for the group member list. It is either a header carrying a title, or a member
 * row carrying a UserLocation, an online flag and a distance.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.UserLocation;

public class GroupListItem {
    public final boolean header;

    public final String title;

    public final UserLocation member;

    public final boolean online;

    public final float distance;

    /**
     * Builds a member row. header is always set to false and title to null here.
     */
    public GroupListItem(UserLocation member, boolean online, float distance, boolean header) {
        this.header = false;
        this.title = null;
        this.member = member;
        this.online = online;
        this.distance = distance;
    }

    /**
     * Builds a header row. The member fields get empty defaults: null member, offline, distance 0.
     */
    public GroupListItem(String title) {
        this.header = true;
        this.title = title;
        this.member = null;
        this.online = false;
        this.distance = 0.0f;
    }

}
