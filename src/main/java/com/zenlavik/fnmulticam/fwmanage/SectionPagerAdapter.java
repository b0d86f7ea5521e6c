/*
 * Shows each Section as a ViewPager page holding an FNListView backed by a FwListAdapter over that
 * section's items. Every page view is tagged with a PageHolder, which is how later loops over the
 * pager's children find a page's list and adapter; those loops only run once setViewPager has been
 * called. List scroll state is saved per page position when a page is destroyed or saveState runs,
 * and restored when the page is rebuilt. Taps and long presses are forwarded to optional listeners
 * with the section, row index and the row's OtaInfo.
 */
package com.zenlavik.fnmulticam.fwmanage;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import app.device.net.ViewScaler;
import app.update.info.OtaInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SectionPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ViewScaler screenHelper;
    private boolean selectionMode;
    private ArrayList<Section> sections;
    /**
     * Keyed by page position, not by section, so reordering sections makes a rebuilt page restore
     * another page's scroll state.
     */
    private HashMap<Integer, Parcelable> savedStates = new HashMap<Integer, Parcelable>();

    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private FNViewPager viewPager;

    private class PageHolder {
        public int position;
        public FNListView listView;
        public FwListAdapter adapter;
    }

    public SectionPagerAdapter(Activity activity, ArrayList<Section> sections) {
        screenHelper = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.sections = sections;
        selectionMode = false;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * POSITION_NONE makes the pager treat every page as stale on notifyDataSetChanged, so pages
     * are rebuilt from the current sections.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (viewPager == null)
            return;

        // Also pushes the change to each attached page's row adapter; children without a
        // PageHolder tag are skipped.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
            if (holder == null)
                continue;
            if (holder.adapter != null)
                holder.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageHolder holder = new PageHolder();
        final Section section = sections.get(position);
        holder.position = position;
        holder.listView = new FNListView(activity);
        screenHelper.scaleViewTree(holder.listView);
        holder.listView.setDividerHeight(0);
        holder.listView.setCacheColorHint(0x0);
        holder.listView.setSelector(ColorIds.transparent);
        holder.adapter = new FwListAdapter(activity, section.items);
        holder.adapter.bindListView(holder.listView);
        holder.listView.setAdapter(holder.adapter);

        // Restored after setAdapter so the saved position applies to this page's rows; a position
        // with no saved entry opens at the top.
        Parcelable state = savedStates.get(position);
        if (state != null)
            holder.listView.onRestoreInstanceState(state);
        holder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used as an index into section.items; taps are dropped
                // when no listener is set.
                FwItem item = section.items.get(position);
                boolean isChecked = selectionMode;
                OtaInfo otaInfo = item.fileInfo;
                if (itemClickListener != null)
                    itemClickListener.onItemClick(section, position, otaInfo);
            }
        });
        holder.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                OtaInfo otaInfo = section.items.get(position).fileInfo;
                // Returns false when no long-click listener is set, leaving the event unconsumed.
                return itemLongClickListener != null && itemLongClickListener.onItemLongClick(section, position, otaInfo);
            }
        });
        holder.listView.setTag(holder);
        container.addView(holder.listView);
        return holder.listView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        PageHolder holder = (PageHolder) view.getTag();
        if (holder != null && holder.listView != null) {
            // State is captured before the adapter is detached; clearing it stops the discarded
            // list from observing the FwListAdapter.
            savedStates.put(position, holder.listView.onSaveInstanceState());
            holder.listView.setAdapter(null);
        }
        container.removeView(view);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setSelectionMode(boolean selectionMode, int showTabIdx, boolean isONnBackPressed) {
        this.selectionMode = selectionMode;
        if (viewPager == null)
            return;

        viewPager.setCanSelect(!selectionMode);
        int currentPosition = viewPager.getCurrentItem();
        ArrayList<FwItem> fwItems = sections.get(currentPosition).items;
        for (int i = 0; i < fwItems.size(); i++) {
            boolean isHeader = fwItems.get(i).isHeader;
        }

        // Only the attached child showing the current item is updated and the loop stops there;
        // pages built later get a new FwListAdapter on which setHideDownload is not called.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            PageHolder holder = (PageHolder) page.getTag();
            if (holder == null || holder.position != currentPosition)
                continue;

            if (holder.adapter != null) {
                holder.adapter.setHideDownload(selectionMode);
                holder.adapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Returns the current page's non-header items flagged selected, in list order; viewPager is
     * read without a null check, so setViewPager must come first. Example: [header, A selected, B]
     * gives [A].
     */
    public ArrayList<FwItem> getSelectedItems() {
        ArrayList<FwItem> selectedItems = new ArrayList<FwItem>();
        int currentPosition = viewPager.getCurrentItem();
        ArrayList<FwItem> fwItems = sections.get(currentPosition).items;
        for (FwItem item : fwItems) {
            if (item.isHeader || !item.selected)
                continue;
            selectedItems.add(item);
        }
        return selectedItems;
    }

    /**
     * Refreshes savedStates from every attached page before delegating, so pages this adapter
     * rebuilds later reopen where they were; the returned value comes from the base class and does
     * not carry the map.
     */
    @Override
    public Parcelable saveState() {
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
                if (holder == null || holder.listView == null)
                    continue;
                savedStates.put(holder.position, holder.listView.onSaveInstanceState());
            }
        }
        return super.saveState();
    }

    /**
     * Receives the tapped section, the row's index in section.items and that row's OtaInfo.
     */
    public interface ItemClickListener {
        public void onItemClick(Section section, int position, OtaInfo otaInfo);
    }

    public interface ItemLongClickListener {
        public boolean onItemLongClick(Section section, int position, OtaInfo otaInfo);
    }
}
