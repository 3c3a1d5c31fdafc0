/*
 * Lists the confirmable task items of several tasks so their confirmed quantities can be counted
 * in one pass. onCreate loads the items for the task UIDs passed in the intent, collects their
 * distinct owning tasks and listens for task creation, task deletion and scanner broadcasts. Plus
 * and minus buttons, barcode scans and results from the item editor all update both item lists and
 * then rebuild the whole table. Every change sets the dirty flag, which makes the back key ask
 * whether to save. save writes each modified item, queues one update command per item and closes
 * the screen.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Task item list activity used to quickly check the confirmed quantity of the items of several tasks. Task item lines
 * show an "increase quantity" and a "decrease quantity" button for quick operations. A TaskItem can be looked up by
 * scanning its barcode.
 */
public class BatchTaskItemListActivity extends ProgressionActivity implements DirtyAware, ActionMenuActivity,
        BarcodeAwareActivity {

	/**
	 * Menu identifier in the context menu for editing an item.
	 */
	private static final int MENU_EDIT = 1;

	/**
	 * Menu identifier.
	 */
	private static final int MENU_SAVE = 2;

	/**
	 * Menu identifier.
	 */
	private static final int MENU_ADD = 1;

	/**
	 * Menu identifier.
	 */
	private static final int MENU_DELETE = 2;

	/**
	 * Menu identifier.
	 */
	private static final int MENU_SEARCH = 3;

	/**
	 * The logger.
	 */
	private static final Logger log = Logger.getLogger(BatchTaskItemListActivity.class);

	/**
	 * TaskItem list for the task item list.
	 */
	private ArrayList<TaskItem> taskItems;

	/**
	 * Task items modified since the last save.
	 */
	private ArrayList<TaskItem> modifiedTaskItems;

	/**
	 * A list of tasks to which taskItems belong.
	 */
	private ArrayList<Task> tasks;

	/**
	 * Flag indicating if the list has pending modifications not yet saved to the database.
	 */
	private boolean listDirty;

	/**
	 * Characters typed by a keyboard scanner, processed on enter.
	 */
	private StringBuilder barcode;

	/**
	 * Items come from the dao for the task UIDs in the "tasksUid" extra; each owning task is
	 * looked up once per item and kept only if not already present, so tasks holds each distinct
	 * task.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_item_list);

		listDirty = false;

		@SuppressWarnings("unchecked")
		ArrayList<String> tasksUid = (ArrayList<String>) getIntent().getSerializableExtra("tasksUid");
		modifiedTaskItems = new ArrayList<TaskItem>();
		tasks = new ArrayList<Task>();

		taskItems = (ArrayList<TaskItem>) dao.getTaskItemsForQuantityConfirmed(tasksUid);
		for (TaskItem item : taskItems) {
			Task task = (Task) dao.getTaskFromItem(item);
			// contains relies on Task equality, so two items of the same task add that task only
			// once.
			if (!tasks.contains(task)) {
				tasks.add(task);
			}
		}

		// Update the ids and codes of tasks once they are created.
		IntentFilter filterNewTaskId = new IntentFilter("cc.diffusion.progression.android.ACTION_CREATE_TASK");
		filterNewTaskId.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
		// Fills in the server id, code and item list id of a matching task once it has been
		// created; the table is not rebuilt because none of these values are shown.
		BroadcastReceiver receiverNewTaskId = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String intentUid = intent.getExtras().getString("uid");
				if (!GenericValidator.isBlankOrNull(intentUid)) {
					for (Task task : tasks) {
						if (intentUid.equals(task.getUID())) {
							task.setId(intent.getExtras().getLong("task_id"));
							task.setCode(intent.getExtras().getString("code"));
							// The list id falls back to 0 when the broadcast carries no
							// "task_item_list_id".
							task.getTaskItemList().setId(
							        intent.getLongExtra("task_item_list_id", 0));
						}
					}
				}
			}
		};
		registerManagedReceiver(receiverNewTaskId, filterNewTaskId);

		IntentFilter filterDeleteTask = new IntentFilter("cc.diffusion.progression.android.ACTION_DELETE");
		filterDeleteTask.addCategory("cc.diffusion.progression.android.OTHER");
		// Drops every item of a deleted task from both item lists, forgets the task and rebuilds
		// the table.
		BroadcastReceiver receiverDeleteTask = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String intentUid = intent.getExtras().getString("txUID");
				if (!GenericValidator.isBlankOrNull(intentUid)) {
					for (Task task : tasks) {
						if (task.getUID().equals(intentUid)) {
							for (Record record : task.getTaskItemList().getTaskItems().getRecord()) {
								TaskItem item = (TaskItem) record;
								taskItems.remove(item);
								modifiedTaskItems.remove(item);
							}
							tasks.remove(task);
							initView();
							// The break is required: tasks has just been changed inside its own
							// for-each loop, and going on would throw
							// ConcurrentModificationException.
							break;
						}
					}
				}
			}
		};
		registerManagedReceiver(receiverDeleteTask, filterDeleteTask);

		// Scans from the DataWedge receiver go through the same matching as camera and keyboard
		// scans.
		MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
			@Override
			public void process(String data) {
				processBarcode(data);
			}
		});

		initView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
		// Uses the same rule as initView: the listed columns are collapsed only in portrait on a
		// layout that is not large.
		for (int col : TaskItemListActivity.COLUMNS_TO_HIDE) {
			tableLayout.setColumnCollapsed(col, !isLandscapeLayout() && !isLargeLayout());
		}
	}

	/**
	 * Fills the view with a list with all the ready task items and its table rows.
	 */
	private void initView() {
		TableLayout tableLayout = (TableLayout) findViewById(R.id.list);
		// The table is always rebuilt from scratch, so every row, listener and tag reflects the
		// current lists.
		tableLayout.removeAllViews();
		for (int col : TaskItemListActivity.COLUMNS_TO_HIDE) {
			tableLayout.setColumnCollapsed(col, !isLandscapeLayout() && !isLargeLayout());
		}

		// A ruler row goes before every item line except the first.
		boolean includeLine = false;

		for (TaskItem taskItem : taskItems) {
			TaskItem item;
			if (includeLine) {
				TableRow itemLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_ruler, null);
				tableLayout.addView(itemLine);
			} else {
				includeLine = true;
			}

			// indexOf matches by equality, so an edited copy returned by the editor is what gets
			// shown and bound to the buttons, not the stale instance.
			if (modifiedTaskItems.contains(taskItem)) {
				item = modifiedTaskItems.get(modifiedTaskItems.indexOf(taskItem));
			} else {
				item = taskItem;
			}

			// Copied into a final local so the button listeners below can capture it.
			final TaskItem lineItem = item;
			ItemClickListener itemClickListener = new ItemClickListener(item);
			TableRow itemLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line, null);

			ImageButton button = (ImageButton) itemLine.findViewById(R.id.increaseQty);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Increase is blocked only when confirmed equals quantity. For example,
					// quantity 5 and confirmed 5 does nothing, but confirmed 7 (set through the
					// editor) goes to 8.
					if (lineItem.getQuantity() != lineItem.getQuantityConfirmed())
						incrementQuantity(lineItem, 1);
				}
			});

			ImageButton button1 = (ImageButton) itemLine.findViewById(R.id.decreaseQty);
			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Decrease stops at zero, so confirmed never goes negative through this
					// button.
					if (lineItem.getQuantityConfirmed() > 0)
						incrementQuantity(lineItem, -1);
				}
			});

			int textColor = getDefaultTextColor();

			((ImageButton) itemLine.findViewById(R.id.increaseQty)).setImageDrawable(
					new IconDrawable(this, FontAwesomeIcons.fa_plus_circle).color(textColor));
			((ImageButton) itemLine.findViewById(R.id.decreaseQty)).setImageDrawable(
					new IconDrawable(this, FontAwesomeIcons.fa_minus_circle).color(textColor));

			// The item is the row's tag, which lets incrementQuantity and
			// showQuantityAndTotalForItem find the row with findViewWithTag and lets the context
			// menu read the item back.
			itemLine.setTag(item);

			registerForContextMenu(itemLine);

			itemLine.setOnClickListener(itemClickListener);
			// At this point no property rows are tagged on the line yet, so the property rows
			// below get their colors directly.
			showQuantityAndTotalForItem(itemLine, item);

			TextView description = (TextView) itemLine.findViewById(R.id.description);
			description.setText(item.getLabel());

			tableLayout.addView(itemLine);

			// Property rows are added only when the item has both properties and a task item type
			// to resolve labels from.
			if (item.getProperties() != null && item.getTaskItemTypeRef() != null) {
				List<TableRow> propLines = new ArrayList<TableRow>();
				// Stored on the item row under prop_lines so later recoloring also reaches these
				// rows.
				itemLine.setTag(R.integer.prop_lines, propLines);

				TaskItemType taskItemType = (TaskItemType) dao.get(item.getTaskItemTypeRef());

				Iterator<Property> props = item.getProperties().getProperty().iterator();
				while (props.hasNext()) {
					Property prop = props.next();
					PropertyGroup propGroup = RecordsUtils.getPropertyGroupByPropName(taskItemType, prop.getName());
					PropertyDefinition propDef = RecordsUtils.getPropertyDefinitionByName(taskItemType, prop.getName());

					// Dotted property names without a definition of their own are skipped.
					if (propDef == null && prop.getName().indexOf('.') > -1) {
						continue;
					}

					// The label is the definition label if one exists, otherwise the group label,
					// otherwise the raw property name.
					String label;
					if (propDef != null) {
						label = propDef.getLabel();
					} else {
						label = propGroup != null ? propGroup.getLabel() : prop.getName();
					}

					// Empty or null values get no row.
					if (prop.getValue() != null && ((String) prop.getValue()).length() > 0) {
						TableRow propLine = (TableRow) getLayoutInflater().inflate(R.layout.task_item_list_line_prop,
								null);

						propLine.setOnClickListener(itemClickListener);

						TextView description1 = (TextView) propLine.findViewById(R.id.description);
						int backgroundColor = getBackgroundColorForItemLine(item);

						description1.setPadding(5, 0, 0, 0);
						description1.setTextColor(Utils.getReadableColor(this, backgroundColor));
						description1.setText(label + ": "
								+ ((propDef != null) ? FieldFactory.formatProperty(propDef, (String) prop.getValue(),
										this) : (String) prop.getValue()));
						propLine.setBackgroundColor(backgroundColor);

						tableLayout.addView(propLine);
						propLines.add(propLine);
					}

				}
			}

		}

	}

	/**
	 * Changes the confirmed quantity for a task item by the given amount.
	 *
	 * @param item The TaskItem to change.
	 * @param add  The amount to add to the confirmed quantity.
	 */
	private void incrementQuantity(TaskItem item, int add) {
		// Finds the row by its tag before the item changes.
		ViewGroup itemLine = (ViewGroup) ((TableLayout) findViewById(R.id.list)).findViewWithTag(item);

		// The update timestamp is set on every change, up or down.
		item.setUpdated(new Date(System.currentTimeMillis()));
		item.setQuantityConfirmed(item.getQuantityConfirmed() + add);
		showQuantityAndTotalForItem(itemLine, item);

		// setDirty makes the back key ask before leaving.
		setDirty();
		// Remove then add keeps one entry per item and moves it to the end of both lists. With
		// items A, B, C, pressing plus on A gives B, C, A after the rebuild.
		if (modifiedTaskItems.contains(item)) {
			modifiedTaskItems.remove(item);
		}
		modifiedTaskItems.add(item);
		taskItems.remove(item);
		taskItems.add(item);

		// The rebuild replaces the row that was just refreshed and shows the changed item last.
		initView();
	}

	/**
	 * Shows the quantity of a line in the item line and colors the line and its property lines.
	 *
	 * @param itemLine The layout viewgroup for the item line.
	 * @param item     The task item that will be shown.
	 */
	private void showQuantityAndTotalForItem(View itemLine, TaskItem item) {
		// A null line is looked up by its item tag.
		if (itemLine == null) {
			itemLine = (ViewGroup) ((TableLayout) findViewById(R.id.list)).findViewWithTag(item);
		}

		int backgroundColor = getBackgroundColorForItemLine(item);
		itemLine.setBackgroundColor(backgroundColor);

		int textColor = Utils.getReadableColor(this, backgroundColor);

		TextView tv = (TextView) itemLine.findViewById(R.id.description);
		tv.setTextColor(textColor);

		// Null when the item had no property rows, for example when it has no type ref.
		List<TableRow> rows = (List<TableRow>) itemLine.getTag(R.integer.prop_lines);

		if (rows != null) {
			for (TableRow row : rows) {
				row.setBackgroundColor(backgroundColor);
				TextView tv1 = (TextView) row.findViewById(R.id.description);
				tv1.setTextColor(textColor);
			}
		}

		TextView qty = (TextView) itemLine.findViewById(R.id.qty);
		// Locale.US without grouping gives plain numbers, such as confirmed 3 and quantity 1200
		// shown as "3/1200".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		qty.setText(nf.format(item.getQuantityConfirmed()) + "/" + nf.format(item.getQuantity()));
		qty.setTextColor(textColor);

		((ImageButton) itemLine.findViewById(R.id.increaseQty)).setImageDrawable(new IconDrawable(this,
				FontAwesomeIcons.fa_plus_circle).color(textColor));
		((ImageButton) itemLine.findViewById(R.id.decreaseQty)).setImageDrawable(new IconDrawable(this,
				FontAwesomeIcons.fa_minus_circle).color(textColor));

	}

	/**
	 * Persist some values to resume editing if the activity is destroyed, for example for rotation.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		// The two item lists and the dirty flag are saved. tasks is rebuilt by onCreate from the
		// database.
		savedInstanceState.putSerializable("taskItems", taskItems);
		savedInstanceState.putSerializable("modifiedTaskItems", modifiedTaskItems);
		savedInstanceState.putBoolean("listDirty", listDirty);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the lists loaded from the dao are replaced by the saved ones,
		// and the table is rebuilt to show them.
		taskItems = (ArrayList<TaskItem>) savedInstanceState.getSerializable("taskItems");
		modifiedTaskItems = (ArrayList<TaskItem>) savedInstanceState.getSerializable("modifiedTaskItems");
		listDirty = savedInstanceState.getBoolean("listDirty");

		initView();
	}

	/**
	 * Opens the task item edit activity for the given task item.
	 *
	 * @param taskItem The task item to edit.
	 */
	private void showTaskItemEditActivity(final TaskItem taskItem) {
		// Nothing opens if the dao finds no owning task for the item.
		Task task = (Task) dao.getTaskFromItem(taskItem);
		if (task != null) {
			TaskType type = (TaskType) dao.get(task.getTypeRef());

			Intent openItemEdit = new Intent(this, TaskItemEditActivity.class);
			openItemEdit.putExtra("taskItem", taskItem);
			openItemEdit.putExtra("task", task);
			openItemEdit.putExtra("taskType", type);
			// The "batchProgress" flag is passed to the editor along with the item, its task and
			// the task type.
			openItemEdit.putExtra("batchProgress", true);
			// Request code 0 comes back through the default branch of onActivityResult.
			startActivityForResult(openItemEdit, 0);
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Each row's tag is read once when the menu is built, so the listener edits the item that
		// was long-pressed.
		MenuItem item = menu.add(0, MENU_EDIT, 0, R.string.edit);
		item.setOnMenuItemClickListener(new MenuItemClickListener((TaskItem) v.getTag()) {

			@Override
			public boolean onMenuItemClick(final MenuItem menuItem) {
				showTaskItemEditActivity(getTaskItem());
				// Returning false leaves the menu item to the activity's normal context-item
				// handling.
				return false;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With nothing changed, the screen closes without setting a result.
		if (!isDirty()) {
			finish();
		} else {
			// Yes saves, which also finishes; No sets RESULT_CANCELED and finishes; Cancel just
			// closes the dialog. The dialog can't be dismissed any other way.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEUTRAL:
						setResult(RESULT_CANCELED);
						finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;

					case DialogInterface.BUTTON_POSITIVE:
						save();
						break;
					default:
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
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// The result of the scanner started from the scan menu item.
		case IntentIntegrator.REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

				if (scanResult != null) {
					processBarcode(scanResult.getContents());
				}
			}
			break;

		// When we edit a TaskItem.
		default:
			// Any other request is taken as a return from the item editor; every result except
			// RESULT_CANCELED must carry the edited "taskItem".
			if (resultCode != RESULT_CANCELED) {
				setDirty();
				TaskItem taskItem = (TaskItem) data.getSerializableExtra("taskItem");
				// Equality swaps in the returned copy, and both lists move it to the end, just as
				// incrementQuantity does.
				if (modifiedTaskItems.contains(taskItem)) {
					modifiedTaskItems.remove(taskItem);
				}
				modifiedTaskItems.add(taskItem);
				taskItems.remove(taskItem);
				taskItems.add(taskItem);

				initView();
			}
		}
	}

	@Override
	public void processBarcode(String data) {
		// Three passes, each stopping at the first match in list order: product code, then product
		// description or label, then item label or any String property value. Matching ignores
		// case, and lines whose confirmed quantity equals their quantity are skipped. Since a
		// changed item moves to the end, lines A and B with the same code and quantity 2 take
		// turns: A, then B, then A.
		TaskItem itemToIncrement = null;

		// Check products' code
		for (TaskItem item : taskItems) {
			if (item.getProductRef() != null && item.getQuantityConfirmed() != item.getQuantity()) {
				// The product is fetched from the dao for each candidate line.
				Product product = (Product) dao.get(item.getProductRef());
				if (data.equalsIgnoreCase(product.getCode())) {
					itemToIncrement = item;
					break;
				}
			}
		}

		// Check products' description and label
		if (itemToIncrement == null) {
			for (TaskItem item : taskItems) {
				if (item.getProductRef() != null && item.getQuantityConfirmed() != item.getQuantity()) {
					Product product = (Product) dao.get(item.getProductRef());
					if (data.equalsIgnoreCase(product.getDescription()) || data.equalsIgnoreCase(product.getLabel())) {
						itemToIncrement = item;
						break;
					}
				}
			}
		}

		// Then check the item labels and property values
		if (itemToIncrement == null) {
			for (TaskItem item : taskItems) {
				if (data.equalsIgnoreCase(item.getLabel()) && item.getQuantityConfirmed() != item.getQuantity()) {
					itemToIncrement = item;
					break;
				} else if (item.getProperties() != null && item.getProperties().getProperty() != null) {
					for (Property prop : item.getProperties().getProperty()) {
						if (prop.getValue() instanceof String && data.equalsIgnoreCase((String) prop.getValue())
								&& item.getQuantityConfirmed() != item.getQuantity()) {
							itemToIncrement = item;
							// This break only leaves the property loop; the check below leaves the
							// item loop.
							break;
						}
					}
				}

				if (itemToIncrement != null) {
					break;
				}
			}
		}

		if (itemToIncrement != null) {
			incrementQuantity(itemToIncrement, 1);
		} else {
			// No match shows the scanned text in a short toast.
			Toast.makeText(this, String.format(getString(R.string.barcodeNotFound), data), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int getMenuId() {
		return R.menu.batch_task_item_list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem scanMenuItem = menu.findItem(R.id.scan);
		// The scan action is shown only when the BARCODE_ACTIVE mobile setting is "true", ignoring
		// case.
		scanMenuItem.setVisible("true".equalsIgnoreCase(RecordsUtils.getMobileSettingValue(this,
				MobileSetting.BARCODE_ACTIVE)));
		scanMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(0xffffffff));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.scan:
			// The scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.initiateScan(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fab.getLayoutParams();
		// Sits 20 from the right and bottom edges and is aligned to the parent's right side.
		lp.setMargins(0, 0, 20, 20);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		fab.setLayoutParams(lp);
		fab.setBackgroundTintList(new ColorStateList(new int[][] { new int[] { 0 } }, new int[] { getResources()
				.getColor(R.color.plive) }));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Saves the modifications to the list.
	 */
	private void save() {
		// Each modified item is saved locally and then queued as an UpdateRecordCommand under its
		// owning task's UID.
		if (!modifiedTaskItems.isEmpty())
			for (TaskItem item : modifiedTaskItems) {
				dao.saveTaskItem(item, 0);
				Task t = (Task) dao.getTaskFromItem(item);
				dao.queueCommand(this, progressionServiceConnection, new UpdateRecordCommand(item), t.getUID(), true);
			}

		Intent results = new Intent();
		// Result code 3 is set even when nothing was modified.
		setResult(3, results);
		finish();
	}

	@Override
	public boolean isDirty() {
		return listDirty;
	}

	@Override
	public void setDirty() {
		setDirty(true);
	}

	@Override
	public void setDirty(boolean dirty) {
		listDirty = dirty;
	}

	/**
	 * Returns the correct color for a task item line based on its quantityConfirmed.
	 *
	 * @param item
	 * @return color.
	 */
	private int getBackgroundColorForItemLine(TaskItem item) {
		// 0 is fully transparent. With quantity 5: confirmed 3 stays transparent, 5 is green and 6
		// is orange.
		int backgroundColor = 0;

		if (item.getQuantity() == item.getQuantityConfirmed()) {
			backgroundColor = Color.parseColor("#20AB56");
		}
		if (item.getQuantityConfirmed() > item.getQuantity()) {
			backgroundColor = Color.parseColor("#E87800");
		}

		return backgroundColor;
	}

	/**
	 * Gets the current text color of the item header.
	 * 
	 * @return current text color.
	 */
	private int getDefaultTextColor() {
		// Reads the color of the header view R.id.item, which is used as the default for the row
		// icons.
		return ((TextView) findViewById(R.id.item)).getCurrentTextColor();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = super.onKeyDown(keyCode, event);
		} else {

			// The buffer is created on the first key and collects the display label of every key
			// except back.
			if (barcode == null) {
				barcode = new StringBuilder();
			}

			barcode.append(event.getDisplayLabel());
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean handled;
		// Checked for any Enter event. On key down the buffer is processed and reset, so the
		// matching key up finds it empty and goes to the normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& barcode != null && barcode.length() > 0) {
			// Control characters are stripped from the collected keys before matching.
			processBarcode(Utils.stripControlChars(barcode));
			barcode = new StringBuilder();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * A menu item click listener that references a TaskItem, used on the task list.
	 */
	private abstract class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		/**
		 * The task item.
		 */
		private TaskItem taskItem;

		/**
		 * Default constructor.
		 * 
		 * @param taskItem The task item.
		 */
		public MenuItemClickListener(final TaskItem taskItem) {
			// Captured when the context menu is built, not looked up again when the item is
			// clicked.
			this.taskItem = taskItem;
		}

		/**
		 * Getter, for subclasses.
		 * 
		 * @return the task item
		 */
		public TaskItem getTaskItem() {
			return taskItem;
		}
	}

	/**
	 * Click listener that references a TaskItem for editing.
	 */
	private class ItemClickListener implements View.OnClickListener {

		/**
		 * The task item.
		 */
		private TaskItem taskItem;

		/**
		 * Default constructor.
		 * 
		 * @param taskItem The taskItem.
		 */
		public ItemClickListener(final TaskItem taskItem) {
			this.taskItem = taskItem;
		}

		@Override
		public void onClick(final View view) {
			// Opens the editor for the instance bound in initView, which is the modified copy if
			// there is one.
			showTaskItemEditActivity(taskItem);
		}
	}

}
