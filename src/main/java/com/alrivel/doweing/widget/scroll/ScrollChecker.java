/*
 * Reports whether a ScrollView, ListView or RecyclerView using a LinearLayoutManager is scrolled
 * to its top or its bottom. Both methods share the same two checks, bottom reached and top
 * reached. The flag picks which one applies, and the two methods take opposite choices. A null
 * view, an empty view, a view with no adapter, a horizontal linear layout and any other view type
 * all report true, so callers treat them as already at the limit.
 */
package com.alrivel.doweing.widget.scroll;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollChecker {

    // true when the view is scrolled to the bottom (vertical) or to the top (otherwise)
    public boolean isAtEnd(View view, boolean vertical) {
        if (view == null) return true;
        if (view instanceof ScrollView) {
            ScrollView scrollView = ((ScrollView) view);
            if (scrollView.getChildCount() == 0) return true;
            if (vertical) {
                // Bottom is reached once the child's height fits within scrollY plus the inner
                // height: a 2000 px child in a 1000 px view with no padding passes at scrollY
                // 1000.
                return (scrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom());
            } else return scrollView.getScrollY() <= 0;
        } else if (view instanceof ListView) {
            ListView listView = ((ListView) view);
            // An empty list, or one with no adapter, counts as at the limit in both directions.
            if (listView.getChildCount() == 0 || listView.getAdapter() == null) return true;
            if (vertical) {
                // Both the last item being visible and its bottom lying within the padded edge are
                // required, so a partly shown last row still reports false.
                return (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom());
            } else
                return (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
        } else if (view instanceof RecyclerView) {
            RecyclerView recyclerView = ((RecyclerView) view);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // GridLayoutManager passes this check because it extends LinearLayoutManager.
            if (recyclerView.getChildCount() == 0 || recyclerView.getAdapter() == null || !(layoutManager instanceof LinearLayoutManager))
                return true;
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) layoutManager);
            // Orientation 0 is LinearLayoutManager.HORIZONTAL, and such lists always report true.
            if (linearLayoutManager.getOrientation() == 0)
                return true;
            if (vertical) {
                // The decorated bottom is used so decoration space below the last child must also
                // be visible, while the top check uses the child's raw top.
                return (linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1 && layoutManager.getDecoratedBottom(recyclerView.getChildAt(recyclerView.getChildCount() - 1)) <= recyclerView.getHeight() - recyclerView.getPaddingBottom());
            } else
                return (linearLayoutManager.findFirstVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() >= recyclerView.getPaddingTop());
        }
        // Any other view type is treated as at the limit.
        return true;
    }

    // true when the view is scrolled to the top (vertical) or to the bottom (otherwise)
    public boolean isAtStart(View view, boolean vertical) {
        if (view == null) return true;
        if (view instanceof ScrollView) {
            ScrollView scrollView = ((ScrollView) view);
            if (scrollView.getChildCount() == 0) return true;
            if (vertical) {
                // Mirrors isAtEnd with the branches swapped: the vertical case tests the top, and
                // the other case tests the bottom.
                return scrollView.getScrollY() <= 0;
            } else
                return (scrollView.getChildAt(0).getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom());
        } else if (view instanceof ListView) {
            ListView listView = ((ListView) view);
            if (listView.getChildCount() == 0 || listView.getAdapter() == null) return true;
            if (vertical) {
                return (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
            } else
                return (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && listView.getChildAt(listView.getChildCount() - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom());
        } else if (view instanceof RecyclerView) {
            RecyclerView recyclerView = ((RecyclerView) view);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (recyclerView.getChildCount() == 0 || recyclerView.getAdapter() == null || !(layoutManager instanceof LinearLayoutManager))
                return true;
            LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) layoutManager);
            // Horizontal layouts report true here as well, whatever the flag.
            if (linearLayoutManager.getOrientation() == 0)
                return true;
            if (vertical) {
                return (linearLayoutManager.findFirstVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() >= recyclerView.getPaddingTop());
            } else
                return (linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1 && layoutManager.getDecoratedBottom(recyclerView.getChildAt(recyclerView.getChildCount() - 1)) <= recyclerView.getHeight() - recyclerView.getPaddingBottom());
        }
        return true;
    }

}
