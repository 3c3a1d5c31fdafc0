/*
 * Lets the user fill in, for a batch of tasks moving to one workflow step, the task and task-item
 * fields that step makes mandatory, then stores them locally and queues them for the server.
 * onCreate reads the tasks and target step from the intent, and fillView builds the screen.
 * displayStaticFields shows the client, node, tax and price-list widgets that tasks leave empty.
 * displayDynamicProperties and displayItemsDynamicProperties create shared ProgressionFields, each
 * tagged with the records it edits. Those view tags (records, prop_def, prop_group, labels, label)
 * are the state that validate, updateFieldsInTasks, the search result handler and instance saving
 * read back. saveTasks validates, copies widget values into the records and queues the commands.
 */
package cc.diffusion.progression.android.activity.batch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.BaseRecordPropActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.component.StaticField;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordsFieldsCommand;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskItemsUtils;
import cc.diffusion.progression.android.utils.Utils;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * Activité permettant de modifier en lot les champs nécessaires pour passer d'une étape à l'autre dans
 * le workflow.
 */
public class BatchMandatoryFieldsActivity extends BaseRecordPropActivity implements DirtyAware {
	/**
	 * Item id of the save entry added in onCreateOptionsMenu; onOptionsItemSelected compares the
	 * selected item against it.
	 */
	private static final int MENU_SAVE = 0;

	/**
	 * Inflated group views for task fields, keyed by property group id. Each value map holds the
	 * view under the key "view", so a group whose fields are not next to each other in sort order
	 * reuses the view already made for it.
	 */
	private Map<Long, Map> txPropGroupsView;
	/**
	 * Same cache for item fields. populateView replaces it with a new map on every call, so a view
	 * is reused only within one call.
	 */
	private Map<Long, Map> itemPropGroupsView;

	/**
	 * Set when any static or dynamic task field needs input. fillView hides propGroupView while it
	 * stays false, so it must be set before that check.
	 */
	private boolean showTaskView;
	/**
	 * DirtyAware state. When true, a back press asks whether to save first. It is saved and
	 * restored with the instance state.
	 */
	private boolean dirty;
	/**
	 * Read from the intent. When true, items are taken only from tasks whose type confirms
	 * quantities and are grouped by task code, and hasMandatoryJustification can make a property
	 * required with no configuration.
	 */
	private boolean checkMandatoryJustifications;

	/**
	 * Fields keyed by "task-" plus property name for tasks, and by TaskItemsUtils.getItemKey for
	 * items. One field can edit the same property on several records, which are listed in its
	 * records tag. onActivityResult looks fields up by the target entity name plus "-" plus the
	 * property name.
	 */
	private HashMap<String, ProgressionField> dynamicFields; //dynamic fields
	/**
	 * Sorted by type id in onCreate. Widget tags hold these same Task objects, so edits made
	 * through a tag change the tasks that saveTasks sends.
	 */
	private ArrayList<Task> tasks;
	/**
	 * Target step. Its logic id is matched against each property configuration's mandatory-in
	 * logic ids to decide what must be filled.
	 */
	private WorkflowStep toStep;
	/**
	 * Records a search button was pressed for. The button sets it just before opening the entity
	 * search, and onActivityResult applies the selection to these records.
	 */
	private ArrayList<Record> targetRecords;

	private ProgressDialog progressDialog;

	/**
	 * Pending field values per record ref. updateFieldsInTasks fills it and saveTasks completes
	 * it. Each entry becomes one record of the batch update request and one local update.
	 */
	private Map<RecordRef, ArrayOfRecordField> mapRecordsFields;
	/**
	 * Task types loaded once per type ref in displayStaticFields. displayDynamicProperties reads
	 * it without loading anything, so it must run afterwards.
	 */
	private Map<RecordRef, TaskType> cacheTypes;
	/**
	 * Item types loaded once per type ref. populateView recreates it before each gathering pass.
	 */
	private Map<RecordRef, TaskItemType> cacheItemTypes;
	/**
	 * Tax config each task had in the intent, keyed by the task's record ref. saveTasks compares
	 * it with the current ref to decide whether item totals must be recomputed.
	 */
	private Map<RecordRef, RecordRef> originalTaxConfigRefs;

	/**
	 * Name of the property whose widget had focus when the state was saved. onRestoreInstanceState
	 * uses it to give focus back, then clears it.
	 */
	private String focusField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mandatory_fields);

		// These collections must exist before fillView, which fills dynamicFields through the
		// widgets it creates and attaches click handlers that later write into mapRecordsFields.
		dynamicFields = new HashMap<>();
		mapRecordsFields = new HashMap<>();
		dirty = false;

		// The cast expects an ArrayList of Task under "tasks". A missing extra leaves null, and
		// the sort below then throws.
		tasks = (ArrayList<Task>) getIntent().getSerializableExtra("tasks"); //tasks passed from previous activity
		// Sorting by type id keeps tasks of one type together. Every task needs a type ref, or the
		// comparator throws.
		Collections.sort(tasks, new Comparator<Task>() {
			@Override
			public int compare(Task lhs, Task rhs) {
				return Long.compare(lhs.getTypeRef()
						.getId(), rhs.getTypeRef()
						.getId());
			}
		});

		// Built from the intent's tasks before any restored list replaces them, so it holds the
		// tax configs the caller passed even after the activity is recreated.
		originalTaxConfigRefs = new HashMap<RecordRef, RecordRef>(tasks.size());
		for (Task task : tasks) {
			originalTaxConfigRefs.put(RecordsUtils.createRecordRef(task), task.getTaxConfigRef());
		}
		// After recreation, the saved tasks, which carry the user's edits, replace the intent's
		// copy before fillView tags widgets with them.
		if (savedInstanceState != null) {
			tasks = (ArrayList<Task>) savedInstanceState.getSerializable("tasks");
		}

		toStep = (WorkflowStep) getIntent().getSerializableExtra("toStep"); //wf step in which tasks are to be moved
		// Defaults to false when the caller does not pass the flag, which gives the normal item
		// layout.
		checkMandatoryJustifications = getIntent().getBooleanExtra("checkMandatoryJustifications", false);

		fillView();
	}

	@Override
	protected void setupActionButton() {
		FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
        // The single-entry color list tints the button with the plive color.
        button.setBackgroundTintList(new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.plive)}));
        button.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The floating button runs the same validate-and-save path as the menu entry and
                // the back-press dialog.
                saveTasks();
            }
        });
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save entry is added before the base class adds its own items.
		menu.add(0, MENU_SAVE, 0, R.string.save);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the screen top to bottom and stops at the first problem, showing a toast that names
	 * the field. The order is tax config, price list, client, node, then the dynamic fields in
	 * sort order. A spinner counts as empty at position 0, which holds the blank entry that
	 * fillTaxConfigList and fillProductPriceList insert.
	 */
	private boolean validate() {
		// Checked only while the tax block is visible. A hidden block means no task needed the
		// field or it is not editable here.
		if (findViewById(R.id.taxConfigInfo) != null && findViewById(R.id.taxConfigInfo).getVisibility() == View.VISIBLE
				&& ((Spinner) findViewById(R.id.taxConfig)).getSelectedItemPosition() == 0) {
			Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.taxes)), Toast.LENGTH_SHORT).show();
			return false;
		}

		// The price-list check also needs the price_list module, which is the same rule
		// displayStaticFields used when it showed the block.
		if (dao.isCieHasModule("price_list") && findViewById(R.id.productPriceListInfo) != null && findViewById(R.id.productPriceListInfo).getVisibility() == View.VISIBLE
				&& ((Spinner) findViewById(R.id.productPriceList)).getSelectedItemPosition() == 0) {
			Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.priceList)), Toast.LENGTH_SHORT).show();
			return false;
		}

		// Client and node are judged by the text of their label views, which showAddresses fills
		// from the tasks, rather than by the task refs themselves.
		if (findViewById(R.id.clientInfo) != null && findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE) {
			if (((TextView) findViewById(R.id.txtClientLabel)).getText()
					.length() == 0) {
				Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.client)), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		if (findViewById(R.id.nodeInfo) != null && findViewById(R.id.nodeInfo).getVisibility() == View.VISIBLE) {
			if (((TextView) findViewById(R.id.txtNodeLabel)).getText()
					.length() == 0) {
				Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.node)), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// Sorting gives the order in which the fields were laid out, so the first empty field on
		// screen is the one focused and reported.
		List<ProgressionField> pfs = new ArrayList<>(dynamicFields.values());
		Collections.sort(pfs);

		for (ProgressionField pf : pfs) {
			RecordRef pRef = (RecordRef) pf.getComponent().getTag(R.integer.record_ref);

			// FieldFactory decides emptiness from the widget itself, so a value typed but not yet
			// copied into the records still counts.
			if (FieldFactory.fieldValueIsBlankOrNull(pf.getComponent())) {
				TextView label = (TextView) pf.getComponent().getTag(R.integer.label);
				if (label == null) continue; //field not rendered, cannot be filled here
				pf.getComponent().requestFocus();
				String labelStr = label.getText().toString();
				// The name shown is the text before the first colon. Labels are set as the
				// definition label plus ":", so "Serial:" gives "Serial". A label without a colon
				// gives an empty name.
				labelStr = labelStr.contains(":") ? labelStr.substring(0, labelStr.indexOf(":")) : "";
				Toast.makeText(this, String.format(getString(R.string.fieldMandatory), labelStr), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates, copies widget values into the records, then builds the command list. The batch
	 * field update is queued first, followed by one task-item list update for each task whose tax
	 * config changed. Commands are queued through the DAO, and the activity finishes with result
	 * code 3, passing back toStep and the updated tasks.
	 */
	private void saveTasks() {
		// Nothing is written or queued when validation fails, so the screen stays open with the
		// toast.
		if (!validate()) return;

		// Must run before the loop, which merges the per-record lists it builds after the standard
		// task fields.
		updateFieldsInTasks();

		ArrayList<CommandEntry> cmdEntries = new ArrayList<>();

		//mandatory fields fill
		for (Task task : tasks) {
			RecordRef recordRef = RecordsUtils.createRecordRef(task);
			ArrayOfRecordField fields = mapRecordsFields.get(recordRef);
			// A fresh list is built for every task, even one with no dynamic field. Every task in
			// the batch is therefore sent with its lang, tax config, client, client address, node
			// and node address.
			ArrayOfRecordField newFields = new ArrayOfRecordField();

			newFields.getRecordField()
					.addAll(Arrays.asList(new RecordField[]{new RecordField(RecordFieldType.FIELD, "lang", task.getLang()),
							new RecordField(RecordFieldType.FIELD, "taxConfigRef", task.getTaxConfigRef()),
							new RecordField(RecordFieldType.FIELD, "clientRef", task.getClientRef()),
							new RecordField(RecordFieldType.FIELD, "clientAddress", task.getClientAddress()),
							new RecordField(RecordFieldType.FIELD, "nodeRef", task.getNodeRef()),
							new RecordField(RecordFieldType.FIELD, "nodeAddress", task.getNodeAddress())}));

			// The price list is sent only when the company has the price_list module, which is the
			// same condition used for showing it.
			if (dao.isCieHasModule("price_list")) {
				newFields
						.getRecordField()
						.add(new RecordField(RecordFieldType.FIELD, "productPriceListRef", task.getProductPriceListRef()));
			}

			// Dynamic property values for the same record follow the standard fields in the list.
			if (fields != null) {
				newFields.getRecordField()
						.addAll(fields.getRecordField());
			}
			mapRecordsFields.put(recordRef, newFields);

			//tax update (task items and totals)
			final RecordRef originTaxConfigRef = originalTaxConfigRefs.get(recordRef);
			// Recompute when the tax config moved from one ref to another, or was set where there
			// was none. A change from a ref to null also passes the first test, since a ref does
			// not equal null.
			if (originTaxConfigRef != null && !originTaxConfigRef.equals(task.getTaxConfigRef()) ||
			    originTaxConfigRef == null && task.getTaxConfigRef() != null) {

				// The item list is reloaded from the DAO before its totals are recomputed with the
				// new tax config. It is then saved locally and queued as an update of the whole
				// item list for that task.
				task.setTaskItemList(dao.getTaskItemList(task)); //on récupère la liste des items à jour
				if (task.getTaskItemList() != null) {
					TaxConfig newTaxConfig = (TaxConfig) dao.get(task.getTaxConfigRef());
					task.getTaskItemList().recomputeTotals(dao, newTaxConfig);
					dao.saveTaskItemList(task, task.getTaskItemList());

					cmdEntries.add(new CommandEntry(new UpdateRecordCommand(task.getTaskItemList(), recordRef), task.getUID()));
				}
			}
		}

		List<UpdateRecordsFieldsRequest.RecordFields> requestRecords = new ArrayList<>();
		List<String> ids = new ArrayList<>();

		// Each record with pending values is written to the local database and added to the
		// request. ids collects the UIDs the single command entry is attached to.
		for (Map.Entry<RecordRef, ArrayOfRecordField> entry : mapRecordsFields.entrySet()) {
			final RecordRef recordRef = entry.getKey();

			dao.updateFieldsValue(entry.getKey(), entry.getValue());

			requestRecords.add(new UpdateRecordsFieldsRequest.RecordFields(entry.getKey(), entry.getValue()));
			ids.add(recordRef.getUID());
		}

		UpdateRecordsFieldsCommand cmd = new UpdateRecordsFieldsCommand(requestRecords);
		// Inserted at index 0 so the field update is queued ahead of the item-list updates added
		// in the task loop.
		cmdEntries.add(0, new CommandEntry(cmd, ids));

		// When the service is already bound, the commands are queued and the activity finishes at
		// once. Otherwise a non-cancelable wait dialog is shown while binding.
		if (progressionServiceConnection.getProgressionService() != null) {
			dao.queueCommands(this, progressionServiceConnection, cmdEntries);

			Intent intent = new Intent();
			intent.putExtra("toStep", toStep);
			intent.putExtra("tasks", tasks);
			setResult(3, intent);
			finish();
		} else {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true, false);

			// Once bound, the callback moves to the UI thread to queue the commands and finish.
			// The outer finally posts a second dismiss that ignores any exception, so a dismiss is
			// posted even if posting the first runnable throws.
			progressionServiceConnection.bindToContext(this, new Runnable() {
				@Override
				public void run() {
					try {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									dao.queueCommands(BatchMandatoryFieldsActivity.this,
											progressionServiceConnection,
											cmdEntries);
									Intent intent = new Intent();
									intent.putExtra("toStep", toStep);
									intent.putExtra("tasks", tasks);
									setResult(3, intent);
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
								} catch (Exception ex) {
								}
							}
						});
					}
				}
			}, null);
		}
	}

	/**
	 * For every field and every record it edits, parses the widget value for that record, stores
	 * it in the record and adds it to that record's entry in mapRecordsFields. The search buttons
	 * call it too, so records carry the current values while another screen is open. Before adding
	 * a field, List.remove drops the first entry equal to it, so whether repeated calls replace
	 * earlier values depends on RecordField equality.
	 */
	private void updateFieldsInTasks() {
		for (ProgressionField pf : dynamicFields.values()) {
			List<Record> records = (List<Record>) pf.getComponent()
					.getTag(R.integer.records);

			for (Record record : records) {
				PropertyDefinition propDef = (PropertyDefinition) pf.getComponent()
						.getTag(R.integer.prop_def);

				Serializable value = FieldFactory.parseValue(this, record, pf.getComponent(), true);
				// A null parse result becomes an empty string, so a cleared field is still sent
				// and still written into the record.
				value = value != null ? value : ""; //send at least an empty value

				RecordField field;
				RecordRef recordRef = RecordsUtils.createRecordRef(record);
				// The first value for a record creates its list. saveTasks later prepends the
				// standard task fields to it.
				ArrayOfRecordField fields = mapRecordsFields.get(recordRef);

				if (fields == null) {
					fields = new ArrayOfRecordField();
					mapRecordsFields.put(recordRef, fields);
				}

				// A reference value is stored as two properties: the plain name holds its label,
				// and name.id holds its id. For example, a property "site" picking ref id 12
				// labelled "North" sends site = "North" and site.id = 12.
				if (value instanceof RecordRef) {
					RecordRef recordRefValue = (RecordRef) value;
					field = new RecordField(RecordFieldType.PROPERTY, propDef.getName() + "", recordRefValue.getLabel());
					fields.getRecordField()
							.remove(field);
					fields.getRecordField()
							.add(field);

					field = new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".id", recordRefValue.getId());
					fields.getRecordField()
							.remove(field);
					fields.getRecordField()
							.add(field);
				} else {
					field = new RecordField(RecordFieldType.PROPERTY, propDef.getName(), value);
					fields.getRecordField()
							.remove(field);
					fields.getRecordField()
							.add(field);

					// For a plain value, an existing name.id on the record is sent again
					// unchanged, so the pair travels together in the update.
					if (RecordsUtils.getPropertyValue(record, propDef.getName() + ".id") != null) {
						field = new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".id", RecordsUtils.getPropertyValue(record, propDef.getName() + ".id"));
						fields.getRecordField()
								.remove(field);
						fields.getRecordField()
								.add(field);
					}
				}
				// The record itself is updated as well, so later parses, searches and the final
				// save all see the new value.
				RecordsUtils.updatePropertyValue(record, propDef.getName(), value);
			}
		}
	}

	/**
	 * With no changes the screen closes at once. Otherwise a dialog asks: Yes runs saveTasks,
	 * which closes only if validation passes; No closes without saving; Cancel keeps the screen as
	 * it is.
	 */
	@Override
	public void onBackPressed() {
		if (!isDirty()) {
			finish();
		} else {
			DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							saveTasks();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;

						case DialogInterface.BUTTON_NEUTRAL:
							finish();
							break;
					}
				}
			};

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Not cancelable, so the user must pick one of the three buttons.
			alert.setCancelable(false);
			alert.setMessage(R.string.saveChanges);
			alert.setPositiveButton(R.string.yes, handler);
			alert.setNeutralButton(R.string.no, handler);
			alert.setNegativeButton(R.string.cancel, handler);
			alert.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			saveTasks();
		}
		// The base class still receives every item, including save, after this handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Order matters here. displayStaticFields fills cacheTypes, which displayDynamicProperties
	 * reads, and both may set showTaskView before it is checked. Item fields are built last, so
	 * their indexes continue after the task fields already in dynamicFields.
	 */
	private void fillView() {
		setTitle(getText(R.string.mandatoryFieldsTitle));

		displayStaticFields();
		displayDynamicProperties();

		if (!showTaskView) { //remove task view if we shouldn't show it
			findViewById(R.id.propGroupView).setVisibility(View.GONE);
		} else {
			findViewById(R.id.propGroupView).setVisibility(View.VISIBLE);
		}

		// Stays disabled until showAddresses enables it for a task that has a client.
		findViewById(R.id.deleteClient).setEnabled(false); //can't delete a client.

		displayItemsDynamicProperties();

		addWhiteSpace((ViewGroup) findViewById(R.id.rootView));
	}

	/**
	 * Hides every static widget, then for each task shows the ones its type makes mandatory for
	 * toStep and the task leaves empty, subject to module and permission checks. Each shown widget
	 * collects the tasks needing it in its records tag, so one widget edits all of them. It then
	 * fills the visible spinners and wires client and node search and delete.
	 */
	private void displayStaticFields() {
		cacheTypes = new HashMap<RecordRef, TaskType>();

		for (StaticField sp : StaticField.TX_STATIC_FIELDS.values()) { //hide all static fields
			View view = findViewById(sp.widgetId);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}

		findViewById(R.id.clientInfo).setVisibility(View.GONE); //should be hidden depending on tasks needs
		findViewById(R.id.nodeInfo).setVisibility(View.GONE); //should be hidden depending on tasks needs

		boolean nodeDisplayed = false; //once a task without client is found, the node stays hidden

		for (Task task : tasks) {
			// Each task type is loaded once per type ref and kept for displayDynamicProperties.
			TaskType taskType = cacheTypes.get(task.getTypeRef());
			if (taskType == null) {
				taskType = dao.getTaskType(task.getTypeRef().getId(), true);
				cacheTypes.put(task.getTypeRef(), taskType);
			}

			final PropertyConfigurations propConfigs = RecordsUtils.getPropertyConfigurations(taskType);

			for (StaticField sp : StaticField.TX_STATIC_FIELDS.values()) {
				// Without product billing on the type or without the product module, only tax and
				// price list are skipped for this task. The other static fields still go through
				// the checks below.
				if (!taskType.isProductBilling() || !dao.isCieHasModule("product")) {
					if ("tx.taxConfig".equalsIgnoreCase(sp.propName) || "tx.priceList".equalsIgnoreCase(sp.propName)) { //ces deux champs ne font du sens que dans le cas d'un produit
						continue;
					}
				}

				if ("tx.summary".equalsIgnoreCase(sp.propName) || "tx.description".equalsIgnoreCase(sp.propName)) { //summary et description non éditables jamais.
					continue;
				}

				// Without the matching edit permission, the node or client field is never offered
				// for any task.
				if ("tx.node".equalsIgnoreCase(sp.propName) && !dao.hasPermission(Permission.edit_tx_node)) {
					continue;
				}

				if ("tx.client".equalsIgnoreCase(sp.propName) && !dao.hasPermission(Permission.edit_tx_client)) {
					continue;
				}

				// Tax and price list also hide their whole info block when not permitted or, for
				// the price list, when the module is absent.
				if ("tx.taxConfig".equalsIgnoreCase(sp.propName) && !dao.hasPermission(Permission.edit_tax_config)) {
					findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
					continue;
				}

				if ("tx.priceList".equalsIgnoreCase(sp.propName) && (!dao.hasPermission(Permission.edit_price_list) || !dao
						.isCieHasModule("price_list"))) {
					findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
					continue;
				}

				// A field is needed only when it is mandatory for toStep's logic id and the task's
				// value is null or blank once turned into a string. For example, a null client ref
				// counts as missing, while any non-null ref does not.
				if (isMandatoryForProgress(propConfigs, sp.propName)
						&& (task.getPropertyValue(sp.field) == null || GenericValidator.isBlankOrNull(String.valueOf(task.getPropertyValue(sp.field))))) {
					showTaskView = true;

					// A missing node on a task with no client cannot be picked yet. The client
					// block is shown instead, if permitted, and the node block is hidden and stays
					// hidden for later tasks in the batch.
					if ("tx.node".equals(sp.propName)) {
						if (task.getClientRef() == null) {
							if (!dao.hasPermission(Permission.edit_tx_client)) {
								findViewById(R.id.clientInfo).setVisibility(View.GONE);
							} else {
								findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
							}

							findViewById(R.id.nodeInfo).setVisibility(View.GONE);
							nodeDisplayed = true;
						} else if (!nodeDisplayed) {
							findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
							findViewById(R.id.txtNodeLabel).setVisibility(View.VISIBLE);
						}
					} else if ("tx.client".equals(sp.propName)) {
						findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
					} else {
						findViewById(sp.widgetId).setVisibility(View.VISIBLE);
					}

					// The task is appended to the widget's records tag, which is created on first
					// use. The spinner listeners and the search and delete buttons act on this
					// list.
					@SuppressWarnings("unchecked")
					List<Task> records = (List<Task>) findViewById(sp.widgetId).getTag(R.integer.records);
					if (records == null) {
						records = new ArrayList<Task>();
						findViewById(sp.widgetId).setTag(R.integer.records, records);
					}
					records.add(task);
				}
			}
		}

		// A spinner left hidden means no task needed it, so its info block goes too. Only visible
		// blocks get their spinner filled, and the billing section is hidden when both blocks are.
		if (findViewById(R.id.productPriceList).getVisibility() == View.GONE) {
			findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
		}

		if (findViewById(R.id.taxConfig).getVisibility() == View.GONE) {
			findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
		}

		if (findViewById(R.id.productPriceListInfo).getVisibility() != View.GONE) fillProductPriceList();
		if (findViewById(R.id.taxConfigInfo).getVisibility() != View.GONE) fillTaxConfigList();

		if (findViewById(R.id.taxConfigInfo).getVisibility() == View.GONE && findViewById(R.id.productPriceListInfo).getVisibility() == View.GONE) {
			findViewById(R.id.billingInfo).setVisibility(View.GONE);
		}

		// Client search and delete are wired only when the client block ended up visible.
		if (findViewById(R.id.clientInfo)
				.getVisibility() == View.VISIBLE) {
			ImageButton clientSearch = (ImageButton) findViewById(R.id.searchClient);
			clientSearch.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24)
					.color(Utils.getDefaultColor(this)));
            clientSearch.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View v) {
                    // Widget values are copied into the records first, so they are kept while the
                    // search screen is open.
                    updateFieldsInTasks();
                    // The target records come from the client label's tag, or from the node
                    // field's widget when only nodes were missing. With neither, an error toast is
                    // shown and no search starts.
                    targetRecords = (ArrayList<Record>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);

                    if (targetRecords == null) {
                        final StaticField sp = StaticField.TX_STATIC_FIELDS.get("tx.node");
                        targetRecords = (ArrayList<Record>) findViewById(sp.widgetId).getTag(R.integer.records);
                    }

                    if (targetRecords == null) {
                        Toast.makeText(BatchMandatoryFieldsActivity.this, R.string.problemGeneric, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showEntitySearchActivity("task", null, targetRecords, null, null, "client", null, null, null);
                }
            });

			ImageButton deleteClient = (ImageButton) findViewById(R.id.deleteClient);
			deleteClient.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24)
					.color(Utils.getDefaultColor(this)));
            // Clearing the client also clears the node and both addresses on every task in the
            // client label's list, then empties all four text views.
            deleteClient.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View v) {
                    ArrayList<Task> tasks = (ArrayList<Task>) findViewById(R.id.txtClientLabel).getTag(R.integer.records);

                    for (Task task : tasks) {
                        task.setClientAddress(null);
                        task.setClientRef(null);
                        task.setNodeAddress(null);
                        task.setNodeRef(null);
                    }

                    ((TextView) findViewById(R.id.txtClientLabel)).setText("");
                    ((TextView) findViewById(R.id.txtClientAddress)).setText("");
                    ((TextView) findViewById(R.id.txtNodeLabel)).setText("");
                    ((TextView) findViewById(R.id.txtNodeAddress)).setText("");

                    // On small layouts the whole node block is hidden. Large layouts keep the
                    // block but hide its search and delete buttons.
                    if (!isLargeLayout()) {
                        findViewById(R.id.nodeInfo).setVisibility(View.GONE); //we should hide node search
                    } else {
                        findViewById(R.id.deleteNode).setVisibility(View.INVISIBLE); //we should hide node search
                        findViewById(R.id.searchNode).setVisibility(View.INVISIBLE); //we should hide node search
                    }
                }
            });
		}

		//ajouter search de node
		ImageButton nodeSearch = (ImageButton) findViewById(R.id.searchNode);
		nodeSearch.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24)
				.color(Utils.getDefaultColor(this)));
        // Copies current values, then searches nodes for the tasks in the node label's tag. get(0)
        // expects that list to hold at least one task, which is passed as the reference task.
        nodeSearch.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                updateFieldsInTasks();
                targetRecords = (ArrayList<Record>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
                showEntitySearchActivity("task", (Task) targetRecords.get(0), targetRecords, null, null, "node", null, null, null);
            }
        });
		ImageButton deleteNode = (ImageButton) findViewById(R.id.deleteNode);
		deleteNode.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24)
				.color(Utils.getDefaultColor(this)));
        // Clears the node ref and address on the listed tasks when there are any, and empties the
        // labels either way. onActivityResult also triggers it through performClick after a new
        // client is chosen.
        deleteNode.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                ArrayList<Task> tasks = (ArrayList<Task>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);
                if (tasks != null) {
                    for (Task task : tasks) {
                        task.setNodeAddress(null);
                        task.setNodeRef(null);
                    }
                }

                ((TextView) findViewById(R.id.txtNodeLabel)).setText("");
                ((TextView) findViewById(R.id.txtNodeAddress)).setText("");
            }
        });
	}

	/**
	 * Creates one field per task property that toStep makes mandatory and the task leaves empty,
	 * shared across tasks through the "task-" key, then lays the sorted fields out in group views.
	 * An entity group with a blank value on the task gets an extra text field for the group name.
	 * Each field's labels tag gathers the task type labels it applies to, which appear under the
	 * group title.
	 */
	private void displayDynamicProperties() {
		txPropGroupsView = new HashMap<Long, Map>();

		//iterate through tasks
		for (Task task : tasks) {
			// Relies on cacheTypes having been filled by displayStaticFields for every task type.
			TaskType taskType = cacheTypes.get(task.getTypeRef());
			//iterate through properties
			final PropertyConfigurations propConfigs = RecordsUtils.getPropertyConfigurations(taskType);

			if (propConfigs == null || propConfigs.getPropertyConfigurations() == null || propConfigs.getPropertyConfigurations()
					.getProperty()
					.isEmpty()) {
				//pour etre certain qu'on a des propToShow
				continue;
			}

			if (taskType.getPropertyGroups() != null && !taskType.getPropertyGroups()
					.getRecord()
					.isEmpty()) {
				for (Record rec : taskType.getPropertyGroups()
						.getRecord()) {
					PropertyGroup propGroup = (PropertyGroup) rec;

					//Si on a un groupe entité, mais que le groupe n'est pas gérer : afficher champ select pour associer propriété
					if (StringUtils.isNotEmpty(propGroup.getEntityName()) && GenericValidator.isBlankOrNull((String) RecordsUtils
							.getPropertyValue(task, propGroup.getName()))) {
						PropertyConfiguration config = RecordsUtils.getPropertyConfiguration(propConfigs, propGroup.getName());
						if (config != null) {
							List<Integer> mandatoryInLogicIds = new ArrayList<Integer>();

							if (config.getMandatoryInLogicIds() != null) {
								mandatoryInLogicIds = config.getMandatoryInLogicIds()
										.getValue();
							}

							// A text field for the group name is built only when toStep is in the
							// group's mandatory logic ids. It uses the group's visibility and the
							// generic name label.
							if (mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId())) {
								//show group name field like a text property
								PropertyDefinition def = new PropertyDefinition();
								def.setName(propGroup.getName());
								def.setWidget("text");
								def.setVisibility(propGroup.getVisibility());
								def.setLabel(getString(R.string.name));

								final Object propValue = RecordsUtils.getPropertyValue(task, def.getName());

								// The first task creates the field with its own value and config.
								// Later tasks with the same group name only add themselves to the
								// field's records and add their type label if it is new.
								ProgressionField pf = dynamicFields.get("task-" + def.getName());
								if (pf == null) {
									pf = new ProgressionField(this,
											FieldFactory
													.createField(this, task, def, propValue, null, config, EditMode.PROGRESS));
									// Set from the current map size, so each new field gets the
									// next number in creation order.
									pf.setIndex(dynamicFields.size());
									pf.getComponent()
											.setTag(R.integer.prop_group, propGroup);
									pf.getComponent()
											.setTag(R.integer.labels, new ArrayList<String>());

									showTaskView = true;
								}

								List<String> labels = (List<String>) pf.getComponent()
										.getTag(R.integer.labels);
								if (!labels.contains(taskType.getLabel())) labels.add(taskType.getLabel());

								ArrayList<Task> records = (ArrayList<Task>) pf.getComponent()
										.getTag(R.integer.records);
								if(records == null){
									records = new ArrayList<Task>();
									pf.getComponent().setTag(R.integer.records, records);
								}
								records.add(task);
								dynamicFields.put("task-" + def.getName(), pf);

							}
						}
					}

					if (propGroup.getPropertyDefinitions() == null || propGroup.getPropertyDefinitions()
							.getRecord()
							.isEmpty()) {
						continue;
					}

					for (Record recDef : propGroup.getPropertyDefinitions()
							.getRecord()) {
						PropertyDefinition propDef = (PropertyDefinition) recDef;

						final Object propValue = RecordsUtils.getPropertyValue(task, propDef.getName());
						// A non-empty value on this task skips the property for this task only,
						// while other tasks may still share the field. The cast assumes string
						// values.
						if (StringUtils.isNotEmpty((String) propValue)) { //ne pas afficher le champ property si déjà saisie qq part
							continue;
						}

						PropertyConfiguration config = RecordsUtils.getPropertyConfiguration(propConfigs, propDef.getName());
						if (config == null) {
							continue;
						}

						List<Integer> mandatoryInLogicIds = new ArrayList<Integer>();

						if (config.getMandatoryInLogicIds() != null) {
							mandatoryInLogicIds = config.getMandatoryInLogicIds()
									.getValue();
						}

						// Skipped unless the property is mandatory for toStep and both its group
						// and its definition are read-write.
						if (mandatoryInLogicIds == null || !mandatoryInLogicIds.contains(toStep.getLogicId()) || propGroup == null || !propGroup.getVisibility()
								.equals(Visibility.READ_WRITE) || !propDef.getVisibility()
								.equals(Visibility.READ_WRITE)) {
							continue;
						}

						ProgressionField pf = dynamicFields.get("task-" + propDef.getName());
						if (pf == null) {
							pf = new ProgressionField(this, FieldFactory
									.createField(this, task, propDef, propValue, null, config, EditMode.PROGRESS));
							pf.setIndex(dynamicFields.size());
							pf.getComponent()
									.setTag(R.integer.prop_group, propGroup);
							pf.getComponent()
									.setTag(R.integer.labels, new ArrayList<String>());
							showTaskView = true;
						}

						List<String> labels = (List<String>) pf.getComponent()
								.getTag(R.integer.labels);
						if (!labels.contains(taskType.getLabel())) labels.add(taskType.getLabel());

						ArrayList<Task> records = (ArrayList<Task>) pf.getComponent()
								.getTag(R.integer.records);
						if(records == null){
							records = new ArrayList<Task>();
							pf.getComponent().setTag(R.integer.records, records);
						}
						records.add(task);

						dynamicFields.put("task-" + propDef.getName(), pf);
					}
				}
			}
		}

		// Layout pass. The sorted fields are walked, and each change of group name starts a group
		// view, reused from txPropGroupsView when that group id was seen before. The previous
		// group view is attached when it received at least one row and has no parent yet.
		ViewGroup propGroupView = (ViewGroup) findViewById(R.id.propGroupView);
		ViewGroup groupView = null;
		ViewGroup propertiesView = null;

		List<ProgressionField> pfs = new ArrayList<>(dynamicFields.values());
		Collections.sort(pfs);

		String currentPropGroupName = "";
		int count = 0;
		for (final ProgressionField pf : pfs) {
			PropertyDefinition def = (PropertyDefinition) pf.getComponent()
					.getTag(R.integer.prop_def);
			final PropertyGroup propGroup = (PropertyGroup) pf.getComponent()
					.getTag(R.integer.prop_group);
			// Fields of groups that are not read-write are never laid out, though their group name
			// still becomes the current one.
			if (propGroup.getVisibility().equals(Visibility.READ_WRITE)) {
				if (!propGroup.getName()
						.equals(currentPropGroupName)) {
					// When count is above zero, a group view was made for the previous run, so
					// groupView is not null here.
					if (count > 0 && propGroupView != null && groupView.getParent() == null) {
						propGroupView.addView(groupView);
					}

					List<String> labels = (List<String>) pf.getComponent()
							.getTag(R.integer.labels);

					if (!txPropGroupsView.containsKey(propGroup.getId())) {
						groupView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
						groupView.setPadding(20, 0, 20, 20);

						Map map = new HashMap();
						map.put("view", groupView);
						txPropGroupsView.put(propGroup.getId(), map);
					} else {
						groupView = (ViewGroup) txPropGroupsView.get(propGroup.getId())
								.get("view");
					}

					// For an entity group, the left button is hidden and the right one becomes a
					// search. It passes the group's property names that are not hidden, and uses
					// the records of the field that started this group run.
					if (StringUtils.isNotEmpty(propGroup.getEntityName())) {
						PropertyGroupEdit propertyGroupEdit = ((PropertyGroupEdit) groupView);

						propertyGroupEdit.getLeftButton()
								.setVisibility(View.GONE);

						final ImageButton rightButton = propertyGroupEdit.getRightButton();
						rightButton.setVisibility(View.VISIBLE);
						rightButton.setImageDrawable(propertyGroupEdit.getIcon(ButtonAction.search));
						rightButton.setBackground(null);

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

						final ArrayList<String> props = new ArrayList<String>();

						for (Record recDef : propGroup.getPropertyDefinitions()
								.getRecord()) {
							PropertyDefinition propDef = (PropertyDefinition) recDef;

							if (propDef.getVisibility()
									.equals(Visibility.NONE)) {
								continue;
							}
							props.add(propDef.getName());
						}

						rightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								targetRecords = (ArrayList<Record>) pf.getComponent()
										.getTag(R.integer.records);

								showEntitySearchActivity("task", null, targetRecords, props, propGroup.getName(), propGroup.getEntityName(),
										propGroup.getEntityPropGroupName(), propGroup.getEntityTypeId(), null);
							}
						});
					}

					//set labels list
					TextView propGroupLabel = (TextView) groupView.findViewById(R.id.txtPropGroupLabel);
					propGroupLabel.setPadding(10, 0, 0, 0);
					// The title is the group label, a newline, then the task type labels joined by
					// commas, for example "Contact\nInstallation, Repair".
					if (labels != null) {
						StringBuilder labelStr = new StringBuilder();
						labelStr.append(propGroup.getLabel());
						labelStr.append('\n');
						boolean first = true;
						for (String label : labels) {
							if (!first) labelStr.append(", ");
							labelStr.append(label);
							first = false;
						}

						propGroupLabel.setText(labelStr.toString());
					}

					propertiesView = (ViewGroup) groupView.findViewById(R.id.properties);

					TableLayout table = (TableLayout) propertiesView;
					table.setColumnShrinkable(1, true);
					table.setColumnStretchable(1, true);

					// count restarts for each group run. Only read-write definitions add a row,
					// and only a run with rows attaches its view.
					count = 0;
				}

				if (def.getVisibility().equals(Visibility.READ_WRITE)) { //should be editable
					ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);

					TextView label = (TextView) layout.findViewById(R.id.txtPropLabel);
					label.setText(def.getLabel() + ":");
					pf.getComponent()
							.setTag(R.integer.label, label); //used to name the field when it is mandatory and empty

					// The field widget goes into the inflated row after its label, and the row
					// into the group's properties table.
					layout.addView(pf.getComponent());
					propertiesView.addView(layout);
					count++;
				}
			}
			currentPropGroupName = propGroup.getName();
		}

		// After the loop, the last group view is attached if it has child views. Otherwise the
		// whole task area is hidden.
		if (propGroupView != null) {
			if (groupView != null && groupView.getChildCount() > 0) {
				if (groupView.getParent() == null) propGroupView.addView(groupView);
			} else {
				propGroupView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles results from the entity search started with request code 5, and a cancelled search
	 * changes nothing. A result with propDefName updates one field. Otherwise a task search
	 * applies the picked client or node to every target record, copies client defaults and syncs
	 * the spinners. Group results then write the returned values into records and fields, while
	 * client and node results redraw the address blocks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 5) {
			if (resultCode == RESULT_CANCELED) return;

			final Record record = (Record) intent.getSerializableExtra("selectedRecord");
			String propGroupName = intent.getStringExtra("propGroupName");
			String entityName = intent.getStringExtra("entityName"); //le nom de l'entité auquelle on a fais la recherche
			final String targetEntityName = intent.getStringExtra("targetEntityName"); //l'objet en cours d'édition pour qui on fais la recherche (task ou item).
			RecordRef recordRef = (RecordRef) intent.getSerializableExtra("recordRef");
			String propDefName = intent.getStringExtra("propDefName");

			// A single-property pick marks the field keyed by target entity plus "-" plus the
			// property name as dirty and gives it the chosen ref. A missing field is ignored.
			if (propDefName != null) { //on a recu une propriété quelconque
				ProgressionField pf = dynamicFields.get(targetEntityName + "-" + propDefName);

				if (pf != null) {
					pf.setDirty();
					FieldFactory.updateField(pf.getComponent(), recordRef);
				}
			} else {
				if ("task".equalsIgnoreCase(targetEntityName)) { //on fais la recherche à partir d'une tâche qui est en cours d'édition
					for (Record task : targetRecords) {
						// With no group name, the picked client or node sets its ref, its label
						// and its address on each target task.
						if (propGroupName == null) { //si null on met à jour le client et nodes
							if (record instanceof Client) {
								final Client client = (Client) record;
								((Task) task).setClientRef(RecordsUtils.createRecordRef(client));
								((Task) task).getClientRef()
										.setLabel(client.getLabel());
								((Task) task).setClientAddress(client.getAddress());
							} else if (record instanceof Node) {
								final Node node = (Node) record;
								((Task) task).setNodeRef(RecordsUtils.createRecordRef(node));
								((Task) task).getNodeRef()
										.setLabel(node.getLabel());
								((Task) task).setNodeAddress(node.getAddress());
							}
						}

						// Client defaults apply when the company does not use specific fields, or
						// when it does and this is the main client search. Tax config, price list
						// and language are copied only when the client has a value for them.
						if (entityName.equalsIgnoreCase("client")) {
							if ((dao.isCieUseSpecificField() && propGroupName == null) || !dao.isCieUseSpecificField()) {
								Client client = (Client) record;
								if (client.getTaxConfigRef() != null) {
									((Task) task).setTaxConfigRef(client.getTaxConfigRef());
								}
								if (client.getProductPriceListRef() != null) {
									((Task) task).setProductPriceListRef(client.getProductPriceListRef());
								}
								if (client.getLang() != null) {
									((Task) task).setLang(client.getLang());
								}

								// A price list that is not stored locally prompts a load. Yes
								// loads it through the service, binding first if needed, and
								// selects it on success. A cancelled load, like No, clears the
								// task's list and resets the spinner to the blank entry. A failed
								// load that was not cancelled leaves the ref as it is.
								if (((Task) task).getProductPriceListRef() != null) {
									if (dao.get(((Task) task).getProductPriceListRef()) == null) {
										DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {

												switch (which) {
													case DialogInterface.BUTTON_POSITIVE:
														final Runnable loadPriceList = new Runnable() {
															@Override
															public void run() {
														progressionServiceConnection.getProgressionService()
																.loadProductPriceList(((Task) task).getProductPriceListRef(),
																		AsyncJob.create(BatchMandatoryFieldsActivity.this, true, new AsyncJobCallback() {
																			@Override
																			public void execute(AsyncJob job, boolean success) {
																				if (success) {
																					selectProductPriceList(((Task) task)
																							.getProductPriceListRef(), ((Task) task));
																				} else {
																					if (job.isCancel()) {
																						((Task) task).setProductPriceListRef(null);
																						((Spinner) findViewById(R.id.productPriceList)).setSelection(0); //"aucune liste de prix"
																					}
																				}
																			}
																		}));
															}
														};
														if (progressionServiceConnection.getProgressionService() != null) {
															loadPriceList.run();
														} else {
															progressionServiceConnection.bindToContext(BatchMandatoryFieldsActivity.this, new Runnable() {
																@Override
																public void run() {
																	runOnUiThread(loadPriceList);
																}
															}, null);
														}
														break;
													case DialogInterface.BUTTON_NEGATIVE:
														((Task) task).setProductPriceListRef(null);
														((Spinner) findViewById(R.id.productPriceList)).setSelection(0); //"aucune liste de prix"
														break;
												}
											}
										};
										AlertDialog.Builder alert = new AlertDialog.Builder(this);
										alert.setCancelable(false);
										alert.setMessage(R.string.missingProductPriceList);
										alert.setPositiveButton(R.string.yes, handler);
										alert.setNegativeButton(R.string.no, handler);
										alert.show();
									} else {
										selectProductPriceList(((Task) task).getProductPriceListRef(), ((Task) task));
									}
								}
							}
						}

						// The tax spinner follows each task's tax config in turn, so with several
						// targets the last task holding a config decides the selection.
						if (((Task) task).getTaxConfigRef() != null) {
							selectTaxConfig(((Task) task).getTaxConfigRef());
						}
					}
				}
			}

			// For a group pick, the returned map holds the group's .id and .uid plus property
			// values. They are written to every target record and to any field keyed by target
			// entity plus "-" plus the property name. No map means nothing is written.
			if (propGroupName != null) {
				Map<String, String> propValues = (HashMap<String, String>) intent.getSerializableExtra("props");
				if (propValues == null) return;

				for (Record task : targetRecords) {
					// .id and .uid are always written, as null when the map lacks them.
					RecordsUtils.updatePropertyValue(task, propGroupName + ".id", propValues.get(propGroupName + ".id"));
					RecordsUtils.updatePropertyValue(task, propGroupName + ".uid", propValues.get(propGroupName + ".uid"));

					for (Map.Entry<String, String> pv : propValues.entrySet()) {
						final String propName = pv.getKey();

						ProgressionField pf = dynamicFields.get(targetEntityName + "-" + propName);

						if (pf != null) {
							FieldFactory.updateField(pf.getComponent(), pv.getValue());
						}
						RecordsUtils.updatePropertyValue(task, propName, propValues.get(propName));
					}
				}
			} else {
				// For client or node picks, the address blocks are redrawn. A new client also runs
				// the delete-node button, so the batch loses the node it had.
				showAddresses();

				if (entityName.equalsIgnoreCase("client")) {
					//on reset le node dans le lot
					findViewById(R.id.deleteNode).performClick();
				}
			}
		}
	}

	/**
	 * Redraws the client and node blocks from the first task in each label's records tag. Both
	 * blocks are hidden first and stay hidden when the company does not use specific fields or
	 * when neither list has tasks. The node block appears only when that task already has a
	 * client; otherwise the client block is shown if permitted.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void showAddresses() {
		findViewById(R.id.clientInfo).setVisibility(View.GONE);
		findViewById(R.id.nodeInfo).setVisibility(View.GONE);
		if (!dao.isCieUseSpecificField()) return;

		ArrayList<Task> clients = ((ArrayList<Task>) findViewById(R.id.txtClientLabel).getTag(R.integer.records));
		ArrayList<Task> nodes = (ArrayList<Task>) findViewById(R.id.txtNodeLabel).getTag(R.integer.records);

		if ((clients == null || clients.isEmpty()) && (nodes == null || nodes.isEmpty())) {
			return;
		}

		TextView clientText = (TextView) findViewById(R.id.txtClientLabel);

		if (clients != null && !clients.isEmpty()) {
			findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
			clientText.setVisibility(View.VISIBLE);

			final Task client = clients.get(0);
			if (client.getClientRef() != null && client.getClientRef()
					.getLabel() != null) {
				clientText.setText(client.getClientRef()
						.getLabel());
				TextView clientAddressText = (TextView) findViewById(R.id.txtClientAddress);
				if (client.getClientAddress() != null) {
					clientAddressText.setText(client.getClientAddress()
							.toString());
				}
			}
			// Client delete is enabled only when the first listed task has a client.
			findViewById(R.id.deleteClient).setEnabled(client.getClientRef() != null);
		}

		TextView nodeText = (TextView) findViewById(R.id.txtNodeLabel);

		if (nodes != null && !nodes.isEmpty()) {
			final Task task = nodes.get(0);
			if (task.getClientRef() == null) {
				if (!dao.hasPermission(Permission.edit_tx_client)) {
					findViewById(R.id.clientInfo).setVisibility(View.GONE);
				} else {
					findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
				}
			} else {
				findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
				if (isLargeLayout()) {
					findViewById(R.id.searchNode).setVisibility(View.VISIBLE);
				}
				// Node delete is enabled only when the first listed task has a node.
				findViewById(R.id.deleteNode).setEnabled(task.getNodeRef() != null);
				if (task.getNodeRef() != null && task.getNodeRef()
						.getLabel() != null) {
					nodeText.setText(task.getNodeRef()
							.getLabel());
					TextView nodeAddressText = (TextView) findViewById(R.id.txtNodeAddress);
					if (task.getNodeAddress() != null) {
						nodeAddressText.setText(task.getNodeAddress()
								.toString());
					}
				}
			}
		}
	}

	/**
	 * Collects the items that have an item type from every task that has items. In normal mode
	 * they all go into one populateView call on itemPropGroupView. In justification mode only
	 * tasks whose type confirms quantities count. Their items are grouped by task code, and each
	 * item is laid out alone inside a per-code group that is added only when it got rows.
	 */
	private void displayItemsDynamicProperties() {
		List<TaskItem> taskItems = new ArrayList<>();
		Map<String, List<TaskItem>> mapTaskCodesAndTaskItems = new HashMap<>();

		ViewGroup propGroupView = (ViewGroup) findViewById(R.id.itemPropGroupView);

		for (Task task : tasks) {
			if (TaskItemsUtils.isTaskItemListEmpty(task)) {
				continue;
			}

			if (!checkMandatoryJustifications) {
				for (Record taskItem : task.getTaskItemList()
						.getTaskItems()
						.getRecord()) {
					TaskItem item = (TaskItem) taskItem;
					if (item.getTaskItemTypeRef() != null) {
						taskItems.add(item);
					}
				}
			} else {
				TaskType taskType = dao.getTaskType(task.getTypeRef()
						.getId());

				//skip the task if it's not a quantity confirm
				if (!taskType.getQuantityConfirm()) continue;

				for (Record taskItem : task.getTaskItemList()
						.getTaskItems()
						.getRecord()) {
					TaskItem item = (TaskItem) taskItem;
					if (item.getTaskItemTypeRef() != null) {
						taskItems.add(item);

						// Tasks with the same code share one group. Groups are added in HashMap
						// iteration order, which does not follow task order.
						if (mapTaskCodesAndTaskItems.get(task.getCode()) == null) {
							mapTaskCodesAndTaskItems.put(task.getCode(), new ArrayList<TaskItem>());
						}
						List<TaskItem> items = mapTaskCodesAndTaskItems.get(task.getCode());
						items.add(item);
					}
				}
			}
		}

		if (!checkMandatoryJustifications) {
			populateView(taskItems, propGroupView);
		} else {
			ViewGroup propertiesView;
			for (Map.Entry<String, List<TaskItem>> itemList : mapTaskCodesAndTaskItems.entrySet()) {
				ViewGroup propGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
				propGroup.setPadding(10, 0, 10, 20);

				propertiesView = (ViewGroup) propGroup.findViewById(R.id.properties);
				TableLayout table = (TableLayout) propertiesView;
				table.setColumnShrinkable(1, true);
				table.setColumnStretchable(1, true);

				//we add a view for the group item if the group contain mandatory fields
				for (TaskItem taskItem : itemList.getValue()) {
					// One item per call, so every item gets its own fields and its own "Item :"
					// title inside the code group.
					List<TaskItem> items = new ArrayList<>();
					items.add(taskItem);
					populateView(items, propertiesView);
				}

				if (propertiesView.getChildCount() > 0) {
					TextView labelView = (TextView) propGroup.findViewById(R.id.txtPropGroupLabel);
					labelView.setPadding(10, 0, 0, 0);
					labelView.setText(itemList.getKey());

					propGroupView.addView(propGroup);
				}
			}
		}
	}

	/**
	 * Lays item fields out in the given container the same way task fields are laid out. It sorts
	 * items by type, rebuilds both item caches, gathers fields through getTaskItemsPropsToDisplay,
	 * and finally adds them to dynamicFields so validation and saving cover items too. An empty
	 * list hides the container, but the rest still runs.
	 */
	private void populateView(List<TaskItem> list, ViewGroup propGroupView) {
		if (list.isEmpty()) {
			propGroupView.setVisibility(View.GONE);
		}

		// The cast needs an ArrayList, and the caller's list is sorted in place.
		list = sortItemsByItemType((ArrayList<TaskItem>) list);
		Map<String, ProgressionField> itemFields = new HashMap<>();
		// Both maps are recreated on every call, so item types and group views are not shared
		// between calls.
		itemPropGroupsView = new HashMap<>();
		cacheItemTypes = new HashMap<>();

		getTaskItemsPropsToDisplay(list, itemFields);

		ViewGroup groupView = null;
		ViewGroup propertiesView = null;

		List<ProgressionField> pfs = new ArrayList<>(itemFields.values());
		Collections.sort(pfs);

		String currentPropGroupName = "";
		int count = 0;
		for (final ProgressionField pf : pfs) {
			PropertyDefinition def = (PropertyDefinition) pf.getComponent()
					.getTag(R.integer.prop_def);
			final PropertyGroup propGroup = (PropertyGroup) pf.getComponent()
					.getTag(R.integer.prop_group);
			if (propGroup.getVisibility().equals(Visibility.READ_WRITE)) {
				if (!propGroup.getName()
						.equals(currentPropGroupName)) {
					if (count > 0 && propGroupView != null && groupView.getParent() == null) {
						propGroupView.addView(groupView);
					}

					List<String> labels = (List<String>) pf.getComponent()
							.getTag(R.integer.labels);

					if (!itemPropGroupsView.containsKey(propGroup.getId())) {
						groupView = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_group_edit, null);
						groupView.setPadding(10, 0, 10, 20);

						Map map = new HashMap();
						map.put("view", groupView);
						itemPropGroupsView.put(propGroup.getId(), map);
					} else {
						groupView = (ViewGroup) itemPropGroupsView.get(propGroup.getId())
								.get("view");
					}

					if (StringUtils.isNotEmpty(propGroup.getEntityName())) {
						PropertyGroupEdit propertyGroupEdit = ((PropertyGroupEdit) groupView);

						propertyGroupEdit.getLeftButton()
								.setVisibility(View.GONE);

						final ImageButton rightButton = propertyGroupEdit.getRightButton();
						rightButton.setImageDrawable(propertyGroupEdit.getIcon(ButtonAction.search));

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

						final ArrayList<String> props = new ArrayList<String>();

						for (Record recDef : propGroup.getPropertyDefinitions()
								.getRecord()) {
							PropertyDefinition propDef = (PropertyDefinition) recDef;

							if (propDef.getVisibility()
									.equals(Visibility.NONE)) {
								continue;
							}
							props.add(propDef.getName());
						}

						rightButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								targetRecords = (ArrayList<Record>) pf.getComponent()
										.getTag(R.integer.records);

								showEntitySearchActivity("item", null, targetRecords, props, propGroup.getName(), propGroup.getEntityName(),
										propGroup.getEntityPropGroupName(), propGroup.getEntityTypeId(), null);
							}
						});
					}

					// This padding replaces the padding set when the view was inflated.
					groupView.setPadding(20, 0, 20, 20);

					//set labels list
					TextView propGroupLabel = (TextView) groupView.findViewById(R.id.txtPropGroupLabel);
					propGroupLabel.setPadding(10, 0, 0, 0);
					if (checkMandatoryJustifications) {
						// In justification mode the title names the first item, and each call in
						// that mode receives exactly one item.
						propGroupLabel.setText("Item : " + list.get(0)
								.getLabel());
					} else {
						if (labels != null) {
							// Otherwise the title is the group label, a newline, and the item type
							// labels joined by commas.
							propGroupLabel.setText(propGroup.getLabel() + "\n" + StringUtils.join(labels.iterator(), ", "));
						}
					}

					propertiesView = (ViewGroup) groupView.findViewById(R.id.properties);

					TableLayout table = (TableLayout) propertiesView;
					table.setColumnShrinkable(1, true);
					table.setColumnStretchable(1, true);

					count = 0;
				}

				if (def.getVisibility().equals(Visibility.READ_WRITE)) { //should be editable
					ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.prop_edit, null);

					TextView label = (TextView) layout.findViewById(R.id.txtPropLabel);
					label.setText(def.getLabel() + ":");
					pf.getComponent()
							.setTag(R.integer.label, label); //used to name the field when it is mandatory and empty

					layout.addView(pf.getComponent());
					if (propertiesView != null) {
						propertiesView.addView(layout);
					}
					count++;
				}
			}
			currentPropGroupName = propGroup.getName();
		}

		// Item fields join the task fields only now, after their indexes were taken from
		// dynamicFields.size() plus the local count, so numbering continues across calls.
		dynamicFields.putAll(itemFields);

		if (propGroupView != null) {
			if (groupView != null && groupView.getChildCount() > 0) {
				if (groupView.getParent() == null) propGroupView.addView(groupView);
			} else {
				// In justification mode the container is a code group's properties table, and the
				// caller decides from its child count whether to add that group.
				if (!checkMandatoryJustifications) {
					propGroupView.setVisibility(View.GONE);
				}
			}
		}
	}

    /**
     * Récupère les propriétés à afficher pour une liste d'items {@code items} dans {@code properties}
     */
    private void getTaskItemsPropsToDisplay(List<TaskItem> items, Map<String, ProgressionField> properties) {
        // Applies the task rules per item: a property gets a field when toStep makes it mandatory,
        // the item leaves it empty, and both group and definition are read-write. In justification
        // mode, a details.reason that needs justification qualifies without any config, and item
        // types without configs are still examined.
        for (TaskItem taskItem : items) {
            TaskItemType taskItemType = cacheItemTypes.get(taskItem.getTaskItemTypeRef());
            if (taskItemType == null) {
                taskItemType = (TaskItemType) dao.get(taskItem.getTaskItemTypeRef());
                cacheItemTypes.put(taskItem.getTaskItemTypeRef(), taskItemType);
            }

            // Item types without property groups contribute no fields.
            if (taskItemType.getPropertyGroups() == null || taskItemType.getPropertyGroups()
                    .getRecord()
                    .isEmpty()) {
                continue;
            }

            final PropertyConfigurations propConfigs = RecordsUtils.getPropertyConfigurations(taskItemType);

            // Outside justification mode, an item type without property configs is skipped. In
            // that mode it goes on, since hasMandatoryJustification can require a property that
            // has no config.
            if (!checkMandatoryJustifications && (propConfigs == null || propConfigs.getPropertyConfigurations() == null || propConfigs
                    .getPropertyConfigurations()
                    .getProperty()
                    .isEmpty())) {
                //pour s'assurer qu'on a des propToShow
                continue;
            }

            for (Record rec : taskItemType.getPropertyGroups()
                    .getRecord()) {
                PropertyGroup propGroup = (PropertyGroup) rec;

                //Si on a un groupe entité, mais que le groupe n'est pas gérer : afficher champ select pour associer propriété
                if (StringUtils.isNotEmpty(propGroup.getEntityName())) {
                    PropertyConfiguration config = RecordsUtils.getPropertyConfiguration(propConfigs, propGroup.getName());
                    if (config != null) {
                        List<Integer> mandatoryInLogicIds = new ArrayList<Integer>();

                        if (config.getMandatoryInLogicIds() != null) {
                            mandatoryInLogicIds = config.getMandatoryInLogicIds()
                                    .getValue();
                        }

                        if (mandatoryInLogicIds != null && mandatoryInLogicIds.contains(toStep.getLogicId())) {
                            //show group name field like a text property
                            PropertyDefinition def = new PropertyDefinition();
                            def.setName(propGroup.getName());
                            def.setWidget("text");
                            def.setVisibility(propGroup.getVisibility());
                            def.setLabel(getString(R.string.name));

                            final String propValue = (String) RecordsUtils.getPropertyValue(taskItem, def.getName());
                            if (StringUtils.isNotBlank(propValue)) {
                                //ne pas afficher le champ property si déjà saisie qq part
                                continue;
                            }

                            // Keys come from TaskItemsUtils.getItemKey, which also takes the
                            // justification flag, so whether items share a field depends on that
                            // key.
                            ProgressionField pf = properties.get(TaskItemsUtils.getItemKey(taskItem, def, checkMandatoryJustifications));
                            if (pf == null) {
                                pf = new ProgressionField(this,
                                        FieldFactory
                                                .createField(this, taskItem, def, propValue, null, config, EditMode.PROGRESS));
                                // Numbered after all task fields and the item fields already
                                // gathered in this pass.
                                pf.setIndex(dynamicFields.size() + properties.size());
                                pf.getComponent()
                                        .setTag(R.integer.prop_group, propGroup);
                                pf.getComponent()
                                        .setTag(R.integer.labels, new ArrayList<String>());
                            }

                            List<String> labels = (List<String>) pf.getComponent()
                                    .getTag(R.integer.labels);
                            if (!labels.contains(taskItemType.getLabel())) {
                                labels.add(taskItemType.getLabel());
                            }

                            ArrayList<TaskItem> records = (ArrayList<TaskItem>) pf.getComponent()
                                    .getTag(R.integer.records);
                            if (records == null) {
                                records = new ArrayList<TaskItem>();
                                pf.getComponent()
                                        .setTag(R.integer.records, records);
                            }
                            records.add(taskItem);
                            properties.put(TaskItemsUtils.getItemKey(taskItem, def, checkMandatoryJustifications), pf);
                        }
                    }
                }

                if (propGroup.getPropertyDefinitions() == null || propGroup.getPropertyDefinitions()
                        .getRecord()
                        .isEmpty()) {
                    continue;
                }

                for (Record recDef : propGroup.getPropertyDefinitions()
                        .getRecord()) {
                    PropertyDefinition propDef = (PropertyDefinition) recDef;

                    final Object propValue = RecordsUtils.getPropertyValue(taskItem, propDef.getName());
                    if (StringUtils.isNotEmpty((String) propValue)) {
                        //ne pas afficher le champ property si déjà saisie qq part
                        continue;
                    }

                    // Worked out before the config lookup, because a needed justification keeps
                    // the property even without a config.
                    boolean hasMandatoryJustification = hasMandatoryJustification(taskItem, taskItemType, propDef);

                    PropertyConfiguration config = RecordsUtils.getPropertyConfiguration(propConfigs, propDef.getName());
                    if (config == null && !hasMandatoryJustification) {
                        //Pour ne pas rendre editable les propriétés des items si non concernés
                        continue;
                    }

                    final String propertyValue = (String) RecordsUtils.getPropertyValue(taskItem, propDef.getName());

                    // Stays null without a config, so in that case only the justification path
                    // passes the next test.
                    List<Integer> mandatoryInLogicIds = null;

                    if (config != null && config.getMandatoryInLogicIds() != null) {
                        mandatoryInLogicIds = config.getMandatoryInLogicIds()
                                .getValue();
                    }

                    if (!hasMandatoryJustification && (mandatoryInLogicIds == null || !mandatoryInLogicIds.contains(toStep.getLogicId()))) {
                        continue;
                    }

                    if (propGroup == null || !propGroup.getVisibility()
                            .equals(Visibility.READ_WRITE) || !propDef.getVisibility()
                            .equals(Visibility.READ_WRITE)) {
                        continue;
                    }

                    // As for tasks, the first item creates the field, and later items with the
                    // same key add themselves to its records and labels.
                    ProgressionField pf = properties.get(TaskItemsUtils.getItemKey(taskItem, propDef, checkMandatoryJustifications));
                    if (pf == null) {
                        pf = new ProgressionField(this, FieldFactory
                                .createField(this, taskItem, propDef, propertyValue, null, config, EditMode.PROGRESS));
                        pf.setIndex(dynamicFields.size() + properties.size());
                        pf.getComponent()
                                .setTag(R.integer.prop_group, propGroup);
                        pf.getComponent()
                                .setTag(R.integer.labels, new ArrayList<String>());
                    }

                    List<String> labels = (List<String>) pf.getComponent()
                            .getTag(R.integer.labels);
                    if (!labels.contains(taskItemType.getLabel())) labels.add(taskItemType.getLabel());

                    ArrayList<TaskItem> records = (ArrayList<TaskItem>) pf.getComponent()
                            .getTag(R.integer.records);
                    if (records == null) {
                        records = new ArrayList<TaskItem>();
                        pf.getComponent()
                                .setTag(R.integer.records, records);
                    }
                    records.add(taskItem);

                    properties.put(TaskItemsUtils.getItemKey(taskItem, propDef, checkMandatoryJustifications), pf);
                }
            }
        }
    }

    /**
     * Sorts in place by item type id and returns the same list. Every item needs a type ref, which
     * displayItemsDynamicProperties ensures by keeping only items that have one.
     */
    private ArrayList<TaskItem> sortItemsByItemType(ArrayList<TaskItem> itemList) {
        Collections.sort(itemList, new Comparator<TaskItem>() {
            @Override
            public int compare(TaskItem lhs, TaskItem rhs) {
                return Long.compare(lhs.getTaskItemTypeRef()
                        .getId(), rhs.getTaskItemTypeRef()
                        .getId());
            }
        });
        return itemList;
    }

    /**
     * True only in justification mode, for the details.reason property of an item whose type is
     * named "colis", when the confirmed quantity differs from the quantity. For example, quantity
     * 5 with 3 confirmed gives true.
     */
    private boolean hasMandatoryJustification(TaskItem taskItem, TaskItemType taskItemType, PropertyDefinition propDef) {
        if (!checkMandatoryJustifications) {
            return false;
        }
        if (!propDef.getName().equals("details.reason")) {
            return false;
        }
        if (!taskItemType.getName().equals("colis")) {
            return false;
        }
        //justification obligatoire si les quantités n'ont pas toutes été confirmées
        if (taskItem.getQuantityConfirmed() != taskItem.getQuantity()) {
            return true;
        }
        return false;
    }

    /**
     * Read by onBackPressed to decide whether to ask about saving.
     */
    @Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Marks the screen as changed, through the same setter as the flag form.
	 */
	@Override
	public void setDirty() {
		setDirty(true);
	}

	@Override
	public void setDirty(boolean isDirty) {
		dirty = isDirty;
	}

	/**
	 * Saves the tasks, the step, the dirty flag, each field's parsed value by property name, and
	 * the name of the focused field, if any. onCreate and onRestoreInstanceState read these back
	 * under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("tasks", tasks);
		outState.putSerializable("toStep", toStep);
		outState.putBoolean("dirty", dirty);

		HashMap<String, String> fieldValues = new HashMap<String, String>();

		for (ProgressionField pf : dynamicFields.values()) {
			PropertyDefinition propDef = (PropertyDefinition) pf.getComponent()
					.getTag(R.integer.prop_def);

			if (propDef != null) {
				// The parsed value is cast to String, so every field with a definition must parse
				// to a string or to null here.
				fieldValues.put(propDef.getName(), (String) FieldFactory.parseValue(pf.getComponent()));
				if (pf.getComponent()
						.isFocused()) {
					focusField = ((PropertyDefinition) pf.getComponent()
							.getTag(R.integer.prop_def)).getName();
				}
			}
		}

		outState.putSerializable("fieldValues", fieldValues);
		outState.putString("focusField", focusField);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate has rebuilt the fields from the saved tasks, so the saved values are
		// pushed into those new widgets. Focus goes back to the first field whose name matches.
		super.onRestoreInstanceState(savedInstanceState);
		tasks = (ArrayList<Task>) savedInstanceState.getSerializable("tasks");
		toStep = (WorkflowStep) savedInstanceState.getSerializable("toStep");
		dirty = savedInstanceState.getBoolean("dirty");
		focusField = savedInstanceState.getString("focusField");

		HashMap<String, String> fieldValues = (HashMap<String, String>) savedInstanceState.getSerializable("fieldValues");

		// Every field must carry a prop_def tag, and fieldValues is expected, since
		// onSaveInstanceState always stores it.
		for (ProgressionField pf : dynamicFields.values()) {
			PropertyDefinition propDef = (PropertyDefinition) pf.getComponent()
					.getTag(R.integer.prop_def);
			String value = fieldValues.get(propDef.getName());
			FieldFactory.updateField(pf.getComponent(), value);

			if (StringUtils.isNotEmpty(focusField) && focusField.equalsIgnoreCase(propDef.getName())) {
				pf.getComponent().requestFocus();
				focusField = null;
			}
		}
	}

    /**
     * Fills the price-list spinner with a blank ProductPriceList at position 0, followed by the
     * DAO's lists. Choosing an entry sets its ref on every task in the spinner's records tag, or
     * null for the blank entry, which has no id.
     */
    private void fillProductPriceList() {
        final Spinner spinner = (Spinner) findViewById(R.id.productPriceList);

        List<ProductPriceList> productPriceLists = dao.getProductPriceListsForSpinner();
        // Position 0 is the entry that validate treats as no selection.
        productPriceLists.add(0, new ProductPriceList());

        ArrayAdapter<ProductPriceList> arrayAdapter = new ArrayAdapter<ProductPriceList>(this,
                android.R.layout.simple_spinner_item,
                productPriceLists);
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ProductPriceList productPriceList = (ProductPriceList) spinner.getSelectedItem();
                // displayStaticFields sets this tag before it calls the fill method, so the list
                // is present when selection events arrive.
                List<Task> tasks = (List<Task>) spinner.getTag(R.integer.records);

                for (Task task : tasks) {
					task.setProductPriceListRef(productPriceList.getId() != null ? RecordsUtils.createRecordRef(productPriceList) : null);
				}
			}

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * When dao.hasModuleAcomba() is true, only configs with an external id and exception = 0 are
     * offered. Selecting one sets it on every listed task and immediately recomputes each loaded
     * item list's totals, passing null for the blank entry.
     */
    private void fillTaxConfigList() {
        final TaxConfigSpinner spinner = (TaxConfigSpinner) findViewById(R.id.taxConfig);

        String constraint = dao.hasModuleAcomba() ? "externalId is not null AND exception = 0" : null;
        final List<TaxConfig> taxConfigs = dao.getTaxConfigs(constraint, null);
        // Position 0 is the blank entry that validate rejects and selectTaxConfig falls back to.
        taxConfigs.add(0, new TaxConfig()); //always add empty first

        //fill the spinner
        ArrayAdapter<TaxConfig> arrayAdapter = new ArrayAdapter<TaxConfig>(this, android.R.layout.simple_spinner_item, taxConfigs);
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TaxConfig taxConfig = (TaxConfig) spinner.getSelectedItem();
                List<Task> tasks = (List<Task>) spinner.getTag(R.integer.records);
				for (Task task : tasks) {
					task.setTaxConfigRef(taxConfig.getId() != null ? RecordsUtils.createRecordRef(taxConfig) : null);
					if (task.getTaskItemList() != null) {
						task.getTaskItemList().recomputeTotals(dao, taxConfig.getId() != null ? taxConfig : null);
					}
				}
			}

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

	/**
	 * Selects the first entry from position 1 that matches. With a null ref the default config
	 * matches; otherwise an equal id matches when the ref id is positive, or the same label
	 * ignoring case, so a ref with id 0 and label "Standard" matches by label. No match selects
	 * the blank entry, and nothing happens before an adapter is set.
	 */
	private void selectTaxConfig(RecordRef taxConfigRef) {
		Spinner spinner = (Spinner) findViewById(R.id.taxConfig);
		ArrayAdapter<TaxConfig> arrayAdapter = (ArrayAdapter<TaxConfig>) spinner.getAdapter();
		if (arrayAdapter == null) {
			return;
		}

		for (int i = 1; i < arrayAdapter.getCount(); i++) { //on commence à 1 car position 0 = aucune config
			TaxConfig tc = arrayAdapter.getItem(i);
			if (taxConfigRef == null && tc.isDefaultConfig() || taxConfigRef != null && (taxConfigRef.getId() > 0 && tc.getId()
					.equals(taxConfigRef.getId()) || tc.getLabel()
					.equalsIgnoreCase(taxConfigRef.getLabel()))) {
				spinner.setSelection(i);
				return;
			}
		}

		spinner.setSelection(0);
	}

	/**
	 * Loads the list by ref and does nothing when it is not stored locally.
	 */
	private void selectProductPriceList(RecordRef productPriceListRef, Task task) {
		ProductPriceList productPriceList = (ProductPriceList) dao.get(productPriceListRef);
		if (productPriceList == null) {
			return;
		}
		selectProductPriceList(productPriceList, task);
	}

	/**
	 * Sets the task's ref even when the spinner is hidden. A visible spinner selects the entry
	 * with the same id, or appends the list and selects it. For example, with entries blank, A and
	 * B, an unseen C is added and selected at position 3.
	 */
	private void selectProductPriceList(ProductPriceList productPriceList, Task task) {
		if (productPriceList == null) {
			return;
		}

		task.setProductPriceListRef(RecordsUtils.createRecordRef(productPriceList));
		Spinner spinner = (Spinner) findViewById(R.id.productPriceList);
		if (spinner.getVisibility() == View.GONE) {
			return;
		}

		ArrayAdapter<ProductPriceList> arrayAdapter = (ArrayAdapter<ProductPriceList>) spinner.getAdapter();
		boolean productFound = false;

		for (int i = 1; i < arrayAdapter.getCount(); i++) { //on commence à 1 car position 0 = aucune liste de prix
			ProductPriceList ppl = arrayAdapter.getItem(i);
			if (ppl.getId()
					.equals(productPriceList.getId())) {
				spinner.setSelection(i);
				productFound = true;
				break;
			}
		}
		if (!productFound) {
			arrayAdapter.add(productPriceList);
			spinner.setSelection(arrayAdapter.getCount() - 1);
		}
	}

	/**
	 * True only when the property has a config whose mandatory logic ids include toStep's logic
	 * id. No config or no ids gives false.
	 */
	private boolean isMandatoryForProgress(PropertyConfigurations configs, String propName) {
		PropertyConfiguration config = RecordsUtils.getPropertyConfiguration(configs, propName);
		boolean mandatory = false;
		if (config == null) {
			return false;
		}

		if (config.getMandatoryInLogicIds() != null) {
			List<Integer> ids = config.getMandatoryInLogicIds()
					.getValue();
			if (ids != null && ids.contains(toStep.getLogicId())) {
				mandatory = true;
			}
		}

		return mandatory;
	}

    /**
     * Always throws, because this screen edits several tasks and their items together and has no
     * single record to return.
     */
    @Override
    protected Record getRecord() {
        throw new IllegalArgumentException("Ne doit pas être appelé de cette fenêtre parce qu'on touche à la fois à la task et aux items");
    }

    /**
     * Always throws for the same reason: no single task is being edited here.
     */
    @Override
	public Task getTask() {
		throw new IllegalArgumentException("Ne doit pas être appelé de cette fenêtre!");
	}
}
