/*
 * Supplies the five tutorial pages for the pager, inflating and scaling a fresh layout for each
 * position and wiring its controls to one shared click listener. Positions 0 to 3 show a step
 * image, title, message, page number and next controls. The last position hides those controls and
 * shows a start text instead. The listener moves the pager by one page using the pager given to
 * setViewPager, or opens the live screen from the start text. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged recreates every page.
 */
package com.zenlavik.fnmulticam.teach;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.device.net.ViewScaler;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.util.BitmapUtil;
import com.zenlavik.fnmulticam.widget.FNViewPager;

public class TeachPagerAdapter  extends PagerAdapter {

    private Activity activity;
    /**
     * Stays null until setViewPager is called; the paging branches of the listener check for it.
     */
    private FNViewPager pager;
    private ViewScaler scaler;

    public TeachPagerAdapter (Activity activity) {
        this.activity = activity;
        this.scaler = new ViewScaler(activity, 1080, 1920, 0);
    }

    @Override
    public int getCount() {
        // The count must match the branches in instantiateItem, which treat positions 0 to 3 as
        // steps and everything else as the final page.
        return 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own root view, so identity comparison suffices.
        return (view == object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager destroy and re-instantiate all pages on a
        // data change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TeachPageHolder holder = new TeachPageHolder();
        // The layout is inflated without a parent because it is added to the container explicitly
        // below.
        View layout = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_teachitem, null);
        scaler.scaleViewTree(layout);

        holder.pageLayout  = (RelativeLayout) layout.findViewById(IdRes.ll_page);
        holder.pageImage   = (ImageView) layout.findViewById(IdRes.img_page);
        holder.teachImage  = (ImageView) layout.findViewById(IdRes.img_teach);
        holder.backButton  = (ImageView) layout.findViewById(IdRes.img_back);
        holder.nextButton  = (ImageView) layout.findViewById(IdRes.img_next);
        holder.pageText    = (TextView)  layout.findViewById(IdRes.txt_page);
        holder.nextText    = (TextView)  layout.findViewById(IdRes.txt_next);
        holder.startText   = (TextView)  layout.findViewById(IdRes.txt_start);
        holder.titleText   = (TextView)  layout.findViewById(IdRes.txt_title);
        holder.messageText = (TextView)  layout.findViewById(IdRes.txt_msg);

        // the first four pages are steps with paging controls, the last one offers the start button
        if(position < 4) {
            // Page 0 hides the back arrow because there is no earlier page.
            if (position == 0) {
                holder.teachImage.setImageBitmap(BitmapUtil.decodeRawResource(activity, DrawableRes.mc_teach_step1));
                holder.titleText.setText(StringRes.fn_msg_teach_step1);
                holder.messageText.setText(StringRes.fn_msg_teach_step1_msg);
                holder.backButton.setVisibility(View.GONE);
            } else if(position == 1) {
                holder.teachImage.setImageBitmap(BitmapUtil.decodeRawResource(activity, DrawableRes.mc_teach_step2));
                holder.titleText.setText(StringRes.fn_msg_teach_step2);
                holder.messageText.setText(StringRes.fn_msg_teach_step2_msg);
                holder.backButton.setVisibility(View.VISIBLE);
            } else if(position == 2) {
                holder.teachImage.setImageBitmap(BitmapUtil.decodeRawResource(activity, DrawableRes.mc_teach_step3));
                holder.titleText.setText(StringRes.fn_msg_teach_step3);
                holder.messageText.setText(StringRes.fn_msg_teach_step3_msg);
                holder.backButton.setVisibility(View.VISIBLE);
            } else if(position == 3) {
                holder.teachImage.setImageBitmap(BitmapUtil.decodeRawResource(activity, DrawableRes.mc_teach_step4));
                holder.titleText.setText(StringRes.fn_msg_teach_step4);
                holder.messageText.setText(StringRes.fn_msg_teach_step4_msg);
                holder.backButton.setVisibility(View.VISIBLE);
            }
            // Settings shared by all four step pages follow the per-step content.
            holder.pageLayout.setVisibility(View.VISIBLE);
            // Numbers are one-based, so position 0 shows "1" and position 3 shows "4".
            holder.pageText.setText(String.valueOf(position + 1));
            holder.nextText.setOnClickListener(clickListener);
            holder.nextText.setVisibility(View.VISIBLE);
            // Step pages hide the start text but leave the pageText visibility as set in the
            // layout.
            holder.startText.setVisibility(View.GONE);
            holder.pageImage.setVisibility(View.VISIBLE);
            holder.nextButton.setVisibility(View.VISIBLE);
        } else {
            // With a count of 5, only position 4 reaches this branch.
            holder.teachImage.setImageBitmap(BitmapUtil.decodeRawResource(activity, DrawableRes.mc_teach_step5));
            holder.titleText.setText(StringRes.fn_msg_teach_step5);
            holder.messageText.setText(StringRes.fn_msg_teach_step5_msg);
            holder.pageLayout.setVisibility(View.GONE);
            holder.pageText.setVisibility(View.GONE);
            holder.nextText.setVisibility(View.GONE);
            holder.startText.setOnClickListener(clickListener);
            holder.startText.setVisibility(View.VISIBLE);
            holder.pageImage.setVisibility(View.GONE);
            holder.nextButton.setVisibility(View.GONE);
        }
        // Back and next receive the listener on every page, including pages where they are hidden.
        holder.backButton.setOnClickListener(clickListener);
        holder.nextButton.setOnClickListener(clickListener);

        // ViewPager expects instantiateItem to add the view itself, and the returned key must be
        // the same view so that isViewFromObject matches it.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout returned by instantiateItem, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }

    public void setViewPager(FNViewPager pager) {
        this.pager = pager;
    }

    /**
     * Dispatch is by view id, which is the same on every page, so one listener serves all pages.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == IdRes.txt_next) {
                if (pager == null) {
                    return;
                }
                // Next moves one page forward; for example, tapping it on page 2 selects page 3.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else if(id == IdRes.txt_start) {
                // Start does not use the pager, so it skips the null check.
                LiveFragment.showLiveFragment(true);
            } else if(id == IdRes.img_back) {
                if (pager == null) {
                    return;
                }
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else if(id == IdRes.img_next) {
                if (pager == null) {
                    return;
                }
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }
    };


    /**
     * A holder is filled for each page inside instantiateItem and is not kept afterwards; it only
     * groups the view lookups.
     */
    private class TeachPageHolder {
        public RelativeLayout pageLayout;
        public ImageView pageImage;
        public ImageView teachImage;
        public ImageView backButton;
        public ImageView nextButton;
        public TextView pageText;
        public TextView nextText;
        public TextView startText;
        public TextView titleText;
        public TextView messageText;
    }
}
