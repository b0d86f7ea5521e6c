/*
 * Immutable row model for the member approval and hidden-member lists: ofMember fills every field
 * for a person row, while ofLabel builds a row that carries only its type. Both adapters use the
 * type's ordinal as the RecyclerView view type.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserLocation;

public class ApproveItem {
    public enum ItemType {TYPE_MEMBER, TYPE_LABEL}

    public final ItemType type;
    public final UserLocation member;
    public final String name;
    public final String region;
    public final String gender;
    public final Picture avatarKey;

    private ApproveItem(ItemType type, String name, String gender, String region,
                        Picture avatarKey, UserLocation member) {
        this.type = type;
        this.gender = gender;
        this.name = name;
        this.region = region;
        this.avatarKey = avatarKey;
        this.member = member;
    }

    public static ApproveItem ofMember(String nickName, String gender, String region,
                                       Picture avatarKey, UserLocation member) {
        return new ApproveItem(ItemType.TYPE_MEMBER, nickName, gender, region, avatarKey, member);
    }

    /**
     * Every field but type is null here, so code that reads a label row must check type before
     * using name, gender, avatarKey or member.
     */
    public static ApproveItem ofLabel() {
        return new ApproveItem(ItemType.TYPE_LABEL, null, null, null, null, null);
    }

}
