/*
 * Plain data holder whose public fields can be changed in place, for example flipping loggedIn
 * after sign-in without building a new row.
 */
package com.zenlavik.fnmulticam.livestream.adapter;

/**
 * One streaming service row of the live-stream launch list: its icons and title colours for the
 * signed-out and signed-in states, the title, and whether the user is signed in.
 */
public class StreamTypeItem {
    public int iconRes;
    public int selectedIconRes;
    public int textColorRes;
    public int selectedTextColorRes;
    public String title;
    public boolean loggedIn;

    /**
     * Arguments follow the field order: both icons, then both colours, then the title and the
     * sign-in state.
     */
    public StreamTypeItem(int iconRes, int selectedIconRes, int textColorRes, int selectedTextColorRes, String title, boolean loggedIn) {
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.textColorRes = textColorRes;
        this.selectedTextColorRes = selectedTextColorRes;
        this.title = title;
        this.loggedIn = loggedIn;
    }
}
