/*
 * Lets the user create a new task or edit an existing one, then save it locally and send it to the
 * server as commands. onCreate restores the task from saved state or loads it from the dao by the
 * txUID extra, and picks CREATE or UPDATE mode. initView then builds the new-task form (type,
 * priority, rv date and billing spinners) or fills the edit view. Client, node and
 * dynamic-property edits come back through onActivityResult into postEditEntity. Saving runs
 * through updateFieldsInTask(true), which validates mandatory fields and then queues commands, or
 * runs them at once for types whose creation is synchronous. Barcodes from the scan menu, a
 * scanner broadcast or keyboard-style scanner keystrokes are all written into the focused
 * EditText.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ActionMenuActivity;
import cc.diffusion.progression.android.activity.AddressedRecordEditActivity;
import cc.diffusion.progression.android.activity.BarcodeAwareActivity;
import cc.diffusion.progression.android.activity.BaseRecordPropActivity;
import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.activity.component.ButtonAction;
import cc.diffusion.progression.android.activity.component.DateTimePickerDialog;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.ProgressionField;
import cc.diffusion.progression.android.activity.component.PropertyGroupEdit;
import cc.diffusion.progression.android.activity.component.StaticField;
import cc.diffusion.progression.android.activity.component.TaxConfigSpinner;
import cc.diffusion.progression.android.activity.scan.BarcodeProcessor;
import cc.diffusion.progression.android.activity.scan.MotorolaDataWedge;
import cc.diffusion.progression.android.command.mobile.AcknowledgeTasksCommand;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.CreateTaskCommand;
import cc.diffusion.progression.android.command.mobile.GetRecordCommand;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldsCommand;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.GoogleAnalyticUtils;
import cc.diffusion.progression.android.utils.IntentIntegrator;
import cc.diffusion.progression.android.utils.GoogleAnalyticUtils.EventAction;
import cc.diffusion.progression.android.utils.GoogleAnalyticUtils.EventCategory;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class TaskEditActivity extends BaseRecordPropActivity implements
        DirtyAware, ActionMenuActivity, BarcodeAwareActivity {

    private static final Logger log = Logger.getLogger(TaskEditActivity.class);

    /** Rows of StaticField.TX_STATIC_FIELDS: input view id, property name, label string, field, label view id. */
    private static final Object[][] TX_STATIC_FIELDS = StaticField.TX_STATIC_FIELDS.values().stream()
            .map(f -> new Object[]{f.widgetId, f.propName, f.stringId, f.field, f.labelId}).toArray(Object[][]::new);

    /**
     * UID of the task being edited. It is blank or null for a brand-new task, which makes onCreate
     * choose CREATE mode. After a restore from saved state it holds the restored task's UID, even
     * in CREATE mode.
     */
    private String txUID;

    /**
     * Starts true so that the first onItemSelected callback of the price-list spinner, which fires
     * when its adapter and selection are set up, does not mark the task dirty. The listener clears
     * it on that first call.
     */
    private boolean skipDirtyProductPriceList;

    private boolean skipDirtyTaxConfig;

    /**
     * Backing value for isDirty and setDirty. onBackPressed reads it to decide whether to offer
     * saving, and onSaveInstanceState carries it across recreation.
     */
    private boolean isTaskDirty;

    private EditMode mode;

    /**
     * Name of the dynamic property whose component last had focus when updatePropertyInTask ran.
     * It is handed to displayEditDynamicProperties so that focus can be restored, and it is kept
     * in saved state.
     */
    private String focusField;

    /**
     * Tax config ref the task had when it was loaded or restored. At save time in UPDATE mode it
     * is compared with the current ref to decide whether item totals must be recomputed.
     */
    private RecordRef originalTaxConfigRef;

    /**
     * Editable dynamic property fields, looked up by property-definition name, or by group name
     * for entity property groups. It is passed to displayEditDynamicProperties and read by
     * validation, updatePropertyInTask and postEditEntity.
     */
    private Map<String, ProgressionField> dynamicFields;

    /**
     * Task type currently driving the form: its priorities, its property configurations (mandatory
     * fields, defaults) and its product-billing flag.
     */
    private TaskType taskType;

    /**
     * Priority restored from saved state. initNewTaskView reselects it in the priority spinner
     * after the type's priorities are loaded.
     */
    private TaskPriority savedPriority;

    /**
     * Task type restored from saved state. initNewTaskView uses it to reselect the type spinner
     * entry when a type is already known.
     */
    private TaskType savedTaskType;

    /**
     * The eight icons below are built once in onCreate. setClientInfosButtons and
     * setNodeInfosButtons swap them onto the two client and two node buttons, depending on whether
     * the task has a client or node ref.
     */
    private IconDrawable nodeSearchIcon;

    private IconDrawable nodeCreateIcon;

    private IconDrawable nodeUpdateIcon;

    private IconDrawable nodeDeleteIcon;

    private IconDrawable clientSearchIcon;

    private IconDrawable clientCreateIcon;

    private IconDrawable clientUpdateIcon;

    private IconDrawable clientDeleteIcon;

    /**
     * Buffer for keystrokes from scanners that act as a keyboard. onKeyDown appends each non-back
     * key's display label, and dispatchKeyEvent flushes the buffer on ENTER.
     */
    private StringBuilder barcode;

    /**
     * Progress dialog shared by synchronous task creation and price-list loading. The price-list
     * broadcast receiver dismisses it and nulls it, so a later load creates a fresh one.
     */
    private ProgressDialog progressDialog;

    /**
     * Shown when no task type is available. While it is showing, onSaveInstanceState skips saving
     * because the form was never built.
     */
    private AlertDialog noTaskTypeAlertDialog;

    private static final int MENU_SAVE = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, so dao, mobileConf and the service connection used below are
        // set up by the parent's onCreate.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.task_edit);

        // Fresh per-instance state. The skip flag makes the price-list spinner's initial selection
        // callback harmless.
        dynamicFields = new HashMap<String, ProgressionField>();
        isTaskDirty = false;
        skipDirtyProductPriceList = true;
        skipDirtyTaxConfig = true;

        clientSearchIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).
                        color(Color.BLACK);
        nodeSearchIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_search).sizeDp(24).
                        color(Color.BLACK);
        clientCreateIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_plus).sizeDp(24).
                        color(Color.BLACK);
        nodeCreateIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_plus).sizeDp(24).
                        color(Color.BLACK);
        clientUpdateIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_edit).sizeDp(24).
                        color(Color.BLACK);
        nodeUpdateIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_edit).sizeDp(24).
                        color(Color.BLACK);
        clientDeleteIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).
                        color(Color.BLACK);
        nodeDeleteIcon =
                new IconDrawable(this, FontAwesomeIcons.fa_trash).sizeDp(24).
                        color(Color.BLACK);

        // Restore path: the serialized task replaces any database copy, so edits not yet saved
        // survive a rotation. txUID is taken from the restored task, which means a restored new
        // task also has a non-blank txUID.
        if (savedInstanceState != null &&
                savedInstanceState.getSerializable("task") != null) {
            task = (Task) savedInstanceState.getSerializable("task");
            txUID = task.getUID();
            savedTaskType =
                    (TaskType) savedInstanceState.getSerializable("taskType");
            savedPriority =
                    (TaskPriority) savedInstanceState.getSerializable(
                            "priority");
            isTaskDirty = savedInstanceState.getBoolean("dirty", false);
            focusField = savedInstanceState.getString("focusField");
            originalTaxConfigRef = (RecordRef) savedInstanceState.getSerializable("originalTaxConfigRef");
        } else {
            // Fresh path: with a txUID the task and its item list come from the dao. Without one,
            // task stays null and initView builds a new one.
            txUID = getIntent().getExtras().getString("txUID");
            if (!GenericValidator.isBlankOrNull(txUID)) {
                task = dao.getTaskByUID(txUID);
                if(task != null){
                    task.setTaskItemList(dao.getTaskItemList(task));
                    // The tax config at load time is remembered so a later change can trigger item
                    // total recomputation in updateFieldsInTask.
                    originalTaxConfigRef = task.getTaxConfigRef();
                } else {
                    // The task no longer exists locally, so the activity shows a toast and
                    // finishes. The return skips all view setup below.
                    showToast(R.string.taskDeleted);
                    finish();
                    return;
                }
            }
        }

        // A saved mode always wins. Otherwise a blank txUID means CREATE and anything else means
        // UPDATE. For example, txUID "" gives CREATE, and a stored UID gives UPDATE.
        if (savedInstanceState != null &&
                savedInstanceState.getString("mode") != null) {
            mode = EditMode.valueOf(savedInstanceState.getString("mode"));
        } else if (GenericValidator.isBlankOrNull(txUID)) {
            mode = EditMode.CREATE;
        } else {
            mode = EditMode.UPDATE;
        }

        // Receives the result of a product price list load that was started from postEditEntity.
        // It dismisses the loading dialog and selects the list that was delivered.
        IntentFilter filterProductPriceList =
                new IntentFilter(
                        "cc.diffusion.progression.android.ACTION_LOAD_PRODUCT_PRICE_LIST");
        filterProductPriceList.addCategory(
                "cc.diffusion.progression.android.CATEGORY_SYNC");
        BroadcastReceiver receiverProductPriceList =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        ProductPriceList ppl =
                                (ProductPriceList) intent.getExtras().getSerializable(
                                        "productPriceList");
                        if (ppl != null) {
                            selectProductPriceList(ppl);
                        }
                    }
                };

        // Registered through the base-class helper rather than directly with registerReceiver.
        registerManagedReceiver(receiverProductPriceList, filterProductPriceList);

        // Scanner data delivered by broadcast goes through the same processBarcode path as camera
        // scans and keyboard-wedge input.
        MotorolaDataWedge.setupReceiver(this, new BarcodeProcessor() {
            public void process(String data) {
                processBarcode(data);
            }
        });

        // The price-list label id depends on mode and layout, which is why mode has to be set
        // before this array is built.
        int[] ids = new int[] {
                R.id.lblType, R.id.lblPriority, R.id.lblRv, R.id.lblSummary,
                R.id.lblDescription, R.id.lblTaxConfig,
                getProductPriceListLabelId(), R.id.lblClient,
                R.id.lblClientAddress, R.id.lblClientPhone, R.id.lblClientFax,
                R.id.lblClientEmail, R.id.lblClientPrimaryContact,
                R.id.lblNode, R.id.lblNodePhone, R.id.lblNodeFax,
                R.id.lblNodeEmail, R.id.lblNodePrimaryContact
        };

        // Appends a colon to each static label's layout text on every onCreate. For example,
        // "Type" is displayed as "Type:".
        for (int i = 0; i < ids.length; i++) {
            ((TextView) findViewById(ids[i])).setText(
                    ((TextView) findViewById(ids[i])).getText().toString() +
                            ":");
        }

        // initView builds the form first, then the base-class fixFieldsHeight adjusts the laid-out
        // fields.
        initView();

        fixFieldsHeight();
    }


    /**
     * Nothing is saved, and super is not called, while the no-task-type dialog is up, since the
     * form and taskType were never initialized in that state.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if(noTaskTypeAlertDialog == null || !noTaskTypeAlertDialog.isShowing()){

            // Copies the current form values into task without validating or persisting, so the
            // serialized task reflects what is on screen.
            updateFieldsInTask(false);

            savedInstanceState.putSerializable("task", task);
            savedInstanceState.putString("mode", mode.name());
            savedInstanceState.putBoolean("dirty", isDirty());
            savedInstanceState.putString("focusField", focusField);
            savedInstanceState.putSerializable("originalTaxConfigRef", originalTaxConfigRef);
            savedInstanceState.putSerializable("taskType", taskType);

            // In CREATE mode the priority ref was just set from the priority spinner by
            // updateFieldsInTask. It is resolved to the full priority object so initNewTaskView
            // can match it against spinner items after recreation.
            savedPriority =
                    (TaskPriority) dao.get(task.getPriorityRef());

            savedInstanceState.putSerializable("priority", savedPriority);

            super.onSaveInstanceState(savedInstanceState);
        }
    }


    /**
     * UPDATE mode needs the type resolved from the task's type ref before fillViewWithTask, which
     * reads taskType. CREATE mode gets its type from the spinner inside initNewTaskView.
     */
    private void initView() {
        taskType = null;

        if (mode == EditMode.UPDATE) {
            taskType =
                    dao.getTaskType(task.getTypeRef().getId());
            fillViewWithTask();
        } else {
            // task is null only for a fresh create that was not restored. The new task gets a new
            // UID, the current human resource, an uppercase "new" placeholder code, an empty
            // property list and the default tax config.
            if(task == null) {
                task = new Task();
                task.setUID(Utils.createUID());
                task.setHumanResourceRef(RecordsUtils.createRecordRef(
                        dao.getCurrentHumanResource()));
                task.setCode(getString(R.string.lblNewF).toUpperCase());
                task.setProperties(new ArrayOfProperty());
                task.setTaxConfigRef(RecordsUtils.createRecordRef(
                        dao.getDefaultTaxConfig()));
            }

            initNewTaskView();
        }
    }

    /**
     * The argument is the id to preselect, with 0 meaning none. An empty ProductPriceList is
     * inserted at index 0 so that "no list" is selectable, and its null id clears the task ref
     * when picked.
     */
    private void fillProductPriceList(long productPriceListId) {
        final Spinner spinner =
                (Spinner) findViewById(getProductPriceListSpinnerId());
        List<ProductPriceList> productPriceLists =
                dao.getProductPriceListsForSpinner();
        ProductPriceList empty = new ProductPriceList();
        productPriceLists.add(0, empty);

        // A list that is marked removed but is still referenced by the task is appended, so the
        // task's current choice can still be displayed.
        if(task.getProductPriceListRef() != null) {
            ProductPriceList productPriceList = (ProductPriceList) dao.get(task.getProductPriceListRef());
            if (productPriceList != null && productPriceList.getRemoved() != null) {
                productPriceLists.add(productPriceList);
            }
        }

        ArrayAdapter<ProductPriceList> adapter =
                new ArrayAdapter<ProductPriceList>(this,
                        android.R.layout.simple_spinner_item, productPriceLists);
        spinner.setAdapter(adapter);

        // Walks the adapter's items to find the matching id. For example, with [empty, A(id 5),
        // B(id 9)] and id 9, position reaches 2 and the spinner selects B. With no match, no
        // selection is made and the spinner stays on the empty placeholder.
        int position = -1;
        for (ProductPriceList productPriceList : productPriceLists) {
            position++;
            if (productPriceList.getId() != null &&
                    productPriceList.getId() == productPriceListId) {
                spinner.setSelection(position);
                break;
            }
        }

        // The first callback only consumes the skip flag. Later selections mark the task dirty.
        // Every selection writes the ref, or null for the placeholder.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                    View selectedItemView, int position, long id) {
                if (!skipDirtyProductPriceList) {
                    setDirty();
                } else {
                    skipDirtyProductPriceList = false;
                }

                ProductPriceList productPriceList =
                        (ProductPriceList) spinner.getSelectedItem();
                task.setProductPriceListRef(
                        productPriceList.getId() != null ?
                                RecordsUtils.createRecordRef(productPriceList) : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * The spinner fills its list relative to the task. When the dao reports that accounting
     * module, a query filter limits the entries to tax configs with an external id and no
     * exception flag.
     */
    private void fillTaxConfigList(RecordRef taxConfigRef) {
        TaxConfigSpinner spinner = (TaxConfigSpinner) findViewById(R.id.taxConfig);
        spinner.fillList(task, dao.hasModuleAcomba() ? "externalId is not null AND exception = 0" : null);
    }

    private void selectTaxConfig(RecordRef taxConfigRef) {
        TaxConfigSpinner spinner = (TaxConfigSpinner) findViewById(R.id.taxConfig);
        spinner.select(taxConfigRef);
    }

    /**
     * Resolves the ref through the dao and does nothing when no local record exists, for example a
     * ref built from a configured default value that is not present locally.
     */
    private void selectProductPriceList(RecordRef productPriceListRef) {
        ProductPriceList ppl =
                (ProductPriceList) dao.get(productPriceListRef);
        if (ppl != null) {
            selectProductPriceList(ppl);
        }
    }

    /**
     * Only acts when the company has the product module. The search starts at index 1 to skip the
     * empty placeholder, whose null id would fail the equals call. A list not yet in the adapter
     * is appended and selected. This relies on fillProductPriceList having set the adapter.
     */
    @SuppressWarnings("unchecked")
    private void selectProductPriceList(ProductPriceList productPriceList) {
        if(dao.isCieHasModule("product")) {
            if(productPriceList != null){
                task.setProductPriceListRef(
                        RecordsUtils.createRecordRef(productPriceList));

                Spinner spinner =
                        (Spinner) findViewById(getProductPriceListSpinnerId());
                ArrayAdapter<ProductPriceList> adapter =
                        (ArrayAdapter<ProductPriceList>) spinner.getAdapter();
                boolean found = false;
                for (int i = 1; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).getId().equals(
                            productPriceList.getId())) {
                        spinner.setSelection(i);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    adapter.add(productPriceList);
                    spinner.setSelection(adapter.getCount() - 1);
                }
            }
        }
    }

    /**
     * Builds the creation form. On the large layout the edit-mode price list row is hidden, since
     * CREATE uses the regular row.
     */
    private void initNewTaskView() {
        setTitle(String.format("%s %s", getText(R.string.lblNewF),
                getText(R.string.task)));
        if (isLargeLayout()) {
            findViewById(R.id.rowEditProductPriceList).
                    setVisibility(View.GONE);
        }

        // A new task starts dirty, so pressing back always offers to save it.
        setDirty();

        // A restored new task already carries a type ref, which decides below whether the default
        // type or the saved type is selected.
        if (task != null && task.getTypeRef() != null) {
            taskType = (TaskType) dao.get(task.getTypeRef());
        }
        final Spinner spinner = (Spinner) findViewById(R.id.taskType);
        // Tag read by the type spinner's listener so that the callback fired by the initial
        // adapter and selection setup is swallowed instead of calling changeTaskType a second
        // time.
        spinner.setTag(R.integer.skip_listener, new Boolean(true));

        List<TaskType> taskTypes =
                dao.getTaskTypes(true, false, true);

        // With no usable task type the form cannot be built. A non-cancelable dialog's OK button
        // broadcasts the create-task action with an empty txUID and finishes this activity.
        if (taskTypes.isEmpty()) {
            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent createTaskIntent =
                                    new Intent();
                            createTaskIntent.setAction("cc.diffusion.progression.android.ACTION_CREATE_TASK");
                            createTaskIntent.addCategory("cc.diffusion.progression.android.CREATE");
                            createTaskIntent.putExtra("txUID", "");
                            sendBroadcast(createTaskIntent);
                            finish();
                        }
                    };

            AlertDialog.Builder noTaskTypeAlertDialogBuilder =
                    new AlertDialog.Builder(this);
            noTaskTypeAlertDialogBuilder.setCancelable(false);
            noTaskTypeAlertDialogBuilder.setMessage(R.string.noTaskType);
            noTaskTypeAlertDialogBuilder.setPositiveButton(
                    android.R.string.ok, dialogClickListener);

            noTaskTypeAlertDialog = noTaskTypeAlertDialogBuilder.create();
            noTaskTypeAlertDialog.show();

        } else {

            ArrayAdapter<TaskType> adapter =
                    new ArrayAdapter<TaskType>(this,
                            android.R.layout.simple_spinner_item, taskTypes);
            spinner.setAdapter(adapter);
            // if no currently selected task type and a default task type is set
            // then select default task type
            // otherwise, select the expected task type
            if (taskType == null) {
                // For a new task, the first type flagged as default is selected. previousIndex
                // after next() is the index of the element just returned. If no type is flagged,
                // taskType stays null and changeTaskType falls back to spinner position 0.
                ListIterator<TaskType> it = taskTypes.listIterator();
                while (it.hasNext()) {
                    TaskType type = it.next();
                    if (type.isDefaultType()) {
                        spinner.setSelection(it.previousIndex());
                        taskType = type;
                        break;
                    }
                }
            } else {
                // When a type is already known, which happens after a restore, the adapter entry
                // equal to savedTaskType is reselected.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i).equals(savedTaskType)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }

            boolean txProductModuleIsActive = dao.isCieHasModule("product");

            if (txProductModuleIsActive) {
                fillTaxConfigList(task.getTaxConfigRef());
                // 0 means there is no price list to preselect, because fillProductPriceList only
                // matches non-null ids.
                long productPriceListId = 0;
                if (task.getProductPriceListRef() != null) {
                    productPriceListId = task.getProductPriceListRef().getId();
                }
                fillProductPriceList(productPriceListId);
            } else {
                hideBillingInfo();
            }

            // Must run before the priority restore below, because changeTaskType replaces the
            // priority spinner's adapter. A selection made earlier would be lost.
            changeTaskType(taskType);
            // Billing rows show only for product-billing types when the user may see item prices.
            // setBillingInfoVisibility then narrows this further by edit permissions.
            setBillingInfoVisibility((taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)) ? View.VISIBLE : View.GONE);

            if (savedTaskType != null && savedPriority != null) {
                Spinner prioritySpinner =
                        (Spinner) findViewById(R.id.priority);
                for (int i = 0; i < prioritySpinner.getCount(); i++) {
                    if (prioritySpinner.getItemAtPosition(i).equals(
                            savedPriority)) {
                        prioritySpinner.setSelection(i);
                        break;
                    }
                }
            }

            // After the first swallowed callback, the form is rebuilt only when the selected type
            // differs from the current one, so reselecting the same type keeps entered property
            // values.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView,
                        View selectedItemView, int position, long id) {

                    if (spinner.getTag(R.integer.skip_listener) != null && (Boolean) spinner.getTag(R.integer.skip_listener)) {
                        spinner.setTag(R.integer.skip_listener, new Boolean(false));
                    } else if (!taskType.equals(spinner.getSelectedItem())) {
                        changeTaskType((TaskType) spinner.getSelectedItem());
                        setBillingInfoVisibility((taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)) ? View.VISIBLE : View.GONE);
                    }
                }

                // With nothing selected, taskType is cleared and the dynamic properties are
                // redrawn for no type. applyPropConf then runs with that null type.
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    taskType = null;
                    displayEditDynamicProperties("task", TaskEditActivity.this,
                            task, task, taskType, dynamicFields, focusField,
                            mode, false);
                    applyPropConf();
                }
            });

            // rv defaults to now. The Calendar is stored in the button's datetime_value tag, which
            // updateFieldsInTask reads when noRv is unchecked.
            final Button buttonRv = (Button) findViewById(R.id.rv);
            final Calendar rv = Calendar.getInstance();
            buttonRv.setText(Utils.DATETIME_FORMAT.format(rv.getTimeInMillis()));
            buttonRv.setTag(R.integer.datetime_value, rv);
            buttonRv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The button is tagged with its picker and registered as the active picker
                    // button when the dialog is created and again when it shows. Both are cleared
                    // on dismiss, so the base class only sees an open picker while it is visible.
                    DateTimePickerDialog dialog =
                            new DateTimePickerDialog(TaskEditActivity.this,
                                    buttonRv);
                    v.setTag(R.integer.picker, dialog);
                    setPickerButton((Button) v);
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            v.setTag(R.integer.picker, dialog);
                            setPickerButton((Button) v);
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            v.setTag(R.integer.picker, null);
                            setPickerButton(null);
                        }
                    });
                    dialog.show();
                }
            });
            // Checking noRv disables the rv label and button. updateFieldsInTask then stores a
            // null rv instead of the button's date.
            CheckBox cb = (CheckBox) findViewById(R.id.noRv);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton,
                        boolean checked) {
                    findViewById(R.id.lblRv).setEnabled(!checked);
                    findViewById(R.id.rv).setEnabled(!checked);
                }
            });

            // Syncs taskType with whatever the spinner actually shows after the selections above.
            taskType = (TaskType) spinner.getSelectedItem();

            // On small layouts node info stays hidden for a new task. It is hidden again when the
            // client is deleted.
            if (!isLargeLayout()) {
                findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            }

            // txUID is non-blank here only for a restored new task, so a previously chosen rv is
            // put back on the button.
            if (!GenericValidator.isBlankOrNull(txUID) && task.getRv() != null) {
                rv.setTime(task.getRv());
                buttonRv.setText(Utils.DATETIME_FORMAT.format(rv.getTimeInMillis()));
                buttonRv.setTag(R.integer.datetime_value, rv);
            }

            showAddresses();
        }
    }

    /**
     * A null type selects spinner position 0 and uses that item. Resetting this.taskType, the
     * dynamic properties, the priority list and the rv rules together keeps the form consistent
     * with one type.
     */
    private void changeTaskType(TaskType taskType) {

        if (taskType == null) {
            Spinner spinnerTaskType = (Spinner) findViewById(R.id.taskType);
            spinnerTaskType.setSelection(0);

            spinnerTaskType = (Spinner) findViewById(R.id.taskType);
            taskType = (TaskType) spinnerTaskType.getSelectedItem();
        }
        this.taskType = taskType;

        displayEditDynamicProperties("task", this, task, task, taskType,
                dynamicFields, focusField, mode, false);

        Spinner prioritySpinner = (Spinner) findViewById(R.id.priority);
        // Priorities come from the type's record list through a raw cast, so the spinner shows
        // only that type's priorities.
        ArrayAdapter<TaskPriority> priorityAdapter =
                new ArrayAdapter<TaskPriority>(this,
                        android.R.layout.simple_spinner_item,
                        (List<TaskPriority>) (List) taskType.getPriorities().getRecord());
        prioritySpinner.setAdapter(priorityAdapter);

        // rv is mandatory when the type's context configuration marks "tx.rv" mandatory. Then the
        // label is bold and noRv is unchecked and disabled, so a date is always sent.
        boolean rvMandatory = false;
        if (taskType.getContextPropertyConfigurations() != null &&
                taskType.getContextPropertyConfigurations().getProperty() != null) {

            PropertyConfigurations propConfs = RecordsUtils.getPropertyConfigurations(taskType);
            if (propConfs != null) {
                PropertyConfiguration propConf = RecordsUtils.getPropertyConfiguration(propConfs, "tx.rv");
                if (propConf != null && propConf.isMandatory()) {
                    rvMandatory = true;
                }
            }
        }
        TextView label = (TextView) findViewById(R.id.lblRv);
        if (rvMandatory) {
            label.setTypeface(null, Typeface.BOLD);
            CheckBox cb = (CheckBox) findViewById(R.id.noRv);
            if(cb.isChecked()){
                cb.setChecked(false);
            }
        }
        label.setTypeface(null,
                (rvMandatory ? Typeface.BOLD : Typeface.NORMAL));
        findViewById(R.id.lblNoRv).setEnabled(!rvMandatory);
        findViewById(R.id.noRv).setEnabled(!rvMandatory);

        applyPropConf();
    }

    /**
     * For each static field row, column 1 is the property name, column 0 the input view and column
     * 4 the label view. A mandatory configuration makes the label bold. With no context
     * configurations, every label is normal.
     */
    private void applyPropConf() {
        for (int i = 0; i < TX_STATIC_FIELDS.length; i++) {
            boolean mandatory = false;

            if (taskType.getContextPropertyConfigurations() != null &&
                    taskType.getContextPropertyConfigurations().getProperty() != null) {

                PropertyConfigurations propConfs = RecordsUtils.getPropertyConfigurations(taskType);
                if (propConfs != null) {
                    PropertyConfiguration propConf = RecordsUtils.getPropertyConfiguration(propConfs, (String) TX_STATIC_FIELDS[i][1]);
                    if (propConf != null && propConf.isMandatory()) {
                        mandatory = true;
                    } else {
                        mandatory = false;
                    }

                    // Defaults apply only in CREATE mode and only when a non-blank default exists.
                    // Because this runs on every type change, a default overwrites text already
                    // typed into that EditText.
                    if (mode == EditMode.CREATE && propConf != null && !GenericValidator.isBlankOrNull(propConf.getDefaultValue())) {
                        // Tax config and price list defaults are applied only for product-billing
                        // types, by selecting a ref built from the configured default value.
                        // Fields that are not EditText get no default.
                        if("tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])) {
                            if(taskType.isProductBilling()) {
                                selectTaxConfig(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG, 0, null, propConf.getDefaultValue()));
                            }
                        } else if(("tx.priceList").equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])) {
                            if(taskType.isProductBilling()) {
                                selectProductPriceList(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST, 0, null, propConf.getDefaultValue()));
                            }
                        } else {
                            View v = findViewById((Integer) TX_STATIC_FIELDS[i][0]);
                            if (v instanceof EditText) {
                                ((EditText) v).setText(propConf.getDefaultValue());
                            }
                        }
                    }
                }
            }

            TextView tv = (TextView) findViewById((Integer) TX_STATIC_FIELDS[i][4]);
            if (mandatory) {
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    /**
     * The save button validates and saves through updateFieldsInTask(true). It closes only on
     * true, so the activity stays open on a validation failure and during a synchronous create,
     * which closes itself from its thread.
     */
    @Override
    protected void setupActionButton() {
        final FloatingActionButton fab =
                (FloatingActionButton) findViewById(R.id.fab);
        fab.setBackgroundTintList(new ColorStateList(
                new int[][] { new int[] { 0 } }, new int[] { getResources().getColor(R.color.plive)}));
        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_save).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.SETUP_BUTTON, EventAction.CLICK, "TaskEditSetupButtonSave");
                if (updateFieldsInTask(true)) {
                    close();
                }
            }
        });
    }


    /**
     * The scan item is shown only when barcode support is active in the mobile configuration.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem scanMenuItem = menu.findItem(R.id.scan);
        scanMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode).actionBarSize().color(Color.WHITE));
        scanMenuItem.setVisible(mobileConf.barcodeActive);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Starts an external scan. The result arrives in onActivityResult under
        // IntentIntegrator.REQUEST_CODE.
        case R.id.scan:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditScan");
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.startScan(this);
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * With save false, form values are copied into task without validation or persistence and the
     * method returns true. With save true, validation failure returns false. A synchronous create
     * also returns false, so callers do not close; the background thread closes the activity
     * itself.
     */
    private boolean updateFieldsInTask(boolean save) {
        boolean result = true;
        if (!save || validateMandatoryFields()) {
            // CREATE mode copies every form control into task, setting sent, opened and received
            // to the same timestamp, and attaches a new current state. This happens on each call,
            // including the non-saving calls from onSaveInstanceState and the search buttons.
            if (mode == EditMode.CREATE) {
                Date now = new Date();
                task.setSent(now);
                task.setOpened(now);
                task.setReceived(now);
                Spinner spinner =
                        (Spinner) findViewById(R.id.taskType);
                TaskType selectedType = (TaskType) spinner.getSelectedItem();
                task.setTypeRef(RecordsUtils.createRecordRef(selectedType));
                if (selectedType != null){
                    task.getTypeRef().setLabel(selectedType.getLabel());
                }

                Spinner prioritySpinner =
                        (Spinner) findViewById(R.id.priority);
                TaskPriority priority =
                        (TaskPriority) prioritySpinner.getSelectedItem();
                if (priority != null){
                    task.setPriorityRef(RecordsUtils.createRecordRef(priority));
                }
                CheckBox noRv = (CheckBox) findViewById(R.id.noRv);
                if (noRv.isChecked()) {
                    task.setRv(null);
                } else {
                    Button button = (Button) findViewById(R.id.rv);
                    task.setRv(((Calendar) button.getTag(R.integer.datetime_value)).getTime());
                }
                EditText et = (EditText) findViewById(R.id.txtDescription);
                task.setDescription(et.getText().toString());

                EditText summaryEdit =
                        (EditText) findViewById(R.id.txtSummary);
                task.setSummary(summaryEdit.getText().toString());

                TaskState newState = new TaskState();
                newState.setDatetime(now);

                List<CommandEntry> cmdEntries =
                        new ArrayList<CommandEntry>();
                // Null means dirty dynamic values are written into task properties without
                // building server field updates, since creation sends the whole task.
                updatePropertyInTask(null);

                // TODO use the configurable Step Id
                newState.setWorkflowStepRef(RecordsUtils.createRecordRef(dao.getWorkflowStepByLogicId(task,
                        200)));
                task.setCurrentState(newState);

                // The task is saved locally with its state, then three commands keyed by the task
                // UID are built in order: create (with the type's code prefix and the last GPS
                // location), acknowledge received, and acknowledge opened.
                if (save) {

                    dao.saveRecord(task);
                    dao.updateTaskState(task);

                    cmdEntries.add(new CommandEntry(new CreateTaskCommand(task,
                            true,
                            selectedType.getCodePrefix(),
                            GpsService.getLastLocation()), task.getUID()));
                    cmdEntries.add(new CommandEntry(
                            new AcknowledgeTasksCommand(task,
                                    AcknowledgeType.RECEIVED),
                            task.getUID()));

                    cmdEntries.add(new CommandEntry(
                            new AcknowledgeTasksCommand(task,
                                    AcknowledgeType.OPENED), task.getUID()));
                    // Synchronous creation runs the commands now, on a worker thread. Otherwise
                    // they are queued for the background service.
                    if (dao.isCreationSynchronous(selectedType)) {
                        synchronousCreateTask(cmdEntries);
                        result = false;
                    } else {
                        dao.queueCommands(this,
                                progressionServiceConnection, cmdEntries);
                    }
                }
            } else {

                // UPDATE mode sends only field-level changes. recordFields exists only when
                // saving, so a non-saving call just updates task properties in memory.
                ArrayOfRecordField recordFields = null;
                if (save) {
                    recordFields = new ArrayOfRecordField();
                }

                updatePropertyInTask(recordFields);

                // Besides dirty dynamic properties, these seven fields are always sent on save,
                // whether or not they changed.
                if (save) {
                    recordFields.getRecordField().addAll(
                            Arrays.asList(new RecordField[] {
                                    new RecordField(RecordFieldType.FIELD,
                                            "lang", task.getLang()),
                                    new RecordField(RecordFieldType.FIELD,
                                            "productPriceListRef",
                                            task.getProductPriceListRef()),
                                    new RecordField(RecordFieldType.FIELD,
                                            "taxConfigRef",
                                            task.getTaxConfigRef()),
                                    new RecordField(RecordFieldType.FIELD,
                                            "clientRef", task.getClientRef()),
                                    new RecordField(RecordFieldType.FIELD,
                                            "clientAddress",
                                            task.getClientAddress()),
                                    new RecordField(RecordFieldType.FIELD,
                                            "nodeRef", task.getNodeRef()),
                                    new RecordField(RecordFieldType.FIELD,
                                            "nodeAddress",
                                            task.getNodeAddress()) }));

                    RecordRef taskRecordRef =
                            RecordsUtils.createRecordRef(task);
                    dao.updateFieldsValue(taskRecordRef, recordFields);

                    // Detects a tax config change, including going from none to one or from one to
                    // none. For example, original X and current null counts as changed because
                    // X.equals(null) is false. Both null counts as unchanged.
                    if( (originalTaxConfigRef != null &&
                            !originalTaxConfigRef.equals(task.getTaxConfigRef())) ||
                            (originalTaxConfigRef == null && task.getTaxConfigRef() != null) ){
                        // Tax config changed: recompute the item totals locally
                        TaskItemList taskItemList = dao.getTaskItemList(task);
                        // Item totals are recomputed with the new tax config and saved locally.
                        // The field update command is queued before the item list command, so the
                        // server sees the new tax config first.
                        if(taskItemList != null){
                            taskItemList.recomputeTotals(dao, (TaxConfig) dao.get(task.getTaxConfigRef()));
                            dao.saveTaskItemList(task, taskItemList);
                        }

                        dao.queueCommand(this, progressionServiceConnection,
                                new UpdateRecordFieldsCommand(taskRecordRef,
                                        recordFields), task.getUID(), true);
                        if(taskItemList != null) {
                            dao.queueCommand(this, progressionServiceConnection,
                                    new UpdateRecordCommand(taskItemList, taskRecordRef), task.getUID(), true);
                        }
                    } else {
                        dao.queueCommand(this, progressionServiceConnection,
                                new UpdateRecordFieldsCommand(taskRecordRef,
                                        recordFields), task.getUID(), true);
                    }
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Does nothing unless the network is available; the helper handles the no-network message. The
     * queued entries are unwrapped into plain commands and a cancelable progress dialog is shown
     * before the worker thread starts.
     */
    private void synchronousCreateTask(final List<CommandEntry> cmdEntries) {
        if (isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            final List<ICommand> cmds =
                    new ArrayList<ICommand>(cmdEntries.size());
            for (CommandEntry cmdEntry : cmdEntries) {
                cmds.add(cmdEntry.getCommand());
            }

            String msg = getString(R.string.pleaseWait);
            progressDialog =
                    ProgressDialog.show(this, "", msg, true, true);

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Without a bound service, nothing is run. The dialog is dismissed and an
                        // error toast is shown.
                        if (progressionServiceConnection == null ||
                                progressionServiceConnection.getProgressionService() == null) {
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(TaskEditActivity.this,
                                            R.string.errorWebService,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        try {
                            // Background sync is cancelled, then any commands already queued for
                            // this task UID are run and removed one by one, so they reach the
                            // server before the new create commands.
                            progressionServiceConnection.getProgressionService().cancelSync();
                            List<CommandEntry> cmdEntries =
                                    dao.getCommandEntries(task.getUID(), null);
                            if (cmdEntries != null) {
                                for (CommandEntry cmdEntry : cmdEntries) {
                                    progressionServiceConnection.getProgressionService().runCommand(
                                            cmdEntry.getCommand());
                                    dao.removeCommandEntry(cmdEntry.getId());
                                }
                            }
                            progressionServiceConnection.getProgressionService()
                                    .runCommands(cmds);

                            // The created task is fetched back from the server. A failure only
                            // flags the connection status as an error and shows a toast. The
                            // activity still closes afterwards, with the local copy.
                            try {
                                progressionServiceConnection.getProgressionService().runCommand(
                                        new GetRecordCommand(RecordsUtils.createRecordRef(task), true, true));
                                SyncStatus.getInstance(TaskEditActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_OK);
                            } catch (Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        SyncStatus.getInstance(TaskEditActivity.this).setConnectionStatusId(SyncStatus.CONNECTION_STATUS_ERROR);
                                        Toast.makeText(TaskEditActivity.this,
                                                R.string.errorWebService,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                log.error(
                                        "Problem fetching task", e);
                            } finally {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    close();
                                }
                            });
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(TaskEditActivity.this,
                                            R.string.errorWebService,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        log.error("Problem creating task " + e.toString());
                    }
                }
            }).start();
        }
    }


    /**
     * Checks run only when the current type has context property configurations. If their resolved
     * configuration is null, everything passes. The first blank mandatory field stops validation
     * with a toast and focus on that field.
     */
    private boolean validateMandatoryFields() {

        boolean result = true;

        if (taskType.getContextPropertyConfigurations() != null &&
                taskType.getContextPropertyConfigurations().getProperty() != null &&
                !taskType.getContextPropertyConfigurations().getProperty().isEmpty()) {

            PropertyConfigurations propConfs = RecordsUtils.getPropertyConfigurations(taskType);

            if (propConfs == null) {
                return true;
            }

            for (int i = 0; i < TX_STATIC_FIELDS.length; i++) {
                PropertyConfiguration propConf = RecordsUtils.getPropertyConfiguration(propConfs, (String) TX_STATIC_FIELDS[i][1]);
                if (propConf != null && propConf.isMandatory()) {
                    String value = null;

                    // A mandatory static field is checked only if the user can see and edit it.
                    // Tax config and price list need billing shown plus their edit permission,
                    // client and node need their edit permission, and summary and description are
                    // skipped in UPDATE mode.
                    if( ((taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)) || (!"tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) && !"tx.priceList".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])))
                            && (!"tx.taxConfig".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) ||  dao.hasPermission(Permission.edit_tax_config))
                            && (!"tx.priceList".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) ||  dao.hasPermission(Permission.edit_price_list))
                            && (!"tx.client".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) ||  dao.hasPermission(Permission.edit_tx_client))
                            && (!"tx.node".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) ||  dao.hasPermission(Permission.edit_tx_node))
                            && (mode != EditMode.UPDATE || !("tx.summary".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1]) || "tx.description".equalsIgnoreCase((String) TX_STATIC_FIELDS[i][1])))
                            ) {
                        // EditText is tested before TextView because EditText is a TextView
                        // subclass. For spinners, the value is the selected tax config's or price
                        // list's label.
                        View v = findViewById((Integer) TX_STATIC_FIELDS[i][0]);
                        if (v instanceof EditText) {
                            value = ((EditText) v).getText().toString();
                        } else if (v instanceof TextView) {
                            value = ((TextView) v).getText().toString();
                        } else if (v instanceof Spinner) {
                            Object o = ((Spinner) v).getSelectedItem();
                            if(o instanceof TaxConfig) {
                                TaxConfig taxConfig = (TaxConfig) o;
                                if(taxConfig != null) {
                                    value = taxConfig.getLabel();
                                }
                            } else if(o instanceof ProductPriceList) {
                                ProductPriceList ppl = (ProductPriceList) o;
                                if(ppl != null) {
                                    value = ppl.getLabel();
                                }
                            }
                        }
                        if (GenericValidator.isBlankOrNull(value)) {
                            String message =
                                    String.format(
                                            getString(R.string.fieldMandatory),
                                            getString((Integer) TX_STATIC_FIELDS[i][2]));
                            Toast.makeText(this, message,
                                    Toast.LENGTH_SHORT).show();
                            v.requestFocus();
                            return false;
                        }
                    }
                }
            }

            if (taskType.getPropertyGroups() != null &&
                    !taskType.getPropertyGroups().getRecord().isEmpty()) {
                for (Record pgRec : taskType.getPropertyGroups().getRecord()) {
                    PropertyGroup pg = (PropertyGroup) pgRec;

                    // ENTITY PROPERTY GROUP ?
                    if (!GenericValidator.isBlankOrNull(pg.getEntityName())){
                        ProgressionField field = dynamicFields.get(pg.getName());
                        if(field == null) continue;
                        PropertyConfiguration propConf = (PropertyConfiguration) field.getComponent().getTag(R.integer.conf);
                        if(propConf == null || !propConf.isMandatory()) continue;

                        if (FieldFactory.fieldValueIsBlankOrNull(field.getComponent())) {
                            TextView tv = (TextView) field.getComponent().getTag(R.integer.label);
                            String label = tv.getText().toString();
                            String message = "";
                            // The field name in the message is the label text before its colon.
                            // For example, "Serial:" gives "Serial". A label without a colon
                            // produces an empty message.
                            if (label.indexOf(":") > -1) {
                                message = String.format(getString(R.string.fieldMandatory), label.substring(0, label.indexOf(":")));
                            }
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            field.getComponent().requestFocus();
                            return false;
                        }
                    }

                    //PROPERTY GROUP STATIC VALUES
                    if (pg.getPropertyDefinitions() != null &&
                            !pg.getPropertyDefinitions().getRecord().isEmpty()) {

                        for (Record pdRec : pg.getPropertyDefinitions().getRecord()) {
                            PropertyDefinition propDef = (PropertyDefinition) pdRec;
                            ProgressionField field = dynamicFields.get(propDef.getName());
                            if(field == null) continue;
                            PropertyConfiguration propConf = (PropertyConfiguration) field.getComponent().getTag(R.integer.conf);
                            if(propConf == null || !propConf.isMandatory()) continue;

                            if (FieldFactory.fieldValueIsBlankOrNull(field.getComponent())) {
                                TextView tv = (TextView) field.getComponent().getTag(R.integer.label);
                                String label = tv.getText().toString();
                                String message = "";
                                if (label.indexOf(":") > -1) {
                                    message = String.format(getString(R.string.fieldMandatory), label.substring(0, label.indexOf(":")));
                                }
                                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                                field.getComponent().requestFocus();
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only fields marked dirty are written. focusField ends up as the name of the focused
     * component, and if none is focused it keeps its earlier value.
     */
    private void updatePropertyInTask(ArrayOfRecordField recordFields) {
        for (ProgressionField field : dynamicFields.values()) {
            if (field.getComponent().isFocused()) {
                focusField = ((PropertyDefinition) field.getComponent().getTag(
                        R.integer.prop_def)).getName();
            }
            if (field.isDirty()) {
                PropertyDefinition propDef = (PropertyDefinition) field.getComponent().getTag(R.integer.prop_def);
                if (propDef != null) {
                    // A null parsed value is stored as an empty string, so clearing a field
                    // overwrites the old property value instead of leaving it.
                    Serializable value = FieldFactory.parseValue(TaskEditActivity.this, task, field.getComponent(), true);
                    if (value == null) {
                        value = "";
                    }
                    RecordsUtils.updatePropertyValue(task, propDef.getName(), value);

                    if (recordFields != null) {
                        value = FieldFactory.parseValue(TaskEditActivity.this, task, field.getComponent(), true);
                        if (value == null) {
                            value = "";
                        }
                        // A ref value is sent as two fields: the name with the ref's label, and
                        // name.id with its id.
                        if(value instanceof RecordRef){
                            recordFields.getRecordField().add(
                                    new RecordField(RecordFieldType.PROPERTY, propDef.getName(), ((RecordRef)value).getLabel()));
                            recordFields.getRecordField().add(
                                    new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".id", ((RecordRef)value).getId()));
                        } else {
                            recordFields.getRecordField().add(
                                    new RecordField(RecordFieldType.PROPERTY, propDef.getName(), value));

                            //TODO : rendre g√©nique le ".id"
                            if(!propDef.getName().contains(".")){
                                Object id = RecordsUtils.getPropertyValue(task, propDef.getName() + ".id");
                                if (id == null) {
                                    id = "";
                                }
                                recordFields.getRecordField().add(
                                        new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".id", id));

                                Object uid = RecordsUtils.getPropertyValue(task, propDef.getName() + ".uid");
                                if (uid == null) {
                                    uid = "";
                                }
                                recordFields.getRecordField().add(
                                        new RecordField(RecordFieldType.PROPERTY, propDef.getName() + ".uid", uid));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A clean task is cancelled and finished at once. A dirty one gets a non-cancelable dialog:
     * Yes saves (and stays open if validation fails), No broadcasts the create-task action with an
     * empty txUID and finishes without saving, and Cancel only dismisses.
     */
    @Override
    public void onBackPressed() {
        if (!isDirty()) {
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditOnBackNotDirty");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditOnBackConfirmYes");
                                if (updateFieldsInTask(true)) {
                                    close();
                                }
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditOnBackConfirmNo");
                                Intent createTaskIntent =
                                        new Intent();
                                createTaskIntent.setAction("cc.diffusion.progression.android.ACTION_CREATE_TASK");
                                createTaskIntent.addCategory("cc.diffusion.progression.android.CREATE");
                                createTaskIntent.putExtra("txUID", "");
                                sendBroadcast(createTaskIntent);
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditOnBackConfirmCancel");
                                break;
                            }
                        }
                    };

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.saveChanges);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNeutralButton(R.string.no, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
        }
    }

    /**
     * The large layout in UPDATE mode uses a separate edit-mode price-list spinner, label and row.
     * Every other case uses the regular ones. These results depend on mode, so mode must be set
     * before any of them is called.
     */
    private int getProductPriceListSpinnerId() {
        return (isLargeLayout() && mode == EditMode.UPDATE ?
                R.id.editProductPriceList : R.id.productPriceList);
    }

    private int getProductPriceListLabelId() {
        return (isLargeLayout() && mode == EditMode.UPDATE ?
                R.id.lblEditProductPriceList : R.id.lblProductPriceList);
    }

    private int getProductPriceListRowId() {
        return (isLargeLayout() && mode == EditMode.UPDATE ?
                R.id.rowEditProductPriceList : R.id.rowProductPriceList);
    }

    /**
     * Builds the UPDATE view from an existing task, which requires taskType to be resolved first
     * by initView. The small layout hides general info entirely. The large layout hides the
     * create-only rows and shows the edit-mode price-list row.
     */
    private void fillViewWithTask() {

        setTitle(Utils.getTaskTxListNumber(dao, task, this));

        if (!isLargeLayout()) {
            findViewById(R.id.generalInfoView).setVisibility(View.GONE);
        } else {
            int[] ids =
                    new int[] { R.id.lblGeneralInfo, R.id.rowTaskType, R.id.lblDescriptionGroup, R.id.rowPriority, R.id.rowRv, R.id.rowNoRv,
                            R.id.rowSummary, R.id.rowDescription, R.id.rowProductPriceList };

            for (int i : ids) {
                findViewById(i).setVisibility(View.GONE);
            }

            findViewById(getProductPriceListRowId()).setVisibility(
                    View.VISIBLE);
        }
        setBillingInfoVisibility((taskType.isProductBilling() && dao.hasPermission(Permission.show_item_price)) ? View.VISIBLE : View.GONE);
        showAddresses();

        boolean txProductModuleIsActive = dao.isCieHasModule("product");
        if (txProductModuleIsActive) {
            fillTaxConfigList(task.getTaxConfigRef());
            long productPriceListId = 0;
            if (task.getProductPriceListRef() != null) {
                productPriceListId = task.getProductPriceListRef().getId();
            }
            fillProductPriceList(productPriceListId);
        } else {
            hideBillingInfo();
        }

        displayEditDynamicProperties("task", this, task, task, taskType,
                dynamicFields, focusField, mode, false);
        applyPropConf();
    }

    private void hideBillingInfo() {
        setBillingInfoVisibility(View.GONE);
    }

    /**
     * Price list and tax config rows get separate visibilities from their edit permissions, and
     * the whole section is hidden when both are. For example, VISIBLE with only edit_tax_config
     * shows the tax row, hides the price-list row and keeps the section visible.
     */
    private void setBillingInfoVisibility(int visibility) {
        int priceListVisibility = visibility;
        int taxConfigVisibility = visibility;

        if (visibility != View.GONE) {
            if (!dao.hasPermission(Permission.edit_price_list)) {
                priceListVisibility = View.GONE;
            }
            if (!dao.hasPermission(Permission.edit_tax_config)) {
                taxConfigVisibility = View.GONE;
            }
            if(priceListVisibility == View.GONE && taxConfigVisibility == View.GONE){
                visibility = View.GONE;
            }
        }

        if (!isLargeLayout()) {
            findViewById(getProductPriceListRowId()).setVisibility(priceListVisibility);
            findViewById(R.id.rowTaxConfig).setVisibility(taxConfigVisibility);

            findViewById(R.id.billingInfo).setVisibility(visibility);
        } else if (mode == EditMode.UPDATE) {
            findViewById(R.id.generalInfoView).setVisibility(visibility);
            findViewById(R.id.staticFields).setVisibility(visibility);
            if(priceListVisibility == View.GONE) {
                findViewById(R.id.productPriceList).setEnabled(false);
            }
            if(taxConfigVisibility == View.GONE) {
                findViewById(R.id.taxConfig).setEnabled(false);
            }
        } else {
            findViewById(getProductPriceListRowId()).setVisibility(priceListVisibility);
            findViewById(R.id.rowTaxConfig).setVisibility(taxConfigVisibility);
        }
    }

    /**
     * After the base class redraws address fields, both button pairs are refreshed to match the
     * task's current client and node refs.
     */
    @Override
    protected void initAddressFields(RecordType recordType) {
        super.initAddressFields(recordType);
        setClientInfosButtons();
        setNodeInfosButtons();
    }

    /**
     * The action comes from the button's tag, which setClientInfosButtons sets. Every action marks
     * the task dirty and refreshes both button pairs, since node buttons depend on the client.
     */
    private void onClientInfoButtonClick(ImageButton button) {
        ButtonAction action = (ButtonAction) button.getTag();

        switch (action) {
        case search:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditSearchClient");
            // Form values are copied into task before leaving, so the search activity receives the
            // current state and nothing typed so far is lost.
            updateFieldsInTask(false);
            showEntitySearchActivity("task", task, null, null, null, "client",
                    null, null, null);
            break;

        case create:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditCreateClient");
            Intent intent =
                    new Intent(this, AddressedRecordEditActivity.class);
            // Create and update both open AddressedRecordEditActivity with request code 2. A null
            // record means a new client, and onActivityResult hands the result to postEditEntity.
            intent.putExtra(
                    "addressedRecord", (Client) null);
            intent.putExtra("recordType", RecordType.CLIENT);
            intent.putExtra("task", task);
            startActivityForResult(intent, 2);
            break;

        case update:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditUpdateClient");
            Intent updateIntent =
                    new Intent(this, AddressedRecordEditActivity.class);
            Client client = null;
            if (task.getClientRef() != null) {
                client = (Client) dao.get(task.getClientRef());
            }
            updateIntent.putExtra(
                    "addressedRecord", client);
            updateIntent.putExtra("recordType", RecordType.CLIENT);
            updateIntent.putExtra("task", task);
            startActivityForResult(updateIntent, 2);
            break;

        case delete:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditDeleteClient");
            // Removing the client also removes the node, since a node belongs to a client. On the
            // small layout the node section is hidden again.
            task.setClientAddress(null);
            task.setClientRef(null);
            initAddressFields(RecordType.CLIENT);
            deleteNode();
            if (!isLargeLayout()) {
                findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            }
            break;
        }
        setDirty();
        setClientInfosButtons();
        setNodeInfosButtons();
    }

    /**
     * Both buttons are re-enabled and get fresh listeners on each call, then are set up by state.
     * Without a client they offer search and create (create needs the Client create permission).
     * With a client they offer update (needs the update permission) and delete.
     */
    private void setClientInfosButtons() {

        final ImageButton leftButton =
                (ImageButton) findViewById(R.id.clientLeftBtn);
        leftButton.setEnabled(true);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClientInfoButtonClick((ImageButton) v);
            }
        });

        final ImageButton rightButton =
                (ImageButton) findViewById(R.id.clientRightBtn);
        rightButton.setEnabled(true);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClientInfoButtonClick((ImageButton) v);
            }
        });

        if (task.getClientRef() == null) {

            leftButton.setImageDrawable(clientSearchIcon);
            leftButton.setTag(ButtonAction.search);

            rightButton.setImageDrawable(clientCreateIcon);
            rightButton.setTag(ButtonAction.create);
            rightButton.setEnabled(
                    dao.hasEntityPermission("Client",
            CRUDPermission.create));
        } else {
            leftButton.setImageDrawable(clientUpdateIcon);
            leftButton.setTag(ButtonAction.update);
            leftButton.setEnabled(
                    dao.hasEntityPermission("Client",
                    CRUDPermission.update));

            rightButton.setImageDrawable(clientDeleteIcon);
            rightButton.setTag(ButtonAction.delete);
        }
    }

    /**
     * Mirrors the client handler for nodes. Search and update follow the same path, while delete
     * only clears the node.
     */
    private void onNodeInfoButtonClick(ImageButton button) {
        ButtonAction action = (ButtonAction) button.getTag();
        switch (action) {
        case search:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditSearchNode");
            updateFieldsInTask(false);
            showEntitySearchActivity("task", task, null, null, null, "node",
                    null, null, null);
            break;

        case create:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditCreateNode");
            Intent createIntent =
                    new Intent(this, AddressedRecordEditActivity.class);
            createIntent.putExtra("addressedRecord",
                    (Node) null);
            createIntent.putExtra("recordType", RecordType.NODE);
            createIntent.putExtra("task", task);
            startActivityForResult(createIntent, 2);
            break;

        case update:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditUpdateNode");
            Intent updateIntent =
                    new Intent(this, AddressedRecordEditActivity.class);
            Node node = null;
            if (task.getNodeRef() != null) {
                node = (Node) dao.get(task.getNodeRef());
            }
            updateIntent.putExtra("addressedRecord", node);
            updateIntent.putExtra("recordType", RecordType.NODE);
            updateIntent.putExtra("task", task);
            startActivityForResult(updateIntent, 2);
            break;

        case delete:
            GoogleAnalyticUtils.getInstance().sendGAEvent(EventCategory.BUTTON, EventAction.CLICK, "TaskEditDeleteNode");
            deleteNode();
            break;
        }
        setDirty();
        setNodeInfosButtons();
    }

    /**
     * Without a node the buttons offer search and create, and create also needs a client. With a
     * node they offer update and delete. In every state, an enabled left button is disabled when
     * the task has no client, so node actions require a client.
     */
    private void setNodeInfosButtons() {
        final ImageButton leftButton =
                (ImageButton) findViewById(R.id.nodeLeftBtn);
        leftButton.setEnabled(true);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNodeInfoButtonClick((ImageButton) v);
            }
        });

        final ImageButton rightButton =
                (ImageButton) findViewById(R.id.nodeRightBtn);
        rightButton.setEnabled(true);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNodeInfoButtonClick((ImageButton) v);
            }
        });

        if (task.getNodeRef() == null) {
            leftButton.setImageDrawable(nodeSearchIcon);
            leftButton.setTag(ButtonAction.search);

            rightButton.setImageDrawable(nodeCreateIcon);
            rightButton.setTag(ButtonAction.create);
            rightButton.setEnabled(
                    dao.hasEntityPermission("Node", CRUDPermission.create)
                    && task.getClientRef() != null);
        } else {
            leftButton.setImageDrawable(nodeUpdateIcon);
            leftButton.setTag(ButtonAction.update);
            leftButton.setEnabled(
                    dao.hasEntityPermission("Node", CRUDPermission.update));

            rightButton.setImageDrawable(nodeDeleteIcon);
            rightButton.setTag(ButtonAction.delete);
        }
        if (leftButton.isEnabled()){
            // Node actions need a client
            leftButton.setEnabled(task.getClientRef() == null ? false : true);
        }
    }

    private void deleteNode() {
        task.setNodeAddress(null);
        task.setNodeRef(null);
        showAddresses();
    }


    /**
     * Applies the result of an entity edit or search. A propDefName updates one dynamic field. A
     * null propGroupName sets the task's client or node. Otherwise the returned property map fills
     * a property group. Client and node records are saved locally first.
     */
    @SuppressWarnings("rawtypes")
    private void postEditEntity(Record selectedRecord, String entityName,
            String propGroupName, Map<?, ?> props, String propDefName,
            RecordRef recordRef, boolean newRecord) {

        if ("client".equalsIgnoreCase(entityName)
                || "node".equalsIgnoreCase(entityName)) {
            dao.saveRecord(selectedRecord);
        }
        if (propDefName != null) {
            if (recordRef == null) {
                recordRef = RecordsUtils.createRecordRef(selectedRecord);
            }
            ProgressionField pf = dynamicFields.get(propDefName);
            if (pf != null) {
                pf.setDirty();
                FieldFactory.updateField(pf.getComponent(), recordRef);
            }
        } else if (propGroupName == null) {
            if ("client".equalsIgnoreCase(entityName) &&
                    selectedRecord instanceof Client) {
                Client client = (Client) selectedRecord;
                task.setClientRef(RecordsUtils.createRecordRef(client));
                task.getClientRef().setLabel(client.getLabel());
                task.setClientAddress(client.getAddress());
                setClientInfosButtons();
            } else if ("node".equalsIgnoreCase(entityName) &&
                    selectedRecord instanceof Node) {
                Node node = (Node) selectedRecord;
                task.setNodeRef(RecordsUtils.createRecordRef(node));
                task.getNodeRef().setLabel(node.getLabel());
                task.setNodeAddress(node.getAddress());
                setNodeInfosButtons();
            }
            showAddresses();
            // Remove node ref if its client is different
            if (entityName.equalsIgnoreCase("client") &&
                    task.getNodeRef() != null) {
                Node node = (Node) dao.get(task.getNodeRef());
                if (node == null ||
                        (node != null && node.getClientRef() != null &&
                                !node.getClientRef().equals(RecordsUtils.createRecordRef(selectedRecord)))) {
                    deleteNode();
                }
            }
        } else {
            // The group's .id and .uid are copied into task properties, and every returned key
            // that matches a dynamic field marks that field dirty so updatePropertyInTask sends
            // it.
            if (props != null) {
                // in edit mode keep ids for the property groups
                RecordsUtils.updatePropertyValue(task, propGroupName + ".id",
                        props.get(propGroupName + ".id"));
                RecordsUtils.updatePropertyValue(task, propGroupName + ".uid",
                        props.get(propGroupName + ".uid"));

                Iterator it = props.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    ProgressionField pf = dynamicFields.get(key);
                    if (pf != null) {
                        pf.setDirty();
                        FieldFactory.updateField(pf.getComponent(),
                                (String) entry.getValue());
                    }
                }

                View propGroupView = findViewById(R.id.propGroupView);
                if (propGroupView != null) {
                    LinearLayout groupView =
                            (LinearLayout) propGroupView.findViewWithTag(propGroupName);

                    if (groupView != null) {
                        ((PropertyGroupEdit) groupView).setupButtons();
                    }
                }
            }
        }

        // For any client result, the client's tax config, price list and language replace the
        // task's when they are set. This runs after the branch above, even for property-group or
        // single-field results.
        if (entityName.equalsIgnoreCase("client")) {
            Client client = (Client) selectedRecord;
            if (client.getTaxConfigRef() != null &&
                    !client.getTaxConfigRef().equals(task.getTaxConfigRef())) {
                task.setTaxConfigRef(client.getTaxConfigRef());
            }
            if (client.getProductPriceListRef() != null) {
                task.setProductPriceListRef(client.getProductPriceListRef());
            }
            if (client.getLang() != null) {
                task.setLang(client.getLang());
            }
            // A client price list with a positive id on a product-billing type that is not stored
            // locally triggers a prompt. Yes asks the service to load it, and the broadcast
            // receiver from onCreate selects it when it arrives. No, or cancelling the progress
            // dialog, clears the ref and resets the spinner.
            if (task.getProductPriceListRef() != null && task.getProductPriceListRef().getId() > 0 && taskType.isProductBilling()) {
                if (dao.get(task.getProductPriceListRef()) == null) {
                    DialogInterface.OnClickListener dialogClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        try {
                                            if (progressDialog == null) {
                                                progressDialog =
                                                        ProgressDialog.show(
                                                                TaskEditActivity.this,
                                                                "",
                                                                getString(R.string.loading),
                                                                true,
                                                                true,
                                                                new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        task.setProductPriceListRef(null);
                                                                        ((Spinner) findViewById(getProductPriceListSpinnerId())).setSelection(0);
                                                                    }
                                                                });
                                            }
                                            progressionServiceConnection.getProgressionService().loadProductPriceList(task.getProductPriceListRef());
                                        } catch (ProgressionWebServiceFault e) {
                                            Toast.makeText(TaskEditActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        task.setProductPriceListRef(null);
                                        ((Spinner) findViewById(getProductPriceListSpinnerId())).setSelection(0);
                                        break;
                                    }
                                }
                            };
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.missingProductPriceList);
                    builder.setPositiveButton(R.string.yes, dialogClickListener);
                    builder.setNegativeButton(R.string.no, dialogClickListener);
                    builder.show();
                } else {
                    selectProductPriceList(task.getProductPriceListRef());
                }
            } else {
                ((Spinner) findViewById(getProductPriceListSpinnerId())).setSelection(0);
            }
            selectTaxConfig(task.getTaxConfigRef());
        }
    }

    /**
     * Request 2 comes from AddressedRecordEditActivity, whose record type string serves as the
     * entity name. Request 5 carries a selected record with optional group, property and ref
     * details and also marks the task dirty.
     */
    @Override
    @SuppressWarnings("rawtypes")
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        case IntentIntegrator.REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                IntentResult scanResult =
                        IntentIntegrator.parseActivityResult(requestCode,
                                resultCode, intent);
                if (scanResult != null) {
                    processBarcode(scanResult.getContents());
                }
            }
            break;

        case 2:
            if (resultCode == RESULT_OK) {
                Record selectedRecord =
                        (Record) intent.getExtras().getSerializable(
                                "addressedRecord");
                RecordType recordType =
                        (RecordType) intent.getExtras().getSerializable(
                                "recordType");
                String propGroupName =
                        intent.getExtras().getString("propGroupName");
                boolean newRecord =
                        intent.getExtras().getBoolean("newRecord", false);
                Map props =
                        (HashMap) intent.getExtras().getSerializable("props");
                postEditEntity(selectedRecord, recordType.toString(),
                        propGroupName, props, null, null, newRecord);
            }
            break;

        case 5:
            if (resultCode == RESULT_OK) {
                Record selectedRecord =
                        (Record) intent.getExtras().getSerializable(
                                "selectedRecord");
                String entityName =
                        intent.getExtras().getString("entityName");
                String propGroupName =
                        intent.getExtras().getString("propGroupName");
                String propDefName = intent.getStringExtra("propDefName");

                Map props =
                        (HashMap) intent.getExtras().getSerializable("props");
                RecordRef recordRef =
                        (RecordRef) intent.getSerializableExtra("recordRef");

                postEditEntity(selectedRecord, entityName, propGroupName,
                        props, propDefName, recordRef, false);

                setDirty();
            }
            break;
        }
    }

    /**
     * A non-blank barcode replaces the text of the focused EditText. Input is dropped when
     * nothing, or a non-EditText view, has focus.
     */
    @Override
    public void processBarcode(String value) {
        if (!GenericValidator.isBlankOrNull(value)) {
            View focus = getCurrentFocus();
            if (focus != null && focus instanceof EditText) {
                ((EditText) focus).setText(value);
            }
        }
    }

    @Override
    public boolean isDirty() {
        return isTaskDirty;
    }

    @Override
    public void setDirty() {
        setDirty(true);
    }

    @Override
    public void setDirty(boolean dirty) {
        isTaskDirty = dirty;
    }

    @Override
    protected Record getRecord() {
        return getTask();
    }

    /**
     * Returns the task and its UID to the caller with RESULT_OK, then finishes.
     */
    private void close() {
        Intent data = new Intent();
        data.putExtra("txUID", task.getUID());
        data.putExtra("task", task);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Every key except back adds its display label to the barcode buffer and still goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown = true;
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (barcode == null) {
                barcode = new StringBuilder();
            }
            barcode.append(event.getDisplayLabel());
            onKeyDown = super.onKeyDown(keyCode, event);
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

    /**
     * An ENTER event with a non-empty buffer sends the control-stripped text to processBarcode,
     * resets the buffer and consumes the event. The matching key-up then finds an empty buffer and
     * passes through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && barcode != null &&
                barcode.length() > 0) {
            processBarcode(Utils.stripControlChars(barcode));
            barcode = new StringBuilder();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * The title is refreshed from the current task before the base class handles the new-task
     * intent.
     */
    @Override
    protected void onNewTask(Intent intent) {
        setTitle(Utils.getTaskTxListNumber(dao, task, this));
        super.onNewTask(intent);
    }

    @Override
    public int getMenuId() {
        return R.menu.task_edit;
    }
}
