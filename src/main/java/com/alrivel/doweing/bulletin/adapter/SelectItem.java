/*
 * Pairs an announcement with a selected flag for the selectable list. The type, date and title
 * getters read straight through to the wrapped announcement, and the flag starts false and changes
 * only through setSelected.
 */
package com.alrivel.doweing.bulletin.adapter;

import com.alrivel.doweing.bulletin.Announcement;

/**
 * 可勾選的宣告項目
 */
public class SelectItem {
    private Announcement bulletin;
    /**
     * Kept on the item instead of in the adapter, so it survives filtering and row recycling.
     */
    private boolean selected = false;

    public SelectItem(Announcement bulletin) {
        this.bulletin = bulletin;
    }

    public Announcement getBulletin() {
        return this.bulletin;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 取得此物件對應的宣告類型
     *
     * @return 宣告的類型
     */
    public Announcement.AnnouncementType getType() {
        return bulletin.getType();
    }

    /**
     * 取得此物件對應的宣告日期
     *
     * @return 宣告的日期文字
     */
    public String getDate() {
        return bulletin.getDateText();
    }

    /**
     * 取得此物件對應的宣告標題
     *
     * @return 宣告的標題
     */
    public String getTitle() {
        return bulletin.getTitle();
    }

    public boolean isSelected() {
        return selected;
    }
}
