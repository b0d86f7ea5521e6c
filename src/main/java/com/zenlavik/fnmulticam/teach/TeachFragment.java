/*
 * Shows a five-page tutorial in a pager, with a row of dot images that mark and select the current
 * page. onCreate builds the scaler and the adapter once per fragment instance. onCreateView locks
 * portrait, hides the action bar, inflates and scales the layout, then connects the adapter, the
 * page listener and the dot click handlers. The page listener and the dot handlers share the pager
 * and dotsLayout fields assigned in onCreateView.
 */
package com.zenlavik.fnmulticam.teach;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.fragment.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.PageFragment;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import app.device.net.ViewScaler;

public class TeachFragment extends PageFragment {

    private ViewScaler scaler;
    private TeachPagerAdapter adapter;

    private FNViewPager pager;
    private LinearLayout dotsLayout;
    /**
     * Only onPageSelected acts; it repaints the dot row.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // i counts every child of the row, including non-image ones, so a dot matches a page
            // only by its child index.
            for (int i = 0; i < dotsLayout.getChildCount(); i++) {
                View child = dotsLayout.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageResource((i == position) ? DrawableRes.mc_teach_dot_selected : DrawableRes.mc_teach_dot);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Entry point: builds a fresh fragment and passes the animation flag to the navigator's
     * replace.
     */
    public static void show(boolean animation) {
        PageFragment pageFragment = new TeachFragment();
        FragmentNavigator.replace(pageFragment, animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same scaler arguments as the adapter, so the outer layout and the pages scale
        // alike.
        scaler = new ViewScaler(getActivity(), 1080, 1920, 0);
        adapter = new TeachPagerAdapter(getActivity());
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation is requested before the layout is inflated and scaled.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setLeftIcon(0, null);
        getActionBar().hideAllItems();
        getActionBar().hide();

        View root = inflater.inflate(LayoutRes.mc_fragment_teach, null);
        scaler.scaleViewTree(root);

        pager = (FNViewPager) root.findViewById(IdRes.vp);
        dotsLayout = (LinearLayout) root.findViewById(IdRes.ll_select);

        adapter.setViewPager(pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageListener);
        // Setting a listener does not fire for the page already shown, so page 0 is highlighted by
        // hand; without this call no dot starts selected.
        pageListener.onPageSelected(0);
        // tapping a dot jumps to the page at the same index
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            // A final copy of the index is needed so the anonymous handler can capture it.
            final int position = i;
            View child = dotsLayout.getChildAt(i);
            if (child instanceof ImageView) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pager.setCurrentItem(position);
                    }
                });
            }
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter releases the page views before the view is torn down; the adapter
        // built in onCreate is reused by the next onCreateView.
        pager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
