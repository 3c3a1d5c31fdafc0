/*
 * Displays the tasks held by the dao, either open or completed depending on the "closedTasks"
 * extra, and opens a single task from a list tap, a deep-link URI, a finished task creation or a
 * scanned barcode. Barcodes arrive from three sources that all end in processBarcode: key events
 * collected in a buffer until Enter, the DataWedge receiver, and the zxing scan result. The list
 * is rebuilt in onResume and whenever a sync broadcast arrives, but only while isRunning is set;
 * startActivity clears that flag and onResume sets it again. Syncs started by a swipe or the menu
 * run through the service connection, which is bound first when needed.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.TasksArrayAdapter;
import cc.diffusion.progression.android.activity.batch.BatchProgressActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.service.NotificationMode;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Activity to display a list of Tasks
 *
 */
public class TasksActivity extends ProgressionActivity implements ActionMenuActivity, BarcodeAwareActivity {

    private static final Logger log = Logger.getLogger(TasksActivity.class);
    /**
     * Item id for the sync entry, which is added in code rather than from the menu resource and is
     * matched in onOptionsItemSelected.
     */
    private static final int MENU_SYNC = 100;
    /**
     * Request code used when BatchProgressActivity is launched from the menu.
     */
    private static final int REQUEST_BATCH_PROGRESS = 9;
    /**
     * Row maps returned by the dao; the click listener reads each row's "uid" key, and the whole
     * list is passed to batch progress; null until fillData first runs.
     */
    private ArrayList<HashMap> tasks;
    /**
     * Set from the intent extra; selects completed tasks, the title, and whether batch progress is
     * offered.
     */
    private boolean closedTasks;
    /**
     * When non-blank, fillData passes filter to the dao; onResume overwrites it with the
     * TX_GROUP_BY setting when the list comes back empty.
     */
    private String groupBy;
    /**
     * Accumulates key labels typed by a hardware scanner until Enter is dispatched.
     */
    private StringBuilder barcode;
    private String filter;
    private String txUID;
    /**
     * Set after returning from task creation so that one onResume leaves notifications in place;
     * cleared at the end of that onResume.
     */
    private boolean skipCancelNotification = false;
    /**
     * Used only in the invalid sort alert message shown by fillData.
     */
    private String sort = MobileSetting.TX_SORT.getDefaultValue();
    /**
     * Gates refresh; cleared whenever another activity is started through startActivity.
     */
    private boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up local variables
        setContentView(R.layout.tasks);
        barcode = new StringBuilder();
        // Without extras closedTasks stays false and groupBy and filter stay null, so all open
        // tasks are listed without a filter.
        if (getIntent().getExtras() != null) {
            closedTasks = getIntent().getExtras().getBoolean("closedTasks", false);
            groupBy = getIntent().getExtras().getString("groupBy");
            filter = getIntent().getExtras().getString("filter");
        }
        isRunning = true;
        // Replaces the default sort with the profile's TX_SORT setting so the alert in fillData
        // names the configured value.
        sort = RecordsUtils.getMobileSettingValue(dao.getProfile(false), MobileSetting.TX_SORT);

        // register to the synchronization service
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SYNC");
        intentFilter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without extras shows no toast, but the list is still refreshed and
                // the spinner stopped.
                if (intent.getExtras() != null) {
                    boolean force = intent.getExtras().getBoolean("force");
                    // check if there is an error
                    if (intent.getExtras().getString("error") == null) {
                        // Success is announced only for forced syncs, while an error message is
                        // shown for every sync.
                        if (force) {
                            Toast.makeText(TasksActivity.this, R.string.syncCompleted, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = intent.getExtras().getString("error");
                        Toast.makeText(TasksActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                // Rebuilds the list only when isRunning; the spinner is stopped either way.
                refresh();
                ((SwipeRefreshLayout) findViewById(R.id.refreshLayout)).setRefreshing(false);
            }
        };
        // Registered through the base class helper rather than directly with the context.
        registerManagedReceiver(receiver, intentFilter);

        // DataWedge scans take the same path as keyboard and camera scans.
        MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
            public void process(String barcode) {
                processBarcode(barcode);
            }
        });

        // Set listener on list item to display task page
        final ListView list = (ListView) findViewById(R.id.tasksList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final Intent taskIntent = new Intent(TasksActivity.this, TaskActivity.class);
                // Remembers the uid of the tapped row before opening it.
                txUID = (String) ((HashMap) parent.getItemAtPosition(position)).get("uid");
                taskIntent.putExtra("txUID", txUID);
                startActivity(taskIntent);
            }
        });
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // Set up swipe refresh colors
        swipeRefresh.setColorSchemeResources(R.color.plive, R.color.pliveDark);
        // Pull to refresh starts a sync; the spinner is later cleared by the receiver or by the
        // failure handler in syncTasks.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncTasks();
            }
        });
        // A launch intent may carry a deep link that opens a task directly on top of the list.
        openTaskFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles links delivered to an existing instance; getIntent is not replaced, so
        // onCreate's earlier call saw only the first intent.
        openTaskFromIntent(intent);
    }

    /**
     * Accepts only URIs whose host is "task" with exactly one query parameter named id or code;
     * for example a "task" URI with ?code=ABC looks up "ABC", while ?id=1&code=2 has two
     * parameters and gets the invalid request toast. Intents without data are ignored.
     */
    private void openTaskFromIntent(Intent intent) {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                boolean isTask = "task".equals(data.getHost());
                if (isTask && data.getQueryParameterNames().size() == 1
                        && (data.getQueryParameterNames().contains("id") || data.getQueryParameterNames().contains("code"))) {
                    String id = data.getQueryParameter("id");
                    // With exactly one parameter present, the absent name returns null, so this
                    // picks the code value.
                    if (id == null) {
                        id = data.getQueryParameter("code");
                    }
                    // A null uid from the dao means no task matches the id or code, reported with
                    // a toast.
                    txUID = dao.getTaskUid(id);
                    if (txUID == null) {
                        Toast.makeText(this, getString(R.string.taskNotFound, id), Toast.LENGTH_LONG).show();
                    } else {
                        final Intent taskIntent = new Intent(this, TaskActivity.class);
                        taskIntent.putExtra("txUID", txUID);
                        startActivity(taskIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.invalidRequest, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the add button with a single-entry tint list in the plive color; without create
     * permission on "TX" the button is hidden and gets no listener.
     */
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));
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

    protected void onResume() {
        super.onResume();

        // Notifications are cancelled here only when the service is already bound; otherwise
        // onServiceBound does it once binding completes.
        if (progressionServiceConnection.isBinded()
                && progressionServiceConnection.getProgressionService() != null
                && !skipCancelNotification) {
            // delete new task & other notifications
            progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.OTHER);
            progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
        }
        skipCancelNotification = false;

        if (!closedTasks) {
            setTitle(R.string.tasks);
        } else {
            setTitle(R.string.completedTasks);
        }

        // Setting the flag first guarantees that refresh calls fillData here, so tasks is assigned
        // before the isEmpty check.
        isRunning = true;
        refresh();
        
        // An empty list finishes the activity when the TX_GROUP_BY setting is non-blank; with a
        // blank setting the empty list stays on screen.
        if (tasks.isEmpty()) {
            groupBy = RecordsUtils.getMobileSettingValue(this, MobileSetting.TX_GROUP_BY);
            if (!GenericValidator.isBlankOrNull(groupBy)) {
                finish();
            }
        }
    }

    /**
     * Check Task creation is allowed
     *
     * @return <code>true</code> if Task creation is allowed
     */
    public boolean canCreate() {
        // Returns false and shows a dismissible dialog when the dao has no current human resource;
        // otherwise returns true with no dialog.
        boolean result = true;

        if (dao.getCurrentHumanResource() == null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Nothing to do. OK button simply dismiss the dialog.
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.noHumanResource);
            builder.setPositiveButton(android.R.string.ok, dialogClickListener);
            builder.show();

            result = false;
        }

        return result;
    }

    /**
     * Opens the editor with an empty txUID and request code 0, which onActivityResult matches to
     * open the created task.
     */
    private void callCreateTaskActivity() {
        if (canCreate()) {
            final Intent taskIntent = new Intent(this, TaskEditActivity.class);
            taskIntent.putExtra("txUID", "");
            startActivityForResult(taskIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            //Back from create task
            case 0:
                // The result intent must carry a "txUID" extra on RESULT_OK, since its extras are
                // read without a null check.
                if (resultCode == RESULT_OK) {
                    // delete new task & other notifications
                    skipCancelNotification = true;

                    //Call Task activity
                    final Intent taskIntent = new Intent(this, TaskActivity.class);
                    txUID = intent.getExtras().getString("txUID");
                    taskIntent.putExtra("txUID", txUID);
                    startActivity(taskIntent);
                }
                break;
            // The zxing scan result is decoded here and handed to processBarcode when parsing
            // yields a result.
            case IntentIntegrator.REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                    if (scanningResult != null) {
                        processBarcode(scanningResult.getContents());
                    }
                }
                break;
        }
    }

    /**
     * Looks the barcode up in the dao and opens the matching task with its barcode record and any
     * auto-progress steps; for example two steps give autoProgressOnScan true, and an empty list
     * gives false. The cast requires the dao to return an ArrayList.
     */
    public void processBarcode(final String barcode) {
        BarcodeRecord barcodeRecord = dao.getTaskUIDFromBarcode(barcode);

        if (barcodeRecord != null) {
            List<WorkflowStep> autoProgressOnScanSteps = dao.getAutoProgressOnScanSteps(barcodeRecord.getTaskUid());
            final Intent taskIntent = new Intent(this, TaskActivity.class);
            taskIntent.putExtra("txUID", barcodeRecord.getTaskUid());
            taskIntent.putExtra("barcodeRecord", barcodeRecord);
            taskIntent.putExtra("autoProgressOnScanSteps", (ArrayList) autoProgressOnScanSteps);
            taskIntent.putExtra("autoProgressOnScan", !autoProgressOnScanSteps.isEmpty());
            startActivity(taskIntent);
        } else {
            // An unknown barcode only shows a short toast containing the scanned text.
            Toast.makeText(this, String.format(getString(R.string.barcodeNotFound), barcode), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Clearing isRunning stops sync broadcasts from rebuilding the list while a child screen
        // is showing; only launches made through this method clear it, because the
        // startActivityForResult calls in this class do not pass through here.
        isRunning = false;
        super.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The scan and batchProgress items must already exist after the super call, otherwise
        // findItem returns null.
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, R.string.sync);

        MenuItem scan = menu.findItem(R.id.scan);
        scan.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
        // Scan is shown when BARCODE_ACTIVE equals "true" in any case; batch progress needs an
        // exact "true" and is hidden for completed tasks.
        scan.setVisible("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this, MobileSetting.BARCODE_ACTIVE)));

        MenuItem batchProgress = menu.findItem(R.id.batchProgress);
        batchProgress.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_list).actionBarSize().color(Color.WHITE));
        batchProgress.setVisible(!closedTasks
                && "true".equals(RecordsUtils.getMobileSettingValue(this, MobileSetting.ALLOW_BATCH_PROGRESS)));
        return true;
    }

    /**
     * process the sync, scan and batch progress menu buttons
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case MENU_SYNC:
                syncTasks();
                break;
            case R.id.scan:
                // The scan result comes back to onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.initiateScan(this);
                break;
            case R.id.batchProgress:
                final Intent iBatchProgress = new Intent(this, BatchProgressActivity.class);
                // Hands over the list currently displayed, not a fresh fetch.
                iBatchProgress.putExtra("tasks", tasks);
                startActivityForResult(iBatchProgress, REQUEST_BATCH_PROGRESS);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Refresh Tasks list from DAO
     */
    private void refresh() {
        if (isRunning) {
            // force refresh
            fillData();
        }
    }

    /**
     * Update list view from Tasks list
     */
    private void fillData() {
        try {
            // The filter is used only with a non-blank groupBy; for example groupBy null sends
            // null, while a set groupBy sends filter unchanged. The first attempt passes false as
            // the third flag.
            tasks = dao.fetchTasksToDisplay(this, closedTasks, false, !GenericValidator.isBlankOrNull(groupBy) ? filter : null);
        } catch (Exception e) {
            log.error("cannot fetch tasks", e);
            try {
                // The preference is saved before the alert is shown, so the alert appears at most
                // once while the stored value stays "true".
                if (!"true".equals(Utils.getPreference(this, ProgressionPreference.INVALID_SORT_ALERT))) {
                    Utils.savePreference(this, ProgressionPreference.INVALID_SORT_ALERT, "true");
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setCancelable(false);
                    alert.setMessage(String.format(getString(R.string.invalidSort), sort));
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.show();
                }
                // Fallback fetch for the same task kind, no filter and the third flag set. Its own
                // failure leaves tasks as it was, or empty when there was no list yet.
                tasks = dao.fetchTasksToDisplay(this, closedTasks, true, null);
            } catch (Exception e1) {
                log.error("cannot fetch tasks", e1);
                if (tasks == null) {
                    tasks = new ArrayList<HashMap>();
                }
            }
        }
        // A new adapter is built on every refresh, so the list view always reflects the latest
        // tasks reference.
        TasksArrayAdapter tasksArrayAdapter = new TasksArrayAdapter(this, tasks);
        final ListView list = (ListView) findViewById(R.id.tasksList);
        list.setAdapter(tasksArrayAdapter);
    }

    /**
     * Launch synchronization.
     */
    private void syncTasks() {

        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);

        // When no network is available the spinner is stopped at once and no sync starts.
        if (ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            // Progression network available
            swipeRefresh.setRefreshing(true);

            // wrapping sync in a runnable
            final Runnable syncRunnable = new Runnable() {
                public void run() {
                    try {
                        // On success the spinner is left running here; the sync broadcast receiver
                        // is the code that stops it.
                        progressionServiceConnection.getProgressionService().fireSyncTasks(true);
                        SyncStatus.getInstance(TasksActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
                    } catch (Exception ex) {
                        // The failure UI work is posted to the main thread because the runnable
                        // can run on a worker thread through Utils.run.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                SyncStatus.getInstance(TasksActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
                                ((SwipeRefreshLayout) findViewById(R.id.refreshLayout)).setRefreshing(false);
                                Toast.makeText(TasksActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
                            }
                        });
                        log.error("Problem fetching tasks", ex);
                    }
                }
            };

            // When the service is not bound, getProgressionService could be null, so the runnable
            // is handed to bindToContext instead of being run now.
            if (progressionServiceConnection.isBinded()
                    && progressionServiceConnection.getProgressionService() != null) {
                // Launch threaded sync
                Utils.run(syncRunnable);
            } else {
                progressionServiceConnection.bindToContext(TasksActivity.this, syncRunnable, null);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    // Storing barcode once it changes
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Appends the display label of every key except Back, so a scanner that types characters
        // fills the buffer one key at a time.
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = super.onKeyDown(keyCode, event);
        } else {
            if (barcode == null) {
                // Avoid null pointer
                barcode = new StringBuilder();
            }
            barcode.append(event.getDisplayLabel());
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        try {

            // Enter with a non-empty buffer is consumed and never reaches super, so its label is
            // not appended. Its key-down processes and resets the buffer, and the matching key-up
            // then finds the buffer empty and goes to super.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null && barcode.length() > 0) {
                processBarcode(Utils.stripControlChars(barcode));
                //Reset barcode
                barcode = new StringBuilder();
            } else {
                result = super.dispatchKeyEvent(event);
            }
        } catch (IllegalStateException ise) {
            // An IllegalStateException is logged and the event still counts as handled, because
            // result stays true.
            log.error("Problem calling dispatchKeyEvent", ise);
        }

        return result;
    }

    @Override
    public int getMenuId() {
        // Names the menu resource whose scan and batchProgress items onCreateOptionsMenu expects
        // to find.
        return R.menu.tasks;
    }

    @Override
    protected void onServiceBound() {
        // Cancels the new task and other notifications once binding completes, unless a return
        // from task creation asked to keep them.
        if (!skipCancelNotification && progressionServiceConnection != null && progressionServiceConnection.getProgressionService() != null) {
            // delete new task & other notifications
            progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.OTHER);
            progressionServiceConnection.getProgressionService().cancelNotification(NotificationMode.NEW_TASK);
            skipCancelNotification = false;
        }
    }
}
