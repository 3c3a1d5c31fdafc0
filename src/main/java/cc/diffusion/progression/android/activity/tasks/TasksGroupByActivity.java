/*
 * Lists tasks grouped by a value, one row per group with a total, a count of tasks never opened
 * and a count of tasks with an alert priority. Intent extras choose open or closed tasks and set
 * the noRv flag, which changes the title. The rows are rebuilt on every resume and after each sync
 * broadcast. Pull-to-refresh starts a sync through the bound service, and the broadcast receiver
 * stops the spinner again. Tapping a group opens TasksActivity filtered on that group with the
 * same extras, and the create button or menu item opens TaskEditActivity, then TaskActivity for
 * the new task when creation succeeds.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.TasksGroupArrayAdapter;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * This is the activity which display tasks grouped by a value. This is kind of an option for
 * tasks overview.
 */

public class TasksGroupByActivity extends ProgressionActivity {

    private static final Logger log = Logger.getLogger(TasksGroupByActivity.class);

    /**
     * Passed on to the filtered list and shown in the error message; the grouping itself comes
     * from the groupByValue column of each fetched row.
     */
    private String groupBy;
    //closed task flag
    private boolean closedTasks;
    /**
     * Only changes the title here and is passed on to the filtered list.
     */
    private boolean noRv;

    /**
     * UID of the task last created, taken from the edit screen's result.
     */
    private String txUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasks);

        groupBy = getIntent().getStringExtra("groupBy");
        closedTasks = getIntent().getBooleanExtra("closedTasks", false);
        noRv = getIntent().getBooleanExtra("noRv", false);

        // Sync broadcasts must carry both this action and this category to reach the receiver.
        IntentFilter syncIntentFilter = new IntentFilter("android.intent.action.SYNC");
        syncIntentFilter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // A success toast appears only for broadcasts flagged force, while an error
                    // string is shown whenever one is present.
                    boolean displayResult = intent.getBooleanExtra("force", false);
                    if (intent.getStringExtra("error") == null) {
                        if (displayResult) {
                            Toast.makeText(TasksGroupByActivity.this, R.string.syncCompleted, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        String errorMsg = intent.getStringExtra("error");
                        Toast.makeText(TasksGroupByActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }

                // The data is reloaded and the spinner stopped on every broadcast, even one
                // without extras.
                fillData();
                ((SwipeRefreshLayout) TasksGroupByActivity.this.findViewById(R.id.refreshLayout)).setRefreshing(false);
            }
        }, syncIntentFilter);

        ListView tasksList = (ListView) findViewById(R.id.tasksList);
        tasksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent intent = new Intent(TasksGroupByActivity.this, TasksActivity.class);
                // The clicked item is a group name from the adapter, so ungrouped tasks are passed
                // on with the filter "N/A".
                intent.putExtra("filter", (String) a.getItemAtPosition(position));
                intent.putExtra("closedTasks", closedTasks);
                intent.putExtra("groupBy", groupBy);
                intent.putExtra("noRv", noRv);
                startActivity(intent);
            }
        });

        if (this.closedTasks) {
            setTitle(R.string.completedTasks);
        } else if (noRv) {
            CharSequence title = getString(R.string.tasksNoRv);
            // On small screens the title is wrapped in small tags so the longer text fits.
            if (!isLargeLayout()) { //small screen => reduce the size of the text to fit title
                title = Html.fromHtml("<small>" + getString(R.string.tasksNoRv) + "</small>");
            }
            setTitle(title);
        } else {
            setTitle(R.string.tasks);
        }

        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) this.findViewById(R.id.refreshLayout);
        swipeContainer.setColorSchemeResources(R.color.plive, R.color.pliveDark);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncTasks();
            }
        });
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // Gives the button the plive color as its background tint.
        ColorStateList csl = new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)});
        fab.setBackgroundTintList(csl);
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_plus).color(Color.WHITE));

        // Without create permission on tasks the button is hidden rather than left without a click
        // handler.
        if (dao.hasEntityPermission("TX", CRUDPermission.create)) {

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callCreateTaskActivity();
                }
            });
        } else {
            fab.hide();
        }
    }


    private void syncTasks() {

        ((SwipeRefreshLayout) findViewById(R.id.refreshLayout)).setRefreshing(true);

        // Failure UI changes are posted with runOnUiThread because this runnable may run off the
        // main thread. The spinner turned on above is cleared by the sync broadcast receiver, or
        // here when the sync cannot be started.
        final Runnable sync = new Runnable() {
            @Override
            public void run() {
                try {
                    // On success the connection status is set to OK; any exception sets it to
                    // error, stops the spinner and shows a toast on the UI thread.
                    progressionServiceConnection.getProgressionService().fireSyncTasks(true);
                    SyncStatus.getInstance(TasksGroupByActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SyncStatus.getInstance(TasksGroupByActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
                            ((SwipeRefreshLayout) TasksGroupByActivity.this.findViewById(R.id.refreshLayout)).setRefreshing(false);
                            Toast.makeText(TasksGroupByActivity.this, R.string.errorWebService, Toast.LENGTH_LONG).show();
                        }
                    });
                    log.error("Problem fetching tasks", e);
                }
            }
        };

        // If the service is not bound yet, the sync runnable is handed to bindToContext; otherwise
        // it is run at once through Utils.run.
        if (!progressionServiceConnection.isBinded()
                || progressionServiceConnection.getProgressionService() == null) {
            progressionServiceConnection.bindToContext(this, sync, null);
        } else {
            Utils.run(sync);
        }
    }

    /**
     * Creating a task needs a current human resource; without one a dialog with a plain OK button
     * explains this and false is returned.
     */
    public boolean canCreate() {
        if (dao.getCurrentHumanResource() == null) {
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.noHumanResource);
            builder.setPositiveButton(android.R.string.ok, onClick);
            builder.show();
            return false;
        }
        return true;
    }

     private void callCreateTaskActivity() {
        if (!canCreate())
            return;
         Intent createIntent = new Intent(this, TaskEditActivity.class);
         // An empty txUID opens the edit screen for a new task.
         createIntent.putExtra("txUID", "");
         startActivityForResult(createIntent, MENU_CREATE);
    }

    @Override
    protected void onActivityResult(int rqCode, int resultCode, Intent data) {
        super.onActivityResult(rqCode, resultCode, data);
        // Only a successful create result is handled, and its txUID is used to open the new task.
        if (rqCode == MENU_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                txUID = data.getStringExtra("txUID");
                Intent taskIntent = new Intent(this, TaskActivity.class);
                taskIntent.putExtra("txUID", txUID);
                startActivity(taskIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fillData();
    }

    /**
     * Serves as both the menu item id and the request code for the edit screen, so
     * onActivityResult and onOptionsItemSelected match on the same value.
     */
    private static final int MENU_CREATE = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CREATE)  {
            callCreateTaskActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (dao.hasEntityPermission("tx", CRUDPermission.create)) {
            menu.add(0, MENU_CREATE, 0, R.string.create);
        }

        return super.onCreateOptionsMenu(menu);
    }


    private void fillData() {

        // Stays null if both fetches fail, in which case the method returns early and the list
        // keeps its previous adapter.
        ArrayList<HashMap> tasks = null;
        try {
            tasks = dao.fetchTasksToDisplay(this, closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK, false, null, null);
        } catch (Exception e) {
            log.error("cannot fetch tasks", e);
            try {
                // The preference is saved before the dialog is shown, so the invalid group-by
                // alert appears only once, not on every resume.
                if (!"true".equals(Utils.getPreference(this, ProgressionPreference.INVALID_GROUP_BY_ALERT))) {
                    Utils.savePreference(this, ProgressionPreference.INVALID_GROUP_BY_ALERT, "true");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(String.format(getString(R.string.invalidGroupBy), groupBy));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }

                // The retry passes true as the third argument; the log message names this path as
                // fetching without group by.
                tasks = dao.fetchTasksToDisplay(this, closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK, true, null, null);

            } catch (Exception ex) {
                log.error("cannot fetch tasks without group by", ex);
            }
        }

        Map<RecordRef, TaskPriority> priorities = new HashMap<RecordRef, TaskPriority>();
        Map<String, Map> dataMap = new HashMap<String, Map>();
        String groupByValue;

        if (tasks == null) {
            return;
        }

        for (HashMap task : tasks) {
            Object value = task.get("groupByValue");
            // Null and blank values both become "N/A", so all ungrouped tasks share one row.
            groupByValue = value == null ? null : String.valueOf(value);
            if (groupByValue == null || GenericValidator.isBlankOrNull(groupByValue)) {
                groupByValue = "N/A";
            }
            Map countDetail;
            // Each group has a map of three counters starting at zero, e.g. two tasks in one
            // group, one of them never opened and one with an alert priority, give total 2, new 1,
            // alert 1.
            if (!dataMap.containsKey(groupByValue)) {
                countDetail = new HashMap();
                countDetail.put("total", new Integer(0));
                countDetail.put("new", new Integer(0));
                countDetail.put("alert", new Integer(0));
                dataMap.put(groupByValue, countDetail);
            } else {
                countDetail = dataMap.get(groupByValue);
            }

            int countDetailTotal = ((Integer) countDetail.get("total")).intValue();
            countDetail.put("total", new Integer(++countDetailTotal));

            int countDetailNew = ((Integer) countDetail.get("new")).intValue();
            // A task counts as new when its opened column is null.
            if (task.get("opened") == null) {
                countDetail.put("new", new Integer(++countDetailNew));
            }

            int countDetailAlert = ((Integer) countDetail.get("alert")).intValue();
            RecordRef key = RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY, ((Integer) task.get("priorityId")).intValue(), null);
            // Priorities are cached per call in priorities, so each priority found is read from
            // the dao only once while the list is built.
            TaskPriority priority = priorities.get(key);
            if (priority == null) {
                priority = (TaskPriority) dao.get(key);
                priorities.put(key, priority);
            }
            if (priority != null && priority.isAlert()) {
                countDetail.put("alert", new Integer(++countDetailAlert));
            }

        }

        List<String> headers = new ArrayList<String>();
        headers.addAll(dataMap.keySet());
        try {
            // Group names are sorted in String natural order, which is case-sensitive, so "Zeta"
            // comes before "alpha".
            Collections.sort(headers, new Comparator() {
                @Override
                public int compare(Object obj0, Object obj1) {
                    return ((String) obj0).compareTo((String) obj1);
                }
            });
        } catch (Exception e) {
            // As with the group-by alert, the sort failure dialog is shown once and the unsorted
            // headers are still displayed.
            if (!"true".equals(Utils.getPreference(this, ProgressionPreference.INVALID_SORT_ALERT))) {
                Utils.savePreference(this, ProgressionPreference.INVALID_SORT_ALERT, "true");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(String.format(getString(R.string.invalidSort), ""));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }

        }
        // The adapter gets the ordered group names and the per-group counter maps, plus the closed
        // flag.
        TasksGroupArrayAdapter adapter = new TasksGroupArrayAdapter(this, headers, dataMap, closedTasks);
        ListView tasksList = (ListView) findViewById(R.id.tasksList);
        tasksList.setAdapter(adapter);

    }

}
