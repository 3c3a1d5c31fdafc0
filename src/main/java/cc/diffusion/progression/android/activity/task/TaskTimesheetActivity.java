/*
 * Shows one task's time entries as a sorted table and lets the user open, add, refresh and bill
 * them. onCreate loads the task from the "taskUid" extra, registers a sync receiver and draws the
 * table through initView, which rebuilds it from task.getTimeEntries() each time. fetchTimeEntries
 * either fires a sync when commands are still queued for the task, or searches the server on a
 * background thread, replaces the stored entries and redraws. The receiver and fetchTimeEntries
 * share the fetching flag: after a sync, the receiver fetches again only while a fetch from this
 * screen is pending. Edits come back through onActivityResult, which patches the in-memory list,
 * marks the screen dirty and refreshes both the menu and the table.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.timeEntry.TaskTimeEntryEditActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.SearchRecordsCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TaskTimesheetActivity extends BaseTaskActivity implements DirtyAware, ActionMenuActivity {

	private static final Logger LOG = Logger.getLogger(TaskTimesheetActivity.class);

	/**
	 * Formats start dates only; it is used from initView, which always runs on the UI thread.
	 */
	private DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set to true after a billing confirmation or any non-canceled edit result; only
	 * setDirty(boolean) can clear it.
	 */
	private boolean dirty;

	/**
	 * True from the start of a network fetch until the background search ends, so sync broadcasts
	 * that this screen did not ask for are ignored.
	 */
	private boolean fetching;
	/**
	 * Read once in onCreate; when false, the approval icon on each duration row is hidden.
	 */
	private boolean enableApproval;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fetching = false;
		setContentView(R.layout.task_timesheet_list);
		String taskUid = getIntent().getStringExtra("taskUid");
		task = dao.getTaskByUID(taskUid);
		// An unknown uid shows a generic error toast and finishes the activity.
		if (task == null) {
			Toast.makeText(this, R.string.problemGeneric, Toast.LENGTH_LONG).show();
			finish();
		}
		setTitle(Utils.getTaskTxListNumber(dao, task, this));
		this.enableApproval = TimesheetUtils.getInstance().isApprovalEnabled(this);

		// Listens for the sync broadcast, which carries an optional error text, a canceled flag
		// and the uids whose commands failed.
		IntentFilter fi = new IntentFilter("android.intent.action.SYNC");
		fi.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
		BroadcastReceiver br = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String error = intent.getStringExtra("error");
				@SuppressWarnings("unchecked")
				ArrayList<String> errorsUid = (ArrayList<String>) intent.getSerializableExtra("errorsUid");
				if (StringUtils.isNotEmpty(error)) {
					Toast.makeText(TaskTimesheetActivity.this, error, Toast.LENGTH_LONG).show();
				}
				// Fetches again only if the sync was not canceled, no commands remain queued for
				// this task and this screen started a fetch; if the task's uid is among the failed
				// ones, the spinner is closed instead.
				if (!intent.getBooleanExtra("canceled", false) && dao.getCommandEntriesCount(task.getUID()) == 0 && fetching) {
					if (errorsUid.contains(task.getUID())) {
						Toast.makeText(TaskTimesheetActivity.this, R.string.serverSideProblem, Toast.LENGTH_LONG).show();
						fetching = false;
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
					else {
						fetchTimeEntries();
					}
				}
			}
		};
		registerManagedReceiver(br, fi);
		initView();
	}

	/**
	 * Clears the table and redraws it from the task's in-memory entries, so it can be called again
	 * after any change to that list.
	 */
	private void initView() {
		if (task == null) {
			showMessageDialog(R.string.taskDeleted, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LOG.error("task not found");
					openTasksList(true, false);
				}
			});
			return;
		}
		TableLayout list = (TableLayout) findViewById(R.id.list);
		list.removeAllViews();
		List<TimeEntry> tes = new ArrayList<TimeEntry>();
		if (task.getTimeEntries() != null && !task.getTimeEntries().getRecord().isEmpty()) {
			// The id is 0 when there is no human resource. It is only compared when the user is
			// not the main HR, and then entries of other HRs, or entries with no HR reference, are
			// skipped.
			long hrId = humanResource != null ? humanResource.getId() : 0;
			for (Record r : task.getTimeEntries().getRecord()) {
				TimeEntry te = (TimeEntry) r;
				if (!isMainHR() && (te.getHumanResourceRef() == null || hrId != te.getHumanResourceRef().getId())) {
					continue;
				}
				tes.add(te);
			}
		}
		if (!tes.isEmpty()) {
			// Starts false and flips after the first entry, so a separator is drawn before every
			// entry except the first.
			boolean first = false;
			Collections.sort(tes, new Comparator<TimeEntry>() {

				@Override
				public int compare(TimeEntry lhs, TimeEntry rhs) {
					// Entries without a start date sort last, and two missing dates compare equal.
					// For example, starts [none, Jan 2, Jan 1] become [Jan 1, Jan 2, none].
					if (lhs.getStart() == null || rhs.getStart() == null) {
						return lhs.getStart() == rhs.getStart() ? 0 : (lhs.getStart() == null ? 1 : -1);
					}
					return lhs.getStart().compareTo(rhs.getStart());
				}
			});
			for (TimeEntry te : tes) {
				if (first) {
					View separator = new View(this);
					separator.setBackgroundColor(Color.LTGRAY);
					list.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
				}
				else {
					first = true;
				}
				TableRow line = (TableRow) getLayoutInflater().inflate(R.layout.task_timesheet_list_line, null);
				// One listener is shared by both rows of an entry, so tapping either row opens the
				// same entry.
				TimeEntryClickListener tocl = new TimeEntryClickListener(te);
				line.setOnClickListener(tocl);
				if (te.getActivityRef() != null) {
					Activity act = (Activity) dao.get(te.getActivityRef());
					if (act != null) {
						generateActivityIcon((ImageView) line.findViewById(R.id.imgActivity), act);
						((TextView) line.findViewById(R.id.activity)).setText(act.getLabel());
					}
				}
				if (te.getStart() != null) {
					((TextView) line.findViewById(R.id.startDate)).setText(DF.format(te.getStart()));
				}
				list.addView(line);
				line = (TableRow) getLayoutInflater().inflate(R.layout.task_timesheet_list_line2, null);
				line.setOnClickListener(tocl);
				// The second row is added to the table only when the entry has a human resource
				// reference.
				if (te.getHumanResourceRef() != null) {
					((TextView) line.findViewById(R.id.hr)).setText(te.getHumanResourceRef().getLabel());
					list.addView(line);
				}
				// The duration is shown when it is positive or when the entry has an end, so an
				// ended entry with zero duration still shows a formatted zero.
				if (te.getDuration() > 0 || te.getEnd() != null) {
					((TextView) line.findViewById(R.id.duration)).setText(Utils.formatDuration(te.getDuration()));

					ImageView approvalIcon = ((ImageView) line.findViewById(R.id.approvalIcon));
					// Approved entries get a check icon; entries without an approval date get a
					// clock icon.
					if (enableApproval) {
						if (te.getApprovalDate() != null) {
							approvalIcon.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_check_circle).color(this.getResources().getColor(R.color.plive))
												.actionBarSize());
						}
						else {
							approvalIcon.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_clock_o).color(this.getResources().getColor(R.color.awaiting_approval))
												.actionBarSize());
						}
					}
					else {
						approvalIcon.setVisibility(View.GONE);
					}
				}
			}
			// A closing separator under the last entry, then padding at the bottom of the list.
			View separator = new View(this);
			separator.setBackgroundColor(Color.LTGRAY);
			list.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
			addWhiteSpace((ViewGroup) findViewById(R.id.list));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.sync);
		menuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_refresh).actionBarSize().color(Color.WHITE));
		menuItem = menu.findItem(R.id.bill);
		menuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_dollar).actionBarSize().color(Color.WHITE));

		// Only the bill item's visibility depends on the task; the sync item is always left as the
		// menu defines it.
		setBillMenuItemVisibility(menuItem);
		return true;
	}

	/**
	 * Recomputed each time the menu is built; onActivityResult calls invalidateOptionsMenu so that
	 * adding the first entry or removing the last one updates it.
	 */
	private void setBillMenuItemVisibility(MenuItem billTETaskBtn) {
		// display the billTETask button only if task allows product billing + cie has module product + workflow step logic id < 600
		// + if we are in HR mode && there are time entry
		TaskType tt = (TaskType) dao.get(task.getTypeRef());
		WorkflowStep ws = (WorkflowStep) dao.get(task.getCurrentState().getWorkflowStepRef());

		billTETaskBtn.setVisible(tt.isProductBilling() &&
				dao.isCieHasModule("product") &&
				ws.getLogicId() < 600 &&
				isMainHR() && task.getTimeEntries() != null &&
				!task.getTimeEntries().getRecord().isEmpty());
	}

	private void fetchTimeEntries() {
		// A dialog that is already showing is reused, so when the receiver calls this again after
		// a sync, the same non-cancelable spinner stays up.
		if (progressDialog == null || !progressDialog.isShowing())
			progressDialog = ProgressDialog.show(this
				,""
				,getString(R.string.pleaseWait)
				,true 			// indeterminate
				,false 			// cancelable
				);

		// Without a network the spinner is closed and fetching stays unchanged.
		if (isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			fetching = true;
			// Queued commands for the task are sent first, and the sync broadcast then brings
			// control back here through the receiver.
			if (dao.getCommandEntriesCount(task.getUID()) > 0) {
				// pending commands: sync directly
				getProgressionServiceConnection().getProgressionService().fireSyncTasks(false);
			}
			else {
				// The search runs off the UI thread and asks for the entries whose tx.id equals
				// this task's id.
				Utils.run(new Runnable() {
					@Override
					public void run() {
						ArrayOfProperty parameters = new ArrayOfProperty();
						parameters.getProperty().add(new Property("txID", task.getId()));
						SearchLimit sl = new SearchLimit();
						// At most 100 time entries are retrieved per fetch.
						sl.setCount(100);
						try {
							progressionServiceConnection.getProgressionService().runCommand(new SearchRecordsCommand(RecordType.TIME_ENTRY, "tx.id = :txID", sl, null, parameters) {
								@Override
								public void processResponse(List<Record> records) {
									// Every previously held entry is removed from local storage
									// before the server results are saved, so entries gone on the
									// server also disappear here.
									if (task.getTimeEntries() != null) {
										for (Record oldRe : task.getTimeEntries().getRecord()) {
											oldRe.setId(0L);
											dao.remove(RecordsUtils.createRecordRef(oldRe));
										}
									}
									for (Record r : records) {
										dao.saveRecord(r);
									}
									ArrayOfRecord newTEs = new ArrayOfRecord();
									newTEs.setRecord(records);
									task.setTimeEntries(newTEs);
									// initView and the dialog touch views, so they are posted to
									// the UI thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											initView();
											progressDialog.dismiss();
										}
									});
								}
							});
						}
						catch (Exception e) {
							// On failure only the spinner closes, and the table keeps its previous
							// entries.
							LOG.error("Exception while fetching timeEntry", e);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
								}
							});
						}
						finally {
							// Cleared whether the search succeeded or failed, so later sync
							// broadcasts do not start another fetch.
							fetching = false;
						}
					}
				});
			}
		}
		else {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itemClicked) {
		switch (itemClicked.getItemId()) {
		case R.id.sync:
			fetchTimeEntries();
			return true;
		case R.id.bill:
			// Billing with no entries only shows a message and never opens the confirmation.
			if (task.getTimeEntries() == null || task.getTimeEntries().getRecord().isEmpty()) {
				showMessageDialog(R.string.noTimeEntriesToBill, false);
				return true;
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(true);
			adb.setMessage(R.string.confimBillTimeEntries);
			adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The screen is marked dirty as soon as the user confirms, even when
					// billTimeEntries then returns false.
					setDirty();
					// Generate commands for all items to create + corresponding TEs with product to update
					if (!TimesheetUtils.getInstance().billTimeEntries(TaskTimesheetActivity.this, task)) {
						// When billTimeEntries returns false, nothing is saved or queued.
						return;
					}
					// The list holds one create command for the task's item list, then one update
					// for each entry that now has an item reference. Every command is keyed by the
					// task uid, so fetchTimeEntries sees them as pending for this task.
					List<CommandEntry> commandEntries = new ArrayList<CommandEntry>();
					commandEntries.add(new CommandEntry(new CreateRecordCommand(task.getTaskItemList(), RecordsUtils.createRecordRef(task)), task.getUID()));
					for (Record r : task.getTimeEntries().getRecord()) {
						TimeEntry te = (TimeEntry) r;
						if (te.getItemRef() != null) {
							commandEntries.add(new CommandEntry(new UpdateRecordCommand(te), task.getUID()));
						}
					}
					// Save
					dao.saveTaskItemList(task, task.getTaskItemList());
					if (task.getTimeEntries() != null) {
						for (Record te : task.getTimeEntries().getRecord()) {
							dao.saveRecord(te);
						}
					}
					// Commands are queued only after the item list and entries have been saved
					// locally.
					dao.queueCommands(TaskTimesheetActivity.this, progressionServiceConnection, commandEntries);
				}
			});
			adb.setNegativeButton(android.R.string.cancel, null);
			adb.show();
			return true;
			default :
				return super.onOptionsItemSelected(itemClicked);
		}
	}

	@Override
	public void onBackPressed() {
		// Back only finishes this screen.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// TIME_ENTRY is the request code passed to startActivityForResult when the edit screen is opened.
		case TIME_ENTRY:
			if (resultCode == RESULT_CANCELED) {
				break;
			}
			// Any equal entry already in the list is removed first. It is re-added at the end only
			// for RESULT_OK, so any other non-canceled result code drops it. Position does not
			// matter because initView sorts.
			TimeEntry teOk = (TimeEntry) data.getSerializableExtra("timeEntry");
			setDirty();

			if (task.getTimeEntries() == null) {
				task.setTimeEntries(new ArrayOfRecord());
			}
			if (task.getTimeEntries().getRecord().contains(teOk)) {
				task.getTimeEntries().getRecord().remove(task.getTimeEntries().getRecord().indexOf(teOk));
			}
			if (resultCode == RESULT_OK) {
				task.getTimeEntries().getRecord().add(teOk);
			}
			// The menu is refreshed so that the bill item's visibility follows the new entry
			// count.
			invalidateOptionsMenu();
			initView();
			break;
		default :
			break;
		}
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton addTimeEntry = (FloatingActionButton) findViewById(R.id.fab);
		// A single empty state set applies the tint to every button state.
		addTimeEntry.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { getResources().getColor(R.color.plive) }));
		addTimeEntry.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));

		// Without create permission on timeEntry the add button is hidden and gets no listener.
		if (!dao.hasEntityPermission("timeEntry", CRUDPermission.create)) {
			addTimeEntry.hide();
		}
		else {
			addTimeEntry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTimeEntryEditActivity(null);
				}
			});
		}
	}

	/**
	 * Draws a 45dp filled circle in the activity's color under a 55dp light-gray ring. The leading
	 * '#' is stripped and "#A2" is prepended, so "#3366CC" becomes "#A23366CC", the same color at
	 * alpha 0xA2 (162 of 255). Nothing is drawn when the view is null or the color is empty.
	 */
	private void generateActivityIcon(ImageView pColor, Activity act) {
		String color = act.getColor();
		if (pColor != null && StringUtils.isNotEmpty(color)) {
			if (color.startsWith("#")) {
				color = color.substring(1);
			}
			int dimension = Utils.dipToPixels(this, 55.0f);
			String transColor = "#A2" + color;

			ShapeDrawable back = new ShapeDrawable(new OvalShape());
			back.setIntrinsicHeight(dimension);
			back.setIntrinsicWidth(dimension);
			back.setBounds(new Rect(0, 0, dimension, dimension));
			back.getPaint().setStyle(Paint.Style.STROKE);
			back.getPaint().setColor(Color.LTGRAY);

			dimension = Utils.dipToPixels(this, 45.0f);
			ShapeDrawable oval = new ShapeDrawable(new OvalShape());
			oval.setIntrinsicHeight(dimension);
			oval.setIntrinsicWidth(dimension);
			oval.setBounds(new Rect(0, 0, dimension, dimension));
			oval.getPaint().setStyle(Paint.Style.FILL);

			oval.getPaint().setColor(android.graphics.Color.parseColor(transColor));
			Drawable[] drawables = new Drawable[2];
			drawables[0] = oval;
			drawables[1] = back;
			pColor.setImageDrawable(new LayerDrawable(drawables));
		}
	}

	/**
	 * Keeps the entry a row was built for, so a tap edits exactly that entry.
	 */
	private class TimeEntryClickListener implements View.OnClickListener {

		private TimeEntry timeEntry;

		public TimeEntryClickListener(TimeEntry timeEntry) {
			this.timeEntry = timeEntry;
		}

		@Override
		public void onClick(View v) {
			showTimeEntryEditActivity(timeEntry);
		}
	}

	private void showTimeEntryEditActivity(TimeEntry timeEntry) {
		// A new entry (null) is blocked when dao.getActivities(true) returns null, but existing
		// entries always open. A null extra tells the edit screen to create an entry, and its
		// result returns through onActivityResult under TIME_ENTRY.
		if (dao.getActivities(true) == null && timeEntry == null) {
			Toast.makeText(this, R.string.noActivity, Toast.LENGTH_LONG).show();
		}
		else {
			Intent iEdit = new Intent(TaskTimesheetActivity.this, TaskTimeEntryEditActivity.class);
			iEdit.putExtra("taskUid", task.getUID());
			iEdit.putExtra("timeEntry", (Serializable) timeEntry);
			startActivityForResult(iEdit, TIME_ENTRY);
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty() {
		setDirty(true);
	}

	/**
	 * Lets callers set or clear the flag directly; the no-argument form always sets it.
	 */
	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Supplies the menu resource whose sync and bill items onCreateOptionsMenu looks up and
	 * styles.
	 */
	@Override
	public int getMenuId() {
		return R.menu.task_timesheet;
	}
}
