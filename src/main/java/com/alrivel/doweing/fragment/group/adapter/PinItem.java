/*
 * Immutable row model for the pin sheet list that PinSheetAdapter draws. The type selects the
 * row's view, and each factory fills only the fields that view reads, leaving the rest null.
 * PinSheetAdapter uses the PinItemType ordinal as its view type and turns it back with values(),
 * so the order of the constants is the id mapping both sides share.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.CachedFile;
import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.UserLocation;

public class PinItem {
    public final UserLocation author;
    public final PointModel pin;
    public final PinItem.PinItemType type;
    public final CachedFile media;
    public final CommentItem comment;

    private PinItem(PinItem.PinItemType type, CachedFile media, CommentItem comment, UserLocation author, PointModel pin) {
        this.type = type;
        this.media = media;
        this.comment = comment;
        this.author = author;
        this.pin = pin;
    }

    /**
     * Carries no data; the adapter gets this row's view from its listener's getCheckInLayout.
     */
    public static PinItem createCheckInLayout() {
        return new PinItem(PinItem.PinItemType.TYPE_CHECK_IN_LAYOUT, null, null, null, null);
    }

    public static PinItem createComment(CommentItem comment, UserLocation author) {
        return new PinItem(PinItem.PinItemType.TYPE_COMMENT, null, comment, author, null);
    }

    /**
     * The only factory filling comment, author and pin together; the adapter passes pin to the
     * range and period checks and to onPinClicked.
     */
    public static PinItem createCheckStatus(CommentItem comment, UserLocation author, PointModel pin) {
        return new PinItem(PinItemType.TYPE_CHECK_STATUS, null, comment, author, pin);
    }

    public static PinItem createAddComment(UserLocation author) {
        return new PinItem(PinItemType.TYPE_ADD_COMMENT, null, null, author, null);
    }

    /**
     * Carries no data; its view comes from the listener's getMainLayout.
     */
    public static PinItem createMainLayout() {
        return new PinItem(PinItemType.TYPE_MAIN_LAYOUT, null, null, null, null);
    }

    public static PinItem createMedia(CachedFile media) {
        return new PinItem(PinItemType.TYPE_MEDIA, media, null, null, null);
    }

    public static PinItem createMoreButton() {
        return new PinItem(PinItemType.TYPE_MORE_BTN, null, null, null, null);
    }

    public enum PinItemType {
        TYPE_MAIN_LAYOUT,
        TYPE_MEDIA,
        TYPE_ADD_COMMENT,
        TYPE_COMMENT,
        TYPE_MORE_BTN,
        TYPE_CHECK_STATUS,
        TYPE_CHECK_IN_LAYOUT
    }
}
