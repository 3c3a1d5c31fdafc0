/*
 * Shows one week as a row of seven day buttons above a day pager, and lets the user move between
 * days and weeks. The hosting activity must implement CalendarFragmentManager: it supplies the
 * layout, decides whether a day or week change is allowed, and performs week changes. set() stores
 * the week; update() redraws it once the view exists, and onCreateView replays update() so a week
 * set before creation is still shown. Subclasses provide the day pages and say which days have
 * entries; the pager holds the previous week, seven days and the next week, so its edge pages hand
 * off to a week change.
 */
package cc.diffusion.progression.android.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.progressionCalendar.CustomViewPager;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekDay;
import cc.diffusion.progression.android.utils.progressionCalendar.WeekPeriod;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe de base associee a un afficheur de semaine.
 */
public abstract class WeekFragment extends ProgressionFragment {

	Logger LOG = Logger.getLogger(cc.diffusion.progression.android.fragment.WeekFragment.class);

    /**
     * Week being shown; its current position is the selected day index, 0 to 6 from the first day
     * of the week.
     */
    protected WeekPeriod period;

	/**
	 * Only the central week shows a selected day and gets a day pager adapter; a preview week
	 * shows the separator line instead.
	 */
	private boolean isCentralWeek;

	/**
	 * Inflated layout; stays null until onCreateView runs, which makes update() a no-op until
	 * then.
	 */
	private ViewGroup root;

	protected CalendarFragmentManager weekFragmentManager;
	public CustomViewPager dayPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Throws ClassCastException if the hosting activity does not implement
		// CalendarFragmentManager.
		weekFragmentManager = (CalendarFragmentManager) getActivity();
		root = (ViewGroup) inflater.inflate(weekFragmentManager.getWeekLayoutNumber(), container, false);
		final ImageButton prevWeek = (ImageButton) root.findViewById(R.id.previous_week);
		// Arrows move one week back or forward and land on the first day of that week.
		setupNavigationButton(prevWeek, -1, FontAwesomeIcons.fa_arrow_left);
		final ImageButton nextWeek = (ImageButton) root.findViewById(R.id.next_week);
		setupNavigationButton(nextWeek, 1, FontAwesomeIcons.fa_arrow_right);

		dayPager = (CustomViewPager) root.findViewById(R.id.pager);
		dayPager.addOnPageChangeListener(new OnDayPageChangeListener());

		// Applies whatever set() stored before the view existed; does nothing while period is
		// still null.
		update(period, isCentralWeek);

		return root;
	}

    /**
     * Met a jour l affichage de la semaine avec les donnees de la semaine donne en parametre.
     * @param period Semaine a afficher.
     * @param isCentralWeek Indique si il s'agit de la semaine principale ou de la semaine en
     *                      preview.
     */
	public void update(WeekPeriod period, boolean isCentralWeek) {

		if (root == null || period == null) { return; }

		try {
			set(period, isCentralWeek);
			// The page is read before the position is reset to 0, so the pager can still be
			// restored to the page the week held.
			initWeek(this.period.getFirstDate());
			int page = this.period.getCurrentPage();
			this.period.setCurrentPosition(0);

			// A new adapter is built only for the central week; a preview week keeps its old pager
			// content.
			if (isCentralWeek) {
				FragmentStatePagerAdapter dayPagerAdapter = createDayPager(getChildFragmentManager());
				dayPager.setAdapter(dayPagerAdapter);
				dayPager.setCurrentItem(page, false);
				root.findViewById(R.id.line).setVisibility(View.GONE);
			} else {
				root.findViewById(R.id.line).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {

			// Any failure while drawing is reported only as a short message, and a failure to show
			// that message is ignored too.
			try {
				Toast.makeText(getActivity(), R.string.problemGeneric, Toast.LENGTH_SHORT).show();
			}
			catch (Exception e1) {

				// do nothing
			}
		}
	}

	public abstract boolean dayContainEntry(int day);

	/**
	 * Modifie la semaine courante de l'affichage.
	 * @param period Nouvelle semaine
	 * @param isCentralWeek Indique si la semaine est a afficher en central
	 */
	public void set(WeekPeriod period, boolean isCentralWeek) {
		this.period = period;
		this.isCentralWeek = isCentralWeek;
	}

	private void changeWeek(int value, int position) {

		// Clearing isCentralWeek first makes the redraw below paint the current day as unselected
		// before the manager moves to the other week.
		if (weekFragmentManager.isChangeWeekAllowed()) {

			isCentralWeek = false;

			// Without a week there is nothing to move from, so the user sees a load error and the
			// activity is closed.
			if (period == null) {
				if (getActivity() != null) {
					try {
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						dialog.setMessage(R.string.errorLoad).setPositiveButton(android.R.string.ok, null);
						dialog.create().show();
					}
					catch (Exception e) {
						LOG.error("Unable to show alert", e);
					}
					try { getActivity().finish(); }
					catch (Exception e) { LOG.error("Unable to finish activity", e); }
				}
			} else {
				changeDayButtonView(period.getCurrentPosition());
				// value is the week offset and position is the day index to select in the new
				// week.
				weekFragmentManager.changeWeek(value, position);
			}
		}
	}

	private void changeDay(int day) {
		this.period.setCurrentPosition(day);
		// All seven days are redrawn so the old selection is cleared and the new one is drawn.
		for (int position = 0; position < 7; position++) {
			changeDayButtonView(position);
		}
	}

	private void setupNavigationButton(ImageButton button, final int weekOffset, Icon icon) {
		// White background
		button.setBackgroundColor(Color.WHITE);
		// Set icon
		button.setImageDrawable(new IconDrawable(getActivity(), icon)
				.color(ContextCompat.getColor(getActivity(), R.color.plive)));
		// Set click-listener
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (weekFragmentManager.isChangeWeekAllowed()) {
					changeWeek(weekOffset, 0);
				}
			}
		});
	}

	private void initWeek(Calendar currentDate) {

		ProgressionActivity activity = (ProgressionActivity) getActivity();
		if (activity == null) return;

		// month name of the week shown at the top
		TextView current_week = (TextView) root.findViewById(R.id.current_week);
		StringBuilder month = new StringBuilder();
		// A week spanning two months shows both short month names, each followed by its year; a
		// week within one month shows the full month name and year.
		if (period.getFirstDate().get(Calendar.MONTH) != period.getLastDate().get(Calendar.MONTH)) {
			// get name of the first and last month of the week
			month.append(StringUtils.capitalize(period.getFirstDate().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())));
			month.append(" ");
			month.append(period.getFirstDate().get(Calendar.YEAR));
			month.append(" - ");
			month.append(StringUtils.capitalize(period.getLastDate().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())));
			month.append(" ");
			month.append(period.getLastDate().get(Calendar.YEAR));
		} else {
			// get name the only month of the week
			month.append(StringUtils.capitalize(period.getFirstDate().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())));
			month.append(" ");
			month.append(period.getFirstDate().get(Calendar.YEAR));
		}
		current_week.setText(month.toString());

		// week days at the top
		for (int i = 0; i <= 6; i++) {

			// Large layouts use full day names; other layouts look up the name with the "abbr_"
			// prefix.
			String prefix = activity.isLargeLayout() ? "" : "abbr_";

			// get day name
			String dayname = prefix + WeekDay.values()[(period.getFirstDayOfWeek() + i) % 7].toString().toLowerCase(Locale.FRENCH);

			// set day name
			TextView tvDate = (TextView) Utils.findViewById(root, "tvDay" + i);
			tvDate.setText(activity.getString(dayname));

			// set day number
			tvDate = (TextView) Utils.findViewById(root, "tvDate" + i);
			// With no date the day numbers keep their previous text.
			if(currentDate != null){
				tvDate.setText(String.valueOf(CalendarUtils.addDay(currentDate, i).get(Calendar.DATE)));
			}
			// The number, its circle and its frame all open the same pager page.
			tvDate.setOnClickListener(new DayClickListener(i));

			ImageView button = (ImageView) Utils.findViewById(root, "fabDate" + i);
			drawCircleButton(button);
			button.setOnClickListener(new DayClickListener(i));

			View frameLayout = Utils.findViewById(root, "flDate" + i);
			frameLayout.setOnClickListener(new DayClickListener(i));

			drawCircle(i);
			changeDayButtonView(i);

		}

	}

	private void drawCircle(final int position) {
		//Make circle
		ImageView circle = (ImageView) Utils.findViewById(root, "imgRound" + position);
		// Small 10dp dot that marks a day with entries; it starts hidden and showEntryIndicator
		// controls it.
		int fatness = Utils.dipToPixels(getActivity(), 10);
        ShapeDrawable oval1 = new ShapeDrawable(new OvalShape());
        oval1.setIntrinsicHeight(fatness);
		oval1.setIntrinsicWidth(fatness);
		oval1.setBounds(new Rect(0, 0, fatness, fatness));
		oval1.getPaint().setStyle(Paint.Style.FILL);
		oval1.getPaint().setColor(ContextCompat.getColor(getActivity(), R.color.plive));

        Drawable[] layers = new Drawable[1];
        layers[0] = oval1;

        LayerDrawable layerDrawable = new LayerDrawable(layers);

		circle.setImageDrawable(layerDrawable);
		circle.setVisibility(View.GONE);
	}

	/**
	 * Cette methode dessine un cercle plein sur le bouton de la journee.
	 */
	private void drawCircleButton(ImageView circle) {

        ShapeDrawable oval1 = new ShapeDrawable(new OvalShape());
		// 55dp filled circle drawn behind the day number; changeDayButtonView decides whether it
		// is visible.
		int fatness = Utils.dipToPixels(getActivity(), 55);
		oval1.setIntrinsicHeight(fatness);
		oval1.setIntrinsicWidth(fatness);
		oval1.setBounds(new Rect(0, 0, fatness, fatness));
		oval1.getPaint().setStyle(Paint.Style.FILL);
		oval1.getPaint().setColor(ContextCompat.getColor(getActivity(), R.color.plive));

        Drawable[] layers = new Drawable[1];
        layers[0] = oval1;

        LayerDrawable layerDrawable = new LayerDrawable(layers);

		circle.setImageDrawable(layerDrawable);
	}

	private void changeDayButtonView(final int position) {

		TextView daynumview = (TextView) Utils.findViewById(root, "tvDate" + position);
		ImageView circleView = (ImageView) Utils.findViewById(root, "fabDate" + position);

		// A day is drawn as selected only in the central week; then its number is white on the
		// filled circle.
		if (this.period.getCurrentPosition() == position && isCentralWeek) {
			circleView.setVisibility(View.VISIBLE);
			daynumview.setTextColor(Color.WHITE);
		} else {
			// INVISIBLE rather than GONE keeps the circle's space so the row does not shift.
			circleView.setVisibility(View.INVISIBLE);
			daynumview.setTextColor(Color.BLACK);
			Calendar today = Calendar.getInstance();
			// changes the text color if it's the actual day
			if (CalendarUtils.isSameDay(today, CalendarUtils.addDay(this.period.getFirstDate(), position))) {
				daynumview.setTextColor(ContextCompat.getColor(getActivity(), R.color.plive));
			}
		}
		// colored circles stuff
		boolean dayContainEntry = dayContainEntry(position);
		showEntryIndicator(position, dayContainEntry);
	}

	public void showEntryIndicator(int position, boolean display) {
		if (display) {
			Utils.findViewById(root, "imgRound" + position).setVisibility(View.VISIBLE);
		} else {
			Utils.findViewById(root, "imgRound" + position).setVisibility(View.GONE);
		}
	}

	/**
	 * Requires onCreateView to have run, since dayPager is null before that.
	 */
	public void enableSwipeBetweenDayPage(boolean enable) {
		dayPager.setPagingEnabled(enable);
	}

	public abstract FragmentStatePagerAdapter createDayPager(FragmentManager fm);

	private class OnDayPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Pages are 0 for the previous week, 1 to 7 for the days and 8 for the next week. Page
			// 0 moves back a week and selects its last day (6), page 8 moves forward and selects
			// day 0, and page 3 selects day 2.
			if (position == 0) {
				changeWeek(-1, 6);
			} else if (position == 8) {
				changeWeek(1, 0);
			} else {
				changeDay(position - 1);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	private class DayClickListener implements View.OnClickListener {
		// 1 => la premiere journee est a la position dans le
		//      ViewPager. Comme il y a la semaine precedente
		//      en premiere position.
		private int page = 1;
		private DayClickListener(int position) {
			// Maps day column to pager page, e.g. column 0 opens page 1 and column 6 opens page 7.
			this.page += position;
		}

		@Override
		public void onClick(View v) {
			if (weekFragmentManager.isChangeDayAllowed()) {
				dayPager.setCurrentItem(page);
			}
		}
	}
}
