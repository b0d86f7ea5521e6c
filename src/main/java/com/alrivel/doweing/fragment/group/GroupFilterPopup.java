/*
 * Keeps the set of content filters the user has turned on for a group view and mirrors it onto the
 * checked state of a filter list adapter. The constructor builds the list rows and selects every
 * filter. setFilters adds or removes filters from the set, then pushes the set onto the rows
 * through refreshChecks. The dismiss listener works the other way: it rebuilds the set from the
 * rows' checked state and reports it to the registered listener. getSelectedFilters hands out a
 * copy of the set.
 */
package com.alrivel.doweing.fragment.group;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.zenlavik.nv.camera.R;
import com.alrivel.doweing.fragment.group.adapter.FilterAdapter;
import com.alrivel.doweing.fragment.group.adapter.FilterItem;
import com.alrivel.doweing.util.Tracker;
import com.alrivel.doweing.widget.ResponsiveScaler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class GroupFilterPopup {

    /**
     * Receives a fresh copy of the selection, ordered as the FilterType constants are declared,
     * because the set behind it is a TreeSet of enum values.
     */
    public interface OnFilterChangedListener {
        void onFilterChanged(GroupFilterPopup popup, ArrayList<FilterType> selectedOptions);
    }

    public enum FilterType {
        FILTER_PHOTO,
        FILTER_VIDEO,
        FILTER_MESSAGE,
        FILTER_VOICE,

        FILTER_MAP_INFO,
        FILTER_SPEED,
        FILTER_DRAWING
    }

    /**
     * Passed to setFilters by the constructor, so a new popup starts with every filter selected.
     */
    private static final FilterType[] ALL_FILTERS = new FilterType[] {
            FilterType.FILTER_PHOTO, FilterType.FILTER_VIDEO, FilterType.FILTER_MESSAGE, FilterType.FILTER_VOICE,
            FilterType.FILTER_MAP_INFO, FilterType.FILTER_SPEED, FilterType.FILTER_DRAWING
    };

    private Context context;
    private OnFilterChangedListener filterListener;

    private PopupWindow popupWindow;
    private FilterAdapter filterAdapter;

    /**
     * Sorted by enum ordinal and free of duplicates, so adding SPEED and then PHOTO reads back as
     * [FILTER_PHOTO, FILTER_SPEED].
     */
    private TreeSet<FilterType> selectedFilters = new TreeSet();

    public GroupFilterPopup(Context context, View anchor, ResponsiveScaler dialogHost) {
        this.context = context;

        // The adapter must exist before setFilters runs, because refreshChecks walks its rows to
        // apply the initial selection.
        filterAdapter = new FilterAdapter(this.context, buildFilterItems(), dialogHost);
        setFilters(true, ALL_FILTERS);
    }

    /**
     * Row order is a title-only row, the four member-content options, a second title-only row,
     * then the three other options; each option row carries its FilterType, two drawables and a
     * label.
     */
    private ArrayList<FilterItem> buildFilterItems() {
        ArrayList<FilterItem> filterItems = new ArrayList();

        filterItems.add(new FilterItem(context.getString(R.string.group_filter_members_title)));

        filterItems.add(new FilterItem(FilterType.FILTER_PHOTO,
                R.drawable.group_show_photo_active,
                R.drawable.group_show_photo,
                context.getString(R.string.group_filter_show_photo)));

        filterItems.add(new FilterItem(FilterType.FILTER_VIDEO,
                R.drawable.group_show_video_active,
                R.drawable.group_show_video,
                context.getString(R.string.group_filter_show_video)));

        filterItems.add(new FilterItem(FilterType.FILTER_MESSAGE,
                R.drawable.group_show_message_active,
                R.drawable.group_show_message,
                context.getString(R.string.group_filter_show_message)));

        filterItems.add(new FilterItem(FilterType.FILTER_VOICE,
                R.drawable.group_show_voice_message_active,
                R.drawable.group_show_voice_message,
                context.getString(R.string.group_filter_show_voice)));

        filterItems.add(new FilterItem(context.getString(R.string.group_filter_others_title)));

        filterItems.add(new FilterItem(FilterType.FILTER_MAP_INFO,
                R.drawable.group_show_mapinfo_active,
                R.drawable.group_show_mapinfo,
                context.getString(R.string.group_filter_show_map_info)));

        filterItems.add(new FilterItem(FilterType.FILTER_SPEED,
                R.drawable.group_show_speed_active,
                R.drawable.group_show_speed,
                context.getString(R.string.group_filter_show_speed)));

        filterItems.add(new FilterItem(FilterType.FILTER_DRAWING,
                R.drawable.btn_filter_drawing,
                R.drawable.btn_filter_drawing_selected,
                context.getString(R.string.group_filter_show_drawing)));
        return filterItems;
    }

    /**
     * Rebuilds the selection from the rows rather than from earlier setFilters calls, so the
     * listener receives whatever the user toggled in the list.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {

            selectedFilters.clear();

            for (int i = 0; i < filterAdapter.getCount(); i++) {
                FilterItem item = filterAdapter.getItem(i);
                // Title rows carry no option, so only non-header rows feed the set.
                if (!item.header && item.isExpanded()) {
                    selectedFilters.add(item.option);
                }
            }

            if (filterListener != null) {
                filterListener.onFilterChanged(GroupFilterPopup.this, getSelectedFilters());
            }
        }
    };

    /**
     * Writes the selection onto every option row but notifies the adapter only while the popup is
     * showing; otherwise the rows just hold the state for the next display.
     */
    private void refreshChecks() {
        for (int i = 0; i < filterAdapter.getCount(); i++) {
            FilterItem item = filterAdapter.getItem(i);
            if (!item.header) {
                item.setExpanded(selectedFilters.contains(item.option));
            }
        }
        if (isShowing()) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the popup's
     * selection.
     */
    public ArrayList<FilterType> getSelectedFilters() {
        return new ArrayList(selectedFilters);
    }

    public void setFilterListener(OnFilterChangedListener listener) {
        this.filterListener = listener;
    }

    /**
     * With an empty varargs array the set is unchanged, but the rows are still refreshed.
     */
    public void setFilters(boolean selected, FilterType... filters) {
        Tracker.start();

        if (selected) {
            selectedFilters.addAll(Arrays.asList(filters));
        }else {
            selectedFilters.removeAll(Arrays.asList(filters));
        }

        refreshChecks();
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

}
