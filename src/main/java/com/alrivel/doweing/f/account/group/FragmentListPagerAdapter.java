package com.alrivel.doweing.f.account.group;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n;

import java.util.List;

/**
 * Pages are the fragments in the given list, in list order; the list is held, not copied, so later
 * changes to it change the pages.
 */
public class FragmentListPagerAdapter extends n {
	List<Fragment> fragments;

	public FragmentListPagerAdapter(i_2 fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int a() {
		return fragments.size();
	}

	@Override
	public Fragment c(int position) {
		return fragments.get(position);
	}

}
