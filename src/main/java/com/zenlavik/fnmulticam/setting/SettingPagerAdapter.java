/*
 * Shows each SettingPage as one ListView page backed by a SettingListAdapter over that page's
 * rows. Tapping a row that holds a setting opens a SettingDialog with the page's CameraDevice.
 * refresh reaches attached pages through the PageHolder tag on each child and only works after
 * setViewPager.
 */
package com.zenlavik.fnmulticam.setting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import app.device.net.ViewScaler;

import java.util.ArrayList;

public class SettingPagerAdapter extends PagerAdapter {
    private Activity activity;
    private ViewScaler screenHelper;
    private ArrayList<SettingPage> pages;
    private FNViewPager viewPager;

    private class PageHolder {
        public ListView listView;
        public SettingListAdapter adapter;
    }

    public SettingPagerAdapter(Activity activity, ArrayList<SettingPage> pages) {
        screenHelper = new ViewScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged instead of
     * keeping existing views.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageHolder holder = new PageHolder();
        final SettingPage page = pages.get(position);
        holder.listView = new ListView(activity);
        screenHelper.scaleViewTree(holder.listView);
        holder.listView.setDividerHeight(0);
        holder.listView.setCacheColorHint(0x0);
        holder.listView.setSelector(ColorIds.transparent);
        holder.adapter = new SettingListAdapter(activity, page.items, page.callback);
        holder.listView.setAdapter(holder.adapter);
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This plain ListView has no header views, so the click position indexes
                // page.items directly; header rows carry no setting and open nothing.
                SettingListItem item = page.items.get(position);
                if (item.setting == null)
                    return;
                new SettingDialog(activity, item.setting, page.callback).show();
            }
        });
        // The tag lets refresh find this page's adapter.
        holder.listView.setTag(holder);
        container.addView(holder.listView);
        return holder.listView;
    }

    /**
     * No scroll state is kept, so a rebuilt page starts at the top.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Sends the refresh to the row adapter of every attached page; pages not attached read their
     * rows afresh when rebuilt.
     */
    public void refresh(com.zenlavik.fnmulticam.prefs.SettingItem... modifiedSettings) {
        if (viewPager == null)
            return;

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            PageHolder holder = (PageHolder) viewPager.getChildAt(i).getTag();
            if (holder != null)
                holder.adapter.refresh(modifiedSettings);
        }
    }
}
