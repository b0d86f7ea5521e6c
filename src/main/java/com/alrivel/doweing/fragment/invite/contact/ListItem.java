/*
 * Immutable row model for the invite list: a type plus the fields that type uses. The constructor
 * is private, so items are built through the factories. The member factories set either a Picture
 * or a photo URI, never both, and label items carry only their text.
 */
package com.alrivel.doweing.fragment.invite.contact;

import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.UserItem;

public class ListItem {
    public enum ItemType {
        TYPE_MEMBER,
        TYPE_MORE,
        TYPE_LABEL
    }

    public final ItemType type;
    public final String label;
    public final String name;
    public final String primarySubtitle;
    public final String secondarySubtitle;
    public final Picture contact;
    public final String photoUri;
    public final UserItem person;

    /**
     * Takes the secondary subtitle before the primary one, so callers must pass them in that
     * order.
     */
    private ListItem(ItemType type, String label, String name, String secondarySubtitle, String primarySubtitle, Picture contact, String photoUri, UserItem person) {
        this.type = type;
        this.label = label;
        this.name = name;

        this.secondarySubtitle = secondarySubtitle;
        this.primarySubtitle = primarySubtitle;

        this.contact = contact;
        this.photoUri = photoUri;
        this.person = person;
    }

    /**
     * jobTitle becomes the primary subtitle and companyName the secondary one, so the adapter
     * shows the job title first.
     */
    public static ListItem createMember(String name, String companyName, String jobTitle, Picture contact, UserItem person) {
        return new ListItem(ItemType.TYPE_MEMBER, null, name, companyName, jobTitle, contact, null, person);
    }

    public static ListItem createMemberWithPhoto(String name, String companyName, String jobTitle, String photoUri, UserItem person) {
        return new ListItem(ItemType.TYPE_MEMBER, null, name, companyName, jobTitle, null, photoUri, person);
    }

    public static ListItem createLabel(String label) {
        return new ListItem(ItemType.TYPE_LABEL, label, null, null, null, null, null, null);
    }

}
