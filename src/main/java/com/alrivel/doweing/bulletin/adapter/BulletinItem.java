/*
 * Row model of the bulletin adapter: its getters map the announcement's title, body, date text and
 * type, and it adds the row's own selected flag.
 */
package com.alrivel.doweing.bulletin.adapter;

import com.alrivel.doweing.bulletin.Announcement;

/**
 * A row of the bulletin popup: an announcement that expands to show its text, or, for the
 * placeholder announcement, the trailing "see more" row.
 */
public class BulletinItem {
    /**
     * Texts are read through this bulletin on each call and never copied.
     */
    private Announcement bulletin;
    /**
     * The expanded state lives on the item, so it survives rebinding.
     */
    private boolean selected = false;

    /**
     * The announcement must be non-null; every getter calls into it.
     */
    public BulletinItem(Announcement bulletin) {
        this.bulletin = bulletin;
    }

    /**
     * The "see more" row, made from the placeholder announcement.
     */
    public boolean isActive() {
        return bulletin.isPlaceholder();
    }

    /** The first line of the announcement, shown on the collapsed row. */
    public String getSummary() {
        return bulletin.getTitle();
    }

    /** The rest of the announcement, shown when the row expands. */
    public String getTitle() {
        return bulletin.getBody();
    }

    public String getSubtitle() {
        // Date text exactly as the announcement supplies it.
        return bulletin.getDateText();
    }

    public Announcement.AnnouncementType getInfo() {
        return bulletin.getType();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // Only stores the flag; the row shows it after the adapter rebinds.
        this.selected = selected;
    }
}
