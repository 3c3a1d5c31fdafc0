package cc.diffusion.progression.android.activity.timeSheet;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.timeEntry.SheetTimeEntryEditActivity;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.progressionCalendar.TimeSheetPeriod;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Weekly timesheet of the current human resource, read from the server (the entries of other
 * tasks are not all local). One section per day; a day is picked by touching its header, an entry
 * opens SheetTimeEntryEditActivity, the add button creates an entry on the picked day.
 */
public class TimeSheetActivity extends ProgressionActivity {
	private static final Logger LOG = Logger.getLogger(TimeSheetActivity.class);

	private TimeSheetPeriod period;
	private HumanResource humanResource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sheet);
		setTitle(R.string.timesheet);
		humanResource = dao.getCurrentHumanResource();
		period = new TimeSheetPeriod(dao.getModuleConfig("timesheet"));

		findViewById(R.id.previousWeek).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeWeek(-1);
			}
		});
		findViewById(R.id.nextWeek).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeWeek(1);
			}
		});
	}

	@Override
	protected void onServiceBound() {
		fetchTimeEntries();
	}

	private void changeWeek(int offset) {
		period = new TimeSheetPeriod(period.getFirstDate(offset), period.getFirstDayOfWeek(), period.getCurrentPosition());
		fetchTimeEntries();
	}

	/**
	 * Searches the server for the entries of the current human resource starting in the week.
	 */
	private void fetchTimeEntries() {
		if (humanResource == null || !isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			return;
		}
		showProgressDialog(R.string.pleaseWait);
		final TimeSheetPeriod fetched = period;
		Utils.run(new Runnable() {
			@Override
			public void run() {
				ArrayOfProperty parameters = new ArrayOfProperty();
				parameters.getProperty().add(new Property("hrID", humanResource.getId()));
				parameters.getProperty().add(new Property("from", fetched.getFirstDate().getTime()));
				parameters.getProperty().add(new Property("to", fetched.getLastDate().getTime()));
				SearchLimit limit = new SearchLimit();
				limit.setCount(500);
				try {
					progressionServiceConnection.getProgressionService().runCommand(new SearchRecordsCommand(RecordType.TIME_ENTRY,
							"humanResource.id = :hrID AND start >= :from AND start <= :to", limit, null, parameters) {
						@Override
						public void processResponse(List<Record> records) {
							fetched.setTimeEntries((List<TimeEntry>) (List) records);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgressDialog();
									if (fetched == period) {
										initView();
									}
								}
							});
						}
					});
				} catch (Exception e) {
					LOG.error("Exception while fetching the timesheet", e);
					dismissProgressDialog();
					showToast(R.string.errorWebService);
				}
			}
		});
	}

	private void initView() {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
		((TextView) findViewById(R.id.week)).setText(dateFormat.format(period.getFirstDate().getTime()) + " - "
				+ dateFormat.format(period.getLastDate().getTime()) + "  (" + Utils.formatDuration(period.getWeekTotalDuration()) + ")");

		LinearLayout days = (LinearLayout) findViewById(R.id.days);
		days.removeAllViews();
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE d MMMM");
		for (int day = 0; day < 7; day++) {
			final int position = day;
			List<TimeEntry> entries = (List<TimeEntry>) period.getTimeEntriesByDay(day);
			long dayTotal = 0;
			for (TimeEntry entry : entries) {
				dayTotal += entry.getDuration();
			}

			TextView header = new TextView(this);
			header.setText(dayFormat.format(CalendarUtils.addDay(period.getFirstDate(), day).getTime()) + "  " + Utils.formatDuration(dayTotal));
			header.setTypeface(null, Typeface.BOLD);
			header.setPadding(0, 20, 0, 5);
			header.setTextColor(day == period.getCurrentPosition() ? getResources().getColor(R.color.plive) : Utils.getDefaultColor(this));
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					period.setCurrentPosition(position);
					initView();
				}
			});
			days.addView(header);

			for (final TimeEntry entry : entries) {
				TextView line = new TextView(this);
				line.setPadding(20, 8, 0, 8);
				line.setText(hourFormat.format(entry.getStart()) + " - " + (entry.getEnd() == null ? "" : hourFormat.format(entry.getEnd()))
						+ "  " + (entry.getActivityRef() == null ? "" : entry.getActivityRef().getLabel())
						+ (entry.getTaskRef() == null || entry.getTaskRef().getLabel() == null ? "" : "  " + entry.getTaskRef().getLabel())
						+ "  " + Utils.formatDuration(entry.getDuration()));
				line.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTimeEntryEdit(entry, null);
					}
				});
				days.addView(line);
			}
		}
	}

	private void showTimeEntryEdit(TimeEntry timeEntry, Calendar calendar) {
		if (timeEntry == null && dao.getActivities(true) == null) {
			Toast.makeText(this, R.string.noActivity, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SheetTimeEntryEditActivity.class);
		intent.putExtra("timeEntry", (Serializable) timeEntry);
		if (timeEntry != null && timeEntry.getTaskRef() != null) {
			intent.putExtra("taskUid", timeEntry.getTaskRef().getUID());
		}
		intent.putExtra("calendar", calendar);
		startActivityForResult(intent, TIME_ENTRY);
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.plive)));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeEntryEdit(null, period.getCurrentDate());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Saved (RESULT_OK) or deleted (4) on the server: the week is read again.
		if (requestCode == TIME_ENTRY && resultCode != RESULT_CANCELED) {
			fetchTimeEntries();
		}
	}
}
