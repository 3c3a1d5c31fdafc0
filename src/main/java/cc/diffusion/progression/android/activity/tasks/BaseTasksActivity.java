/*
 * Base screen for task lists. On creation it loads the tasks layout, registers a sync broadcast
 * receiver that reports the sync outcome and refetches the list, registers a DataWedge barcode
 * receiver, and opens any task named in the launch URI. Barcodes can come from DataWedge, from the
 * camera scanner result, or from external-keyboard keystrokes buffered until Enter, and every one
 * of these paths ends in processBarcode, which opens TaskActivity for the matching task.
 * Subclasses supply the list through fillData, getTasks, setRefreshing and isBatchProgressVisible.
 * refresh calls fillData only while isRunning is true; startActivity clears that flag and onResume
 * sets it again.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.batch.BatchProgressActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.service.NotificationMode;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public abstract class BaseTasksActivity extends ProgressionActivity implements ActionMenuActivity, BarcodeAwareActivity {
	private static final Logger LOG = Logger.getLogger(BaseTasksActivity.class);

	/**
	 * Set after a task is created so the following onResume leaves the OTHER and NEW_TASK
	 * notifications in place; onResume resets it to false.
	 */
	private boolean skipCancelNotification = false;

	protected String sort = MobileSetting.TX_SORT.getDefaultValue();

	/**
	 * Uid of the task most recently opened from this screen, whether from a list click, a launch
	 * URI or a creation result.
	 */
	private String txUID;

	/**
	 * Gates refresh so a sync broadcast arriving after this activity has launched another screen
	 * through startActivity does not rebuild the list in the background.
	 */
	private boolean isRunning;

	/**
	 * may be populated with barcode caracter entered with an external keyboard
	 */
	private StringBuilder barcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use the layout for tasks list
		setContentView(R.layout.tasks);

		// initialize our barcode containers
		barcode = new StringBuilder();

		// Set true during creation so a sync broadcast received before the first onResume can
		// still refresh the list.
		isRunning = true;

		// sort
		sort = mobileConf.txSort;

		// sync broadcast
		final IntentFilter filter = new IntentFilter("android.intent.action.SYNC");
		// Only sync intents that carry this category reach the receiver.
		filter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
		registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// If there are extras and no "error" extra, a completion toast shows only when
				// "force" is true; an "error" extra is shown as the toast text. In every case the
				// list is refetched and the spinner stopped.
				if (intent.getExtras() != null) {
					final boolean force = intent.getBooleanExtra("force", false);
					if (intent.getStringExtra("error") == null) {
						if (force) {
							Toast.makeText(BaseTasksActivity.this, R.string.syncCompleted, Toast.LENGTH_LONG).show();
						}
					} else {
						final String message = intent.getStringExtra("error");
						Toast.makeText(BaseTasksActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
				// fetch the tasks again
				refresh();
				setRefreshing(false);
			}
		}, filter);

		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
			@Override
			public void process(String barcode) {
				if (barcode != null) {
					// DataWedge input is trimmed here, and null is passed through unchanged;
					// processBarcode ignores null and blank values.
					barcode = barcode.trim();
				}
				processBarcode(barcode);
			}
		});

		// Covers the launch intent; onNewIntent does the same for intents delivered while the
		// activity already exists.
		openTaskFromIntent(getIntent());

		requestGpsPermission(null);
	}

	/**
	 * Pulling down starts syncTasks. The spinner is stopped by the sync broadcast handler or by
	 * syncTasks itself when there is no network or the call fails.
	 */
	protected void addSwipeRefresh(final SwipeRefreshLayout refreshLayout) {
		refreshLayout.setColorSchemeResources(R.color.plive, R.color.pliveDark);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				syncTasks();
			}
		});
	}

	protected abstract void fillData();

	protected abstract void setRefreshing(boolean refreshing);

	protected void addOnClickListener(final ListView lv) {
		/* Clicks will open TaskActivity */
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Intent taskActivityIntent = new Intent(BaseTasksActivity.this, TaskActivity.class);
				// Each list row is a map, and its "uid" entry holds the task uid.
				final HashMap task = (HashMap) parent.getItemAtPosition(position);
				txUID = (String) task.get("uid");
				taskActivityIntent.putExtra("txUID", txUID);
				startActivity(taskActivityIntent);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openTaskFromIntent(intent);
	}

	/**
	 * Accepts only a URI whose host is "task" and which has exactly one query parameter, named id
	 * or code. For example, host task with query code=A12 looks up dao.getTaskUid("A12") and opens
	 * that task, or shows taskNotFound. Intents without data are ignored.
	 */
	private void openTaskFromIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final Uri uri = intent.getData();
		if (uri != null) {
			// expects a "task" host with a single "id" or "code" query parameter
			if (!"task".equals(uri.getHost()) || !(uri.getQueryParameterNames().size() == 1)) {
				Toast.makeText(this, R.string.invalidRequest, Toast.LENGTH_LONG).show();
				return;
			}

			if (!(uri.getQueryParameterNames().contains("id") || uri.getQueryParameterNames().contains("code"))) {
				Toast.makeText(this, R.string.invalidRequest, Toast.LENGTH_LONG).show();
				return;
			}

			// By this point exactly one of the two parameters exists, so this picks whichever one
			// is present.
			String ref = uri.getQueryParameter("id");
			if (ref == null) {
				ref = uri.getQueryParameter("code");
			}

			txUID = dao.getTaskUid(ref);
			if (txUID == null) {
				Toast.makeText(this, getString(R.string.taskNotFound, ref), Toast.LENGTH_LONG).show();
			} else {
				final Intent taskActivityIntent = new Intent(this, TaskActivity.class);
				taskActivityIntent.putExtra("txUID", txUID);
				startActivity(taskActivityIntent);
			}
		}
	}

	@Override
	protected void setupActionButton() {
		final FloatingActionButton fab = findViewById(R.id.fab);

		fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.plive)));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));

		// Without create permission on the "TX" entity the button is hidden and gets no click
		// handler.
		if (dao.hasEntityPermission("TX", CRUDPermission.create)) {
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callCreateTaskActivity(getNewTaskRv());
				}
			});
		} else {
			fab.hide();
		}
	}

	/**
	 * Gives the date passed as "rv" to a new task; it defaults to now, and subclasses can override
	 * it to supply another date.
	 */
	protected Calendar getNewTaskRv() {
		return Calendar.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// we may have come back to a single selected tasks or an empty tasks list,
		// refresh our tasks in both cases
		if (progressionServiceConnection.isBinded() && progressionServiceConnection.getProgressionService() != null && !skipCancelNotification) {
			progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.OTHER);
			progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
		}
		// Reset here so only the resume that directly follows a task creation skips the
		// notification cancel.
		skipCancelNotification = false;
		setTitle();
		isRunning = true;
		// Refetches on every resume, so the list reflects changes made in the screen the user is
		// returning from.
		refresh();
	}

	protected void setTitle() {
		setTitle(R.string.tasks);
	}

	/**
	 * Creating a task needs a current human resource. Without one, an alert is shown whose OK
	 * button only closes it, and the method returns false.
	 */
	public boolean canCreate() {
		if (dao.getCurrentHumanResource() == null) {
			final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(true);
			alert.setMessage(R.string.noHumanResource);
			alert.setPositiveButton(android.R.string.ok, okListener);
			alert.show();
			return false;
		}
		return true;
	}

	/**
	 * for creating tasks for a date
	 * 
	 * @param calDate
	 */
	private void callCreateTaskActivity(final Calendar calDate) {

		if (!canCreate()) {
			return;
		}

		// An empty txUID together with an "rv" date asks TaskEditActivity for a new task; request
		// code 0 matches the first case in onActivityResult.
		final Intent intent = new Intent(BaseTasksActivity.this, TaskEditActivity.class);
		intent.putExtra("txUID", "");
		intent.putExtra("rv", calDate);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(final int reqCode, final int resCode, final Intent intent) {
		super.onActivityResult(reqCode, resCode, intent);

		switch (reqCode) {

		case 0:
			if (resCode == RESULT_OK) {
				// The newly created task is opened directly; the flag keeps the resume that
				// follows from cancelling notifications.
				skipCancelNotification = true;

				// fetch the task uid from data intent extra and open the task
				final Intent taskActivityIntent = new Intent(BaseTasksActivity.this, TaskActivity.class);
				txUID = intent.getStringExtra("txUID");
				taskActivityIntent.putExtra("txUID", txUID);
				startActivity(taskActivityIntent);
			}
			break;

		// barcode scan result
		case IntentIntegrator.REQUEST_CODE: {

			if (resCode == RESULT_OK) {

				// A null result or null contents means there is nothing to look up, so the method
				// returns without processing.
				final IntentResult scanResult = IntentIntegrator.parseActivityResult(reqCode, resCode, intent);

				if (scanResult == null || scanResult.getContents() == null) {
					return;
				}

				// If we have comme here, it means we can proceed with the barcode
				processBarcode(scanResult.getContents());
			}
			break;
		}
		}
	}

	/**
	 * the function to process external barcode string
	 * 
	 * @param barcode
	 */
	@Override
	public void processBarcode(final String barcode) {
		// Null, empty or whitespace-only input is ignored.
		if (GenericValidator.isBlankOrNull(barcode)) {
			return;
		}

		// Looks up the task from the barcode. The steps returned for that task travel to
		// TaskActivity, and autoProgressOnScan is true only when that list is not empty.
		final BarcodeRecord record = dao.getTaskUIDFromBarcode(barcode, true);

		if (record != null) {
			final List<WorkflowStep> autoProgressOnScanSteps = dao.getAutoProgressOnScanSteps(record.getTaskUid());

			final Intent intent = new Intent(BaseTasksActivity.this, TaskActivity.class);
			intent.putExtra("txUID", record.getTaskUid());
			intent.putExtra("barcodeRecord", record);
			intent.putExtra("autoProgressOnScanSteps", (ArrayList) autoProgressOnScanSteps);
			intent.putExtra("autoProgressOnScan", !autoProgressOnScanSteps.isEmpty());
			startActivity(intent);
		} else {
			LOG.warn("Barcode [" + barcode + "] not found");
			Toast.makeText(BaseTasksActivity.this, String.format(getString(R.string.barcodeNotFound), barcode), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Every start through this method marks the list as not running, so refresh skips fillData
		// until onResume.
		isRunning = false;
		super.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Both ids are matched in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, R.string.sync);

		// Only the calendar subclass offers the entry for tasks without an rv date.
		if (this instanceof TasksCalendarActivity) {
			menu.add(0, MENU_TASKS_NO_RV, Menu.NONE, R.string.tasksNoRv);
		}

		// The scan and batchProgress items must already be in the menu when super returns;
		// findItem would otherwise give null and the next line would throw.
		final MenuItem onscan = menu.findItem(R.id.scan);
		onscan.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
		onscan.setVisible(mobileConf.barcodeActive);

		final MenuItem batchProgress = menu.findItem(R.id.batchProgress);
		batchProgress.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_list).actionBarSize().color(Color.WHITE));
		batchProgress.setVisible(isBatchProgressVisible());

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

		case MENU_SYNC:
			syncTasks();
			return true;

		case MENU_TASKS_NO_RV:
			openTasksList(false, true);
			return true;

		case R.id.batchProgress: {
			final Intent intent = new Intent(this, BatchProgressActivity.class);
			// The batch screen receives the list currently shown, as returned by the subclass.
			intent.putExtra("tasks", getTasks());
			startActivityForResult(intent, BATCH_PROGRESS);
			return true;
		}
		case R.id.scan:
			new IntentIntegrator(this).startScan(this);
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Refreshes the list view Dont give intent as argument (type of list is saved in speficProgressionActivity)
	 */
	private void refresh() {
		// No fetch happens while another screen started from here is in front.
		if (!isRunning) {
			return;
		}

		fillData();
	}

	/**
	 * Displays an alert on screen is sort is invalid
	 */
	protected void showInvalidSortSetting() {
		// show an alert to the user only first time he hits this error
		if (!"true".equals(Utils.getPreference(this, ProgressionPreference.INVALID_SORT_ALERT))) {
			// The flag is saved before the dialog is built, so the alert appears only the first
			// time, even if it is never confirmed.
			Utils.savePreference(this, ProgressionPreference.INVALID_SORT_ALERT, "true");
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setMessage(String.format(getString(R.string.invalidSort), sort));
			alert.setPositiveButton(android.R.string.ok, null);
			alert.show();
		}
	}

	/**
	 * Starts a sync of tasks
	 */
	private void syncTasks() {
		// Without a network the spinner is stopped and no sync is attempted.
		if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
			setRefreshing(false);
			return;
		}

		setRefreshing(true);

		// Requests a forced sync. On success the spinner is left for the sync broadcast handler to
		// stop; on failure the status is set to error, the spinner stopped and a toast shown, all
		// on the UI thread.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					progressionServiceConnection.getProgressionService().fireSyncTasks(true);
					SyncStatus.getInstance(BaseTasksActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							SyncStatus.getInstance(BaseTasksActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
							setRefreshing(false);
							Toast.makeText(BaseTasksActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
						}
					});
					LOG.error("Problem fetching tasks", e);
				}
			}
		};

		// If the service is not bound yet, binding is started with the runnable; otherwise the
		// runnable is handed to Utils.run.
		if (!progressionServiceConnection.isBinded() || progressionServiceConnection.getProgressionService() == null) {
			progressionServiceConnection.bindToContext(this, runnable, null);
		} else {
			Utils.run(runnable);
		}
	}

	/**
	 * handles barcode scans with an external keyboard
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back is never buffered. Every other key appends its display label, so keys A, 1, 2 leave
		// "A12" waiting for Enter.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (barcode == null) {
			barcode = new StringBuilder();
		}

		barcode.append(event.getDisplayLabel());

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * KeyEvent.KEYCODE_ENTER is send from an external keyboard when finishing the scanning of a barcode
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		try {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				// Enter with a non-empty buffer sends the buffer, with control characters removed
				// and trimmed, to processBarcode. It then empties the buffer and consumes the
				// event, so onKeyDown never receives that Enter.
				if (barcode != null && barcode.length() > 0) {
					processBarcode(Utils.stripControlChars(barcode).trim());
					barcode = new StringBuilder();
					return true;
				}
			}
			return super.dispatchKeyEvent(event);
		} catch (final IllegalStateException ex) {
			LOG.error("Problem calling dispatchKeyEvent", ex);
			return true;
		}
	}

	@Override
	protected void onServiceBound() {
		// Handles the case where the service binds after onResume has run, cancelling the same two
		// notification kinds unless a task was just created.
		if (!skipCancelNotification && progressionServiceConnection != null && progressionServiceConnection.getProgressionService() != null) {
			progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.OTHER);
			progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
			skipCancelNotification = false;
		}
	}

	protected abstract ArrayList<HashMap> getTasks();

	protected abstract boolean isBatchProgressVisible();

	@Override
	public int getMenuId() {
		return R.menu.tasks;
	}

}
