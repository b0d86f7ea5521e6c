/*
 * Holds one check-in list row as an immutable value set once in the constructor; how time and
 * status are read depends on the row's type.
 */
package com.alrivel.doweing.fragment.group.view.checkin;

import com.alrivel.doweing.model2.Picture;

/**
 * One row of a check-in list. Type 0 is a member row, 1 the "more" button and 2 the empty
 * notice; status 0 means the member has not checked in, 1 a check-in on the spot and 2 a manual
 * one. The time is the check-in time, or the like count where a list shows likes.
 */
public class CheckInItem {

    public final int type;
    public final Picture picture;
    public final String name;
    public final long time;
    public final int status;

    public CheckInItem(int type, Picture picture, String name, long time, int status) {
        this.type = type;
        this.picture = picture;
        this.name = name;
        this.time = time;
        this.status = status;
    }
}
