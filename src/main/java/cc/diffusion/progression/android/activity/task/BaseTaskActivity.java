/*
 * Base screen for task activities. It holds the current task and the signed-in human resource, and
 * listens for task-created and task-deleted broadcasts so the open task stays in step with the
 * server. It fills the client and node address and primary-contact views from the task. View ids
 * and bean property names are built from record-type and field-name strings. Visibility rules then
 * read those texts back, so filling must always come before hiding. Most helpers read `task`
 * without a null check, so a subclass must assign it before calling them. `humanResource` is
 * loaded in onCreate.
 */
package cc.diffusion.progression.android.activity.task;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.CancelableJob;
import cc.diffusion.progression.android.activity.component.EditMode;
import cc.diffusion.progression.android.command.mobile.AcknowledgeCommand;
import cc.diffusion.progression.android.payment.PaymentType;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.message.SearchRecordsResponse;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.AcknowledgeType;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javadz.beanutils.PropertyUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BaseTaskActivity extends ProgressionActivity {
    private static final Logger LOG = Logger.getLogger(BaseTaskActivity.class);

    /**
     * Suffixes joined to "txtClient", "txtNode", "rowClient" and "rowNode" to build view ids.
     * Lowercased, they also name the Address bean properties read in initAddressFields, for
     * example "Phone" becomes the property "phone".
     */
    protected static String[] ADDRESS_FIELDS = new String[]{"Address", "Phone", "Fax", "Email"};
    /**
     * Suffixes joined to "txtClientPrimaryContact" and "txtNodePrimaryContact" to build view ids.
     * Only Phone, Cell and Fax carry a text prefix in manageContactVisibility.
     */
    protected static String[] CONTACT_FIELDS = new String[]{"Label", "Address", "Phone", "Cell", "Fax", "Email"};
    /**
     * Current task, assigned by subclasses. Broadcast handlers and most helpers read it, and
     * several dereference it directly.
     */
    protected Task task;
    /**
     * Human resource signed in on this device, used by isMainHR to compare with the task's
     * assignee.
     */
    protected HumanResource humanResource;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once at creation, after the parent setup, so later ownership checks compare
        // against it.
        humanResource = dao.getCurrentHumanResource();
    }


    @Override
    protected void setupBroadcastReceivers() {
        super.setupBroadcastReceivers();

        // Receives the server's answer to a task creation. Only the broadcast whose uid matches
        // the open task updates it, so other tasks created meanwhile are ignored.
        IntentFilter newTaskFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_CREATE_TASK");
        newTaskFilter.addCategory("cc.diffusion.progression.android.NEW_TASK_ID");
        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (task != null) {
                    String uid = intent.getStringExtra("uid");
                    if (task.getUID().equals(uid)) {
                        // Missing extras default to 0, so a broadcast without "task_id" leaves the
                        // task with id 0.
                        task.setId(intent.getLongExtra("task_id", 0));
                        task.setCode(intent.getStringExtra("code"));
                        if (task.getTaskItemList() != null) {
                            task.getTaskItemList().setId(intent.getLongExtra("task_item_list_id", 0));
                        }
                        // The title is rebuilt because it depends on the code that was just
                        // assigned.
                        setTitle(Utils.getTaskTxListNumber(dao, task, BaseTaskActivity.this));
                    }
                }
                // Called for every creation broadcast, even when no task is loaded or the uid does
                // not match. Subclasses must do their own filtering.
                onNewTask(intent);
            }
        }, newTaskFilter);

        IntentFilter ignoreTaskFilter = new IntentFilter("cc.diffusion.progression.android.ACTION_DELETE");
        ignoreTaskFilter.addCategory("cc.diffusion.progression.android.OTHER");
        registerManagedReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The deletion broadcast carries the task uid under "txUID". Only a match with the
                // open task leads to a dialog.
                String taskUID = intent.getStringExtra("txUID");
                if (showFilterDeleteTask(taskUID)) {
                    showMessageDialog(R.string.taskDeleted,

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LOG.error("task not found : " + (task != null ? task.getUID() : "??"));
                                    // After the user acknowledges, the screen moves to the task
                                    // list because the open task no longer exists.
                                    openTasksList(true, false);
                                }
                            });
                }


            }
        }, ignoreTaskFilter);
    }

    public boolean showFilterDeleteTask(String taskUID) {
        // False when no task is loaded or its uid is null, so a null "txUID" never matches.
        return task != null && task.getUID() != null && task.getUID().equals(taskUID);
    }

    protected void showAddresses() {
        // Without this company setting, both client and node blocks are hidden outright and no
        // field is filled.
        boolean addressFieldsAvailable = dao
                .isCieUseSpecificField();
        if (addressFieldsAvailable) {
            // Each call fills fields and then reruns manageAddressFieldsVisibility. The first pass
            // therefore runs before the node fields are filled, and the second pass settles the
            // final state.
            initAddressFields(RecordType.CLIENT);
            initAddressFields(RecordType.NODE);

            // The edit screen hides blocks the user may not change. Viewing screens keep both.
            if (this instanceof TaskEditActivity) {
                //Hide Client fields if the client can't be edited
                if (!isClientUpdatable()) {
                    findViewById(R.id.clientInfo).setVisibility(View.GONE);
                }


                //Hide restricted fields
                if (!dao.hasPermission(Permission.edit_tx_node) ||
                        !dao.hasEntityPermission(
                                "Node", CRUDPermission.read)) {
                    findViewById(R.id.nodeInfo).setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.clientInfo).setVisibility(View.GONE);
            findViewById(R.id.nodeInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Checks run cheapest first and stop at the first refusal. The final check needs `task` to be
     * set.
     */
    protected boolean isClientUpdatable() {

        if (!dao.hasPermission(Permission.edit_tx_client)) {
            return false;
        }

        if (!dao.hasEntityPermission(
                "Client", CRUDPermission.read)) {
            //Entity not allowed
            return false;
        }


        //Check for acomba
        if (dao.hasModuleAcomba()) {
            // With that module enabled, a non-blank external order number locks the client. A
            // blank or whitespace-only number still allows edits.
            if (!StringUtils.isBlank(task.getExternalOrderNumber())) {
                //Already synced
                return false;
            }
        }


        return true;
    }

    public Task getTask() {
        return task;
    }


    protected boolean isTaskCompleted(Task tx) {
        // Completion is read from the workflow step of the task's current state, not from the task
        // itself. A step whose logic id is 600 or more counts as completed.
        WorkflowStep step = (WorkflowStep) dao.get(tx.getCurrentState().getWorkflowStepRef());
        return step.getLogicId() >= 600;
    }


    protected void manageAddressFieldsVisibility() {
        // On the viewing screen in a small layout, each block shows only if its own reference
        // exists. In a large layout, both blocks show or hide together, and hide only when the
        // task has neither a client nor a node.
        if (this instanceof TaskActivity) {
            //Hide Client and node fields if no Client and node...
            if (!isLargeLayout()) {
                findViewById(R.id.clientInfo).setVisibility(
                        task.getClientRef() != null ? View.VISIBLE
                                : View.GONE);
                findViewById(R.id.nodeInfo).setVisibility(
                        task.getNodeRef() != null ? View.VISIBLE : View.GONE);
            } else {
                if (task.getClientRef() == null && task.getNodeRef() == null) {
                    findViewById(R.id.clientInfo).setVisibility(View.GONE);
                    findViewById(R.id.nodeInfo).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.clientInfo).setVisibility(
                            View.VISIBLE);
                    findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
                }
            }

        }

        if (this instanceof TaskEditActivity) {
            //Hide Node fields if no Client is selected
            findViewById(R.id.nodeInfo).setVisibility(View.VISIBLE);
            if (task.getClientRef() == null && !isLargeLayout()) {
                findViewById(R.id.nodeInfo).setVisibility(View.GONE);
            }


        }

        // Each row is set visible before testing, so a row hidden by an earlier pass reappears
        // once its text is filled. This depends on initAddressFields having set the texts first.
        for (String addressField : ADDRESS_FIELDS) {
            TextView txtClientField = (TextView) Utils.findViewById(this,
                    "txtClient" + addressField);
            TextView txtNodeField = (TextView) Utils.findViewById(this,
                    "txtNode" + addressField);

            Utils.findViewById(this, "rowClient" + addressField).setVisibility(View.VISIBLE);
            Utils.findViewById(this, "rowNode" + addressField).setVisibility(View.VISIBLE);

            // Large layouts treat client and node rows as pairs. For example, client phone "555"
            // with an empty node phone keeps both phone rows, while both empty hides both.
            if (isLargeLayout()) {
                //Hide Row if both client and node are empty...
                if (txtClientField.getText().toString()
                        .equals("") && txtNodeField.getText().toString().equals("")) {
                    Utils.findViewById(this, "rowClient" + addressField).setVisibility(View.GONE);
                    Utils.findViewById(this, "rowNode" + addressField).setVisibility(View.GONE);
                }
            } else {
                //Hide Row if empty...
                if (txtClientField.getText().toString()
                        .equals("")) {
                    Utils.findViewById(this, "rowClient" + addressField).setVisibility(View.GONE);
                }

                //Hide Row if empty...
                if (txtNodeField.getText().toString()
                        .equals("")) {
                    Utils.findViewById(this, "rowNode" + addressField).setVisibility(View.GONE);
                }
            }
        }

        // Primary contact rows exist only with the contact module. Otherwise both rows are forced
        // hidden.
        if (dao.isCieHasModule("contact")) {
            // Records are looked up again here rather than reused from initContactField, so
            // visibility follows whatever the dao returns now.
            Client client = (Client) dao.get(task.getClientRef());
            Node node = (Node) dao.get(task.getNodeRef());

            Contact clientPrimaryContact = null;
            Contact nodePrimaryContact = null;
            if (client != null) {
                clientPrimaryContact = (Contact) dao.get(client.getPrimaryContactRef());
            }
            if (node != null) {
                nodePrimaryContact = (Contact) dao.get(node.getPrimaryContactRef());
            }
            findViewById(R.id.rowClientPrimaryContact).setVisibility(View.VISIBLE);
            findViewById(R.id.rowNodePrimaryContact).setVisibility(View.VISIBLE);

            if (isLargeLayout()) {
                // Same pairing as the address rows. Both contact rows hide only when neither
                // record has a primary contact.
                findViewById(R.id.rowClientPrimaryContact).setVisibility(clientPrimaryContact == null && nodePrimaryContact == null ? View.GONE : View.VISIBLE);
                findViewById(R.id.rowNodePrimaryContact).setVisibility(clientPrimaryContact == null && nodePrimaryContact == null ? View.GONE : View.VISIBLE);
            } else {
                findViewById(R.id.rowClientPrimaryContact).setVisibility(clientPrimaryContact == null ? View.GONE : View.VISIBLE);
                findViewById(R.id.rowNodePrimaryContact).setVisibility(
                        nodePrimaryContact == null ? View.GONE : View.VISIBLE);
            }
            manageContactVisibility();
        } else {
            findViewById(R.id.rowClientPrimaryContact).setVisibility(View.GONE);
            findViewById(R.id.rowNodePrimaryContact).setVisibility(View.GONE);
        }
    }

    /**
     * Hides contact lines that hold nothing beyond their prefix. initContactField writes "T: "
     * even when a contact has no phone, so text equal to the bare prefix counts as empty. For
     * example, "T: " hides, while "T: 555" shows.
     */
    protected void manageContactVisibility() {
        for (String addressField : CONTACT_FIELDS) {
            TextView txtClientField = (TextView) Utils.findViewById(this,
                    "txtClientPrimaryContact" + addressField);
            TextView txtNodeField = (TextView) Utils.findViewById(this,
                    "txtNodePrimaryContact" + addressField);
            String label = "";
            // A fixed locale keeps the lowercase match independent of the device language. Label,
            // Address and Email have no prefix, so only an empty text hides them.
            switch (addressField.toLowerCase(Locale.FRENCH)) {
                case "phone":
                    label = "T: ";
                    break;
                case "fax":
                    label = "F: ";
                    break;
                case "cell":
                    label = "C: ";
                    break;
            }
            // Large layouts hide a client and node line only when both are empty, and then show or
            // hide them together.
            if (isLargeLayout()) {
                if ((txtClientField.getText().toString()
                        .equals(label) || txtClientField.getText().toString()
                        .equals(""))
                        && (txtNodeField.getText().toString().equals(label) || txtNodeField.getText().toString().equals(""))) {
                    txtClientField.setVisibility(View.GONE);
                    txtNodeField.setVisibility(View.GONE);
                } else {
                    txtClientField.setVisibility(View.VISIBLE);
                    txtNodeField.setVisibility(View.VISIBLE);
                }
            } else {
                if (txtClientField.getText().toString()
                        .equals(label) || txtClientField.getText().toString()
                        .equals("")) {
                    txtClientField.setVisibility(View.GONE);
                } else {
                    txtClientField.setVisibility(View.VISIBLE);
                }

                if (txtNodeField.getText().toString().equals(label) || txtNodeField.getText().toString().equals("")) {
                    txtNodeField.setVisibility(View.GONE);
                } else {
                    txtNodeField.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only large layouts need equal heights. Each call adds listeners, so calling it again stacks
     * more listeners on the same views.
     */
    protected void fixFieldsHeight() {
        if (isLargeLayout()) {
            fixFieldHeight((TextView) findViewById(R.id.txtClientLabel), (TextView) findViewById(R.id.txtNodeLabel));
            fixFieldHeight((TextView) findViewById(R.id.txtClientAddress), (TextView) findViewById(R.id.txtNodeAddress));
            fixFieldHeight((TextView) findViewById(R.id.txtClientPrimaryContactLabel), (TextView) findViewById(R.id.txtNodePrimaryContactLabel));
            fixFieldHeight((TextView) findViewById(R.id.txtClientPrimaryContactAddress), (TextView) findViewById(R.id.txtNodePrimaryContactAddress));
        }
    }


    /**
     * Runs after each layout pass and gives both views the larger line count. For example, a
     * client address of 3 lines beside a node address of 1 line sets both to 3 lines. The same
     * listener is registered on both views' observers, and it is never removed here.
     */
    protected void fixFieldHeight(final TextView clientField, final TextView nodeField) {
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int height = Math.max(clientField.getLineCount(), nodeField.getLineCount());

                clientField.setLines(height);
                nodeField.setLines(height);

            }
        };
        clientField.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        nodeField.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Returns true when a field declared mandatory should not be enforced. The field name is
     * lowercased first, so "Tx.Client" matches. For example, "tx.summary" in UPDATE mode is
     * skipped, and on create it is skipped only when the type hides the summary. Unknown names are
     * never skipped.
     */
    protected boolean shouldMandatoryFieldBeSkipped(TaskType type, String fieldName, EditMode editMode) {
        switch (fieldName.toLowerCase()) {
            case "tx.client":
                return !dao.hasPermission(Permission.edit_tx_client);
            case "tx.node":
                return !dao.hasPermission(Permission.edit_tx_node);
            case "tx.description":
                //Mandatory only on create
                return (editMode == EditMode.UPDATE || !type.isShowDescription());
            case "tx.summary":
                return (editMode == EditMode.UPDATE || !type.isShowSummary());
            case "tx.pricelist":
                // Enforced only when the price_list and product modules, the price-list permission
                // and product billing on the type all hold. Any one missing skips the check.
                return !dao.isCieHasModule("price_list") || !dao.isCieHasModule("product")
                        || !dao.hasPermission(Permission.edit_price_list) || !type.isProductBilling();
            case "tx.taxconfig":
                return !dao.isCieHasModule("product") || !dao.hasPermission(Permission.edit_tax_config) || !type.isProductBilling();
            default:
                return false;
        }
    }

    /**
     * For CLIENT, this reads the task properties "clientRef" and "clientAddress" and fills views
     * such as "txtClientLabel" and "txtClientPhone". NODE works the same way with "node".
     */
    protected void initAddressFields(RecordType type) {
        String typeCaptalized = StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH));
        // Any reflection or cast failure is logged and ends filling early, but visibility is still
        // recomputed afterwards.
        try {
            RecordRef recordRef = (RecordRef) PropertyUtils.getProperty(task,
                    type.toString().toLowerCase(Locale.FRENCH) + "Ref");

            TextView txtLabel = (TextView) Utils.findViewById(this,
                    "txt" + typeCaptalized + "Label");
            if (txtLabel != null) {
                if (recordRef == null) {
                    txtLabel.setText("");
                } else {
                    txtLabel.setText(recordRef.getLabel());
                }
            }

            //Setting up our task arbitrary address to display address, email and phone numbers
            Address taskRecordAddress = (Address) PropertyUtils.getProperty(
                    task, typeCaptalized.toLowerCase(Locale.FRENCH) + "Address");

            for (String addressField : ADDRESS_FIELDS) {
                TextView txtField = (TextView) Utils.findViewById(this,
                        "txt" + typeCaptalized + addressField);
                // Cleared first, so values from an earlier task or record do not stay when the
                // address or a field is missing.
                txtField.setText("");
                if (taskRecordAddress == null) {
                    continue;
                }
                if ("address".equalsIgnoreCase(addressField)) {
                    // The address line uses the Address object's string form. The other fields are
                    // read one by one as bean properties.
                    txtField.setText(taskRecordAddress.toString());
                } else {
                    String fieldValue = (String) PropertyUtils.getProperty(taskRecordAddress, addressField.toLowerCase(Locale.FRENCH));
                    if (fieldValue == null) {
                        continue;
                    }
                    txtField.setText(fieldValue);
                    // A linkify failure only logs a warning, so the plain text stays and the
                    // remaining fields are still filled.
                    try {
                        if (addressField.equalsIgnoreCase("phone") || addressField.equalsIgnoreCase("fax")) {
                            linkifyPhone(txtField);
                        } else {
                            if (addressField.equalsIgnoreCase("email")) {
                                Linkify.addLinks(txtField, Linkify.ALL);
                            }
                        }
                    } catch (Exception ex) {
                        LOG.warn("Unable to linkify");
                    }
                }

            }
            // The contact is resolved from the referenced record's primary contact, not from the
            // task's own address copy.
            initContactField(type, recordRef);
        } catch (Exception ex) {
            LOG.error("Unable to read address", ex);
        }
        manageAddressFieldsVisibility();
    }

    protected void initContactField(RecordType type, RecordRef recordRef) {
        // Every contact view is written even when there is no contact, which clears text left by
        // an earlier call.
        AddressedRecord parentRecord = (AddressedRecord) dao.get(recordRef);
        Contact contact = null;
        if (parentRecord != null) {
            contact = (Contact) dao.get(parentRecord.getPrimaryContactRef());
        }

        TextView txtField = (TextView) Utils.findViewById(this,
                "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH)) + "PrimaryContactLabel");
        txtField.setText(contact != null ? contact.getLabel() : "");

        txtField = (TextView) Utils.findViewById(this,
                "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH)) + "PrimaryContactAddress");
        txtField.setText(contact != null && contact.getAddress() != null ? contact.getAddress().toString() : "");

        txtField = (TextView) Utils.findViewById(this,
                "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH)) + "PrimaryContactPhone");
        if (contact == null) {
            txtField.setText("");
        } else {

            // The prefix is written whenever a contact exists, even with no phone.
            // manageContactVisibility relies on this bare "T: " to hide the line.
            txtField.setText("T: " + (contact.getAddress() != null && contact.getAddress().getPhone() != null ? contact.getAddress().getPhone() : ""));
        }

        linkifyPhone(txtField);

        txtField = (TextView) Utils.findViewById(this,
                "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH)) + "PrimaryContactCell");
        if (contact == null) {
            txtField.setText("");
        } else {
            // The cell number comes from the contact itself. Phone, fax and email come from the
            // contact's address.
            txtField.setText("C: " + (contact.getCell() != null ? contact.getCell() : ""));
        }

        linkifyPhone(txtField);

        txtField = (TextView) Utils.findViewById(this,
                "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH)) + "PrimaryContactFax");
        if (contact != null) {
            txtField.setText("F: " + (contact.getAddress() != null && contact.getAddress().getFax() != null ? contact.getAddress().getFax() : ""));
        } else {
            txtField.setText("");
        }

        linkifyPhone(txtField);

        txtField = (TextView) Utils.findViewById(this,
                "txt" + StringUtils.capitalize(type.toString().toLowerCase(Locale.FRENCH)) + "PrimaryContactEmail");
        if (contact != null) {
            txtField.setText(contact.getAddress() != null && contact.getAddress().getEmail() != null ? contact.getAddress().getEmail() : "");
        } else {
            txtField.setText("");
        }
        // A linkify failure only logs, and the email text stays as plain text.
        try {
            Linkify.addLinks(txtField, Linkify.ALL);
        } catch (Exception ex) {
            LOG.warn("Unable to linkify");
        }
    }


    /**
     * True as soon as any active payment mode's type matches the CREDIT or DEBIT name, ignoring
     * case. An empty list gives false.
     */
    protected boolean isCardPaymentActive() {

        for (PaymentMode paymentMode : dao.getActivePaymentModes(null)) {
            if (paymentMode.getPaymentType().equalsIgnoreCase(PaymentType.CREDIT.name()) ||
                    paymentMode.getPaymentType().equalsIgnoreCase(PaymentType.DEBIT.name())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Treated as the main resource whenever anything needed to compare is missing: no task, no
     * assignee, or no current resource. Otherwise the two ids are compared.
     */
    protected boolean isMainHR() {

        return task == null || task.getHumanResourceRef() == null || humanResource == null || humanResource.getId() == task.getHumanResourceRef().getId();
    }

    protected void searchProductByBarcode(final String barcode, final ProductFoundByBarcodeProcessor productFoundByBarcodeProcessor) {

        // With a network, the server search runs in a cancelable background job. Without one, the
        // local dao lookup answers at once on the calling thread.
        if (isNetworkAvailable(this, false, 0, null)) {

            CancelableJob.create(this, new CancelableJob.Job() {
                @Override
                public void run(CancelableJob job) throws Exception {
                    // The search uses the task's price list, so `task` must be loaded before
                    // scanning.
                    SearchRecordsResponse resp = progressionServiceConnection.getProgressionService().searchProducts(barcode, null, getTask().getProductPriceListRef(), true, null);
                    // Only the first record counts. No records stores 0, so callers receive
                    // productId 0 for "not found" on the online path.
                    job.putData("productId", resp.getRecords() == null || resp.getRecords().getRecord().isEmpty() ? 0L : ((Record) resp.getRecords().getRecord().get(0)).getId().longValue());

                }
            }, new CancelableJob.Callback() {
                @Override
                public void run(final CancelableJob job) {
                    // A cancelled job never calls the processor. Otherwise the result is handed
                    // back on the UI thread, since the job runs off it.
                    if (!job.isCancel()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                productFoundByBarcodeProcessor.process(barcode, (Long) job.getData("productId"));
                            }
                        });
                    }

                }
            }).start();

        } else {

            productFoundByBarcodeProcessor.process(barcode, dao.getProductIdFromBarcode(barcode, task.getProductPriceListRef()));

        }
    }


    protected void onNewTask(Intent intent) {

    }

    /**
     * Receives the scanned barcode and the resolved product id, called once per search unless the
     * online search is cancelled.
     */
    public interface ProductFoundByBarcodeProcessor {
        void process(final String barcode, final long productId);
    }

    public void showComment(final TaskComment comment, boolean blocking, final Runnable postOverlayRunnable) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                this);

        // A blocking comment cannot be dismissed by back or an outside tap and must be closed with
        // Ok.
        alertDialog.setCancelable(!blocking);
        alertDialog.setMessage(comment.getComment());
        alertDialog.setTitle(blocking ? R.string.priorityComment : R.string.comment);
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ok cancels rather than dismisses, so the cancel listener below handles
                        // both Ok and back the same way.
                        dialog.cancel();

                    }
                });
        final BaseTaskActivity thisAlias = this;
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The read time is set only on first reading, so saving and acknowledging happen
                // once per comment.
                if (comment.getReadTime() == null) {
                    comment.setReadTime(new Date(System.currentTimeMillis()));

                    dao.saveTaskComment(comment);
                    // An OPENED acknowledgment is queued only when the current resource owns the
                    // parent task.
                    if (dao.isCurrentHROwnsTask(comment.getParentRecordRef().getUID())) {
                        AcknowledgeCommand command = new AcknowledgeCommand(comment,
                                AcknowledgeType.OPENED);
                        dao.queueCommand(thisAlias, progressionServiceConnection, command, comment.getParentRecordRef().getUID(), true);
                    }
                }

                // Runs on every close, including for comments that were already read.
                if (postOverlayRunnable != null) {
                    postOverlayRunnable.run();
                }

            }
        });
        alertDialog.show();
    }

    /**
     * Expands a product into extra task items, one per related product. Nothing changes for a null
     * product or when there are no related products.
     */
    protected void addRelatedProductsToTaskItem(Product product, TaskItem taskItem) {
        if (product == null) {
            return;
        }
        if (product.getRelatedProducts() == null || product.getRelatedProducts().getRecord().isEmpty()) {
            return;
        }
        Date now = new Date(System.currentTimeMillis());
        // A new list replaces any related items already on the task item. Older related task items
        // are not removed from the task.
        taskItem.setRelatedItems(new ArrayOfRecordRef());
        for (RelatedProduct relatedProduct : (List<RelatedProduct>) (List) product.getRelatedProducts().getRecord()) {
            Product relatedProductDao = (Product) dao.get(relatedProduct.getRelatedProductRef());
            // Related products that cannot be loaded or that carry a removal mark are skipped.
            if (relatedProductDao == null || relatedProductDao.getRemoved() != null) {//Filter removed product
                continue;
            }
            TaskItem relatedTaskItem = createTaskItemFromProduct(relatedProductDao, task);
            relatedTaskItem.setUpdated(now);
            relatedTaskItem.setCreated(now);
            // The quantity scales with the parent item. For example, a parent quantity of 2 and a
            // related quantity of 3 give 6.
            relatedTaskItem.setQuantity(taskItem.getQuantity() * relatedProduct.getQuantity());

            if (task.getProductPriceListRef() != null) {
                // The price is set only when the task has a price list. Otherwise the price comes
                // from createTaskItemFromProduct.
                relatedTaskItem.setPrice(dao.getProductPrice(relatedProductDao, task.getProductPriceListRef()));
            }
            if (task.getClientRef() != null) {
                Client client = (Client) dao.get(task.getClientRef());
                // The parent item's rebate is copied only when the client has a non-zero rebate.
                if (client != null && client.getRebate() != null && client.getRebate().floatValue() != 0.0F) {
                    relatedTaskItem.setRebate(taskItem.getRebate());
                }
            }

            // The total is computed after quantity, price and rebate are set, so it reflects all
            // three.
            relatedTaskItem.computeTotal(dao);

            // The parent keeps a reference to the related item, and the item itself is appended to
            // the task's item list. Both are needed to link and store it.
            taskItem.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(relatedTaskItem));
            task.getTaskItemList().getTaskItems().getRecord().add(relatedTaskItem);

        }
    }

}
