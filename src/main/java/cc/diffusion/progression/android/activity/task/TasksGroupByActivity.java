/*
 * Shows the user's tasks, open or completed depending on the closedTasks extra, grouped by each
 * task's groupByValue, with a total, new and alert count for each group. fillData builds the
 * groups and runs on resume and on every sync broadcast. A swipe asks the progression service to
 * sync. Tapping a group opens TasksActivity with that group as the filter. Creating a task goes
 * through the action button or menu, canCreate, TaskEditActivity for a result, and then
 * TaskActivity with the returned txUID.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.TasksGroupArrayAdapter;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TasksGroupByActivity extends ProgressionActivity {

	/**
	 * UID returned by TaskEditActivity after a create; it is forwarded to TaskActivity in
	 * onActivityResult.
	 */
	private String txUID;

	// ///////////////////////////////////////////////////////////////////////
	// PRIVATE
	// ///////////////////////////////////////////////////////////////////////

	private static final Logger log = Logger
			.getLogger(TasksGroupByActivity.class);

	/**
	 * Taken from the launching intent; it only appears in the invalid group-by message and is
	 * passed on to TasksActivity.
	 */
	private String groupBy;

	/**
	 * Used both as the options menu item id and as the request code for TaskEditActivity, so
	 * onActivityResult and onOptionsItemSelected match on the same value.
	 */
	private static final int MENU_CREATE = 0;

	/**
	 * Chooses completed tasks over open ones; it drives the fetch, the title, the adapter and the
	 * TasksActivity extra.
	 */
	private boolean closedTasks;

	// ///////////////////////////////////////////////////////////////////////
	// LIFECYCLE METHODS
	// ///////////////////////////////////////////////////////////////////////

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tasks);

		groupBy = getIntent().getStringExtra("groupBy");
		// With no extras at all, closedTasks falls back to false and the screen lists open tasks.
		if(getIntent().getExtras() != null) {
			closedTasks = getIntent().getExtras().getBoolean("closedTasks");
		} else {
			closedTasks = false;
		}

		// Listen to the sync event to refresh the view
		IntentFilter syncIntentFilter = new IntentFilter(
				"android.intent.action.SYNC");
		syncIntentFilter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
		BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without extras still reaches fillData below, so any sync refreshes
				// the list.
				if (intent.getExtras() != null) {
					boolean manualSync = intent.getExtras().getBoolean("force");
					if (intent.getExtras().getString("error") == null) {
						// Success is only announced for a sync flagged with "force"; an error
						// message is always shown.
						if (manualSync) {
							Toast.makeText(TasksGroupByActivity.this,
									R.string.syncCompleted, Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						String errorMessage = intent.getExtras().getString(
								"error");
						Toast.makeText(TasksGroupByActivity.this, errorMessage,
								Toast.LENGTH_SHORT).show();
					}
				}
				// The refresh runs whatever the outcome, and the swipe spinner is stopped here.
				fillData();
				((SwipeRefreshLayout) findViewById(R.id.refreshLayout))
						.setRefreshing(false);
			}
		};
		registerManagedReceiver(syncBroadcastReceiver, syncIntentFilter);

		ListView listView = (ListView) findViewById(R.id.tasksList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
                    AdapterView<?> parent,
                    View view,
					int position,
                    long id) {
				Intent taskIntent = new Intent(TasksGroupByActivity.this,
						TasksActivity.class);
				// The adapter is built from the sorted group value strings, so the clicked item is
				// the group key that TasksActivity receives as its filter.
				String filter = (String) parent.getItemAtPosition(position);
				taskIntent.putExtra("filter", filter);
				taskIntent.putExtra("closedTasks", closedTasks);
				taskIntent.putExtra("groupBy", groupBy);
				startActivity(taskIntent);
			}
		});

		if (!closedTasks) {
			setTitle(R.string.tasks);
		} else {
			setTitle(R.string.completedTasks);
		}

		// Setup the swipe refresh layout
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		swipeRefreshLayout.setColorSchemeResources(R.color.plive,
				R.color.pliveDark);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						syncTasks();
					}
				});
	}

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Tints the button with the plive colour through a one-entry state list.
        fab.setBackgroundTintList(new ColorStateList(new int[][] {
                { 0 } }, new int[] {
                getResources().getColor(R.color.plive) }));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus)
                .color(Color.WHITE));
        // Without create permission on TX the button is made INVISIBLE, which keeps its space in
        // the layout but removes any click path to creation.
        if (dao.hasEntityPermission("TX", CRUDPermission.create)) {
            fab.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    callCreateTaskActivity();
                }
            });
        } else {
            fab.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Shows the spinner, then runs the sync through Utils.run when the service is already bound,
	 * or hands the same runnable to bindToContext. A success marks the connection OK. A failure is
	 * switched to the UI thread to set the error status and show a toast, and is then logged.
	 */
	private void syncTasks() {
		((SwipeRefreshLayout) findViewById(R.id.refreshLayout))
				.setRefreshing(true);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					progressionServiceConnection.getProgressionService()
							.fireSyncTasks(true);
					SyncStatus.getInstance(TasksGroupByActivity.this)
							.setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
				} catch (Exception ex) {
					TasksGroupByActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SyncStatus.getInstance(TasksGroupByActivity.this)
									.setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
							Toast.makeText(TasksGroupByActivity.this,
										R.string.errorWebService,
									Toast.LENGTH_LONG).show();
						}
					});
					log.error("Problem fetching tasks", ex);
				}
			}
		};
		if (progressionServiceConnection.isBinded()
				&& (progressionServiceConnection.getProgressionService() != null)) {
			Utils.run(runnable);
		} else {
			progressionServiceConnection.bindToContext(TasksGroupByActivity.this,
					runnable, null);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// CREATE TASK
	// ///////////////////////////////////////////////////////////////////////

	public boolean canCreate() {
		// Creating needs a current human resource; without one, an OK-only dialog explains why and
		// the caller gets false.
		if (dao.getCurrentHumanResource() == null) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(R.string.noHumanResource);
			builder.setPositiveButton(android.R.string.ok, dialogClickListener);
			builder.show();
			return false;
		}

		return true;
	}

	private void callCreateTaskActivity() {
		if (canCreate()) {
			// Launch the create activity and wait for a result
			Intent taskIntent = new Intent(TasksGroupByActivity.this,
					TaskEditActivity.class);
			// An empty txUID is sent for a new task.
			taskIntent.putExtra("txUID", "");
			startActivityForResult(taskIntent, MENU_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MENU_CREATE:
			if (resultCode == RESULT_OK) {
				Intent taskIntent = new Intent(TasksGroupByActivity.this,
						TaskActivity.class);
				// A RESULT_OK reply must carry a txUID extra, which is kept in the field and used
				// to open the new task.
				txUID = data.getExtras().getString("txUID");
				taskIntent.putExtra("txUID", txUID);
				startActivity(taskIntent);
			}
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// DATA MANAGEMENT
	// ///////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume means counts change after the user returns from TasksActivity
		// or TaskActivity.
		fillData();
	}

	/**
	 * Handle the selection of a menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case MENU_CREATE:
			callCreateTaskActivity();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item is added only when the "tx" create permission is held.
		if (dao.hasEntityPermission("tx", CRUDPermission.create)) {
			menu.add(0, MENU_CREATE, 0, R.string.create);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Fill the ListView with the task groups and their totals
	 */
	private void fillData() {
		ArrayList<HashMap> allTasks = null;

		try {
			// If the grouped fetch throws, the invalid group-by alert is shown at most once ever:
			// the flag is saved before the dialog is built. The fallback fetch keeps closedTasks;
			// if it also fails, the error is logged, allTasks stays null and the list keeps its
			// previous adapter.
			allTasks = dao.fetchTasksToDisplay(this, closedTasks, false, null);
		} catch (Exception e) {
			// Something wrong with group by value?
			log.error("cannot fetch tasks", e);

			try {
				boolean invalidGroupByAlreadyShown = "true".equals(Utils
						.getPreference(this,
								ProgressionPreference.INVALID_GROUP_BY_ALERT));
				if (!invalidGroupByAlreadyShown) {
					Utils.savePreference(this,
							ProgressionPreference.INVALID_GROUP_BY_ALERT,
							"true");

					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setCancelable(false);
					dialog.setMessage(String.format(
							getString(R.string.invalidGroupBy), groupBy));
					dialog.setPositiveButton(android.R.string.ok, null);
					dialog.show();
				}
				allTasks = dao.fetchTasksToDisplay(this, closedTasks, true, null);
			} catch (Exception e1) {
				log.error("cannot fetch tasks without group by", e1);
			}
		}

		Map<RecordRef, TaskPriority> priorities = new HashMap<RecordRef, TaskPriority>();

		// Calculation of the totals
		Map<String, Map> tasksValuesAndTotals = new HashMap<String, Map>();
		// Counts are built in one pass. For example, two tasks valued "A", one never opened with
		// an alert priority and one opened with a non-alert priority, plus one task with a blank
		// value, give A = {total 2, new 1, alert 1} and N/A = {total 1, new 0, alert 0}.
		if (allTasks != null) {
			for (HashMap<String, Serializable> task : allTasks) {

				Object groupByValue = task.get("groupByValue");
				// Null and blank values, including values whose String form is blank, are merged
				// into one "N/A" group.
				if (groupByValue == null
						|| GenericValidator.isBlankOrNull(String
								.valueOf(groupByValue))) {
					groupByValue = "N/A";
				}

				Map<String, Integer> taskTotalValues;
				if (!tasksValuesAndTotals.containsKey(String
						.valueOf(groupByValue))) {
					taskTotalValues = new HashMap<String, Integer>();
					taskTotalValues.put("total", new Integer(0));
					taskTotalValues.put("new", new Integer(0));
					taskTotalValues.put("alert", new Integer(0));
					tasksValuesAndTotals.put(String.valueOf(groupByValue),
							taskTotalValues);
				} else {
					taskTotalValues = tasksValuesAndTotals.get(String
							.valueOf(groupByValue));
				}

				Integer totalValue = taskTotalValues.get("total");
				taskTotalValues.put("total", new Integer(totalValue.intValue() + 1));
				Integer newValues = taskTotalValues.get("new");
				// A task counts as new when its map has no "opened" entry.
				if (task.get("opened") == null) {
					taskTotalValues.put("new", new Integer(newValues.intValue() + 1));
				}
				Integer alertValue = taskTotalValues.get("alert");
				// Every task map must hold an Integer priorityId, because it is unboxed with no
				// null check.
				final RecordRef taskPriorityRef = RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY,((Integer) task.get("priorityId")).intValue(), null);
                // Priorities are cached per RecordRef for this fill, so each distinct priority id
                // is normally loaded from the dao only once.
                TaskPriority taskPriority = priorities.get(taskPriorityRef);
                if(taskPriority == null) {
                    taskPriority= (TaskPriority) dao.get(taskPriorityRef);
                    priorities.put(taskPriorityRef, taskPriority);
                }
				if (taskPriority != null
						&& taskPriority.isAlert()) {
					taskTotalValues.put("alert", new Integer(alertValue.intValue() + 1));
				}
			}

			// Copy the group values to a list to sort them for the display
			List valuesToSort = new ArrayList();
			valuesToSort.addAll(tasksValuesAndTotals.keySet());
			try {
				// Plain String ordering is case-sensitive, so "B" sorts before "a".
				Collections.sort(valuesToSort, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((String) o1).compareTo((String) o2);
					}
				});
			} catch (Exception ex) {
				// If sorting throws, the keys keep their HashMap order, and the invalid sort alert
				// is shown at most once, with the flag saved before the dialog is built.
				boolean invalidSortAlreadyShown = "true".equals(Utils
						.getPreference(this,
								ProgressionPreference.INVALID_SORT_ALERT));
				if (!invalidSortAlreadyShown) {
					Utils.savePreference(this,
							ProgressionPreference.INVALID_SORT_ALERT, "true");

					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setCancelable(false);
					// The message is formatted with an empty argument, because no sort value is
					// known here.
					dialog.setMessage(String.format(
							getString(R.string.invalidSort), ""));
					dialog.setPositiveButton(android.R.string.ok, null);
					dialog.show();
				}
			}

			// Prepare and set the arrayadapter to the listview
			TasksGroupArrayAdapter arrayAdapter = new TasksGroupArrayAdapter(
					this, valuesToSort, tasksValuesAndTotals, closedTasks);

			ListView listView = (ListView) findViewById(R.id.tasksList);
			listView.setAdapter(arrayAdapter);
		}
	}
}
