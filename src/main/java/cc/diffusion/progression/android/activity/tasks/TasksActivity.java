/*
 * Task list for one status, open or closed, configured by the closedTasks, groupBy, filter and
 * noRv launch extras. fillData first fetches with the configured sort, applying the filter only
 * when a groupBy is set. If that throws, it shows the one-time invalid-sort alert and retries with
 * the fallback flag and no filter. If the retry also throws, it uses an empty list. The result is
 * bound to the list view through an adapter from TasksArrayAdapterFactory.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.task.BaseTasksArrayAdapter;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.TasksArrayAdapterFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TasksActivity extends BaseTasksActivity {
	private static final Logger LOG = Logger.getLogger(TasksActivity.class);

	protected boolean closedTasks;

	protected ArrayList<HashMap> tasks;

	private boolean noRv;

	private String filter;

	private String groupBy;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These extras are read before the first fillData, because the base onCreate does not
		// fetch and onResume does.
		closedTasks = getIntent().getBooleanExtra("closedTasks", false);
		groupBy = getIntent().getStringExtra("groupBy");
		filter = getIntent().getStringExtra("filter");
		noRv = getIntent().getBooleanExtra("noRv", false);

		final ListView lv = (ListView) findViewById(R.id.tasksList);
		addOnClickListener(lv);
		addSwipeRefresh((SwipeRefreshLayout) findViewById(R.id.refreshLayout));
	}

	@Override
	protected void fillData() {
		// We try with specific sort, if it fails we fall back onto No SQL sort
		try {
			tasks = dao.fetchTasksToDisplay(TasksActivity.this, closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK, false, (StringUtils.isNotEmpty(groupBy) ? filter : null), null);
		} catch (final Exception ex) {
			LOG.error("cannot fetch tasks", ex);
			try {
				showInvalidSortSetting();
				tasks = dao.fetchTasksToDisplay(TasksActivity.this, closedTasks ? TaskStatus.CLOSED_TASK : TaskStatus.OPEN_TASK, true, null, null);
			} catch (final Exception e) {
				LOG.error("cannot fetch tasks with fallback sort", e);
				// An empty list rather than null keeps getTasks, the adapter and onResume working
				// after both fetches fail.
				tasks = new ArrayList<HashMap>();
			}
		}

		final BaseTasksArrayAdapter adapter = TasksArrayAdapterFactory.createTaskArrayAdapter(this, tasks);

		final ListView lv = (ListView) findViewById(R.id.tasksList);
		lv.setAdapter(adapter);
	}

	@Override
	protected void setRefreshing(final boolean refreshing) {
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		swipe.setRefreshing(refreshing);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// if we are showing group by tasks and there are no task in the group, we automatically go back
		if (tasks.isEmpty() && StringUtils.isNotEmpty(groupBy)) {
			finish();
		}
	}

	@Override
	protected ArrayList<HashMap> getTasks() {
		return tasks;
	}

	@Override
	public void setTitle() {
		if (closedTasks) {
			setTitle(R.string.completedTasks);
		} else if (noRv) {
			// On small layouts the no-rv title is wrapped in small tags.
			setTitle(isLargeLayout() ? getString(R.string.tasksNoRv) : Html.fromHtml("<small>" + getString(R.string.tasksNoRv) + "</small>"));
		} else {
			setTitle(R.string.tasks);
		}
	}

	@Override
	protected boolean isBatchProgressVisible() {
		// Batch progress is offered only for open tasks and only when the mobile configuration
		// allows it.
		return !closedTasks && mobileConf.allowBatchProgress;
	}
}
