package cc.diffusion.progression.android.activity.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cc.diffusion.progression.android.fragment.CalendarFragmentManager;
import cc.diffusion.progression.android.fragment.WeekFragment;
import cc.diffusion.progression.android.utils.progressionCalendar.TasksPeriod;

/**
 * A week of the tasks calendar. Its day pager has 9 pages: the previous week's edge (0), the
 * seven days (1 to 7) and the next week's edge (8).
 */
public class TasksWeekFragment extends WeekFragment {

	public static TasksWeekFragment create(TasksPeriod period, boolean isCentralWeek) {
		TasksWeekFragment fragment = new TasksWeekFragment();
		fragment.set(period, isCentralWeek);
		return fragment;
	}

	@Override
	public boolean dayContainEntry(int day) {
		return ((TasksPeriod) period).isDayContainTasks(day);
	}

	@Override
	public FragmentStatePagerAdapter createDayPager(FragmentManager fm) {
		return new FragmentStatePagerAdapter(fm) {
			@Override
			public Fragment getItem(int position) {
				Bundle args = new Bundle();
				args.putInt("day", position - 1);
				DayFragment fragment = new DayFragment();
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return 9;
			}
		};
	}

	/**
	 * A day page: the host activity inflates and fills it.
	 */
	public static class DayFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			CalendarFragmentManager manager = (CalendarFragmentManager) getActivity();
			ViewGroup view = (ViewGroup) inflater.inflate(manager.getDayLayoutNumber(), container, false);
			manager.displayList(inflater, view, getArguments());
			return view;
		}
	}
}
