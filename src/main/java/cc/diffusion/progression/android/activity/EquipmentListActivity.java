/*
 * Shows the resources attached to a task as a sorted table. A user with edit rights can open,
 * remove, create or search-and-add resources, then save the changed list back. The task comes in
 * as an intent extra and is kept in the inherited task field. Every change is made in place on
 * task.getResourceRefs() and marks the activity dirty. fillList rebuilds the table, first from the
 * dao's stored refs in initView, and later through refreshListFromTask after a child activity
 * returns (request codes 1, 5, 7) or a resource-edit broadcast arrives. Saving writes the ref list
 * locally and queues an update command.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.equipment.EquipmentActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentEditActivity;
import cc.diffusion.progression.android.activity.equipment.EquipmentSearchActivity;
import cc.diffusion.progression.android.activity.task.BaseTaskActivity;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EquipmentListActivity extends BaseTaskActivity implements
		DirtyAware, ActionMenuActivity {

	private static final Logger LOG = Logger
			.getLogger(EquipmentListActivity.class);

	/**
	 * Set by setDirty when the list changes. onBackPressed reads it to decide whether to ask about
	 * saving.
	 */
	private boolean dirty;
	/**
	 * Computed once in onCreate. It decides whether rows get a working delete button, whether the
	 * save and create menu items show, and whether the floating search button is set up or hidden.
	 */
	private boolean editAllowed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_list);
		// The launching intent must carry a "task" extra. getExtras() returns null when the intent
		// has no extras, and this line would then throw.
		task = (Task) getIntent().getExtras().getSerializable("task");

		// Must run before initView, because fillList reads editAllowed to choose between wiring
		// each delete button and hiding it.
		setEditAllowed();

		IntentFilter filterEditResource = new IntentFilter(
				"cc.diffusion.progression.android.ACTION_EDIT_RESOURCE");
		filterEditResource
				.addCategory("cc.diffusion.progression.android.EDIT");

		// After a resource is edited elsewhere, finds the task ref equal to a ref built from that
		// resource and copies the resource's id onto it. It stops at the first match, then
		// rebuilds the table. The list is refreshed even when the task has no refs.
		BroadcastReceiver receiverPostEditResource = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Resource resource = (Resource) intent.getExtras()
						.getSerializable("resource");
				if (task != null && task.getResourceRefs() != null) {
					RecordRef resourceRef = RecordsUtils
							.createRecordRef(resource);
					for (RecordRef recordRef : task.getResourceRefs()
							.getRecordRef()) {
						if (resourceRef.equals(recordRef)) {
							recordRef.setId(resource.getId());
							break;
						}
					}
				}

				refreshListFromTask();
			}
		};
		registerManagedReceiver(receiverPostEditResource, filterEditResource);

		initView();
	}

	/**
	 * Editing is allowed only for the main HR, when the current workflow step
	 * is not complete and the user may edit the task resources.
	 */
	private void setEditAllowed() {
		if (!isMainHR()) {
			editAllowed = false;
		} else {
			WorkflowStep currentStep = (WorkflowStep) getIntent().getExtras()
					.getSerializable("currentStep");
			boolean currentStepNotComplete = true;
			if (currentStep != null) {
				// The step counts as not complete while its logic id is below 600. For example,
				// 599 still allows editing and 600 blocks it. When no step extra is present, the
				// step is treated as not complete.
				currentStepNotComplete = currentStep.getLogicId() < 600;
			}
			editAllowed = currentStepNotComplete
					&& dao.hasPermission(Permission.edit_tx_resources);
		}
	}

	protected void initView() {
		setTitle(Utils.getTaskTxListNumber(dao, task, this));

		// The first rows come from the dao, keyed by internal id, rather than from the in-memory
		// task refs that later refreshes use.
		Map<Long, RecordRef> resources = dao.getTaskResourcesRefs(task);
		fillList(resources);
	}

	/**
	 * Clears the table and adds four views per resource: two 10-pixel spacers, the row, and a
	 * 2-pixel ruler. Each map key is the internal id passed on when the row is opened.
	 */
	private void fillList(final Map<Long, RecordRef> resources) {
		final TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
		tableLayout.removeAllViews();

		List<Map.Entry<Long, RecordRef>> sortedResources = new ArrayList<Map.Entry<Long, RecordRef>>(
				resources.entrySet());
		// Orders rows by label, case-insensitively, after passing both labels through
		// Utils.replaceAccents. The map's own order plays no part.
		Collections.sort(sortedResources,
				new Comparator<Map.Entry<Long, RecordRef>>() {

					@Override
					public int compare(Map.Entry<Long, RecordRef> lhs,
							Map.Entry<Long, RecordRef> rhs) {
						return Utils.replaceAccents(lhs.getValue().getLabel())
								.compareToIgnoreCase(
										Utils.replaceAccents(rhs.getValue()
												.getLabel()));
					}
				});

		for (Map.Entry<Long, RecordRef> entry : sortedResources) {
			final Long internalId = entry.getKey();
			final RecordRef resourceRef = entry.getValue();

			// These spacer and ruler views are created per row and captured by the delete handler,
			// so that handler can remove exactly this row's four views.
			final View emptyLine = new View(this);
			final View ruler = new View(this);
			final View emptyLine2 = new View(this);
			tableLayout.addView(emptyLine, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 10));

			String resourceLabel = resourceRef.getLabel();

			final TableRow line = (TableRow) getLayoutInflater().inflate(
					R.layout.equipment_list_line, null);
			((TextView) line.findViewById(R.id.label)).setText(resourceLabel);

			ImageButton ibOpen = (ImageButton) line.findViewById(R.id.open);
			ibOpen.setImageDrawable(getOpenIcon());
			ibOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startEquipmentActivity(internalId);
				}
			});

			ImageButton ibDelete = (ImageButton) line
					.findViewById(R.id.delete);
			ibDelete.setImageDrawable(getDeleteIcon());
			// Without edit rights the delete button is hidden, so rows can only be opened.
			if (editAllowed) {
				ibDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The row leaves the table and the task's ref list at once.
									// The change reaches the dao only when save() runs.
									setDirty();
									tableLayout.removeView(line);
									tableLayout.removeView(emptyLine);
									tableLayout.removeView(emptyLine2);
									tableLayout.removeView(ruler);

									// Removal depends on RecordRef equality with the ref the row
									// was built from.
									task.getResourceRefs().getRecordRef()
											.remove(resourceRef);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(
								EquipmentListActivity.this);
						builder.setCancelable(false);
						// A null label is replaced by an empty string in the confirmation text.
						builder.setMessage(String.format(
								getString(R.string.deleteItem),
								resourceRef.getLabel() != null ? resourceRef
										.getLabel() : ""));
						builder.setPositiveButton(getText(R.string.yes),
								dialogClickListener);
						builder.setNegativeButton(getText(R.string.no),
								dialogClickListener);
						builder.show();
					}
				});
			} else {
				ibDelete.setVisibility(View.GONE);
			}

			// emptyLine was already added above, so each row ends up with two spacers above it and
			// the ruler below it.
			tableLayout.addView(emptyLine2, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 10));
			tableLayout.addView(line);

			ruler.setPadding(0, 5, 0, 5);
			// The ruler takes the label's current text color, so it follows the theme's text
			// color.
			ruler.setBackgroundColor(((TextView) line.findViewById(R.id.label))
					.getCurrentTextColor());
			tableLayout.addView(ruler, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2));
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.equipment_list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		boolean visible = editAllowed;

		MenuItem saveMenuItem = menu.findItem(R.id.save);
		saveMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_save)
				.actionBarSize().color(Color.WHITE));
		saveMenuItem.setVisible(visible);

		MenuItem createMenuItem = menu.findItem(R.id.create);
		createMenuItem
				.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_plus)
						.actionBarSize().color(Color.WHITE));
		// Create shows only when editing is allowed and the user also has create permission on
		// Resource entities.
		createMenuItem.setVisible(dao.hasEntityPermission("Resource",
				CRUDPermission.create) && visible);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.create:
			Intent intent = new Intent(this, EquipmentEditActivity.class);
			intent.putExtra("task", task);
			// Request code 1; the edited task comes back in onActivityResult.
			startActivityForResult(intent, 1);
			break;

		case R.id.save:
			// Saves, then closes the screen without setting a result code here.
			save();
			this.finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (editAllowed) {
			fab.setBackgroundTintList(new ColorStateList(new int[][] {
					new int[] { 0 } }, new int[] { getResources().getColor(
					R.color.plive) }));

			fab.setImageDrawable(new IconDrawable(this,
					FontAwesomeIcons.fa_search).color(Color.WHITE));
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startSearchIntent = new Intent(
							EquipmentListActivity.this,
							EquipmentSearchActivity.class);
					startSearchIntent.putExtra("task", task);

					// Request code 5; the chosen resource comes back in onActivityResult.
					startActivityForResult(startSearchIntent, 5);
				}
			});
		} else {
			fab.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds a ref to the task and stores the current ref list under field name "resourceRefs"
	 * through dao.updateFieldValue. It then renames the same RecordField object to "resources" for
	 * the queued UpdateRecordFieldCommand, which is keyed by the task UID. The local update runs
	 * before the rename.
	 */
	private void save() {
		RecordRef taskRecordRef = RecordsUtils.createRecordRef(task);

		RecordField recordField = new RecordField(RecordFieldType.FIELD,
				"resourceRefs", task.getResourceRefs());
		dao.updateFieldValue(taskRecordRef, recordField);

		recordField.setName("resources");
		dao.queueCommand(this, progressionServiceConnection,
				new UpdateRecordFieldCommand(taskRecordRef, recordField), task
						.getUID(), true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Any result other than cancel replaces the whole task with the one returned, so
			// earlier unsaved removals are kept only if the returned task carries them.
			if (resultCode != RESULT_CANCELED) {
				setDirty();
				task = (Task) data.getExtras().getSerializable("task");
				refreshListFromTask();
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				setDirty();
				Resource resource = (Resource) data.getExtras()
						.getSerializable("resource");

				// A task with no refs gets an empty array, so the add below has a list to work on.
				if (task.getResourceRefs() == null) {
					task.setResourceRefs(new ArrayOfRecordRef());
				}

				// The contains check keeps a resource chosen twice from being listed twice. It
				// relies on RecordRef equality.
				if (!task.getResourceRefs().getRecordRef()
						.contains(RecordsUtils.createRecordRef(resource))) {
					task.getResourceRefs().getRecordRef()
							.add(RecordsUtils.createRecordRef(resource));
				}

				refreshListFromTask();
			}
			break;
		case 7:
			// Request code 7 comes from opening a row; the list is refreshed whatever the result
			// code.
			refreshListFromTask();
			break;
		}
	}

	/**
	 * Rebuilds the table from the task's current refs. It looks up each ref's internal id and
	 * stored resource in the dao and overwrites the ref's label with the stored one. Refs that
	 * resolve to the same internal id collapse into one row, with the last one winning in the
	 * HashMap.
	 */
	private void refreshListFromTask() {
		final Map<Long, RecordRef> resources = new HashMap<Long, RecordRef>();

		if (task.getResourceRefs() != null) {
			for (RecordRef recordRef : task.getResourceRefs().getRecordRef()) {
				Long internalResourceId = dao.getInternalId(recordRef);
				Resource resource = (Resource) dao.get(recordRef);
				recordRef.setLabel(resource.getLabel());
				resources.put(internalResourceId, recordRef);
			}
		}

		fillList(resources);
	}

	private void startEquipmentActivity(long internalResourceId) {
		Intent openEdit = new Intent(this, EquipmentActivity.class);
		openEdit.putExtra("internalResourceId", internalResourceId);
		openEdit.putExtra("task", task);
		startActivityForResult(openEdit, 7);
	}

	@Override
	public void onBackPressed() {
		// Yes saves and finishes, and No finishes with RESULT_CANCELED. Cancel has no case, so the
		// dialog closes and the activity stays open with its changes.
		if (!isDirty()) {
			this.finish();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						save();
						EquipmentListActivity.this.finish();
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						EquipmentListActivity.this.setResult(RESULT_CANCELED);
						EquipmentListActivity.this.finish();
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.saveChanges);
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNeutralButton(R.string.no, dialogClickListener);
			builder.setNegativeButton(R.string.cancel, dialogClickListener);
			builder.show();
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

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Built on first use and reused for every row and every rebuild of the table.
	 */
	private IconDrawable deleteIcon;

	private IconDrawable getDeleteIcon() {
		if (deleteIcon == null) {
			deleteIcon = new IconDrawable(this, FontAwesomeIcons.fa_trash)
					.sizeDp(24).color(Color.BLACK);
		}
		return deleteIcon;
	}

	private IconDrawable openIcon;

	private IconDrawable getOpenIcon() {
		if (openIcon == null) {
			openIcon = new IconDrawable(this, FontAwesomeIcons.fa_folder_open)
					.sizeDp(24).color(Color.BLACK);
		}
		return openIcon;
	}
}
