/*
 * Collects the values that a batch of tasks still needs before they can move to a target workflow
 * step, with one shared editor per missing field that writes to every task or task item missing
 * it. onCreate sorts the tasks by type id and records their original tax configuration references,
 * then fillView builds the static billing, client and node section, the task property groups and
 * the task item property groups. Each dynamic editor's view carries tags: the records it writes
 * to, its property definition, its group, the type labels and, once laid out, its label view.
 * Saving validates the visible fields, copies editor values into the records and into a per-record
 * field map, writes them through dao and queues commands before returning the tasks with result
 * code 3. Search results come back through onActivityResult, which writes the chosen client, node
 * or linked values into the records held in targetRecords.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordsFieldsCommand;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.UpdateRecordsFieldsRequest;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;

/**
 * Edits several tasks and their items at once, so the single-record accessors of the base class
 * throw; DirtyAware supplies the flag that onBackPressed reads to decide whether to prompt before
 * leaving.
 */
public class BatchMandatoryFieldsActivity extends BaseRecordPropActivity implements DirtyAware {

	/**
	 * Item id of the options menu entry added in onCreateOptionsMenu; onOptionsItemSelected maps
	 * it to saveTasks.
	 */
	private static final int MENU_SAVE = 0;

	/**
	 * Set by displayStaticFields when a mandatory static field is blank, and by
	 * displayDynamicProperties when it creates a task editor; fillView reads it after both have
	 * run to show or hide propGroupView.
	 */
	private boolean showTaskView = false;

	/** target records */
	private ArrayList<Record> targetRecords;

	/** source tasks */
	private ArrayList<Task> tasks;

	/**
	 * Task types keyed by type ref, rebuilt by displayStaticFields; displayDynamicProperties reads
	 * it without loading missing entries, so displayStaticFields must run first.
	 */
	private Map<RecordRef, TaskType> cacheTypes;
	/**
	 * Task item types keyed by type ref, rebuilt on each displayItemsDynamicProperties call so
	 * each type is read from dao once per call.
	 */
	private Map<RecordRef, TaskItemType> cacheItemTypes;

	/**
	 * Maps a property group id to a map whose "view" entry holds that group's inflated view, so
	 * editors of one group share one container even if they are not adjacent after sorting.
	 */
	private Map<Long, Map> txPropGroupsView;
	/**
	 * Same as txPropGroupsView, for the property groups of task item types.
	 */
	private Map<Long, Map> itemPropGroupsView;

	/**
	 * Record fields to write, keyed by the RecordRef of a task or item; updateFieldsInTasks adds
	 * property values, and saveTasks rebuilds each task's entry with its static fields first while
	 * item entries keep only their properties.
	 */
	private Map<RecordRef, ArrayOfRecordField> mapRecordsFields;

	/**
	 * Tax configuration ref of each task as received in the intent, keyed by the task's RecordRef;
	 * saveTasks compares the current ref against it to decide whether item totals must be
	 * recomputed.
	 */
	private Map<RecordRef, RecordRef> originalTaxConfigRefs;
	/** target step */
	private WorkflowStep toStep;
	/**
	 * Unsaved-changes flag; it is written by the DirtyAware setters and by onRestoreInstanceState,
	 * and read by onBackPressed.
	 */
	private boolean dirty;
	/**
	 * Editors keyed by "task-" or "item-" plus the property name; one editor serves every record
	 * missing that property, and item editors are merged in at the end of
	 * displayItemsDynamicProperties.
	 */
	private HashMap<String, ProgressionField> dynamicFields;
	/**
	 * Shared by the save path and the price list loading path; the loading path creates it only
	 * when null and sets it back to null after dismissing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Name of the property whose editor had focus when state was saved; onRestoreInstanceState
	 * focuses that editor and clears the name.
	 */
	private String focusField;

	/**
	 * Expects intent extras "tasks" and "toStep"; with saved state, the view is built on the saved
	 * tasks while the original tax refs still come from the intent tasks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must hold every view id looked up below, since most findViewById results are
		// used without a null check.
		setContentView(R.layout.mandatory_fields);

		// Maps and flag start empty on each creation; onRestoreInstanceState later puts saved
		// values back into the editors built here.
		dynamicFields = new HashMap<>();
		mapRecordsFields = new HashMap<>();
		dirty = false;

		tasks = (ArrayList<Task>) getIntent().getExtras().getSerializable("tasks");
		// Sorts by type id ascending so tasks of one type are adjacent; the sort is stable, so
		// type ids 7, 3, 7 give 3, 7, 7 with the two type 7 tasks in intent order.
		Collections.sort(tasks, new Comparator<Task>() {
			@Override
			public int compare(Task task, Task task2) {
				return task.getTypeRef().getId() < task2.getTypeRef().getId() ? -1
						: (task.getTypeRef().getId() > task2.getTypeRef().getId() ? +1 : 0);
			}
		});
		// Captured from the intent tasks before the saved-state tasks replace them, so a save
		// after recreation still compares against the values given at launch; lookups match by the
		// RecordRef built from each task.
		originalTaxConfigRefs = new HashMap<>(tasks.size());
		for (Task task : tasks) {
			originalTaxConfigRefs.put(RecordsUtils.createRecordRef(task), task.getTaxConfigRef());
		}
		// After recreation, the view is built on the saved tasks so field and spinner tags point
		// to the same objects that onRestoreInstanceState and saveTasks use.
		if (savedInstanceState != null && savedInstanceState.getSerializable("tasks") != null) {
			tasks = (ArrayList<Task>) savedInstanceState.getSerializable("tasks");
		}

		// Taken from the intent even after recreation; onRestoreInstanceState later overwrites it
		// with the saved value.
		toStep = (WorkflowStep) getIntent().getExtras().getSerializable("toStep");

		// Builds every section from tasks and toStep, so both must be set before this call.
		fillView();
	}

	/**
	 * Replaces the base action button behaviour: the floating button shows a white save icon on
	 * the plive colour and runs the same save as the menu entry.
	 */
	@Override
	protected void setupActionButton() {
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
		fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveTasks();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Group 0, order 0; the item is handled in onOptionsItemSelected.
		menu.add(0, MENU_SAVE, 0, R.string.save);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks mandatory fields
	 *
	 * @return true if all mandatory fields are filled
	 */
	private boolean validate() {

		/* Validate static fields */

		if ((findViewById(R.id.taxConfigInfo) != null && findViewById(R.id.taxConfigInfo).getVisibility() == View.VISIBLE)) {
			// Position 0 is the empty TaxConfig inserted by fillTaxConfigList, so leaving it
			// selected counts as no tax configuration chosen; hidden sections are not checked at
			// all.
			Spinner taxConfigSpinner = (Spinner) findViewById(R.id.taxConfig);
			if (taxConfigSpinner.getSelectedItemPosition() == 0) {
				final String message = String.format(getString(R.string.fieldMandatory), getString(R.string.taxes));
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// Position 0 is the empty ProductPriceList inserted by fillProductPriceList and counts as
		// no price list chosen.
		if (findViewById(R.id.productPriceListInfo) != null && findViewById(R.id.productPriceListInfo).getVisibility() == View.VISIBLE) {
			Spinner pplSpinner = (Spinner) findViewById(R.id.productPriceList);
			if (pplSpinner.getSelectedItemPosition() == 0) {
				final String message = String.format(getString(R.string.fieldMandatory), getString(R.string.priceList));
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// The client label is filled by showAddresses after a search, so empty text means no
		// client has been chosen for the tasks that need one.
		if (findViewById(R.id.clientInfo) != null && findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE) {
			TextView tv = (TextView) findViewById(R.id.txtClientLabel);
			if (tv.getText().length() == 0) {
				final String message = String.format(getString(R.string.fieldMandatory), getString(R.string.client));
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// Same check for the node label, which showAddresses fills from the first task missing a
		// node.
		if (findViewById(R.id.nodeInfo) != null && findViewById(R.id.nodeInfo).getVisibility() == View.VISIBLE) {
			TextView tv = (TextView) findViewById(R.id.txtNodeLabel);
			if (tv.getText().length() == 0) {
				final String message = String.format(getString(R.string.fieldMandatory), getString(R.string.node));
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/* Validate dynamic fields */

		List<ProgressionField> pfs = new ArrayList<ProgressionField>(dynamicFields.values());
		// Uses the same ordering as the layout, so the field reported is the first blank one in
		// display order among the fields that have a row.
		Collections.sort(pfs);

		for (ProgressionField field : pfs) {

			RecordRef tag = (RecordRef) field.getComponent().getTag(R.integer.record_ref);
			// Stops at the first blank editor, moves focus to it and reports it; later blank
			// fields are reported on later attempts.
			if (FieldFactory.fieldValueIsBlankOrNull(field.getComponent())) {
				TextView tv = ((TextView) field.getComponent().getTag(R.integer.label));
				if (tv == null) continue; //field not rendered, cannot be filled here
				field.getComponent().requestFocus();
				String label = tv.getText().toString();
				// Row labels are built as the property label plus ":", so "Serial:" yields
				// "Serial"; a label without a colon yields an empty name in the message.
				label = label.contains(":") ? label.substring(0, label.indexOf(":")) : "";
				String message = String.format(getString(R.string.fieldMandatory), label);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}

	/**
	 * Valide et sauvegarde les champs des tâches
	 */
	private void saveTasks() {

		// When validation fails nothing is written; validate has already shown a toast naming the
		// field.
		if (validate()) {

			// Copie les valeurs dans les tasks internes
			updateFieldsInTasks();

			// Commands to queue; the field update command is inserted at index 0 after the loop so
			// it runs ahead of any item list updates added here.
			final List<CommandEntry> cmdEntries = new ArrayList<CommandEntry>();

			for (Task task : tasks) {

				// Must equal the key updateFieldsInTasks used, since both are built by
				// createRecordRef from the same task object.
				RecordRef recordRef = RecordsUtils.createRecordRef(task);

				// ajout des champs produits à la map pour la sauvegarde
				ArrayOfRecordField propRecordFields = mapRecordsFields.get(recordRef);

				// Each task's entry is rebuilt with the seven static fields read from the task
				// whether or not they were shown, so a task without a node sends nodeRef as null;
				// the editor properties follow.
				ArrayOfRecordField recordFields = new ArrayOfRecordField();
				final List<RecordField> recordFieldList = recordFields.getRecordField();
				recordFieldList.addAll(Arrays.asList(new RecordField(RecordFieldType.FIELD, "lang", task.getLang()),
						new RecordField(RecordFieldType.FIELD, "productPriceListRef", task.getProductPriceListRef()),
						new RecordField(RecordFieldType.FIELD, "taxConfigRef", task.getTaxConfigRef()),
						new RecordField(RecordFieldType.FIELD, "clientRef", task.getClientRef()),
						new RecordField(RecordFieldType.FIELD, "clientAddress", task.getClientAddress()),
						new RecordField(RecordFieldType.FIELD, "nodeRef", task.getNodeRef()),
						new RecordField(RecordFieldType.FIELD, "nodeAddress", task.getNodeAddress())));

				if (propRecordFields != null) {
					recordFieldList.addAll(propRecordFields.getRecordField());
				}
				// Replaces the property-only list for this task with the combined one; item
				// entries stay as updateFieldsInTasks built them.
				mapRecordsFields.put(recordRef, recordFields);

				/*
				 * S'il y a eu un changement de TaxConfig (ajout, modification, suppression d'une TaxConfig), on met à jour le total de la taskItemList
				 */

				RecordRef originalTaxConfigRef = originalTaxConfigRefs.get(recordRef);
				// Recompute when the ref changed or appeared: original A and now null, or original
				// A and now B, or original null and now B all pass; null to null and an unchanged
				// ref skip the block.
				if ((originalTaxConfigRef != null && !originalTaxConfigRef.equals(task.getTaxConfigRef())) ||
						originalTaxConfigRef == null && task.getTaxConfigRef() != null) {
					// Reads the item list through dao, recomputes totals with the tax
					// configuration now chosen, saves it locally and queues a record update under
					// the task's UID.
					task.setTaskItemList(dao.getTaskItemList(task));
					if (task.getTaskItemList() != null) {
						task.getTaskItemList().recomputeTotals(dao, (TaxConfig) dao.get(task.getTaxConfigRef()));
						dao.saveTaskItemList(task, task.getTaskItemList());
						cmdEntries.add(new CommandEntry(new UpdateRecordCommand(task.getTaskItemList(), recordRef), task.getUID()));
					}
				}
			}

			/*
			 * On sauvegarde les champs tasks et items
			 */

			List<UpdateRecordsFieldsRequest.RecordFields> recordsFields = new ArrayList<>();
			List<String> tasksUid = new ArrayList<>();
			// Every key, task or item, is written locally and added to one batch request; entries
			// follow HashMap iteration order, not task order.
			for (Map.Entry<RecordRef, ArrayOfRecordField> entry : mapRecordsFields.entrySet()) {
				RecordRef taskRecordRef = entry.getKey();
				// modification de la tâche ou d'un item
				dao.updateFieldsValue(entry.getKey(), entry.getValue());

				// données pour l'envoi en Webservice
				recordsFields.add(new UpdateRecordsFieldsRequest.RecordFields(entry
						.getKey(), entry.getValue()));
				tasksUid.add(taskRecordRef.getUID()); // uid de la tâche parente
			}

			// A single command carries every record's field changes, and its entry lists the UIDs
			// collected above.
			UpdateRecordsFieldsCommand updateRecordsFieldsCommand = new UpdateRecordsFieldsCommand(recordsFields);
			//insère à la première position
			cmdEntries.add(0, new CommandEntry(updateRecordsFieldsCommand, tasksUid));

			// With the service already bound the commands are queued at once and the activity
			// finishes with result code 3, returning toStep and the updated tasks.
			if (progressionServiceConnection.getProgressionService() != null) {
				dao.queueCommands(BatchMandatoryFieldsActivity.this, progressionServiceConnection, cmdEntries);
				Intent results = new Intent();
				results.putExtra("toStep", toStep);
				results.putExtra("tasks", tasks);
				setResult(3, results);
				finish();
			} else {
				final String msg = getString(R.string.pleaseWait);
				// Indeterminate and not cancelable, so the user cannot leave the screen while the
				// service binds.
				progressDialog = ProgressDialog.show(BatchMandatoryFieldsActivity.this, "", msg, true, false);
				// The callback given to bindToContext queues the commands and finishes on the UI
				// thread; its finally block posts a second dismissal that swallows any exception,
				// so the dialog is closed even when posting the first runnable throws.
				progressionServiceConnection.bindToContext(BatchMandatoryFieldsActivity.this, new Runnable() {
					@Override
					public void run() {
						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										dao.queueCommands(BatchMandatoryFieldsActivity.this, progressionServiceConnection, cmdEntries);
										Intent results = new Intent();
										results.putExtra("toStep", toStep);
										results.putExtra("tasks", tasks);
										setResult(3, results);
										finish();
									} finally {
										progressDialog.dismiss();
									}
								}
							});
						} finally {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										progressDialog.dismiss();
									} catch (Exception ignore) {
									}
								}
							});
						}
					}
				}, null);
			}
		}
	}

	/**
	 * For each editor, parses its value once per record it targets and writes it both into the
	 * record and into mapRecordsFields; it runs before saving and before opening a search so typed
	 * values are kept.
	 */
	private void updateFieldsInTasks() {

		for (ProgressionField field : dynamicFields.values()) {
			// The records tag lists every task or item missing this property; it is set when the
			// editor is created, so editors built here always have it.
			List<Record> records = (List<Record>) field.getComponent().getTag(R.integer.records);

			for (Record record : records) {
				PropertyDefinition propDef = (PropertyDefinition) field.getComponent().getTag(R.integer.prop_def);
				Serializable value = FieldFactory.parseValue(this, record, field.getComponent(), true);
				// A null parse result becomes an empty string, so the property is written as
				// cleared rather than skipped.
				if (value == null) {
					value = "";
				}
				RecordRef recordRef = RecordsUtils.createRecordRef(record);
				// Entries are created lazily, so only records with at least one editor get one
				// here.
				ArrayOfRecordField arrayOfRecordField = mapRecordsFields.get(recordRef);
				if (arrayOfRecordField == null) {
					arrayOfRecordField = new ArrayOfRecordField();
					mapRecordsFields.put(recordRef, arrayOfRecordField);
				}

				// A reference value is stored as two properties, the name with the label and
				// "name.id" with the id; property "site" holding ref label "North", id 42 gives
				// site = "North" and site.id = 42.
				if (value instanceof RecordRef) {

					RecordField recordField = new RecordField(RecordFieldType.PROPERTY, "" + propDef.getName(), ((RecordRef) value)
							.getLabel());
					// Each field is removed and added again, so the new value sits at the end of
					// the list after repeated calls.
					arrayOfRecordField.getRecordField().remove(recordField);
					arrayOfRecordField.getRecordField().add(recordField);
					RecordField recordFieldId = new RecordField(RecordFieldType.PROPERTY, propDef.getName()
							+ ".id", ((RecordRef) value).getId());
					arrayOfRecordField.getRecordField().remove(recordFieldId);
					arrayOfRecordField.getRecordField().add(recordFieldId);

				} else {

					RecordField recordField = new RecordField(RecordFieldType.PROPERTY, propDef.getName(), value);
					arrayOfRecordField.getRecordField().remove(recordField);
					arrayOfRecordField.getRecordField().add(recordField);
				}
				// The record itself is updated too, so a later rebuild, save or search sees the
				// typed value.
				RecordsUtils.updatePropertyValue(record, propDef.getName(), value);
			}
		}
	}

	/**
	 * Without unsaved changes the activity just finishes; otherwise a non-cancelable dialog offers
	 * Yes to save, No to leave without saving and Cancel to stay.
	 */
	@Override
	public void onBackPressed() {
		if (!isDirty()) {
			finish();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Yes button clicked
							saveTasks();
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							//No button clicked
							finish();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							//Cancel button clicked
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
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
			case MENU_SAVE:
				saveTasks();
				break;
		}

		// The base handler still runs after a save, for any item it handles.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Order matters: displayStaticFields fills cacheTypes used by displayDynamicProperties,
	 * showTaskView is read only after both, and item editors are built last because their indices
	 * and map merge depend on the task editors.
	 */
	private void fillView() {
		setTitle(getText(R.string.mandatoryFieldsTitle));

		displayStaticFields();
		displayDynamicProperties();

		if (!showTaskView) {
			findViewById(R.id.propGroupView).setVisibility(View.GONE);
		} else {
			findViewById(R.id.propGroupView).setVisibility(View.VISIBLE);
		}

		// Starts disabled; showAddresses enables it once the first task missing a client has one.
		findViewById(R.id.deleteClient).setEnabled(false);

		displayItemsDynamicProperties();

		addWhiteSpace((ViewGroup) findViewById(R.id.rootView));
	}

	/**
	 * Display static fields
	 */
	private void displayStaticFields() {

		Task task = null;
		TaskType taskType;

		// Rebuilt on every call, so types are loaded again after each recreation.
		cacheTypes = new HashMap<>();

		//On cache tous les fields
		int i;
		// Every static field view is hidden first; only those found blank and mandatory for some
		// task are shown below.
		for (i = 0; i < TX_STATIC_FIELDS.length; i++) {
			View view = findViewById((Integer) TX_STATIC_FIELDS[i][0]);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
		findViewById(R.id.clientInfo).setVisibility(View.GONE);
		findViewById(R.id.nodeInfo).setVisibility(View.GONE);

		// Once a task needs a node but has no client, the node section stays hidden for every
		// later task in the loop.
		boolean forceHideNode = false;

		// For each task, every row of TX_STATIC_FIELDS is checked; column 0 is a view id, column 1
		// the field name compared below and column 3 the property read from the task.
		for (Task tmpTask : tasks) {
			task = tmpTask;
			taskType = cacheTypes.get(task.getTypeRef());
			if (taskType == null) {
				// Each type ref is loaded from dao once per call and then served from the cache.
				taskType = dao.getTaskType(task.getTypeRef().getId(), true);
				cacheTypes.put(task.getTypeRef(), taskType);
			}
			PropertyConfigurations propConfs = RecordsUtils.getPropertyConfigurations(taskType);

			for (i = 0; i < TX_STATIC_FIELDS.length; i++) {

				// Tax and price list rows count only for product billing types with
				// show_item_price; summary and description rows never count; node needs
				// edit_tx_node and client needs edit_tx_client.
				if (((taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)) ||
						(!"tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) && !"tx.priceList".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]))) &&
						(!"tx.summary".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])) &&
						(!"tx.description".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])) &&
						(!"tx.node".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) || dao.hasPermission(Permission.edit_tx_node)) &&
						(!"tx.client".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) || dao.hasPermission(Permission.edit_tx_client))) {


					//Cacher Taxes et liste de prix si la permission edit_tax_config et edit_price_list n'est pas accordée
					if ("tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) && !dao.hasPermission(Permission.edit_tax_config)) {
						// Without the matching edit permission the tax or price list section is
						// hidden outright and the row is not checked for blank values.
						findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
					} else if ("tx.priceList".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) && !dao.hasPermission(Permission.edit_price_list)) {
						findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
					} else {

						//on sait si le champ est mandatory uniquement si le champ est dans la taskType du Step
						if (isMandatoryForProgress(propConfs, (String) TX_STATIC_FIELDS[i][1])) {
							//on teste si la valeur est vide
							if ((task.getPropertyValue((String) TX_STATIC_FIELDS[i][3]) == null) ||
									GenericValidator.isBlankOrNull(String.valueOf(task.getPropertyValue((String) TX_STATIC_FIELDS[i][3])))) {

								// A blank mandatory static field on any task makes the task
								// section visible.
								showTaskView = true;

								//tx.node field
								if ("tx.node".equals(TX_STATIC_FIELDS[i][1])) {
									// A mandatory node on a task without a client shows the client
									// section instead, when edit_tx_client is granted, and hides
									// the node section.
									if (task.getClientRef() == null) {
										//on affiche le field client uniquement si le Permission.edit_tx_client est à TRUE
										if (!dao.hasPermission(Permission.edit_tx_client)) {
											findViewById(R.id.clientInfo).setVisibility(View.GONE);
										} else {
											findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
										}
										findViewById(R.id.nodeInfo).setVisibility(View.GONE);
										forceHideNode = true;
									} else if (!forceHideNode) {
										findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
										findViewById(R.id.txtNodeLabel).setVisibility(View.VISIBLE);
									}
								} else {
									if ("tx.client".equals(TX_STATIC_FIELDS[i][1])) {
										findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
									} else {
										// Other rows are shown through the view id in column 0.
										findViewById((Integer) TX_STATIC_FIELDS[i][0]).setVisibility(View.VISIBLE);
									}
								}

								//ajout de la tâche dont il manque la donnée
								ArrayList<Record> records = (ArrayList<Record>) findViewById((Integer) TX_STATIC_FIELDS[i][0]).getTag(R.integer.records);
								if (records == null) {
									records = new ArrayList<>();
									findViewById((Integer) TX_STATIC_FIELDS[i][0]).setTag(R.integer.records, records);
								}
								records.add(task);
							}
						}
					}
				}
			}
		}

		//Cache la priceList si pas visible
		if (findViewById(R.id.productPriceList).getVisibility() == View.GONE) {
			findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
		}
		//Cache les taxes si pas visible
		if (findViewById(R.id.taxConfig).getVisibility() == View.GONE) {
			findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
		}

		// Spinners are filled only for visible sections, so their listeners always have the tasks
		// collected in their records tag.
		if (findViewById(R.id.productPriceListInfo).getVisibility() != View.GONE) {
			fillProductPriceList();
		}

		if (findViewById(R.id.taxConfigInfo).getVisibility() != View.GONE) {
			fillTaxConfigList();
		}

		//La facturation n'est pas visible
		if (findViewById(R.id.taxConfigInfo).getVisibility() == View.GONE && findViewById(R.id.productPriceListInfo).getVisibility() == View.GONE) {
			findViewById(R.id.billingInfo).setVisibility(View.GONE);
		}

		// Client buttons are wired only when the client section is shown.
		if (findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE) {

			//set listener on client
			ImageButton button = (ImageButton) findViewById(R.id.searchClient);
			button.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this)));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					// Copie les valeurs dans les tasks internes
					updateFieldsInTasks();

					// targetRecords is read by onActivityResult when the search returns, so it
					// must name the tasks missing a client at the moment the search opens.
					targetRecords = (ArrayList<Record>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);
					showEntitySearchActivity("task", null, targetRecords, null, null, "client", null, null);
				}
			});

			// Clearing a client also clears the node and both addresses on each task missing a
			// client, and empties all four labels.
			ImageButton button1 = (ImageButton) findViewById(R.id.deleteClient);
			button1.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).color(Utils.getDefaultColor(this)));
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					List<Record> records = (ArrayList<Record>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);

					for (Record record : records) {
						Task task = (Task) record;
						task.setClientAddress(null);
						task.setClientRef(null);
						task.setNodeAddress(null);
						task.setNodeRef(null);
					}

					((TextView) findViewById(R.id.txtClientLabel)).setText("");
					((TextView) findViewById(R.id.txtClientAddress)).setText("");
					((TextView) findViewById(R.id.txtNodeLabel)).setText("");
					((TextView) findViewById(R.id.txtNodeAddress)).setText("");

					// On small layouts the node section disappears; on large ones only its buttons
					// become invisible, and showAddresses makes the search button visible again.
					if (!isLargeLayout()) {
						findViewById(R.id.nodeInfo).setVisibility(View.GONE);
					} else {
						findViewById(R.id.deleteNode).setVisibility(View.INVISIBLE);
						findViewById(R.id.searchNode).setVisibility(View.INVISIBLE);
					}
				}
			});
		}

		// Node buttons are wired whether or not the node section is shown.
		if (true) {
			ImageButton button = (ImageButton) findViewById(R.id.searchNode);
			button.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this)));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					// Copie les valeurs dans les tasks internes
					updateFieldsInTasks();

					targetRecords = (ArrayList<Record>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
					// The first task missing a node is passed as the context of the node search,
					// along with all the tasks that will receive the chosen node.
					showEntitySearchActivity("task", (Task) targetRecords.get(0), targetRecords, null, null, "node", null, null);
				}
			});

			ImageButton button1 = (ImageButton) findViewById(R.id.deleteNode);
			button1.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).color(Utils.getDefaultColor(this)));
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					List<Record> records = (ArrayList<Record>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
					// The node list may be null when no task needed a node, so the clear then only
					// empties the labels.
					if (records != null) {
						for (Record record : records) {
							Task task = (Task) record;
							task.setNodeAddress(null);
							task.setNodeRef(null);
						}
					}
					((TextView) findViewById(R.id.txtNodeLabel)).setText("");
					((TextView) findViewById(R.id.txtNodeAddress)).setText("");
				}
			});
		}
	}

	/**
	 * Display Task dynamic properties
	 */
	private void displayDynamicProperties() {

		Record record;
		Task task;
		TaskType taskType;

		PropertyGroup propGroup = null;

		// Rebuilt on every call, so group views are inflated again after recreation.
		txPropGroupsView = new HashMap<>();

		for (Task tmpTask : tasks) {
			task = tmpTask;

			// Read from the cache filled by displayStaticFields; a type missing there would make
			// the configuration lookup below run on null.
			taskType = cacheTypes.get(task.getTypeRef());
			PropertyConfigurations propConfs = RecordsUtils.getPropertyConfigurations(taskType);

			// If no configurations nothing to display
			if (propConfs == null || propConfs.getPropertyConfigurations() == null || propConfs.getPropertyConfigurations().getProperty().isEmpty()) {
				continue;
			}

			// Types without property groups add no editor, even when they have configurations.
			if (taskType.getPropertyGroups() == null || taskType.getPropertyGroups().getRecord().isEmpty()) {
				continue;
			}

			for (Record recPg : taskType.getPropertyGroups().getRecord()) {

				propGroup = (PropertyGroup) recPg;

				//property group
				if (!GenericValidator.isBlankOrNull(propGroup.getEntityName())) {
					final String propValue = (String) RecordsUtils.getPropertyValue(task, propGroup.getName());
					if (GenericValidator.isBlankOrNull(propValue)) {
						// Add a field edit view for each blank property

						PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(propConfs,
								propGroup.getName());

						if (propertyConfiguration != null) {
							List<Integer> logicIdsMandatory = null;
							if (propertyConfiguration.getMandatoryInLogicIds() != null) {
								logicIdsMandatory = propertyConfiguration.getMandatoryInLogicIds().getValue();
							}
							// Mandatory only when the configured logic ids contain toStep's logic
							// id: ids [2, 5] with logic id 5 is mandatory, with logic id 3 it is
							// not, and no list means not mandatory.
							final boolean mandatory = (logicIdsMandatory != null) && (logicIdsMandatory.contains(toStep.getLogicId()));

							if (mandatory) {

								// Create property and property definition
								PropertyDefinition propDef = new PropertyDefinition();
								propDef.setName(propGroup.getName());
								propDef.setWidget("text");
								propDef.setVisibility(propGroup.getVisibility());
								propDef.setLabel(getString(R.string.name));

								Object value = RecordsUtils.getPropertyValue(task, propDef.getName());
								// Create a field and view for this property
								ProgressionField pf = dynamicFields.get("task-" + propDef.getName());
								if (pf == null) {
									pf = new ProgressionField(this, FieldFactory.createField(this, task, propDef, value, null,
											propertyConfiguration, EditMode.PROGRESS));
									// The index records creation order, so task editors count from
									// 0 upward in the order they are first met.
									pf.setIndex(dynamicFields.size());
									pf.getComponent().setTag(R.integer.prop_group, propGroup);
									pf.getComponent().setTag(R.integer.labels, new ArrayList<String>());
									showTaskView = true;
								}

								List<String> taskTypeLabels = (List<String>) pf.getComponent().getTag(R.integer.labels);
								if (!taskTypeLabels.contains(taskType.getLabel()))
									taskTypeLabels.add(taskType.getLabel());

								// Every task missing this property is added, so one typed value is
								// written to all of them by updateFieldsInTasks.
								ArrayList<Record> records = (ArrayList<Record>) pf.getComponent().getTag(R.integer.records);
								if (records == null) {
									records = new ArrayList<>();
									pf.getComponent().setTag(R.integer.records, records);
								}
								records.add(task);

								dynamicFields.put("task-" + propDef.getName(), pf);
							}
						}
					}
				}

				//property group definitions
				if (propGroup.getPropertyDefinitions() == null || propGroup.getPropertyDefinitions().getRecord().isEmpty()) {
					// Groups without definitions add nothing beyond the linked-entity field above.
					continue;
				}

				for (Record recPd : propGroup.getPropertyDefinitions().getRecord()) {
					PropertyDefinition propDef = (PropertyDefinition) recPd;
					final String propValue = (String) RecordsUtils.getPropertyValue(task, propDef.getName());
					// Only properties still blank on this task get an editor; values are read as
					// String here.
					if (GenericValidator.isBlankOrNull(propValue)) {
						// Add a field edit view for each blank property

						PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(propConfs,
								propDef.getName());

						if (propertyConfiguration != null) {
							record = task;
							Object value = RecordsUtils.getPropertyValue(record, propDef.getName());

							List<Integer> logicIdsMandatory = null;
							if (propertyConfiguration.getMandatoryInLogicIds() != null) {
								logicIdsMandatory = propertyConfiguration.getMandatoryInLogicIds().getValue();
							}

							final boolean mandatory = (logicIdsMandatory != null) && (logicIdsMandatory.contains(toStep.getLogicId()));
							if (mandatory) {

								// Both the group and the definition must be READ_WRITE, otherwise
								// a mandatory blank property gets no editor in this screen.
								if (propGroup != null
										&& propGroup.getVisibility().equals(Visibility.READ_WRITE)
										&& propDef.getVisibility().equals(Visibility.READ_WRITE)) {

									// Create a field and view for this property

									ProgressionField pf = dynamicFields.get("task-" + propDef.getName());

									if (pf == null) {
										pf = new ProgressionField(this, FieldFactory.createField(this, record, propDef, value, null,
												propertyConfiguration, EditMode.PROGRESS));
										pf.setIndex(dynamicFields.size());
										pf.getComponent().setTag(R.integer.prop_group, propGroup);
										pf.getComponent().setTag(R.integer.labels, new ArrayList<String>());
										showTaskView = true;
									}

									List<String> taskTypeLabels = (List<String>) pf.getComponent().getTag(R.integer.labels);
									if (!taskTypeLabels.contains(taskType.getLabel()))
										taskTypeLabels.add(taskType.getLabel());

									ArrayList<Record> records = (ArrayList<Record>) pf.getComponent().getTag(R.integer.records);
									if (records == null) {
										records = new ArrayList<>();
										pf.getComponent().setTag(R.integer.records, records);
									}
									records.add(task);

									dynamicFields.put("task-" + propDef.getName(), pf);
								}
							}
						}
					}
				}
			}
		}

		// Add the required views

		ViewGroup propGroupView = null;
		ViewGroup propsView = null;
		// Group of the previous editor; a change of name starts or resumes a group view.
		String oldPropGroupName = "";
		// Rows added to the current group view; the previous view is attached to the root only
		// when it got rows and has no parent yet.
		int count = 0;
		ViewGroup propGroupRootView = (ViewGroup) findViewById(R.id.propGroupView);

		List<ProgressionField> pfs = new ArrayList<ProgressionField>(dynamicFields.values());
		Collections.sort(pfs);

		// Editors are laid out in sorted order; an editor whose group is not READ_WRITE gets no
		// row and no label tag, so validate skips it.
		for (ProgressionField pf : pfs) {

			PropertyDefinition propDef = (PropertyDefinition) pf.getComponent().getTag(R.integer.prop_def);
			PropertyGroup propertyGroup = (PropertyGroup) pf.getComponent().getTag(R.integer.prop_group);

			if (propertyGroup.getVisibility().equals(Visibility.READ_WRITE)) {
				if (!propertyGroup.getName().equals(oldPropGroupName)) {

					if ((count > 0) && (propGroupRootView != null) && (propGroupView.getParent() == null)) {
						propGroupRootView.addView(propGroupView);
					}

					List<String> taskTypeLabels = (List<String>) pf.getComponent().getTag(R.integer.labels);

					// One view per group id; a group met again later resumes its existing view
					// from txPropGroupsView instead of inflating a new one.
					if (!txPropGroupsView.containsKey(propertyGroup.getId())) {
						propGroupView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
						propGroupView.setPadding(20, 0, 20, 20);

						Map<String, Object> propGroupMap = new HashMap<>();
						propGroupMap.put("view", propGroupView);

						txPropGroupsView.put(propertyGroup.getId(), propGroupMap);
					} else {
						Map<String, Object> propGroupMap = txPropGroupsView.get(propertyGroup.getId());
						propGroupView = (ViewGroup) propGroupMap.get("view");
					}

					count = 0;

					// For a linked-entity group the left button is hidden and the right one
					// becomes a search; props lists the group's definitions not marked NONE so the
					// search can return their values.
					if (!GenericValidator.isBlankOrNull(propertyGroup.getEntityName())) {
						PropertyGroupEdit propertyGroupEdit = (PropertyGroupEdit) propGroupView;
						ImageButton button = null;
						propertyGroupEdit.getLeftButton().setVisibility(View.GONE);
						button = propertyGroupEdit.getRightButton();
						button.setImageDrawable(propertyGroupEdit.getIcon(ButtonAction.search));
						button.setBackground(null);

						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

						final ArrayList<String> props = new ArrayList<String>();
						for (Record p : propertyGroup.getPropertyDefinitions().getRecord()) {
							if (!((PropertyDefinition) p).getVisibility().equals(Visibility.NONE))
								props.add(((PropertyDefinition) p).getName());
						}

						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {

								// Uses the records of the editor that opened this group header,
								// read at click time, as the tasks that receive the search result.
								targetRecords = (ArrayList<Record>) pf.getComponent().getTag(R.integer.records);
								showEntitySearchActivity("task", null, targetRecords, props, propertyGroup.getName(),
										propertyGroup.getEntityName(), propertyGroup.getEntityPropGroupName(),
										propertyGroup.getEntityTypeId());
							}
						});
					}

					TextView tv = (TextView) propGroupView.findViewById(R.id.txtPropGroupLabel);
					tv.setPadding(10, 0, 0, 0);

					// The header shows the group label, a newline, then the type labels joined by
					// commas, e.g. "Equipment\nRepair, Install".
					if (taskTypeLabels != null) {
						StringBuilder sb = new StringBuilder();
						sb.append(propertyGroup.getLabel()).append('\n');
						boolean first = true;
						for (String label : taskTypeLabels) {
							if (!first)
								sb.append(", ");
							first = false;
							sb.append(label);
						}

						tv.setText(sb.toString());
					}
					// Column 1 holds the editor and may both stretch and shrink to the row width.
					propsView = (ViewGroup) propGroupView.findViewById(R.id.properties);
					((android.widget.TableLayout) propsView).setColumnShrinkable(1, true);
					((android.widget.TableLayout) propsView).setColumnStretchable(1, true);
				}

				if (propDef.getVisibility().equals(Visibility.READ_WRITE)) {
					ViewGroup propDefView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);

					TextView tv = (TextView) propDefView.findViewById(R.id.txtPropLabel);
					tv.setText(propDef.getLabel() + ":");
					// The label view is stored on the editor so validate can name the field and
					// can tell that it has a row.
					pf.getComponent().setTag(R.integer.label, tv);

					propDefView.addView(pf.getComponent());
					propsView.addView(propDefView);
					count++;
				}
			}
			// Updated even for hidden groups, so a hidden group between two parts of one group
			// restarts the header logic.
			oldPropGroupName = propertyGroup.getName();
		}

		// Whether the root is shown depends only on the last group view handled: it is added if it
		// has children, otherwise the root is hidden.
		if (propGroupRootView != null) {
			if ((propGroupView != null) && (propGroupView.getChildCount() > 0)) {
				if (propGroupView.getParent() == null)
					propGroupRootView.addView(propGroupView);
			} else {
				propGroupRootView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			// Request code 5 is the entity search; other request codes only reach the base
			// handler.
			case 5:

				// Return from search activity
				if (resultCode != RESULT_CANCELED) {

					Record selectedRecord = (Record) intent.getExtras().getSerializable("selectedRecord");
					String propGroupName = (String) intent.getExtras().getString("propGroupName");
					String entityName = (String) intent.getExtras().getString("entityName");
					String targetEntityName = (String) intent.getExtras().getString("targetEntityName");
					RecordRef recordRef = (RecordRef) intent.getSerializableExtra("recordRef");
					String propDefName = (String) intent.getStringExtra("propDefName");
					// A result naming a property definition targets one editor, keyed by target
					// entity name and property name, which is marked dirty and given the returned
					// ref.
					if (propDefName != null) {
						ProgressionField pf = dynamicFields.get(targetEntityName + "-" + propDefName);
						if (pf != null) {
							pf.setDirty();
							FieldFactory.updateField(pf.getComponent(), recordRef);
						}
					} else {
						// For task targets each record in targetRecords receives the chosen client
						// or node, unless the result belongs to a property group.
						if ("task".equalsIgnoreCase(targetEntityName)) {

							for (Record targetRecord : targetRecords) {

								Task task = (Task) targetRecord;
								if (propGroupName == null) {
									if (selectedRecord instanceof Client) {
										Client client = (Client) selectedRecord;
										task.setClientRef(RecordsUtils.createRecordRef(client));
										task.getClientRef().setLabel(client.getLabel());
										task.setClientAddress(client.getAddress());
									} else if (selectedRecord instanceof Node) {
										Node node = (Node) selectedRecord;
										task.setNodeRef(RecordsUtils.createRecordRef(node));
										task.getNodeRef().setLabel(node.getLabel());
										task.setNodeAddress(node.getAddress());
									}
								}

								// on met à jours les champs static de la tache s'il le client a des valeurs
								if (entityName.equalsIgnoreCase("client")) {
									// A chosen client also fills the task's tax configuration,
									// price list and language where the client has them, then
									// checks that the price list exists locally.
									Client client = (Client) selectedRecord;
									if (client.getTaxConfigRef() != null) {
										task.setTaxConfigRef(client.getTaxConfigRef());
									}
									if (client.getProductPriceListRef() != null) {
										task.setProductPriceListRef(client.getProductPriceListRef());
									}
									if (client.getLang() != null) {
										task.setLang(client.getLang());
									}
									// gestion des éventuelles liste de prix manquantes
									if (task.getProductPriceListRef() != null) {
										// A price list missing from dao triggers a yes or no
										// dialog per task; Yes loads it through the service, No
										// clears the task's ref and resets the spinner to the
										// empty entry.
										if (dao.get(task.getProductPriceListRef()) == null) {
											// Demande de confirmation pour chargement de la liste de prix
											DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													switch (which) {
														case DialogInterface.BUTTON_POSITIVE:
															// When the service is not bound, it binds and
															// replays this same click on the UI thread once
															// bound, then leaves this pass.
															if (progressionServiceConnection.getProgressionService() == null) {
																final DialogInterface.OnClickListener self = this;
																progressionServiceConnection.bindToContext(BatchMandatoryFieldsActivity.this, new Runnable() {
																	@Override
																	public void run() {
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				self.onClick(dialog, which);
																			}
																		});
																	}
																}, null);
																break;
															}
															// Yes button clicked
															try {
																// Cancelable progress; cancelling clears the task's
																// price list and resets the spinner to the empty
																// entry.
																if (progressDialog == null) {
																	progressDialog = ProgressDialog.show(BatchMandatoryFieldsActivity.this, "", getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
																		@Override
																		public void onCancel(DialogInterface dialogInterface) {
																			task.setProductPriceListRef(null);
																			((Spinner) findViewById(R.id.productPriceList)).setSelection(0);
																		}
																	});
																}
																progressionServiceConnection.getProgressionService().loadProductPriceList(task.getProductPriceListRef());
															} catch (ProgressionWebServiceFault fault) {
																// A web service fault shows an error toast; the
																// finally block still posts dismissal and a
																// selection attempt, which does nothing when the
																// price list is still missing from dao.
																Toast.makeText(BatchMandatoryFieldsActivity.this, R.string.error, Toast.LENGTH_LONG).show();
															} finally {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		if (progressDialog != null) {
																			progressDialog.dismiss();
																			progressDialog = null;
																		}
																		selectProductPriceList(task.getProductPriceListRef(), task);
																	}
																});
															}
															break;
														case DialogInterface.BUTTON_NEGATIVE:
															// No button clicked
															task.setProductPriceListRef(null);
															((Spinner) findViewById(R.id.productPriceList)).setSelection(0);
															break;
													}
												}
											};
											AlertDialog.Builder builder = new AlertDialog.Builder(this);
											builder.setCancelable(false);
											builder.setMessage(R.string.missingProductPriceList);
											builder.setPositiveButton(R.string.yes, dialogClickListener);
											builder.setNegativeButton(R.string.no, dialogClickListener);
											builder.show();
										} else {
											selectProductPriceList(task.getProductPriceListRef(), task);
										}
									}
								}
								// Each task with a tax configuration selects it in the one shared
								// spinner, so the spinner ends on the last such task's
								// configuration.
								if (task.getTaxConfigRef() != null) {
									selectTaxConfig(task.getTaxConfigRef());
								}
							}
						}
					}

					// Add selected properties for property group
					if (propGroupName != null) {

						// Linked values come back as a map keyed by property name; the group's
						// ".id" and ".uid" keys are copied onto every target record.
						Map<?, ?> props = (HashMap<?, ?>) intent.getExtras().getSerializable("props");

						if (props != null) {
							for (Record targetRecord : targetRecords) {

								RecordsUtils.updatePropertyValue(targetRecord, propGroupName + ".id", props
										.get(propGroupName + ".id"));

								RecordsUtils.updatePropertyValue(targetRecord, propGroupName + ".uid", props
										.get(propGroupName + ".uid"));

								Iterator it = props.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry entry = (Map.Entry) it.next();
									String key = (String) entry.getKey();
									// Keys with an editor of the same target entity update that
									// editor; other keys are written straight into every target
									// record.
									ProgressionField pf = dynamicFields.get(targetEntityName + "-" + key);
									if (pf != null) {
										FieldFactory.updateField(pf.getComponent(), (String) entry.getValue());
									} else {
										// mise à jour des propriétés des enregistrements ciblés
										for (Record searchRecord : targetRecords) {
											RecordsUtils.updatePropertyValue(searchRecord, key, props.get(key));
										}

									}
								}
							}

						}
					} else {
						// After a client or node choice the address section is rebuilt, and a
						// client change clicks the node delete button, clearing node and node
						// address on the tasks that needed a node.
						showAddresses();
						// On déleete le node qui n'est plus valable.
						if (entityName.equalsIgnoreCase("client")) {
							findViewById(R.id.deleteNode).performClick();
						}
					}
				}
				break;
		}
	}

	@Override
	protected void showAddresses() {

		// Both sections start hidden and are shown again only when dao.isCieUseSpecificField()
		// holds and some task is missing a client or node.
		findViewById(R.id.clientInfo).setVisibility(View.GONE);
		findViewById(R.id.nodeInfo).setVisibility(View.GONE);

		if (dao.isCieUseSpecificField()) {

			ArrayList<Record> recordsMissingClients = (ArrayList<Record>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);

			ArrayList<Record> recordsMissingNodes = (ArrayList<Record>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
			if ((recordsMissingClients == null || recordsMissingClients.isEmpty()) && (recordsMissingNodes == null || recordsMissingNodes.isEmpty())) {
				return;
			}

			TextView tv = (TextView) findViewById(R.id.txtClientLabel);

			if (recordsMissingClients != null && !recordsMissingClients.isEmpty()) {

				findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);

				// Label and address come from the first task missing a client; after a search
				// every task in that list received the same client.
				final Task task = (Task) recordsMissingClients.get(0);
				if (task.getClientRef() != null && task.getClientRef().getLabel() != null) {
					tv.setText(task.getClientRef().getLabel());
					TextView tv1 = (TextView) findViewById(R.id.txtClientAddress);
					if (task.getClientAddress() != null) {
						tv1.setText(task.getClientAddress().toString());
					}
				}

				// Delete is enabled only once that task has a client.
				findViewById(R.id.deleteClient).setEnabled(task.getClientRef() != null);
			}

			tv = (TextView) findViewById(R.id.txtNodeLabel);
			if (recordsMissingNodes != null && !recordsMissingNodes.isEmpty()) {

				final Task task = (Task) recordsMissingNodes.get(0);

				// A task missing a node but without a client shows the client section instead,
				// subject to edit_tx_client, and the node section stays hidden.
				if (task.getClientRef() == null) {

					//on affiche le field client uniquement si le Permission.edit_tx_client est à TRUE
					if (!dao.hasPermission(Permission.edit_tx_client)) {
						findViewById(R.id.clientInfo).setVisibility(View.GONE);
					} else {
						findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
					}

				} else {
					findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
					// On large layouts the search button is made visible again after deleting a
					// client made it invisible.
					if (isLargeLayout()) {
						findViewById(R.id.searchNode).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.deleteNode).setEnabled(task.getNodeRef() != null);
					if (task.getNodeRef() != null && task.getNodeRef().getLabel() != null) {
						tv.setText(task.getNodeRef().getLabel());
						TextView tv1 = (TextView) findViewById(R.id.txtNodeAddress);
						if (task.getNodeAddress() != null) {
							tv1.setText(task.getNodeAddress().toString());
						}
					}
				}
			}
		}
	}

	/* Copie de displayDynamicProperties, afin de répéter la méthode pour les taskItem
	 */
	private void displayItemsDynamicProperties() {

		// Gathers items from every task; items without an item type ref are skipped because their
		// properties cannot be configured.
		List<TaskItem> taskItems = new ArrayList<TaskItem>();

		for (Task tmpTask : tasks) {
			Task task = tmpTask;
			if ((task.getTaskItemList() == null) || (task.getTaskItemList().getTaskItems() == null)
					|| task.getTaskItemList().getTaskItems().getRecord().isEmpty()) {
				continue;
			}

			for (Record record : task.getTaskItemList().getTaskItems().getRecord()) {
				if (((TaskItem) record).getTaskItemTypeRef() != null) {
					taskItems.add((TaskItem) record);
				}
			}
		}

		ViewGroup propGroupRootView = (ViewGroup) findViewById(R.id.itemPropGroupView);
		// With no items the section is hidden; the end of the method can also hide it when no
		// group view has rows.
		if (taskItems.isEmpty()) {
			propGroupRootView.setVisibility(View.GONE);
		}

		TaskItemType taskItemType;
		PropertyGroup propGroup;

		// Items are sorted by item type id, so items of one type are processed together and type
		// labels appear in that order.
		Collections.sort(taskItems, new Comparator<TaskItem>() {

			@Override
			public int compare(TaskItem taskItem, TaskItem taskItem2) {
				return taskItem.getTaskItemTypeRef().getId() < taskItem2.getTaskItemTypeRef().getId() ? -1
						: (taskItem.getTaskItemTypeRef().getId() > taskItem2.getTaskItemTypeRef().getId() ? +1 : 0);
			}
		});

		// Item editors use a separate map keyed "item-" plus the property name and join
		// dynamicFields only after layout.
		Map<String, ProgressionField> itemFields = new HashMap<String, ProgressionField>();
		itemPropGroupsView = new HashMap<Long, Map>();
		cacheItemTypes = new HashMap<RecordRef, TaskItemType>();

		for (TaskItem taskItem : taskItems) {

			taskItemType = cacheItemTypes.get(taskItem.getTaskItemTypeRef());
			if (taskItemType == null) {
				// Item types are fetched with dao.get on the ref, once per ref in this call.
				taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());
				cacheItemTypes.put(taskItem.getTaskItemTypeRef(), taskItemType);
			}

			// Unlike the task pass, groups are checked before configurations; either missing skips
			// the item.
			if (taskItemType.getPropertyGroups() == null || taskItemType.getPropertyGroups().getRecord().isEmpty()) {
				continue;
			}

			PropertyConfigurations propConfs = RecordsUtils.getPropertyConfigurations(taskItemType);

			// If no configurations nothing to display
			if (propConfs == null || propConfs.getPropertyConfigurations() == null || propConfs.getPropertyConfigurations().getProperty().isEmpty()) {
				continue;
			}

			for (Record recPg : taskItemType.getPropertyGroups().getRecord()) {

				propGroup = (PropertyGroup) recPg;

				//property group
				if (!GenericValidator.isBlankOrNull(propGroup.getEntityName())) {
					final String propValue = (String) RecordsUtils.getPropertyValue(taskItem, propGroup.getName());
					if (GenericValidator.isBlankOrNull(propValue)) {
						// Add a field edit view for each blank property

						PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(propConfs,
								propGroup.getName());

						if (propertyConfiguration != null) {
							List<Integer> logicIdsMandatory = null;
							if (propertyConfiguration.getMandatoryInLogicIds() != null) {
								logicIdsMandatory = propertyConfiguration.getMandatoryInLogicIds().getValue();
							}
							final boolean mandatory = (logicIdsMandatory != null) && (logicIdsMandatory.contains(toStep.getLogicId()));

							if (mandatory) {

								// Create property and property definition
								PropertyDefinition propDef = new PropertyDefinition();
								propDef.setName(propGroup.getName());
								propDef.setWidget("text");
								propDef.setVisibility(propGroup.getVisibility());
								propDef.setLabel(getString(R.string.name));

								// Item values are read as String before being passed to the
								// editor.
								final String value = (String) RecordsUtils.getPropertyValue(taskItem, propDef.getName());
								// Create a field and view for this property
								ProgressionField pf = itemFields.get("item-" + propDef.getName());
								if (pf == null) {
									pf = new ProgressionField(this, FieldFactory.createField(this, taskItem, propDef, value, null,
											propertyConfiguration, EditMode.PROGRESS));
									// Item indices start after the task editors: with 3 task
									// editors the first item editor gets 3, the next 4, so item
									// editors sort after task editors.
									pf.setIndex(dynamicFields.size() + itemFields.size());
									pf.getComponent().setTag(R.integer.prop_group, propGroup);
									pf.getComponent().setTag(R.integer.labels, new ArrayList<String>());
								}

								List<String> taskTypeLabels = (List<String>) pf.getComponent().getTag(R.integer.labels);
								if (!taskTypeLabels.contains(taskItemType.getLabel()))
									taskTypeLabels.add(taskItemType.getLabel());

								ArrayList<Record> records = (ArrayList<Record>) pf.getComponent().getTag(R.integer.records);
								if (records == null) {
									records = new ArrayList<>();
									pf.getComponent().setTag(R.integer.records, records);
								}
								records.add(taskItem);

								itemFields.put("item-" + propDef.getName(), pf);
							}
						}
					}
				}

				//property group definitions
				if (propGroup.getPropertyDefinitions() == null || propGroup.getPropertyDefinitions().getRecord().isEmpty()) {
					continue;
				}

				for (Record recPd : propGroup.getPropertyDefinitions().getRecord()) {
					PropertyDefinition propDef = (PropertyDefinition) recPd;

					final String propValue = (String) RecordsUtils.getPropertyValue(taskItem, propDef.getName());
					if (GenericValidator.isBlankOrNull(propValue)) {
						// Add a field edit view for each blank property

						PropertyConfiguration propertyConfiguration = RecordsUtils.getPropertyConfiguration(propConfs,
								propDef.getName());

						if (propertyConfiguration != null) {
							final String value = (String) RecordsUtils.getPropertyValue(taskItem, propDef.getName());

							List<Integer> logicIdsMandatory = null;
							if (propertyConfiguration.getMandatoryInLogicIds() != null) {
								logicIdsMandatory = propertyConfiguration.getMandatoryInLogicIds().getValue();
							}

							final boolean mandatory = (logicIdsMandatory != null) && (logicIdsMandatory.contains(toStep.getLogicId()));
							if (mandatory) {

								// Same visibility rule as for tasks; item editors do not set
								// showTaskView.
								if (propGroup != null
										&& propGroup.getVisibility().equals(Visibility.READ_WRITE)
										&& propDef.getVisibility().equals(Visibility.READ_WRITE)) {

									// Create a field and view for this property

									ProgressionField pf = itemFields.get("item-" + propDef.getName());
									if (pf == null) {
										pf = new ProgressionField(this, FieldFactory.createField(this, taskItem, propDef, value, null,
												propertyConfiguration, EditMode.PROGRESS));
										pf.setIndex(dynamicFields.size() + itemFields.size());
										pf.getComponent().setTag(R.integer.prop_group, propGroup);
										pf.getComponent().setTag(R.integer.labels, new ArrayList<String>());
									}

									List<String> taskTypeLabels = (List<String>) pf.getComponent().getTag(R.integer.labels);
									if (!taskTypeLabels.contains(taskItemType.getLabel()))
										taskTypeLabels.add(taskItemType.getLabel());

									ArrayList<Record> records = (ArrayList<Record>) pf.getComponent().getTag(R.integer.records);
									if (records == null) {
										records = new ArrayList<>();
										pf.getComponent().setTag(R.integer.records, records);
									}
									records.add(taskItem);

									itemFields.put("item-" + propDef.getName(), pf);
								}
							}
						}
					}
				}
			}
		}

		// Add the required views
		ViewGroup propGroupView = null;
		ViewGroup propsView = null;
		String oldPropGroupName = "";
		int count = 0;

		List<ProgressionField> pfs = new ArrayList<ProgressionField>(itemFields.values());
		Collections.sort(pfs);

		for (ProgressionField pf : pfs) {

			PropertyDefinition propDef = (PropertyDefinition) pf.getComponent().getTag(R.integer.prop_def);
			PropertyGroup propertyGroup = (PropertyGroup) pf.getComponent().getTag(R.integer.prop_group);

			if (propertyGroup.getVisibility().equals(Visibility.READ_WRITE)) {
				if (!propertyGroup.getName().equals(oldPropGroupName)) {

					if ((count > 0) && (propGroupRootView != null) && (propGroupView.getParent() == null)) {
						propGroupRootView.addView(propGroupView);
					}

					List<String> taskTypeLabels = (List<String>) pf.getComponent().getTag(R.integer.labels);

					if (!itemPropGroupsView.containsKey(propertyGroup.getId())) {
						propGroupView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
						// The padding set here is replaced by the 20, 0, 20, 20 padding applied
						// below each time the group header is processed.
						propGroupView.setPadding(10, 0, 10, 20);

						Map<String, Object> propGroupMap = new HashMap<String, Object>();
						propGroupMap.put("view", propGroupView);

						itemPropGroupsView.put(propertyGroup.getId(), propGroupMap);
					} else {
						Map<String, Object> propGroupMap = itemPropGroupsView.get(propertyGroup.getId());
						propGroupView = (ViewGroup) propGroupMap.get("view");
					}

					count = 0;

					if (!GenericValidator.isBlankOrNull(propertyGroup.getEntityName())) {
						PropertyGroupEdit propertyGroupEdit = (PropertyGroupEdit) propGroupView;
						ImageButton button = null;
						propertyGroupEdit.getLeftButton().setVisibility(View.GONE);
						button = propertyGroupEdit.getRightButton();
						button.setImageDrawable(propertyGroupEdit.getIcon(ButtonAction.search));

						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

						final ArrayList<String> props = new ArrayList<String>();
						for (Record p : propertyGroup.getPropertyDefinitions().getRecord()) {
							if (!((PropertyDefinition) p).getVisibility().equals(Visibility.NONE))
								props.add(((PropertyDefinition) p).getName());
						}

						// Opens the search with "item" so the result is matched against "item-"
						// editors through the target entity name.
						button.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {

								targetRecords = (ArrayList<Record>) pf.getComponent().getTag(R.integer.records);
								showEntitySearchActivity("item", null, targetRecords, props, propertyGroup.getName(),
										propertyGroup.getEntityName(), propertyGroup.getEntityPropGroupName(),
										propertyGroup.getEntityTypeId());
							}
						});
					}

					propGroupView.setPadding(20, 0, 20, 20);
					TextView tv = (TextView) propGroupView.findViewById(R.id.txtPropGroupLabel);
					tv.setPadding(10, 0, 0, 0);

					if (taskTypeLabels != null) {
						StringBuilder sb = new StringBuilder();
						sb.append(propertyGroup.getLabel()).append('\n');
						boolean first = true;
						for (String label : taskTypeLabels) {
							if (!first)
								sb.append(", ");
							first = false;
							sb.append(label);
						}

						tv.setText(sb.toString());
					}
					propsView = (ViewGroup) propGroupView.findViewById(R.id.properties);
					((android.widget.TableLayout) propsView).setColumnShrinkable(1, true);
					((android.widget.TableLayout) propsView).setColumnStretchable(1, true);
				}

				if (propDef.getVisibility().equals(Visibility.READ_WRITE)) {
					ViewGroup propDefView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);

					TextView tv = (TextView) propDefView.findViewById(R.id.txtPropLabel);
					tv.setText(propDef.getLabel() + ":");
					pf.getComponent().setTag(R.integer.label, tv);

					propDefView.addView(pf.getComponent());
					// Rows are added only when a group header has produced a properties view.
					if (propsView != null) {
						propsView.addView(propDefView);
					}
					count++;
				}
			}
			oldPropGroupName = propertyGroup.getName();
		}

		// Merged so validate, updateFieldsInTasks and state saving handle item editors like task
		// editors.
		dynamicFields.putAll(itemFields);

		if (propGroupRootView != null) {
			if ((propGroupView != null) && (propGroupView.getChildCount() > 0)) {
				if (propGroupView.getParent() == null)
					propGroupRootView.addView(propGroupView);
			} else {
				propGroupRootView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * The no-argument form marks unsaved changes; onBackPressed reads the flag.
	 */
	@Override
	public void setDirty() {
		setDirty(true);
	}

	@Override
	public void setDirty(boolean dirtyState) {
		dirty = dirtyState;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Tasks, target step and dirty flag are saved so onCreate and onRestoreInstanceState can
		// rebuild the same state.
		savedInstanceState.putSerializable("tasks", tasks);
		savedInstanceState.putSerializable("toStep", toStep);
		savedInstanceState.putBoolean("dirty", dirty);

		// Editor values are saved by property name using the single-argument parseValue.
		HashMap<String, Serializable> fieldValues = new HashMap<>();
		for (ProgressionField field : dynamicFields.values()) {
			PropertyDefinition propDef = (PropertyDefinition) field.getComponent().getTag(R.integer.prop_def);
			if (propDef != null) {
				fieldValues.put(propDef.getName(), FieldFactory.parseValue(field.getComponent()));
				if (field.getComponent().isFocused()) {
					// focusField changes only when an editor has focus, otherwise it keeps its
					// last value.
					focusField = ((PropertyDefinition) field.getComponent().getTag(R.integer.prop_def)).getName();
				}
			}
		}
		savedInstanceState.putSerializable("fieldValues", fieldValues);
		savedInstanceState.putString("focusField", focusField);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate has built the editors from the saved tasks, so the saved values can
		// be pushed back into them.
		tasks = (ArrayList<Task>) savedInstanceState.getSerializable("tasks");
		toStep = (WorkflowStep) savedInstanceState.getSerializable("toStep");
		dirty = savedInstanceState.getBoolean("dirty");
		focusField = savedInstanceState.getString("focusField");

		HashMap<String, String> fieldValues = (HashMap<String, String>) savedInstanceState.getSerializable("fieldValues");
		for (ProgressionField field : dynamicFields.values()) {
			PropertyDefinition propDef = (PropertyDefinition) field.getComponent().getTag(R.integer.prop_def);
			String value = fieldValues.get(propDef.getName());
			FieldFactory.updateField(field.getComponent(), value);
			// Focus goes back to the editor named by focusField, and the name is then cleared.
			if (!GenericValidator.isBlankOrNull(focusField) && focusField.equalsIgnoreCase(propDef.getName())) {
				field.getComponent().requestFocus();
				focusField = null;
			}
		}
	}

	/**
	 * Fill product price list combo box.
	 */
	private void fillProductPriceList() {
		// Price lists come from dao with an empty entry at position 0, whose null id means no
		// price list.
		final Spinner spinner = (Spinner) findViewById(R.id.productPriceList);
		final List<ProductPriceList> productPriceLists = dao.getProductPriceListsForSpinner();

		// add an empty one
		ProductPriceList empty = new ProductPriceList();
		productPriceLists.add(0, empty);

		ArrayAdapter adapter = new ArrayAdapter<ProductPriceList>(this, android.R.layout.simple_spinner_item, productPriceLists);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ProductPriceList productPriceList = (ProductPriceList) spinner.getSelectedItem();

				List<Task> tasks = (List<Task>) spinner.getTag(R.integer.records);
				for (Task task : tasks) {
					// Each task in the spinner's records tag gets the chosen price list, or null
					// for the empty entry.
					task.setProductPriceListRef(productPriceList.getId() != null ? RecordsUtils.createRecordRef(productPriceList) : null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
	}

	/**
	 * Fill tax config combo box.
	 */
	private void fillTaxConfigList() {
		final Spinner spinner = (Spinner) findViewById(R.id.taxConfig);
		final List<TaxConfig> taxConfigs = dao.getTaxConfigs();

		// add an empty one
		TaxConfig empty = new TaxConfig();
		// Tax configurations get the same empty entry at position 0 with a null id.
		taxConfigs.add(0, empty);

		ArrayAdapter adapter = new ArrayAdapter<TaxConfig>(this, android.R.layout.simple_spinner_item, taxConfigs);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				TaxConfig taxConfig = (TaxConfig) spinner.getSelectedItem();

				List<Task> tasks = (List<Task>) spinner.getTag(R.integer.records);

				for (Task task : tasks) {
					// Choosing the empty entry clears the ref and recomputes totals with no
					// configuration; saveTasks recomputes again from dao when the ref differs from
					// the original.
					task.setTaxConfigRef(taxConfig.getId() != null ? RecordsUtils.createRecordRef(taxConfig) : null);

					/* Lorsqu'on change de TaxConfig, on met à jour le total de la taskItemList */
					if (task.getTaskItemList() != null) {
						task.getTaskItemList().recomputeTotals(dao, taxConfig.getId() != null ? taxConfig : null);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
	}

	private void selectTaxConfig(RecordRef taxConfigRef) {

		final Spinner spinner = (Spinner) findViewById(R.id.taxConfig);
		final ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();

		if (adapter != null) {
			// Starts at 1 to skip the empty entry; the first match wins and returns at once.
			for (int i = 1; i < adapter.getCount(); i++) {
				TaxConfig taxConfig = (TaxConfig) adapter.getItem(i);

				// A null ref matches the default configuration; otherwise a positive id must equal
				// the entry's id, or the labels must match ignoring case, so ref id 12 labelled
				// "QC" also matches an entry labelled "qc".
				if ((taxConfigRef == null && taxConfig.isDefaultConfig()) || (taxConfigRef != null
						&& ((taxConfigRef.getId() > 0 && taxConfig.getId().equals(taxConfigRef.getId()))
						|| taxConfig.getLabel().equalsIgnoreCase(taxConfigRef.getLabel())))) {
					spinner.setSelection(i);
					return;
				}
			}
			// No match resets the spinner to the empty entry; without an adapter nothing changes.
			spinner.setSelection(0);
		}
	}

	private void selectProductPriceList(RecordRef productPriceListRef, Task task) {
		// Selects only when dao has the price list; a missing one leaves task and spinner as they
		// are.
		final ProductPriceList ppl = (ProductPriceList) dao.get(productPriceListRef);
		if (ppl != null) {
			selectProductPriceList(ppl, task);
		}
	}

	private void selectProductPriceList(final ProductPriceList productPriceList, Task task) {
		if (productPriceList != null) {
			task.setProductPriceListRef(RecordsUtils.createRecordRef(productPriceList));
			final Spinner spinner = (Spinner) findViewById(R.id.productPriceList);
			// The task always gets the ref, but the spinner changes only while it is not gone.
			if (spinner.getVisibility() != View.GONE) {
				final ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
				boolean found = false;
				for (int i = 1; i < adapter.getCount(); i++) {
					ProductPriceList ppl = (ProductPriceList) adapter.getItem(i);
					if (ppl.getId().equals(productPriceList.getId())) {
						spinner.setSelection(i);
						found = true;
						break;
					}
				}
				// A price list missing from the adapter is appended and selected, so later calls
				// with the same id find it at that position.
				if (!found) {
					adapter.add(productPriceList);
					// select the entry just added (last position)
					spinner.setSelection(adapter.getCount() - 1);
				}
			}
		}
	}

	/**
	 * Indique si un champ est mandatory pour une transition de workflow vers le step toStep
	 */
	private boolean isMandatoryForProgress(PropertyConfigurations propConfs, final String propName) {

		//par défaut le champ n'est pas mandatory
		boolean result = false;
		boolean mandatory = false;
		// True only when the property has a configuration whose mandatory logic ids contain
		// toStep's logic id; a missing configuration, id list or match gives false.
		PropertyConfiguration propConf = RecordsUtils.getPropertyConfiguration(propConfs, propName);

		if (propConf != null) {
			if (propConf.getMandatoryInLogicIds() != null) {
				List<Integer> logicIdsMandatory = propConf.getMandatoryInLogicIds().getValue();
				if ((logicIdsMandatory != null) && (logicIdsMandatory.contains(toStep.getLogicId()))) {
					mandatory = true;
				} else {
					mandatory = false;
				}
			}
			result = mandatory;
		}

		return result;
	}

	/**
	 * Single-record accessors of the base class have no meaning here, since the screen changes
	 * tasks and items together; any call throws IllegalArgumentException.
	 */
	@Override
	protected Record getRecord() {
		throw new IllegalArgumentException("Ne doit pas être appelé de cette fenêtre parce qu'on touche à la fois à la task et aux items");
	}

	/**
	 * Likewise, no single task exists here, so any call throws IllegalArgumentException.
	 */
	@Override
	public Task getTask() {
		throw new IllegalArgumentException("Ne doit pas être appelé de cette fenêtre!");
	}

}
