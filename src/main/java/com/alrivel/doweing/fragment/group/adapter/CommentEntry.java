/*
 * Pairs a comment with the member who wrote it, so PinCommentAdapter can draw the author and the
 * text from one list entry; the member may be null, which the adapter draws as a guest.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.UserLocation;

public class CommentEntry {
    private final UserLocation member;
    private final CommentItem comment;

    public CommentEntry(UserLocation member, CommentItem comment) {
        this.member = member;
        this.comment = comment;
    }

    public CommentItem getComment() {
        return comment;
    }

    public UserLocation getMember() {
        return member;
    }
}
