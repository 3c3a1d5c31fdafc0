package cc.diffusion.progression.android.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the week pager: the given week fragments (previous, current, next), which are updated
 * in place when the week changes.
 */
public class WeekPagerAdapter extends FragmentPagerAdapter {

	private final WeekFragment[] fragments;

	public WeekPagerAdapter(FragmentManager fm, WeekFragment[] fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
