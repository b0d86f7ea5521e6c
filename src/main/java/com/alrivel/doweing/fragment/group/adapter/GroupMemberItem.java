/*
 * An immutable entry that pairs a UserLocation with an id, a position, an enabled flag, a
 * SendStatus and one payload. Each constructor is picked by the static type of its payload
 * argument. It stores the payload in the matching field and leaves the other payload fields null,
 * so a reader tells the kind apart by which field is non-null. Only the Message2 overload that
 * takes a VoiceRow also fills media. Because several overloads differ only in the fourth
 * parameter's reference type, a bare null literal there does not compile unless it is cast.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.detector.form.row.VoiceRow;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.Message2;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.Post;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserLocation;
import com.alrivel.doweing.enums.SendStatus;

public class GroupMemberItem {

    public final long id;

    public final int position;

    public final String name;

    public final UserLocation member;

    public final PullRouteModel reminder;

    public final PointModel notice;

    public final Post poll;

    public final Message2 schedule;

    public final DrawingItem invitation;

    public final boolean enabled;

    /**
     * The only field that is not final. It is read through getPermission.
     */
    private SendStatus permission;

    public final VoiceRow media;

    /**
     * A Post payload is stored in poll.
     */
    public GroupMemberItem(UserLocation member, int position, long id, Post metadata, boolean enabled, SendStatus permission) {
        this.member = member;
        this.id = id;
        this.name = null;
        this.notice = null;
        this.reminder = null;
        this.schedule = null;
        this.poll = metadata;
        this.invitation = null;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = null;
    }

    /**
     * A PullRouteModel payload is stored in reminder.
     */
    public GroupMemberItem(UserLocation member, int position, long id, PullRouteModel metadata, boolean enabled, SendStatus permission) {
        this.member = member;
        this.id = id;
        this.name = null;
        this.notice = null;
        this.reminder = metadata;
        this.schedule = null;
        this.poll = null;
        this.invitation = null;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = null;
    }

    /**
     * A DrawingItem payload is stored in invitation.
     */
    public GroupMemberItem(UserLocation member, int position, long id, DrawingItem metadata, boolean enabled,SendStatus permission) {
        this.member = member;
        this.id = id;
        this.name = null;
        this.notice = null;
        this.reminder = null;
        this.schedule = null;
        this.poll = null;
        this.invitation = metadata;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = null;
    }

    /**
     * A Message2 payload is stored in schedule, with media left null.
     */
    public GroupMemberItem(UserLocation member, int position, long id, Message2 metadata, boolean enabled, SendStatus permission) {
        this.member = member;
        this.id = id;
        this.name = null;
        this.notice = null;
        this.reminder = null;
        this.schedule = metadata;
        this.poll = null;
        this.invitation = null;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = null;
    }

    /**
     * Same as the Message2 overload above, but also keeps the VoiceRow in media.
     */
    public GroupMemberItem(UserLocation member, int position, long id, Message2 metadata, boolean enabled, SendStatus permission, VoiceRow media) {
        this.member = member;
        this.id = id;
        this.name = null;
        this.notice = null;
        this.reminder = null;
        this.schedule = metadata;
        this.poll = null;
        this.invitation = null;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = media;
    }

    /**
     * A PointModel payload is stored in notice.
     */
    public GroupMemberItem(UserLocation member, int position, long id, PointModel metadata, boolean enabled,  SendStatus permission) {
        this.member = member;
        this.id = id;
        this.name = null;
        this.notice = metadata;
        this.reminder = null;
        this.schedule = null;
        this.poll = null;
        this.invitation = null;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = null;
    }

    /**
     * A plain String payload is stored in name.
     */
    public GroupMemberItem(UserLocation member, int position,long id, String message, boolean enabled, SendStatus permission) {
        this.member = member;
        this.id = id;
        this.name = message;
        this.notice = null;
        this.reminder = null;
        this.schedule = null;
        this.poll = null;
        this.invitation = null;
        this.position = position;
        this.enabled = enabled;
        this.permission = permission;
        this.media = null;
    }

    public SendStatus getPermission(){
        return this.permission;
    }
}
