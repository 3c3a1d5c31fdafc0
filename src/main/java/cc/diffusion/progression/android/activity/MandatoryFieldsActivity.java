/*
 * Shows the fields that the property configuration marks mandatory for the logic id of a target
 * workflow step, for a task and for its items, then saves them locally and queues them for the
 * server. onCreate reads the tasks and the step from the intent, and fillView builds the static
 * rows (billing, client, node) and the dynamic property rows, registering each editor in
 * dynamicFields. Entity search screens launched from these rows report back through
 * onActivityResult, which writes the picked client, node or properties onto the records held in
 * targetRecords. saveTask validates the visible rows in order, copies the dirty editors into the
 * task and items through updateFieldsInTask, queues the update and returns result code 3 with the
 * step and tasks.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.component.StaticField;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldsCommand;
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
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Implements DirtyAware so that unsaved edits can be flagged, and isDirty drives the
 * confirm-on-back dialog. getRecord cannot be used here because the screen edits the task and its
 * items together.
 */
public class MandatoryFieldsActivity extends BaseRecordPropActivity implements DirtyAware
{

    /**
     * Item id of the options-menu save entry, matched in onOptionsItemSelected.
     */
    private static final int MENU_SAVE = 0;

    private static final Logger log = Logger.getLogger(MandatoryFieldsActivity.class);

    /**
     * Every editor shown, keyed by FieldFactory.getDynamicFieldKey of its record and property
     * name. Task editors are added first and item editors later. validate, updateFieldsInTask and
     * both instance-state methods iterate this map.
     */
    private HashMap<String, ProgressionField> dynamicFields;

    /**
     * Target workflow step; every mandatory check compares against its logic id, and it is handed
     * back in the result.
     */
    private WorkflowStep toStep;

    /**
     * Tasks from the intent. Only a single-task list sets task in onCreate, while
     * getTaskItemFromRecordRef searches the item lists of all of them.
     */
    private ArrayList<Task> tasks;

    /**
     * Unsaved-edit flag, saved across recreation and read by onBackPressed.
     */
    private boolean dirty;

    /**
     * Property name of the editor that had focus when state was saved; it is cleared once focus
     * has been restored.
     */
    private String focusField;

    private TaskType taskType;

    /**
     * Property configurations of taskType, read by isMandatoryForProgress(String).
     */
    private PropertyConfigurations propConfs;

    /**
     * Tax config the task had when opened or restored. saveTask compares it with the current one
     * to decide whether item totals must be recomputed.
     */
    private RecordRef originalTaxConfigRef;

    /**
     * Wait dialog shown while the service binds. Both the price-list broadcast receiver and
     * saveTask's bound callback dismiss it.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Records that a search result is applied to: the task for task-level searches, or a single
     * item for item-group searches. It is rebuilt before each search is launched.
     */
    private ArrayList<Record> targetRecords;
    /**
     * Intent option. When true, item types without property configurations are still scanned so
     * that quantity justifications can be required.
     */
    private boolean checkMandatoryJustifications = false;

    /**
     * Reads the intent extras, loads the task type, registers the price-list receiver and builds
     * the view. The order matters because fillView reads task, taskType, propConfs, toStep and
     * tasks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mandatory_fields);
        dynamicFields = new HashMap<>();
        dirty = false;
        tasks = (ArrayList<Task>)getIntent().getSerializableExtra("tasks");
        toStep = (WorkflowStep)getIntent().getSerializableExtra("toStep");
        // Checked for null first because unboxing a missing extra to boolean would throw.
        if (getIntent().getSerializableExtra("checkMandatoryJustifications") != null) {
	        checkMandatoryJustifications = (boolean)getIntent().getSerializableExtra("checkMandatoryJustifications");
        }
        
        // With exactly one task, that task becomes the edited one. Its item list is loaded from
        // the store so item editors and totals have data, and the original tax config is captured
        // before any edit.
        if (tasks != null && tasks.size() == 1)
        {
            task = tasks.get(0);
            task.setTaskItemList(dao.getTaskItemList(task));
            originalTaxConfigRef = task.getTaxConfigRef();
        }
        // After recreation, the view is built on the saved task so the tax config spinner edits
        // the same object that onRestoreInstanceState and saveTask use.
        if (savedInstanceState != null && savedInstanceState.getSerializable("task") != null)
        {
            task = (Task)savedInstanceState.getSerializable("task");
        }
        // task must be non-null here; when the intent carries more than one task, this method does
        // not assign it.
        taskType = dao.getTaskType(task.getTypeRef().getId());
        propConfs = RecordsUtils.getPropertyConfigurations(taskType);

        // Receiver for the price-list load broadcast. It closes any wait dialog and selects the
        // loaded list, so a list fetched after the user asked for it lands in the spinner.
        IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_LOAD_PRODUCT_PRICE_LIST");
        filter.addCategory("cc.diffusion.progression.android.CATEGORY_SYNC");
        registerManagedReceiver(new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ProductPriceList productPriceList = (ProductPriceList)intent.getSerializableExtra("productPriceList");
                if (productPriceList != null)
                {
                    selectProductPriceList(productPriceList);
                }
            }
        }, filter);
        fillView();
    }

    /**
     * Floating save button, tinted with plive and showing a white save icon. Tapping it runs the
     * same saveTask path as the menu item.
     */
    @Override
    protected void setupActionButton()
    {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.plive)}
        ));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveTask();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the tax config, price list, client and node in that order, then each dynamic editor
     * in sorted order. The first gap shows a toast and returns false. Static rows are only
     * required while their view is visible, so a row hidden by displayStaticFields or
     * showAddresses is never enforced.
     */
    private boolean validate()
    {
        if (taskType.isProductBilling() && dao.isCieHasModule("product"))
        {
            if (findViewById(R.id.taxConfigInfo) != null && findViewById(R.id.taxConfigInfo).getVisibility() == View.VISIBLE)
            {
                if (task.getTaxConfigRef() == null)
                {
                    Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.taxes)), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // The price list is only checked when the company also has the price_list module;
            // without it the row is hidden anyway.
            if (dao.isCieHasModule("price_list"))
            {
                if (findViewById(R.id.productPriceListInfo) != null && findViewById(R.id.productPriceListInfo).getVisibility() == View.VISIBLE)
                {
                    if (task.getProductPriceListRef() == null)
                    {
                        Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.priceList)), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }
        if (findViewById(R.id.clientInfo) != null && findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE)
        {
            if (task.getClientRef() == null)
            {
                Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.client)), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (findViewById(R.id.nodeInfo) != null && findViewById(R.id.nodeInfo).getVisibility() == View.VISIBLE)
        {
            if (task.getNodeRef() == null)
            {
                Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getString(R.string.node)), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // The editors are copied and sorted so that the first blank editor reported is the first
        // in display order, not in HashMap order.
        List<ProgressionField> fields = new ArrayList<>(dynamicFields.values());
        Collections.sort(fields);
        for (ProgressionField field : fields)
        {           
            RecordRef recordRef = (RecordRef)field.getComponent().getTag(R.integer.record_ref);
            if (FieldFactory.fieldValueIsBlankOrNull(field.getComponent()))
            {
        	String title = "";
            TextView txtPropLabel = (TextView)field.getComponent().getTag(R.integer.label);
            // Focus moves to the blank editor before the toast so that the user lands on it.
            field.getComponent().requestFocus();
            if (txtPropLabel!=null && txtPropLabel.getText()!=null)
            	title = txtPropLabel.getText().toString();

                // Labels are written with a trailing colon in the display methods, and
                // substringBefore drops it, so "Serial:" becomes "Serial". An editor that was
                // never rendered has no label tag and gives an empty title.
                Toast.makeText(this, String.format(getString(R.string.fieldMandatory), StringUtils.substringBefore(title, ":")), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    /**
     * Validates, builds one RecordFields per touched record, writes them locally, then queues the
     * server update and returns result 3 with toStep and tasks. If the progression service is not
     * bound yet, it shows a wait dialog, binds, and repeats the queueing step on the UI thread
     * once binding is done.
     */
    private void saveTask()
    {
        if (!validate())
        {
            return;
        }
        List<UpdateRecordsFieldsRequest.RecordFields> recordsFieldsList = new ArrayList<>();
        // Fills the list with the task's own fields at index 0, followed by one entry per item
        // that has dirty editors. Both branches below rely on index 0 being the task.
        updateFieldsInTask(recordsFieldsList);

        for (UpdateRecordsFieldsRequest.RecordFields recordFields : recordsFieldsList)
        {
            // The local store is updated first so that it matches what the queued commands send.
            dao.updateFieldsValue(recordFields.getRecordRef(), recordFields.getRecordFields());
        }
        if (progressionServiceConnection.getProgressionService() != null)
        {
            // Tax-change test. Original A with current B, original A with current null, and
            // original null with current set all count as changed. Both null, or equal refs, do
            // not.
            if (originalTaxConfigRef != null && !originalTaxConfigRef.equals(task.getTaxConfigRef()) ||
                originalTaxConfigRef == null && task.getTaxConfigRef() != null)
            {
                // Rewrites the task header fields, then re-reads the item list and recomputes its
                // totals with the new tax config, so that stored amounts follow the tax change.
                ArrayOfRecordField taskfields = new ArrayOfRecordField();
                taskfields.getRecordField().addAll(Arrays.asList(
                        new RecordField(RecordFieldType.FIELD, "lang", task.getLang()),
                        new RecordField(RecordFieldType.FIELD, "taxConfigRef", task.getTaxConfigRef()),
                        new RecordField(RecordFieldType.FIELD, "clientRef", task.getClientRef()),
                        new RecordField(RecordFieldType.FIELD, "clientAddress", task.getClientAddress()),
                        new RecordField(RecordFieldType.FIELD, "nodeRef", task.getNodeRef()),
                        new RecordField(RecordFieldType.FIELD, "nodeAddress", task.getNodeAddress())
                ));
                if (dao.isCieHasModule("price_list"))
                {
                    taskfields.getRecordField().add(new RecordField(RecordFieldType.FIELD, "productPriceListRef", task.getProductPriceListRef()));
                }
                dao.updateFieldsValue(RecordsUtils.createRecordRef(task), taskfields);
                TaskItemList tfList = dao.getTaskItemList(task);
                if (tfList != null)
                {
                    tfList.recomputeTotals(dao, (TaxConfig)dao.get(task.getTaxConfigRef()));
                    dao.saveTaskItemList(task, tfList);
                }
                RecordRef ref = RecordsUtils.createRecordRef(task);
                // On this path the task fields go as an UpdateRecordFieldsCommand, and the
                // recomputed item list goes as a separate UpdateRecordCommand, both under the task
                // UID.
                dao.queueCommand(this, progressionServiceConnection,
                    new UpdateRecordFieldsCommand(ref, recordsFieldsList.get(0).getRecordFields()), task.getUID(), true);
                if (tfList != null)
                {
                    dao.queueCommand(this, progressionServiceConnection,
                            new UpdateRecordCommand(tfList, ref), task.getUID(), true);
                }
            }
            else
            {
                // With no tax change, one batched command carries the task entry and every item
                // entry.
                dao.queueCommand(this, progressionServiceConnection,
                        new UpdateRecordsFieldsCommand(recordsFieldsList), task.getUID(), true);
            }
            Intent data = new Intent();
            data.putExtra("toStep", toStep);
            data.putExtra("tasks", tasks);
            // Result code 3 together with toStep and tasks lets the caller continue the step
            // change.
            setResult(3, data);
            finish();
        }
        else
        {
            // Non-cancelable wait dialog. The Runnable below runs after binding completes.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.pleaseWait), true, false);
            progressionServiceConnection.bindToContext(this, new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        // Queueing runs through runOnUiThread because it uses views and the
                        // activity. The steps mirror those of the bound branch above.
                        runOnUiThread(new Runnable()
                        {
					public void run() {
						try {
						    if (originalTaxConfigRef != null
						            && !originalTaxConfigRef.equals(task.getTaxConfigRef())
						            || originalTaxConfigRef == null && task.getTaxConfigRef() != null) {
						        ArrayOfRecordField taskfields = new ArrayOfRecordField();
						        taskfields.getRecordField()
						                .addAll(Arrays.asList(
						                        new RecordField(RecordFieldType.FIELD, "lang", task.getLang()),
						                        new RecordField(RecordFieldType.FIELD, "taxConfigRef",
						                                task.getTaxConfigRef()), new RecordField(
						                                RecordFieldType.FIELD, "clientRef", task.getClientRef()),
						                        new RecordField(RecordFieldType.FIELD, "clientAddress",
						                                task.getClientAddress()), new RecordField(RecordFieldType.FIELD,
						                                "nodeRef", task.getNodeRef()), new RecordField(
						                                RecordFieldType.FIELD, "nodeAddress", task.getNodeAddress())));
						        if (dao.isCieHasModule("price_list")) {
						            taskfields.getRecordField().add(
						                    new RecordField(RecordFieldType.FIELD, "productPriceListRef",
						                            task.getProductPriceListRef()));
						        }
						        dao.updateFieldsValue(RecordsUtils.createRecordRef(task), taskfields);
						        TaskItemList tfList = dao.getTaskItemList(task);
						        if (tfList != null) {
						            tfList.recomputeTotals(dao, (TaxConfig)dao.get(task.getTaxConfigRef()));
						            dao.saveTaskItemList(task, tfList);
						        }
						        RecordRef ref = RecordsUtils.createRecordRef(task);
						        dao.queueCommand(MandatoryFieldsActivity.this, progressionServiceConnection,
						                new UpdateRecordFieldsCommand(ref, recordsFieldsList.get(0).getRecordFields()), task.getUID(), true);
						        if (tfList != null) {
						            dao.queueCommand(MandatoryFieldsActivity.this, progressionServiceConnection,
						                    new UpdateRecordCommand(tfList, ref), task.getUID(), true);
						        }
						    } else {
						        dao.queueCommand(MandatoryFieldsActivity.this, progressionServiceConnection,
						                new UpdateRecordsFieldsCommand(recordsFieldsList), task.getUID(), true);
						    }
						    Intent data = new Intent();
						    data.putExtra("toStep", toStep);
						    data.putExtra("tasks", tasks);
						    setResult(3, data);
						    finish();
						}
						finally{
							// Dismissing in finally closes the dialog even when queueing fails.
							progressDialog.dismiss();
						}
					}
                        });
                    }
                    finally
                    {
                        // The second dismissal is wrapped in a catch so that a dialog already
                        // dismissed by the block above does not throw.
                        runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                try
                                {
                                    progressDialog.dismiss();
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        });
                    }
                }
            }, null);
        }

    }

    /**
     * Copies each dirty editor's value into the task or item model, and with a non-null list also
     * builds the RecordFields to persist. Editors without a record_ref tag belong to the task; the
     * others belong to the item whose ref they carry. A null list only updates the in-memory
     * records, which the search buttons use so that typed edits survive the trip to the search
     * screen.
     */
    private void updateFieldsInTask(List<UpdateRecordsFieldsRequest.RecordFields> recordsFieldsList)
    {
        Map<RecordRef, UpdateRecordsFieldsRequest.RecordFields> itemsFields = new HashMap<>();
        ArrayOfRecordField arFields = null;
        UpdateRecordsFieldsRequest.RecordFields recordFields;
        if (recordsFieldsList!=null)
        {
        	// Static task fields are always sent, dirty or not, so the task's entry is never
        	// empty.
        	arFields = new ArrayOfRecordField();
            arFields.getRecordField().addAll(Arrays.asList(
                    new RecordField(RecordFieldType.FIELD, "lang", task.getLang()),
                    new RecordField(RecordFieldType.FIELD, "taxConfigRef", task.getTaxConfigRef()),
                    new RecordField(RecordFieldType.FIELD, "clientRef", task.getClientRef()),
                    new RecordField(RecordFieldType.FIELD, "clientAddress", task.getClientAddress()),
                    new RecordField(RecordFieldType.FIELD, "nodeRef", task.getNodeRef()),
                    new RecordField(RecordFieldType.FIELD, "nodeAddress", task.getNodeAddress())
            ));
            if (dao.isCieHasModule("price_list"))
            {
                arFields.getRecordField().add(new RecordField(RecordFieldType.FIELD, "productPriceListRef", task.getProductPriceListRef()));
            }

            recordFields = new UpdateRecordsFieldsRequest.RecordFields(RecordsUtils.createRecordRef(task), arFields);
            recordsFieldsList.add(recordFields);
        }
        for (ProgressionField field : dynamicFields.values())
        {
            if (!field.isDirty())
            {
                continue;
            }
            RecordRef itemRef = (RecordRef)field.getComponent().getTag(R.integer.record_ref);
            PropertyDefinition propDef = (PropertyDefinition)field.getComponent().getTag(R.integer.prop_def);
            // A missing value is stored as an empty string, so the model property is cleared
            // rather than left stale.
            if (itemRef == null)
            {
                Serializable value = FieldFactory.parseValue(this, task, field.getComponent(), true);
                RecordsUtils.updatePropertyValue(task, propDef.getName(), value != null ? value : "");
                if (recordsFieldsList != null)
                {
                    value = FieldFactory.parseValue(this, task, field.getComponent(), true);
                    addValueToRecordFields(task, arFields.getRecordField(), propDef, value);
                }
            }
            else
            {
                // Item editors whose ref matches no loaded item are skipped.
                TaskItem taskItem = getTaskItemFromRecordRef(itemRef);
                if (taskItem == null)
                {
                    continue;
                }
                Serializable value = FieldFactory.parseValue(this, taskItem, field.getComponent(), true);
                RecordsUtils.updatePropertyValue(taskItem, propDef.getName(), value != null ? value : "");
                if (recordsFieldsList != null)
                {
                    // There is one RecordFields per item ref, so several dirty editors of the same
                    // item share one entry.
                    recordFields = itemsFields.get(itemRef);
                    if (recordFields == null)
                    {
                        recordFields = new UpdateRecordsFieldsRequest.RecordFields(itemRef, new ArrayOfRecordField());
                        itemsFields.put(itemRef, recordFields);
                    }
                    addValueToRecordFields(taskItem, recordFields.getRecordFields().getRecordField(), propDef, value);
                }
            }
        }
        if (recordsFieldsList != null)
        {
            // Item entries are appended after the task entry in HashMap order, so their order
            // relative to each other is not fixed.
            recordsFieldsList.addAll(itemsFields.values());
        }
    }

    /**
     * Turns one property value into PROPERTY fields paired with a ".id" companion. A RecordRef
     * value gives its label and its id: "site" with label "North" and id 7 adds (site, North) and
     * (site.id, 7). A plain value is added as is; when the name has no dot, the record's current
     * "site.id" is repeated, or "" if it has none. Dotted names such as "details.reason" add only
     * the one field.
     */
    @SuppressWarnings("unchecked")
    private void addValueToRecordFields(Record record, List list, PropertyDefinition propDef, Object value)
    {
        if (value == null)
        {
            value = "";
        }
        if (value instanceof RecordRef)
        {
            RecordRef ref = (RecordRef)value;
            list.add(new RecordField(RecordFieldType.PROPERTY, propDef.getName(), ref.getLabel()));
            list.add(new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".id", ref.getId()));
        }
        else
        {
            list.add(new RecordField(RecordFieldType.PROPERTY, propDef.getName(), value));
            if (!propDef.getName().contains("."))
            {
                Object refId = RecordsUtils.getPropertyValue(record, propDef.getName() + ".id");
                if (refId == null)
                {
                    refId = "";
                }
                list.add(new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".id", refId));
            }
        }
    }

    /**
     * Searches every task's item list in turn, comparing refs built by
     * RecordsUtils.createRecordRef. It returns the first match, or null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    private TaskItem getTaskItemFromRecordRef(RecordRef taskItemRef)
    {
        for (Task dyTask : tasks)
        {
            if (dyTask.getTaskItemList() == null || dyTask.getTaskItemList() == null)
            {
                continue;
            }

            for (TaskItem taskItem : (List<TaskItem>)(List)dyTask.getTaskItemList().getTaskItems().getRecord())
            {
                RecordRef curTaskItemRef = RecordsUtils.createRecordRef(taskItem);
                if (curTaskItemRef.equals(taskItemRef))
                {
                    return taskItem;
                }
            }
        }
        return null;
    }

    /**
     * Leaves with RESULT_CANCELED when nothing is dirty; otherwise it asks whether to save. Yes
     * runs saveTask, which may still stop on validation. No closes without saving and without
     * setting a result here. Cancel keeps the screen open.
     */
    @Override
    public void onBackPressed()
    {
        if (!isDirty())
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case AlertDialog.BUTTON_POSITIVE:
                            saveTask();
                            break;
                        case AlertDialog.BUTTON_NEUTRAL:
                            // Finishes, then falls through to the shared break.
                            finish();
                        case AlertDialog.BUTTON_NEGATIVE:
                        default:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.saveChanges);
            builder.setPositiveButton(R.string.yes, listener);
            builder.setNeutralButton(R.string.no, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.show();
        }
    }

    /**
     * The save item reuses saveTask, and the event is still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_SAVE:
                saveTask();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen in a fixed order: static rows, task properties, then item properties. Item
     * editors therefore get indexes after every task editor and sort after them.
     */
    private void fillView()
    {
        setTitle(getText(R.string.mandatoryFieldsTitle) + " - " + Utils.getTaskTxListNumber(dao, task, this));

        displayStaticFields();
        displayDynamicProperties();
        displayItemsDynamicProperties();
        addWhiteSpace((ViewGroup)findViewById(R.id.rootView));
        
    }

    /**
     * Decides which static rows (tax, price list, client, node) stay visible, fills the billing
     * spinners and wires the client and node buttons. A row stays visible when its property is
     * mandatory for the target step and is either still empty or a single task is edited with
     * forceMandatoryProgress. A mandatory row that is filled is hidden, and so is a row that is
     * not mandatory. Rows skipped for lack of edit permission are left to showAddresses.
     */
    private void displayStaticFields()
    {
        // On enleve tous les champs qui ne sont pas mandatory.
        for (StaticField staticField : StaticField.TX_STATIC_FIELDS.values())
        {
            // Billing rows are ignored outright when product billing does not apply; the
            // billingInfo block holding them is hidden further down.
            if ((!taskType.isProductBilling() || !dao.isCieHasModule("product")) && ("tx.taxConfig".equalsIgnoreCase(staticField.propName) || "tx.priceList".equalsIgnoreCase(staticField.propName)))
            {
                continue;
            }			
            // Summary and description are never offered on this screen.
            if ("tx.summary".equalsIgnoreCase(staticField.propName) || "tx.description".equalsIgnoreCase(staticField.propName))
            {
                continue;
            }
            if ("tx.node".equalsIgnoreCase(staticField.propName) && !dao.hasPermission(Permission.edit_tx_node))
            {
                continue;
            }
            if ("tx.client".equalsIgnoreCase(staticField.propName) && !dao.hasPermission(Permission.edit_tx_client))
            {
                continue;
            }
            if ("tx.taxConfig".equalsIgnoreCase(staticField.propName) && !dao.hasPermission(Permission.edit_tax_config))
            {
                findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
                continue;
            }
            if ("tx.priceList".equalsIgnoreCase(staticField.propName) && !dao.hasPermission(Permission.edit_price_list))
            {
                findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
                continue;
            }
            // Example: tx.client is mandatory for the step, clientRef is already set, force is off
            // and there are two tasks. The whole condition is false, so the client row is hidden
            // below.
            if (isMandatoryForProgress(staticField.propName)
                    && (tasks.size() == 1 && mobileConf.forceMandatoryProgress
                        || task.getPropertyValue(staticField.field) == null
                        || GenericValidator.isBlankOrNull(String.valueOf(task.getPropertyValue(staticField.field)))))
            {
                // A mandatory node cannot be picked without a client, so the node row is hidden
                // until a client is chosen. The client row stays only when edit_tx_client is
                // granted.
                if (task.getClientRef() == null && "tx.node".equals(staticField.propName)){
                    if(!dao.hasPermission(Permission.edit_tx_client)){
                        findViewById(R.id.clientInfo).setVisibility(View.GONE);
                    }
                    findViewById(R.id.nodeInfo).setVisibility(View.GONE);
                }
                continue;
            }

            if ("tx.taxConfig".equals(staticField.propName))
            {
                findViewById(R.id.taxConfigInfo).setVisibility(View.GONE);
            }
            if ("tx.priceList".equals(staticField.propName))
            {
                findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
            }
            if ("tx.client".equals(staticField.propName))
            {
                findViewById(R.id.clientInfo).setVisibility(View.GONE);
            }
            if ("tx.node".equals(staticField.propName))
            {
                findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            }

        }

        // Without the price_list module the spinner is never filled and its row is hidden.
        if (dao.isCieHasModule("price_list"))
        {
            fillProductPriceList();
            if (task.getProductPriceListRef() != null)
            {
                selectProductPriceList(task.getProductPriceListRef());
            }
        }
        else
        {
            findViewById(R.id.productPriceListInfo).setVisibility(View.GONE);
        }

        // The tax spinner is filled whatever its visibility, so selectTaxConfig always has an
        // adapter to search.
        fillTaxConfigList();
        if (task.getTaxConfigRef() != null)
        {
            selectTaxConfig(task.getTaxConfigRef());
        }
        showAddresses();

        // Si on n'a pas de mandatory besoin de ceux la, on les enleve
        if (!taskType.isProductBilling() || !dao.isCieHasModule("product") || findViewById(R.id.taxConfigInfo).getVisibility() == View.GONE && findViewById(R.id.productPriceListInfo).getVisibility() == View.GONE)
        {
            findViewById(R.id.billingInfo).setVisibility(View.GONE);
        }
        // The client buttons are wired only when the client row survived the checks above.
        if(findViewById(R.id.clientInfo).getVisibility() == View.VISIBLE){
            ImageButton butSearchClient = (ImageButton)findViewById(R.id.searchClient);
            butSearchClient.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    // Flushes typed edits into the task before it is handed to the search screen;
                    // the search result is later applied to targetRecords.
                    updateFieldsInTask(null);
                    targetRecords = new ArrayList<Record>();
                    targetRecords.add(task);
                    showEntitySearchActivity("task", task, targetRecords, null, null, "client", null, null, null);
                }
            });
            butSearchClient.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this)));

            final ImageButton butDeleteClient = (ImageButton)findViewById(R.id.deleteClient);
            butDeleteClient.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).color(Utils.getDefaultColor(this)));
            butDeleteClient.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view)
                {
                    // A node belongs to a client, so clearing the client also clears the node.
                    // Small layouts hide the node row; large layouts keep the row but hide its
                    // buttons.
                    task.setClientAddress(null);
                    task.setClientRef(null);
                    TextView label = ((TextView)MandatoryFieldsActivity.this.findViewById(R.id.txtClientLabel));
                    label.setText("");
                    TextView txtAddressView = ((TextView)MandatoryFieldsActivity.this.findViewById(R.id.txtClientAddress));
                    txtAddressView.setText("");
                    task.setNodeAddress(null);
                    task.setNodeRef(null);
                    TextView txtNodeLabel = ((TextView)MandatoryFieldsActivity.this.findViewById(R.id.txtNodeLabel));
                    txtNodeLabel.setText("");
                    TextView txtNodeAddressView = ((TextView)MandatoryFieldsActivity.this.findViewById(R.id.txtNodeAddress));
                    txtNodeAddressView.setText("");
                    if (!isLargeLayout())
                    {
                        MandatoryFieldsActivity.this.findViewById(R.id.nodeInfo).setVisibility(View.GONE);
                    }
                    else
                    {
                        MandatoryFieldsActivity.this.findViewById(R.id.deleteNode).setVisibility(View.INVISIBLE);
                    	MandatoryFieldsActivity.this.findViewById(R.id.searchNode).setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        // The node buttons are wired unconditionally because showAddresses may reveal the node row
        // later.
        ImageButton goNode = (ImageButton)findViewById(R.id.searchNode);
        goNode.setImageDrawable(new IconDrawable(this,  FontAwesomeIcons.fa_search).sizeDp(24).color(Utils.getDefaultColor(this)));
        goNode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                updateFieldsInTask(null);
                targetRecords = new ArrayList<Record>();
                targetRecords.add(task);
                showEntitySearchActivity("task", task, targetRecords, null, null, "node", null, null, null);
            }
        });

        final ImageButton butDeleteNode = (ImageButton)findViewById(R.id.deleteNode);
        butDeleteNode.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).color(Utils.getDefaultColor(this)));
        butDeleteNode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                task.setNodeAddress(null);
                task.setNodeRef(null);
                TextView txtNodeLabel = ((TextView)MandatoryFieldsActivity.this.findViewById(R.id.txtNodeLabel));
                txtNodeLabel.setText("");
                TextView txtNodeAddressView = ((TextView)MandatoryFieldsActivity.this.findViewById(R.id.txtNodeAddress));
                txtNodeAddressView.setText("");
            }
        });
    }

    /**
     * Creates editors for task properties that are mandatory for the target step and lays them out
     * in property-group cards. An entity-linked group gets an extra text editor named after the
     * group when its value is blank or forceMandatoryProgress is on. A definition gets an editor
     * when it is empty or forced, has a configuration listing the step's logic id, and both the
     * definition and its group are READ_WRITE.
     */
    private void displayDynamicProperties()
    {
        propConfs = RecordsUtils.getPropertyConfigurations(taskType);
        if (propConfs == null){
            return;
        }
        if (propConfs.getPropertyConfigurations() == null)
        {
            return;
        }
        if (propConfs.getPropertyConfigurations().getProperty().isEmpty())
        {
            return;
        }
        // With no property groups nothing is built, and the propGroupView section keeps the
        // visibility its layout gives it, as in each of the early returns above.
        if (taskType.getPropertyGroups() == null || taskType.getPropertyGroups().getRecord().isEmpty())
        {
            return;
        }
        for (Record rec : taskType.getPropertyGroups().getRecord())
        {
            PropertyGroup propertyGroup = (PropertyGroup)rec;
            String key = FieldFactory.getDynamicFieldKey(task, propertyGroup.getName());
            if(StringUtils.isNotEmpty(propertyGroup.getEntityName())){
                String boutton = (String)RecordsUtils.getPropertyValue(task, propertyGroup.getName());
                if (mobileConf.forceMandatoryProgress || GenericValidator.isBlankOrNull(boutton))
                {
                    PropertyConfiguration pc = RecordsUtils.getPropertyConfiguration(propConfs, propertyGroup.getName());
                    List<Integer> logics = pc != null && pc.getMandatoryInLogicIds() != null ? pc.getMandatoryInLogicIds().getValue() : null;
                    if (logics != null && logics.contains(toStep.getLogicId()))
                    {
                        // Synthetic definition: the group name becomes the property name, with a
                        // text widget, the group's visibility and a generic name label.
                        PropertyDefinition propertyDefinition = new PropertyDefinition();
                        propertyDefinition.setName(propertyGroup.getName());
                        propertyDefinition.setWidget("text");
                        propertyDefinition.setVisibility(propertyGroup.getVisibility());
                        propertyDefinition.setLabel(getString(R.string.name));

                        Object value = RecordsUtils.getPropertyValue(task, propertyDefinition.getName());
                        ProgressionField field = new ProgressionField(this, FieldFactory.createField(this, task, propertyDefinition, value, null, pc, EditMode.PROGRESS));
                        field.setFieldKey(key);
                        // Prefills the editor with the group's stored value when
                        // forceMandatoryProgress brought a filled group here.
                        if (StringUtils.isNotEmpty(boutton))
                        {
                            ((EditText)field.getComponent()).setText(boutton);
                        }

                        // The index is the insertion count and records creation order for sorting.
                        // A repeated key replaces the earlier editor in the map.
                        field.setIndex(dynamicFields.size());
                        dynamicFields.put(key, field);
                    }
                }
            }

            if (propertyGroup.getPropertyDefinitions() == null || propertyGroup.getPropertyDefinitions().getRecord().isEmpty())
            {
                continue;
            }
            for (Record rec2 : propertyGroup.getPropertyDefinitions().getRecord())
            {
                PropertyDefinition propertyDefinition = (PropertyDefinition)rec2;
                String propRef = (String)RecordsUtils.getPropertyValue(task, propertyDefinition.getName());
                String propertyKey = FieldFactory.getDynamicFieldKey(task, propertyDefinition.getName());
                // A filled property is skipped unless forceMandatoryProgress asks for every
                // mandatory field to be shown.
                if (!mobileConf.forceMandatoryProgress && StringUtils.isNotEmpty(propRef))
                {
                    continue;
                }
                PropertyConfiguration pc = RecordsUtils.getPropertyConfiguration(propConfs, propertyDefinition.getName());
                if (pc == null)
                {
                    continue;
                }

                String prop = (String)RecordsUtils.getPropertyValue(task, propertyDefinition.getName());
                List<Integer> logics = pc.getMandatoryInLogicIds() != null ? pc.getMandatoryInLogicIds().getValue() : null;
                if (logics != null && logics.contains(toStep.getLogicId()))
                {
                    if (propertyGroup == null ||
                            !propertyGroup.getVisibility().equals(Visibility.READ_WRITE))
                    {
                        continue;
                    }
                    if (!propertyDefinition.getVisibility().equals(Visibility.READ_WRITE))
                    {
                        continue;
                    }
                    ProgressionField field = new ProgressionField(this, FieldFactory.createField(this, task, propertyDefinition, prop, null, pc, EditMode.PROGRESS));
                    field.setFieldKey(propertyKey);
                    field.setIndex(dynamicFields.size());
                    dynamicFields.put(propertyKey, field);
                }
            }
        }

        // Generation de display
        ViewGroup propertyGroupView = (ViewGroup)findViewById(R.id.propGroupView);
        if (taskType == null)
        {
            propertyGroupView.setVisibility(View.GONE);
            return;
        }
        // On trie la liste des fields
        String currentPropGroupName = "";
        ViewGroup propertyGroup = null;
        List<ProgressionField> fields = new ArrayList<>(dynamicFields.values());
        Collections.sort(fields);
        int myPosition = 0;
        ViewGroup properties = null;
        // Consecutive editors of the same group share one card. When the group name changes, the
        // previous card is attached if it has at least one row, and a new card is inflated.
        // Editors in groups that are not READ_WRITE are skipped but still update
        // currentPropGroupName.
        for (ProgressionField field : fields)
        {
            PropertyDefinition pd = (PropertyDefinition)field.getComponent().getTag(R.integer.prop_def);
            PropertyGroup pg = RecordsUtils.getPropertyGroupByPropName(taskType, pd.getName());
            if (!pg.getVisibility().equals(Visibility.READ_WRITE))
            {
                currentPropGroupName = pg.getName();
                continue;
            }
            if (!pg.getName().equals(currentPropGroupName))
            {
                if (myPosition > 0 && propertyGroupView != null)
                {
                    propertyGroupView.addView(propertyGroup);
                }
                myPosition = 0;
                // New card for a new group. The search button below appears only for entity-linked
                // groups that are themselves mandatory for the step.
                propertyGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.prop_group_edit, null);
                propertyGroup.setPadding(20, 0, 20, 20);

                // Controle si le boutton est necessaire
                if (StringUtils.isNotEmpty(pg.getEntityName()) && isMandatoryForProgress(propConfs, pg.getName()))
                {
                    PropertyGroupEdit titlebar = (PropertyGroupEdit)propertyGroup;
                    ImageButton leftBut = titlebar.getLeftButton();
                    leftBut.setVisibility(View.GONE);

                    ImageButton rightBut = titlebar.getRightButton();
                    rightBut.setVisibility(View.VISIBLE);
                    rightBut.setImageDrawable(titlebar.getIcon(ButtonAction.search));
                    // Visible property names of the group, passed on so the search screen knows
                    // which properties to return.
                    final ArrayList<String> buttonPropNames = new ArrayList<>();
                    for (Record rec : pg.getPropertyDefinitions().getRecord())
                    {
                        PropertyDefinition pd2 = (PropertyDefinition)rec;
                        if (!pd2.getVisibility().equals(Visibility.NONE))
                        {
                            buttonPropNames.add(pd2.getName());
                        }
                    }

                    final PropertyGroup propertyGroup1 = pg;
                    // The first editor of the group in sorted order. Its key travels as fieldKey
                    // so the result can update that editor.
                    final ProgressionField field1 = field;
                    rightBut.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            targetRecords = new ArrayList<Record>();
                            targetRecords.add(task);
                            showEntitySearchActivity("task", task, targetRecords, buttonPropNames, propertyGroup1.getName(), propertyGroup1.getEntityName(), propertyGroup1.getEntityPropGroupName(), propertyGroup1.getEntityTypeId(), field1.getFieldKey());
                        }
                    });
                }

                TextView label = (TextView)propertyGroup.findViewById(R.id.txtPropGroupLabel);
                label.setPadding(10, 0, 0, 0);
                label.setText(pg.getLabel());
                properties = (ViewGroup)propertyGroup.findViewById(R.id.properties);
                TableLayout layout = (TableLayout)properties;
                layout.setColumnShrinkable(1, true);
                layout.setColumnStretchable(1, true);
                myPosition = 0;
            }

            // Only READ_WRITE definitions get a row and a label tag; validate reads that tag for
            // its message.
            if (pd.getVisibility().equals(Visibility.READ_WRITE))
            {
                ViewGroup propertyEdit = (ViewGroup)getLayoutInflater().inflate(R.layout.prop_edit, null);
                TextView label = (TextView)propertyEdit.findViewById(R.id.txtPropLabel);
                label.setText(pd.getLabel() + ":");
                field.getComponent().setTag(R.integer.label, label);
                propertyEdit.addView(field.getComponent());
                properties.addView(propertyEdit);
                myPosition++;
            }
            currentPropGroupName = pg.getName();
        }
        // The last card is attached when it has rows or when earlier cards exist; when neither
        // holds, the whole section is hidden.
        if (propertyGroupView != null && (propertyGroupView.getChildCount() > 0 || myPosition > 0))
        {
            if (propertyGroup != null)
            {
                propertyGroupView.addView(propertyGroup);
            }
        }
        else
        {
            propertyGroupView.setVisibility(View.GONE);
        }
    }
    /**
     * Applies an entity search result with request code 5. A result naming propDefName updates one
     * editor with the chosen ref. Otherwise, for task targets, a plain link sets the client or
     * node with its label and address, and a client may also bring its tax config, price list and
     * language. Group results copy each returned property onto the target records; plain links
     * refresh the addresses.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 5)
        {
	          if (resultCode == RESULT_CANCELED)
	              return;
	          final Record selectedRecord = (Record)data.getSerializableExtra("selectedRecord");
	          final String propGroupName = data.getStringExtra("propGroupName");
	          final String entityName = data.getStringExtra("entityName");
	          final String targetEntityName = data.getStringExtra("targetEntityName");
	          final String propDefName = data.getStringExtra("propDefName");
	          RecordRef recordRef  = (RecordRef)data.getSerializableExtra("recordRef");
	          String key = data.getStringExtra("fieldKey");

	          if(propDefName !=null){
	               // The search can return a ref directly or only the record; in the latter case
	               // the ref is built from the record.
	               if (recordRef == null)
	               {
	                   recordRef = RecordsUtils.createRecordRef(selectedRecord);
	               }
	               ProgressionField field = dynamicFields.get(key);
	               if (field != null)
	               {
	                   // Marked dirty so that updateFieldsInTask picks up the new value at save.
	                   field.setDirty();
	                   FieldFactory.updateField(field.getComponent(), recordRef);
	               }
	          }
	          else if ("task".equalsIgnoreCase(targetEntityName))
	          {
	              for ( final Record r : targetRecords)
	              {
	                  final Task t = (Task)r;
	                  // si simplement on est dans liee...
	                  if (propGroupName == null)
	                  {
	                        if (selectedRecord instanceof Client)
	                        {
	                            Client client = (Client)selectedRecord;
	                            t.setClientRef(RecordsUtils.createRecordRef(client));
	     			                    t.getClientRef().setLabel(client.getLabel());
	                            t.setClientAddress(client.getAddress());
	                        }
	                        else if (selectedRecord instanceof Node)
	                        {
	                            Node node = (Node)selectedRecord;
	                            t.setNodeRef(RecordsUtils.createRecordRef(node));
	     			                    t.getNodeRef().setLabel(node.getLabel());
	                            t.setNodeAddress(node.getAddress());
	                        }
	                  }

	                  if (entityName.equalsIgnoreCase("client"))
	                  {
	                      // Equivalent to: no group name, or the company does not use specific
	                      // fields.
	                      if ((dao.isCieUseSpecificField() && propGroupName == null) || !dao.isCieUseSpecificField())
	                      {
	                          Client client = (Client)selectedRecord;

	                          // Only non-null client defaults overwrite the task, so a client
	                          // without a tax config leaves the task's current one in place.
	                          if (client.getTaxConfigRef() != null)
	                          {
	                              t.setTaxConfigRef(client.getTaxConfigRef());
	                          }
	                          if (client.getProductPriceListRef() != null)
	                          {
	                              t.setProductPriceListRef(client.getProductPriceListRef());
	                          }
	                          if (client.getLang() != null)
	                          {
	                              t.setLang(client.getLang());
	                          }
	                          if (t.getProductPriceListRef() != null && taskType.isProductBilling() && dao.isCieHasModule("product"))
	                          {
	                              // The price list is not in the local store, so the user is asked
	                              // whether to download it. Answering No clears it.
	                              if ( dao.get(t.getProductPriceListRef()) == null )
	                              {

	                                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
	                                  {
	                                      @Override
	                                      public void onClick(DialogInterface dialog, int which)
	                                      {
	                                          switch (which)
	                                          {
	                                              case AlertDialog.BUTTON_POSITIVE:
	                                                  // If the service is unbound, it binds first and then
	                                                  // replays this same click, with the same dialog and
	                                                  // button, on the UI thread. The break ends the
	                                                  // current pass.
	                                                  if (progressionServiceConnection.getProgressionService() == null)
	                                                  {
	                                                      final DialogInterface.OnClickListener self = this;
	                                                      progressionServiceConnection.bindToContext(MandatoryFieldsActivity.this, new Runnable()
	                                                      {
	                                                          @Override
	                                                          public void run()
	                                                          {
	                                                              runOnUiThread(new Runnable()
	                                                              {
	                                                                  @Override
	                                                                  public void run()
	                                                                  {
	                                                                      self.onClick(dialog, which);
	                                                                  }
	                                                              });
	                                                          }
	                                                      }, null);
	                                                      break;
	                                                  }
	                                                  // Loads the list asynchronously. On completion the
	                                                  // list is read back from the store and selected. On
	                                                  // cancel the task's list is cleared and the spinner
	                                                  // is set to the blank first entry.
	                                                  progressionServiceConnection.getProgressionService().loadProductPriceList(t.getProductPriceListRef(), AsyncJob.create(MandatoryFieldsActivity.this, true, new AsyncJobCallback()
	                                                  {
	                                                      @Override
	                                                      public void execute(AsyncJob job, boolean completed)
	                                                      {
	                                                          if (!job.isCancel())
	                                                          {
	                                                              ProductPriceList productPriceList = (ProductPriceList)dao.get(t.getProductPriceListRef());
	                                                              if (productPriceList != null)
	                                                              {
	                                                                  selectProductPriceList(productPriceList);
	                                                              }
	                                                          }
	                                                          else
	                                                          {
	                                                              t.setProductPriceListRef(null);
	                                                              ((Spinner)findViewById(R.id.productPriceList)).setSelection(0);
	                                                          }
	                                                      }
	                                                  }));
	                                                  break;
	                                              case AlertDialog.BUTTON_NEGATIVE:
	                                                  t.setProductPriceListRef(null);
	                                                  ((Spinner)findViewById(R.id.productPriceList)).setSelection(0);
	                                                  break;
	                                              default:
	                                                  break;
	                                          }
	                                      }
	                                  };

	                                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                                  builder.setCancelable(false);
	                                  builder.setMessage(R.string.missingProductPriceList);
	                                  builder.setPositiveButton(R.string.yes, listener);
	                                  builder.setNegativeButton(R.string.no, listener);
	                                  builder.show();
	                              }
	                              else
	                              {
	                                  selectProductPriceList(t.getProductPriceListRef());
	                              }
	                          }
	                      }
	                  }

	                  // Re-selects the tax spinner, since client defaults may have changed the tax
	                  // config.
	                  if (t.getTaxConfigRef() != null)
	                  {
	                      selectTaxConfig(t.getTaxConfigRef());
	                  }
	              }
	          }
	          // Each returned property is copied onto every target record, and the field named by
	          // fieldKey takes the value of its own property and is marked dirty.
	          if (propGroupName != null)
	          {
	              // Properties returned by the search, mapped from property name to value.
	              Map<String, Object> entitySearchProps = (HashMap<String, Object>)data.getSerializableExtra("props");
	              if (entitySearchProps != null)
	              {
	                  for (Map.Entry<String, Object> entry : entitySearchProps.entrySet())
	                  {
	                      String propRef = entry.getKey();
	                      ProgressionField field = dynamicFields.get(key);
	                      if (field != null && field.getComponent().getTag(R.integer.prop_def) instanceof PropertyDefinition
	                              && propRef.equals(((PropertyDefinition)field.getComponent().getTag(R.integer.prop_def)).getName()))
	                      {
	                          field.setDirty();
	                          FieldFactory.updateField(field.getComponent(), entry.getValue());
	                      }
	                      for (Record record : targetRecords)
	                      {
	                          RecordsUtils.updatePropertyValue(record, propRef, entitySearchProps.get(propRef));
	                      }
	                  }
	              }
	          }
	        else
	         {
	            // on doit mettre a jour address client-node
	            showAddresses();
	            // Un nouveau client efface le noeud selectionne
	            if (entityName.equalsIgnoreCase("client")){
	                // performClick reuses the delete-node handler, so the model and both node
	                // labels are cleared together.
	                findViewById(R.id.deleteNode).performClick();
	            }
	        }
       }
   }

    /**
     * Shows or hides the client and node rows and fills their labels from the task. Both rows hide
     * when the company does not use specific fields. The client row needs edit_tx_client. The node
     * row also needs edit_tx_node and the node to be mandatory for the step, and it is only
     * revealed once a client is set.
     */
    @Override
    protected void showAddresses() {
        if (!dao.isCieUseSpecificField())
        {
            findViewById(R.id.clientInfo).setVisibility(View.GONE);
            findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            return;
        }

        TextView txtClientLabelView = (TextView)findViewById(R.id.txtClientLabel);
        if (!dao.hasPermission(Permission.edit_tx_client))
        {
            findViewById(R.id.clientInfo).setVisibility(View.GONE);
        }
        else if (task.getClientRef() != null)
        {
            if (task.getClientRef().getLabel() != null)
            {
                txtClientLabelView.setText(task.getClientRef().getLabel());
                TextView txtClientAddressView = (TextView)findViewById(R.id.txtClientAddress);
                if (task.getClientAddress() != null)
                {
                    txtClientAddressView.setText(task.getClientAddress().toString());
                }
            }
        }

        View butDeleteClient = findViewById(R.id.deleteClient);
        // Delete is disabled when there is no client to clear.
        butDeleteClient.setEnabled(task.getClientRef() != null);

        TextView txtNodeLabelView = (TextView)findViewById(R.id.txtNodeLabel);
        if (!dao.hasPermission(Permission.edit_tx_node) || !isMandatoryForProgress("tx.node"))
        {
            findViewById(R.id.nodeInfo).setVisibility(View.GONE);

        }
        else if (task.getClientRef() == null)
        {
            // Without a client the node row is not revealed here; only the client row's visibility
            // is set, from the permission.
            if(!dao.hasPermission(Permission.edit_tx_client))
                findViewById(R.id.clientInfo).setVisibility(View.GONE);
            else
                findViewById(R.id.clientInfo).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
            // The delete-client handler may have made the search button invisible on large
            // layouts, so it is restored here.
            if (isLargeLayout()) {
                findViewById(R.id.searchNode).setVisibility(View.VISIBLE);
            }
            View butDeleteNode = findViewById(R.id.deleteNode);
            butDeleteNode.setEnabled(task.getNodeRef() != null);
            if (task.getNodeRef() != null) {
                if (task.getNodeRef().getLabel() != null) {
                    txtNodeLabelView.setText(task.getNodeRef().getLabel());
                    TextView txtNodeAddressView = (TextView) findViewById(R.id.txtNodeAddress);
                    if (task.getNodeAddress() != null) {
                        txtNodeAddressView.setText(task.getNodeAddress().toString());
                    }
                }
            }
        }
    }

    /**
     * Builds one card per task item, with editors for item properties that are mandatory for the
     * target step or that need a quantity justification. Item editors carry a record_ref tag so
     * that updateFieldsInTask routes them to the item. The section starts hidden and is shown only
     * when at least one card was added.
     */
    private void displayItemsDynamicProperties()
    {
        ViewGroup propertyGroupView = (ViewGroup)findViewById(R.id.itemPropGroupView);
        propertyGroupView.setVisibility(View.GONE);
        if (TaskItemsUtils.isTaskItemListEmpty(task))
        {
            return;
        }

        for (Record itemRec : task.getTaskItemList().getTaskItems().getRecord())
        {
            TaskItem item = (TaskItem)itemRec;
            if (item.getTaskItemTypeRef() == null)
            {
                continue;
            }
            TaskItemType itemType = (TaskItemType)dao.get(item.getTaskItemTypeRef());
            if (itemType == null)
            {
                continue;
            }
            PropertyConfigurations itemPropConfs = RecordsUtils.getPropertyConfigurations(itemType);
            // With justification checking on, item types without configuration are still scanned,
            // since hasMandatoryJustification does not need one.
            if(!checkMandatoryJustifications)
            {
				if (itemPropConfs == null || itemPropConfs.getPropertyConfigurations() == null
						|| itemPropConfs.getPropertyConfigurations().getProperty().isEmpty()) {
					continue;// si jamais il n'y a aucune configuration alors on passe a l'item suivant
				}
            }
            if (itemType.getPropertyGroups() == null || itemType.getPropertyGroups().getRecord().isEmpty())
            {
                continue;// si jamais l'item type n'a aucune properyGroups associe alors on passe a l'item suivant
            }
            final Map<String, ProgressionField> itemFields = new HashMap<>();
            for (Record rec : itemType.getPropertyGroups().getRecord())
            {
                PropertyGroup propertyGroup = (PropertyGroup)rec;
                if(StringUtils.isNotEmpty(propertyGroup.getEntityName())){
                    String boutton = (String)RecordsUtils.getPropertyValue(item, propertyGroup.getName());
                    if (mobileConf.forceMandatoryProgress || GenericValidator.isBlankOrNull(boutton))
                    {
                        String prop = (String)RecordsUtils.getPropertyValue(item, propertyGroup.getName());
                        PropertyConfiguration pc = RecordsUtils.getPropertyConfiguration(itemPropConfs, propertyGroup.getName());
                        List<Integer> logics = pc != null && pc.getMandatoryInLogicIds() != null ? pc.getMandatoryInLogicIds().getValue() : null;
                        if (logics != null && logics.contains(toStep.getLogicId()))
                        {
                            PropertyDefinition propertyDefinition =  new PropertyDefinition();
                            propertyDefinition.setName(propertyGroup.getName());
                            propertyDefinition.setWidget("text");
                            propertyDefinition.setVisibility(propertyGroup.getVisibility());
                            propertyDefinition.setLabel(getString(R.string.name));
                            String key = FieldFactory.getDynamicFieldKey(item, propertyDefinition.getName());
                            ProgressionField component = new ProgressionField(this, FieldFactory.createField(this, item,
                                    propertyDefinition, prop, null, pc, EditMode.PROGRESS));
                            component.setFieldKey(key);
                            component.getComponent().setTag(R.integer.record_ref, RecordsUtils.createRecordRef(item));
                            // The index counts the task editors plus this item's editors so far,
                            // which keeps items after the task in sort order.
                            component.setIndex(dynamicFields.size() + itemFields.size());
                            itemFields.put(key, component);
                        }
                    }
                }
                if (propertyGroup.getPropertyDefinitions() == null || propertyGroup.getPropertyDefinitions().getRecord().isEmpty())
                {
                    continue;// si jamais le property group n'a aucun propertyDefinition associe alors on passe au groupe suivant.
                }
                for (Record rec2 : propertyGroup.getPropertyDefinitions().getRecord())
                {
                    PropertyDefinition propertyDefinition = (PropertyDefinition)rec2;
                    String prop = (String)RecordsUtils.getPropertyValue(item, propertyDefinition.getName());
                    if (!mobileConf.forceMandatoryProgress && StringUtils.isNotEmpty(prop))
                    {
                        continue;
                    }
                    prop = (String)RecordsUtils.getPropertyValue(item, propertyDefinition.getName());
                    // A justification is required only when the task type confirms quantities. It
                    // bypasses the configuration and logic-id test below, but not the visibility
                    // checks.
                    boolean hasJustification = taskType.isQuantityConfirm() && hasMandatoryJustification(item, itemType, propertyDefinition);
                    PropertyConfiguration pc = RecordsUtils.getPropertyConfiguration(itemPropConfs, propertyDefinition.getName());
                    if (pc == null && !hasJustification)
                    {
                        continue;
                    }
                    List<Integer> logics = pc != null && pc.getMandatoryInLogicIds() != null ? pc.getMandatoryInLogicIds().getValue() : null;
                    if (hasJustification || logics != null && logics.contains(toStep.getLogicId()))
                    {
                        if ( !propertyGroup.getVisibility().equals(Visibility.READ_WRITE))
                        {
                            continue;
                        }
                        if (!propertyDefinition.getVisibility().equals(Visibility.READ_WRITE))
                        {
                            continue;
                        }
                        String key = FieldFactory.getDynamicFieldKey(item, propertyDefinition.getName());
                        ProgressionField component = new ProgressionField(this, FieldFactory.createField(this, item,
                                propertyDefinition, prop, null, pc, EditMode.PROGRESS));
                        component.setFieldKey(key);
                        component.getComponent().setTag(R.integer.record_ref, RecordsUtils.createRecordRef(item));
                        component.setIndex(dynamicFields.size() + itemFields.size());
                        itemFields.put(key, component);
                    }
                }

            }
            // Generation de display
            ViewGroup layoutToInject = (ViewGroup)getLayoutInflater().inflate(R.layout.mandatory_fields_items, null);
            // On trie la liste des fields
            String currentPropGroupName = "";
            ViewGroup propertyGroup = null;
            List<ProgressionField> fields = new ArrayList<>(itemFields.values());
            Collections.sort(fields);
            int myPosition = 0;
            ViewGroup properties = null;
            int itemIndex = 0;
            for (final ProgressionField field : fields)
            {
                PropertyDefinition pd = (PropertyDefinition)field.getComponent().getTag(R.integer.prop_def);
                final PropertyGroup pg = RecordsUtils.getPropertyGroupByPropName(itemType, pd.getName());
                if (!pg.getVisibility().equals(Visibility.READ_WRITE))
                {
                    currentPropGroupName = pg.getName();
                    continue;
                }
                // On a group change, itemIndex counts groups, and the item's label is set on the
                // card for the first one.
                if (!pg.getName().equals(currentPropGroupName))
                {
                    itemIndex++;
                    if (itemIndex==1)
                    {
                    	TextView itemLabel = (TextView)layoutToInject.findViewById(R.id.itemLabel);
                        itemLabel.setText("Item: "+item.getLabel());
                    }
                    if (myPosition > 0 && propertyGroup != null)
                    {
                        ((ViewGroup)layoutToInject.findViewById(R.id.itemProps)).addView(propertyGroup);
                    }
                    myPosition = 0;
                    propertyGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.prop_group_edit, null);

                    // Controle si le boutton est necessaire
                    if (StringUtils.isNotEmpty(pg.getEntityName()))
                    {
                        // Unlike task cards, every entity-linked item group gets the search
                        // button, pinned to the right edge, and its results apply to this item
                        // only.
                        PropertyGroupEdit titlebar = (PropertyGroupEdit)propertyGroup;
                        ImageButton leftBut = titlebar.getLeftButton();
                        leftBut.setVisibility(View.GONE);

                        ImageButton rightBut = titlebar.getRightButton();
                        rightBut.setVisibility(View.VISIBLE);
                        rightBut.setImageDrawable(titlebar.getIcon(ButtonAction.search));
                        ((RelativeLayout.LayoutParams)rightBut.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

                        final ArrayList<String> buttonPropNames = new ArrayList<>();
                        for (Record rec : pg.getPropertyDefinitions().getRecord())
                        {
                            PropertyDefinition pd2 = (PropertyDefinition)rec;
                            if (!pd2.getVisibility().equals(Visibility.NONE))
                            {
                                buttonPropNames.add(pd2.getName());
                            }
                        }

                        final TaskItem fItem = item;
                        rightBut.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v)
                            {
                                targetRecords = new ArrayList<Record>();
                                targetRecords.add(fItem);
                                showEntitySearchActivity("item", task, targetRecords, buttonPropNames, pg.getName(), pg.getEntityName(), pg.getEntityPropGroupName(), pg.getEntityTypeId(), field.getFieldKey());
                            }
                        });
                    }

                    propertyGroup.setPadding(20, 0, 20, 20);
                    TextView label = (TextView)propertyGroup.findViewById(R.id.txtPropGroupLabel);
                    label.setPadding(10, 0, 0, 0);
                    label.setText(pg.getLabel());
                    properties = (ViewGroup)propertyGroup.findViewById(R.id.properties);
                    TableLayout layout = (TableLayout)properties;
                    layout.setColumnShrinkable(1, true);
                    layout.setColumnStretchable(1, true);
                    myPosition = 0;
                }

                if (pd.getVisibility().equals(Visibility.READ_WRITE))
                {
                    ViewGroup propertyEdit = (ViewGroup)getLayoutInflater().inflate(R.layout.prop_edit, null);
                    TextView label = (TextView)propertyEdit.findViewById(R.id.txtPropLabel);
                    label.setText(pd.getLabel() + ":");
                    field.getComponent().setTag(R.integer.label, label);
                    propertyEdit.addView(field.getComponent());
                    if (properties != null)
                    {
                        properties.addView(propertyEdit);
                    }
                    myPosition++;
                }
                currentPropGroupName = pg.getName();
            }

            // Item editors join dynamicFields, and so are validated and saved, only when the card
            // is attached, that is when its last group has at least one row.
            if (myPosition > 0 && propertyGroup != null)
            {
                dynamicFields.putAll(itemFields);
                ((ViewGroup)layoutToInject.findViewById(R.id.itemProps)).addView(propertyGroup);
                propertyGroupView.addView(layoutToInject);
                // A 10-pixel blank view separates consecutive item cards.
                propertyGroupView.addView(new View(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            }
        }
        if (propertyGroupView.getChildCount() > 0)
        {
            propertyGroupView.setVisibility(View.VISIBLE);
        }
    }
    /*
     * Permet de faire en sorte qu'on affichera le justificatif que pour les colis dont on a pas confirme la quantite
     * */
    private boolean hasMandatoryJustification(TaskItem item, TaskItemType itemType, PropertyDefinition propertyDefinition)
    {
        // True only when justification checking is on, the property is details.reason, the item
        // type is "colis", and the confirmed quantity differs from the quantity, for example
        // quantity 5 with 3 confirmed.
        return checkMandatoryJustifications && propertyDefinition.getName().equals("details.reason") && itemType.getName().equals("colis") && item.getQuantityConfirmed() != item.getQuantity() ;
    }

    @Override
    public boolean isDirty()
    {
        return dirty;
    }

    @Override
    public void setDirty()
    {
        setDirty(true);
    }

    @Override
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * Saves the model, each editor's parsed value keyed by property name, and the name of the
     * focused editor, so that onRestoreInstanceState can refill the rebuilt editors.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        bundle.putSerializable("task", task);
        bundle.putSerializable("taskType", taskType);
        bundle.putSerializable("toStep", toStep);
        bundle.putBoolean("dirty", dirty);
        bundle.putSerializable("originalTaxConfigRef", originalTaxConfigRef);

        HashMap<String, Object> values = new HashMap<>();
        for (ProgressionField field : dynamicFields.values())
        {
            PropertyDefinition pd = (PropertyDefinition)field.getComponent().getTag(R.integer.prop_def);
            // Editors without a property definition tag cannot be matched on restore, so they are
            // not saved.
            if (pd == null)
            {
                continue;
            }
            Object value = FieldFactory.parseValue(field.getComponent());
            values.put(pd.getName(), value);
            if (field.getComponent().isFocused())
            {
                focusField = ((PropertyDefinition)field.getComponent().getTag(R.integer.prop_def)).getName();
            }
        }
        bundle.putSerializable("fieldValues", values);
        bundle.putString("focusField", focusField);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs after onCreate has rebuilt dynamicFields from the saved task. It restores the fields
     * and pushes the saved values back into the matching editors, and focus returns to the saved
     * editor once.
     */
    @SuppressWarnings("unchecked")
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        task = (Task)savedInstanceState.getSerializable("task");
        taskType = (TaskType)savedInstanceState.getSerializable("taskType");
        toStep = (WorkflowStep)savedInstanceState.getSerializable("toStep");
        dirty = savedInstanceState.getBoolean("dirty");
        focusField = savedInstanceState.getString("focusField");
        originalTaxConfigRef = (RecordRef)savedInstanceState.getSerializable("originalTaxConfigRef");
        Map<String, Object> values = (HashMap<String, Object>)savedInstanceState.getSerializable("fieldValues");
        if (values == null)
        {
            return;
        }
        for (ProgressionField field : dynamicFields.values())
        {
            PropertyDefinition pd = (PropertyDefinition)field.getComponent().getTag(R.integer.prop_def);
            // Values are read back as strings; a property absent from the map gives null.
            String value = (String)values.get(pd.getName());
            FieldFactory.updateField(field.getComponent(), value);
            if (StringUtils.isNotEmpty(focusField) && focusField.equalsIgnoreCase(pd.getName()))
            {
                field.getComponent().requestFocus();
                focusField = null;
            }
        }
    }

    /**
     * Fills the price-list spinner with a blank entry at index 0 that stands for no list, then the
     * selectable lists, plus the task's current list when it is stored but not among them.
     * Choosing the blank entry, whose id is null, clears the task's ref.
     */
    private void fillProductPriceList()
    {
        Spinner productPriceListSpinner = (Spinner)findViewById(R.id.productPriceList);
        List<ProductPriceList> productPriceLists = dao.getProductPriceListsForSpinner();
        productPriceLists.add(0, new ProductPriceList());
        if (task.getProductPriceListRef() != null)
        {
            ProductPriceList productPriceList = (ProductPriceList)dao.get(task.getProductPriceListRef());
            if (productPriceList != null && !productPriceLists.contains(productPriceList))
            {
                productPriceLists.add(productPriceList);
            }
        }

        ArrayAdapter<ProductPriceList> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, productPriceLists);
        productPriceListSpinner.setAdapter(adapter);
        productPriceListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ProductPriceList productPriceList = (ProductPriceList)productPriceListSpinner.getSelectedItem();
                task.setProductPriceListRef((productPriceList.getId() != null) ? RecordsUtils.createRecordRef(productPriceList) : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    private void fillTaxConfigList()
    {
        TaxConfigSpinner taxConfig = (TaxConfigSpinner)findViewById(R.id.taxConfig);
        // When the module check passes, the condition keeps only tax configs with an external id
        // and exception 0; otherwise no filter is applied.
        String condition = dao.hasModuleAcomba() ? "externalId is not null AND exception = 0" : null;
        taxConfig.fillList(task, condition);
    }

    /**
     * Selects the first entry from index 1 whose config matches. With a null ref that is the
     * default config; otherwise it is equal ids when the ref id is positive, or a case-insensitive
     * label match. A ref with id 0 and label "Standard" skips the id test and matches on label.
     * With no match, index 0 is selected.
     */
    private void selectTaxConfig(RecordRef taxConfigRef)
    {
        Spinner spinner = (Spinner)findViewById(R.id.taxConfig);
        @SuppressWarnings("unchecked")
        ArrayAdapter<TaxConfig> adapter = (ArrayAdapter<TaxConfig>)spinner.getAdapter();
        for (int i = 1; i < adapter.getCount(); i++)
        {
            TaxConfig taxConf = adapter.getItem(i);
            if (taxConfigRef == null && taxConf.isDefaultConfig() || taxConfigRef != null &&
                    (taxConfigRef.getId() > 0 && taxConf.getId().equals(taxConfigRef.getId()) || taxConf.getLabel()
                            .equalsIgnoreCase(taxConfigRef.getLabel())))
            {
                spinner.setSelection(i);
                return;
            }
        }
        spinner.setSelection(0);
    }

    private void selectProductPriceList(RecordRef priceListRef)
    {
        // Does nothing when the list is not in the local store.
        ProductPriceList priceList = (ProductPriceList)dao.get(priceListRef);
        if (priceList == null)
        {
            return;
        }
        selectProductPriceList(priceList);
    }

    /**
     * Sets the task's ref, then selects the matching entry by id, starting at index 1. A list
     * missing from the adapter is appended and selected as the last entry.
     */
    @SuppressWarnings("unchecked")
    private void selectProductPriceList(ProductPriceList priceList)
    {
        if (priceList == null)
        {
            return;
        }
        task.setProductPriceListRef(RecordsUtils.createRecordRef(priceList));
        Spinner spinner = (Spinner)findViewById(R.id.productPriceList);
        ArrayAdapter<ProductPriceList> adapter = (ArrayAdapter<ProductPriceList>)spinner.getAdapter();
        boolean found = false;
        for (int i = 1; i < adapter.getCount(); i++)
        {
            ProductPriceList productPriceList = adapter.getItem(i);
            if (productPriceList.getId().equals(priceList.getId()))
            {
                found = true;
                spinner.setSelection(i);
                break;
            }
        }
        if (!found)
        {
            adapter.add(priceList);
            spinner.setSelection(adapter.getCount() - 1);
        }
    }

    private boolean isMandatoryForProgress(String propName)
    {
        return isMandatoryForProgress(propConfs, propName);
    }

    /**
     * True only when the property has a configuration whose mandatory logic ids contain the target
     * step's logic id, for example ids [2, 5] with logic id 5.
     */
    private boolean isMandatoryForProgress(PropertyConfigurations propConfs, String propertyName)
    {
        PropertyConfiguration propConf = RecordsUtils.getPropertyConfiguration(propConfs, propertyName);
        if (propConf == null)
        {
            return false;
        }
        if (propConf.getMandatoryInLogicIds() == null)
        {
            return false;
        }
        List<Integer> logics = propConf.getMandatoryInLogicIds().getValue();
        return logics != null && logics.contains(toStep.getLogicId());
    }

    @Override
    protected Record getRecord()
    {
        // Always throws, with a message saying it must not be called from this screen because both
        // the task and its items are edited.
        throw new IllegalArgumentException("Ne doit pas \u00eatre appel\u00e9 de cette fen\u00eatre parce qu'on touche \u00e0 la fois \u00e0 la task et aux items");
    }
}
