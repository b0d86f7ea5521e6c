package com.alrivel.doweing.fragment.group.sector;

import java.util.ArrayList;

/**
 * <code>SectorListener</code> receives the callbacks of a {@link SectorTracker}.
 * The callbacks are posted on the main thread.
 */
public interface SectorListener<Item> {

    /**
     * <code>onEnter</code> callback function is invoked when items
     * enter a Sector area while moving in a direction covered by the Sector.
     * The items are sorted from nearest to furthest.
     *
     * @param items Pin objects that have entered the Sector area.
     */
    void onEnter(ArrayList<Item> items);

    /**
     * <code>onUpdate</code> callback function is signaled
     * when the item's distance to the Sector has been updated.
     * The items are sorted from nearest to furthest.
     *
     * @param items Pin objects whose distance has been updated.
     */
    void onUpdate(ArrayList<Item> items);

    /**
     * <code>onExit</code> callback function is signaled when items leave
     * the Sector area or are removed from the tracker while inside.
     *
     * @param list pin objects that have exited the Sector area and
     *               are not being tracked as inside anymore.
     */
    void onExit(ArrayList<Item> list);
}
