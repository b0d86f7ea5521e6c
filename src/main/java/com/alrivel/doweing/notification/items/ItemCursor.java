/*
 * Tracks a position in a shared list of notification items: setIndex moves it, getCurrent returns
 * the item there or null once the index reaches the list size, and isCurrentSelected reads that
 * item's selected flag.
 */
package com.alrivel.doweing.notification.items;

import java.util.ArrayList;

public class ItemCursor {
    private ArrayList<NotificationItem> items;
    private int index = 0;

    public ItemCursor(ArrayList<NotificationItem> items) {
        this.items = items;
    }

    public NotificationItem getCurrent() {
        if (index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isCurrentSelected() {
        NotificationItem item = getCurrent();
        return item != null && item.isSelected();
    }
}
