/*
 * Holds one row of a detail list as an immutable value whose type says which payload field is
 * filled. Each static factory pairs a constant type with at most one payload and leaves every
 * other field null. Layout and button rows carry nothing. Only the comment and add-comment rows
 * set author. A reader switches on type and reads just the field that factory filled.
 */
package com.alrivel.doweing.fragment.group.adapter;

import com.alrivel.doweing.model2.CommentItem;
import com.alrivel.doweing.model2.DrawingItem;
import com.alrivel.doweing.model2.ErrorDetail;
import com.alrivel.doweing.model2.Picture;
import com.alrivel.doweing.model2.PointModel;
import com.alrivel.doweing.model2.PullRouteModel;
import com.alrivel.doweing.model2.UserLocation;

import java.util.ArrayList;

public class DetailItem {
    /**
     * Never null from the factories shown, since each passes a constant; it tells the reader which
     * one payload field to trust.
     */
    public final DetailItem.DetailItemType type;
    public final String text;
    /**
     * The list reference is stored as passed, so later edits to that list show through this row.
     */
    public final ArrayList<Picture> photos;
    public final PointModel pin;
    public final PullRouteModel route;
    public final DrawingItem drawing;
    public final ErrorDetail error;
    public final CommentItem comment;
    public final UserLocation author;

    /**
     * Private so rows come only from the factories below, which keeps each type paired with its
     * payload; values are assigned as given with no null checks.
     */
    private DetailItem(DetailItem.DetailItemType type, UserLocation author, String text,
                       ArrayList<Picture> photos, PointModel pin, PullRouteModel route,
                       DrawingItem drawing, ErrorDetail error, CommentItem comment) {
        this.type = type;
        this.author = author;
        this.text = text;
        this.photos = photos;
        this.pin = pin;
        this.route = route;
        this.drawing = drawing;
        this.error = error;
        this.comment = comment;
    }

    public static DetailItem createMainLayout() {
        return new DetailItem(DetailItemType.TYPE_MAIN_LAYOUT, null, null, null, null, null, null, null, null);
    }

    public static DetailItem createTitle(String text) {
        return new DetailItem(DetailItemType.TYPE_TITLE, null, text, null, null, null, null, null, null);
    }

    public static DetailItem createBody(String text) {
        return new DetailItem(DetailItemType.TYPE_BODY, null, text, null, null, null, null, null, null);
    }

    public static DetailItem createPhotos(ArrayList<Picture> photos) {
        return new DetailItem(DetailItemType.TYPE_PHOTO, null, null, photos, null, null, null, null, null);
    }

    public static DetailItem createPin(PointModel pin) {
        return new DetailItem(DetailItemType.TYPE_PIN, null, null, null, pin, null, null, null, null);
    }

    public static DetailItem createRoute(PullRouteModel route) {
        return new DetailItem(DetailItemType.TYPE_ROUTE, null, null, null, null, route, null, null, null);
    }

    public static DetailItem createDrawing(DrawingItem drawing) {
        return new DetailItem(DetailItemType.TYPE_DRAWING, null, null, null, null, null, drawing, null, null);
    }

    public static DetailItem createError(ErrorDetail error) {
        return new DetailItem(DetailItemType.TYPE_ERROR, null, null, null, null, null, null, error, null);
    }

    /**
     * Stores only the author; comment stays null for this type.
     */
    public static DetailItem createAddComment(UserLocation author) {
        return new DetailItem(DetailItemType.TYPE_ADD_COMMENT, author, null, null, null, null, null, null, null);
    }

    /**
     * The only factory that fills two fields, comment and author; nothing here rejects either
     * being null.
     */
    public static DetailItem createComment(CommentItem comment, UserLocation author) {
        return new DetailItem(DetailItemType.TYPE_COMMENT, author, null, null, null, null, null, null, comment);
    }

    public static DetailItem createMoreButton() {
        return new DetailItem(DetailItemType.TYPE_MORE_BTN, null, null, null, null, null, null, null, null);
    }

    /**
     * Row kinds; since the constructor is private, a new kind also needs its own factory above to
     * be usable.
     */
    public enum DetailItemType {
        TYPE_MAIN_LAYOUT,
        TYPE_TITLE,
        TYPE_BODY,
        TYPE_PHOTO,
        TYPE_PIN,
        TYPE_ROUTE,
        TYPE_DRAWING,
        TYPE_ERROR,
        TYPE_ADD_COMMENT,
        TYPE_COMMENT,
        TYPE_MORE_BTN
    }
}
