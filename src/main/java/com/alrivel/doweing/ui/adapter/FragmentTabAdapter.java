/*
 * Supplies a list of fragments to a view pager and can force one of them to be rebuilt.
 * setPrimaryFragment marks a fragment and calls notifyDataSetChanged; the pager then calls
 * getItemPosition, which returns POSITION_NONE for the marked fragment and clears the mark, so
 * later refreshes keep every page in place.
 */
package com.alrivel.doweing.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    List<Fragment> fragments;
    Fragment primaryFragment = null;

    public FragmentTabAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate the marked fragment once
        Fragment fragment = (Fragment) object;
        if (primaryFragment != null && primaryFragment.equals(fragment)) {
            primaryFragment = null;
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    /**
     * The mark has to be set before notifyDataSetChanged, because getItemPosition reads it during
     * that call.
     */
    public void setPrimaryFragment(Fragment fragment) {
        primaryFragment = fragment;
        notifyDataSetChanged();
    }
}
