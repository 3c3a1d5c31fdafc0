package cc.diffusion.progression.android.activity.batch;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.task.TaskActivity;
import cc.diffusion.progression.android.activity.task.TaskSignatureActivity;
import cc.diffusion.progression.android.command.mobile.ProgressTaskCommand;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskItemsUtils;
import cc.diffusion.progression.android.utils.TasksArrayAdapterFactory;
import cc.diffusion.progression.android.utils.TimesheetUtils;
import cc.diffusion.progression.android.utils.mandatory.CancellationReason;
import cc.diffusion.progression.android.utils.mandatory.MandatoryGeoPointHandler;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.location.Location;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskSignatureType;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves several open tasks (extra "tasks", the rows of the task list) to the same workflow step.
 * Tasks are ticked in the list or scanned; the step buttons are the steps every ticked task may
 * reach. The menu opens the batch item list, photo, signature and print screens on the ticked
 * tasks.
 */
public class BatchProgressActivity extends ProgressionActivity implements BarcodeAwareActivity {

	private static final int MENU_ITEMS = 400;
	private static final int MENU_PHOTO = 401;
	private static final int MENU_SIGNATURE = 402;
	private static final int MENU_PRINT = 403;

	private ArrayList<HashMap> taskRows;
	private final ArrayList<String> selectedUIDs = new ArrayList<>();
	/** The geolocation point handed for the step being progressed, if the step needed one. */
	private Location geoPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batch_progress);
		setTitle(R.string.batchProgressTitle);

		taskRows = (ArrayList<HashMap>) getIntent().getSerializableExtra("tasks");
		if (taskRows == null) {
			taskRows = new ArrayList<>();
		}
		if (savedInstanceState != null && savedInstanceState.getStringArrayList("selected") != null) {
			selectedUIDs.addAll(savedInstanceState.getStringArrayList("selected"));
		}

		((ListView) findViewById(R.id.list)).setAdapter(TasksArrayAdapterFactory.createBatchTaskArrayAdapter(this, taskRows, selectedUIDs,
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String uid = (String) buttonView.getTag();
						selectedUIDs.remove(uid);
						if (isChecked) {
							selectedUIDs.add(uid);
						}
						showStepButtons();
					}
				}));
		showStepButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("selected", selectedUIDs);
	}

	private ArrayList<Task> getSelectedTasks() {
		ArrayList<Task> tasks = new ArrayList<>();
		for (String uid : selectedUIDs) {
			Task task = dao.getTask(uid);
			if (task != null) {
				tasks.add(task);
			}
		}
		return tasks;
	}

	/**
	 * Candidate steps are the user transitions of the first ticked task; a step is kept when every
	 * ticked task may move from its current step to the same logic id.
	 */
	private void showStepButtons() {
		LinearLayout steps = (LinearLayout) findViewById(R.id.steps);
		steps.removeAllViews();
		final List<Task> tasks = getSelectedTasks();
		if (tasks.isEmpty()) {
			return;
		}
		WorkflowStep first = dao.getWorkflowStep(tasks.get(0).getCurrentState().getWorkflowStepRef());
		for (Record record : first.getTransitions().getRecord()) {
			WorkflowTransition transition = (WorkflowTransition) record;
			final WorkflowStep toStep = dao.getWorkflowStep(transition.getToStepRef());
			if (!transition.isUserCanTransition() || toStep == null || !isAllowedForAll(tasks, toStep.getLogicId())) {
				continue;
			}
			Button button = new Button(this);
			button.setText(toStep.getActionLabel());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progress(toStep);
				}
			});
			steps.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	private boolean isAllowedForAll(List<Task> tasks, int toLogicId) {
		for (Task task : tasks) {
			TaskType type = dao.getTaskType(task.getTypeRef().getId());
			Workflow workflow = dao.getWorkflow(type.getWorkflowRef().getId());
			WorkflowStep current = dao.getWorkflowStep(task.getCurrentState().getWorkflowStepRef());
			if (!dao.isTransitionPermitted(workflow, current.getLogicId(), toLogicId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same flow as the task screen, for all ticked tasks: geolocation point (or continuing
	 * without), mandatory fields or justifications (BatchMandatoryFieldsActivity, result 3), then
	 * the progress of each task.
	 */
	private void progress(final WorkflowStep toStep) {
		final ArrayList<Task> tasks = getSelectedTasks();
		Map<RecordRef, TaskType> taskTypes = new HashMap<>();
		boolean mandatory = false, justifications = false;
		for (Task task : tasks) {
			TaskType type = dao.getTaskType(task.getTypeRef().getId());
			taskTypes.put(task.getTypeRef(), type);
			mandatory |= TaskActivity.hasMandatoryFields(type, toStep.getLogicId());
			justifications |= TaskItemsUtils.isMandatoryJustificationForNotDeliveredParcels(dao, toStep, task, type);
		}
		final boolean withMandatory = mandatory || justifications, withJustifications = justifications;
		Observer<Location> next = new Observer<Location>() {
			@Override
			public void onChanged(Location location) {
				geoPoint = location;
				if (withMandatory) {
					Intent intent = new Intent(BatchProgressActivity.this, BatchMandatoryFieldsActivity.class);
					intent.putExtra("tasks", tasks);
					intent.putExtra("toStep", toStep);
					intent.putExtra("checkMandatoryJustifications", withJustifications);
					startActivityForResult(intent, MANDATORY_FIELDS);
				} else {
					doProgress(tasks, toStep.getLogicId());
				}
			}
		};
		if (MandatoryGeoPointHandler.getInstance().shouldContinueProgress(this, toStep, tasks, taskTypes, next, reason -> {
			if (CancellationReason.USER_CONTINUE_WITHOUT_LOCATION.equals(reason)) {
				next.onChanged(null);
			}
		})) {
			next.onChanged(null);
		}
	}

	private void doProgress(List<Task> tasks, int logicId) {
		Date now = new Date(System.currentTimeMillis());
		for (Task task : tasks) {
			WorkflowStep step = dao.getWorkflowStepByLogicId(task, logicId);
			ProgressTaskCommand command = new ProgressTaskCommand(step.getId(), RecordsUtils.createRecordRef(task), now,
					geoPoint != null ? geoPoint : GpsService.getLastLocation(),
					TimesheetUtils.getInstance().onProgressProcessTimeEntries(this, progressionServiceConnection, task, step, now));
			dao.queueCommand(this, progressionServiceConnection, command, task.getUID(), true);

			TaskState state = new TaskState();
			state.setWorkflowStepRef(RecordsUtils.createRecordRef(step));
			state.setDatetime(now);
			task.setCurrentState(state);
			dao.updateTaskState(task);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void processBarcode(String barcode) {
		if (barcode == null || barcode.trim().isEmpty()) {
			return;
		}
		BarcodeRecord record = dao.getTaskUIDFromBarcode(barcode, true);
		for (HashMap row : taskRows) {
			if (record != null && row.get("uid").equals(record.getTaskUid())) {
				if (!selectedUIDs.contains(record.getTaskUid())) {
					selectedUIDs.add(record.getTaskUid());
				}
				((ListView) findViewById(R.id.list)).invalidateViews();
				showStepButtons();
				return;
			}
		}
		Toast.makeText(this, String.format(getString(R.string.barcodeNotFound), barcode), Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ITEMS, MENU_ITEMS, R.string.products);
		menu.add(Menu.NONE, MENU_PHOTO, MENU_PHOTO, R.string.takePhoto);
		menu.add(Menu.NONE, MENU_SIGNATURE, MENU_SIGNATURE, R.string.clientSignature);
		menu.add(Menu.NONE, MENU_PRINT, MENU_PRINT, R.string.printTask);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() < MENU_ITEMS || item.getItemId() > MENU_PRINT) {
			return super.onOptionsItemSelected(item);
		}
		if (selectedUIDs.isEmpty()) {
			Toast.makeText(this, R.string.batchEmpty, Toast.LENGTH_SHORT).show();
			return true;
		}
		Intent intent;
		switch (item.getItemId()) {
			case MENU_ITEMS:
				intent = new Intent(this, BatchTaskItemListActivity.class);
				intent.putExtra("tasksUid", new ArrayList<>(selectedUIDs));
				startActivity(intent);
				break;
			case MENU_PHOTO:
				takePhoto();
				break;
			case MENU_SIGNATURE:
				ArrayList<RecordRef> taskRefs = new ArrayList<>();
				for (Task task : getSelectedTasks()) {
					taskRefs.add(RecordsUtils.createRecordRef(task));
				}
				intent = new Intent(this, TaskSignatureActivity.class);
				intent.putExtra("signatureType", TaskSignatureType.CLIENT);
				intent.putExtra("taskRefs", taskRefs);
				startActivityForResult(intent, TASK_SIGNATURE);
				break;
			default:
				intent = new Intent(this, PrintPreviewActivity.class);
				intent.putExtra("tasks", getSelectedTasks());
				startActivity(intent);
				break;
		}
		return true;
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getExternalTempFile()));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, BatchPhotoPreviewActivity.class);
			intent.putExtra("tasks", getSelectedTasks());
			intent.putExtra("file", getExternalTempFile());
			startActivityForResult(intent, PREVIEW_PHOTO);
		} else if (requestCode == PREVIEW_PHOTO && resultCode == RESULT_OK && data.getBooleanExtra("addAnother", false)) {
			takePhoto();
		} else if (requestCode == MANDATORY_FIELDS && resultCode == 3) {
			WorkflowStep toStep = (WorkflowStep) data.getSerializableExtra("toStep");
			doProgress(getSelectedTasks(), toStep.getLogicId());
		}
	}
}
