package cc.diffusion.progression.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Activity hosting a week calendar (a pager of week fragments, each with a pager of days): it
 * supplies the layouts, fills each day page and moves between weeks.
 */
public interface CalendarFragmentManager {

	/**
	 * Moves the calendar by week weeks (-1 previous, 1 next) and selects day (0 to 6) there.
	 */
	void changeWeek(int week, int day);

	/**
	 * Fills a day page; the bundle holds its day (0 to 6) under "day", other values for the
	 * pages of the adjacent weeks.
	 */
	void displayList(LayoutInflater inflater, ViewGroup container, Bundle pageIndexBundle);

	int getDayLayoutNumber();

	int getWeekLayoutNumber();

	boolean isChangeDayAllowed();

	boolean isChangeWeekAllowed();
}
