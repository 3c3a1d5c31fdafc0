package cc.diffusion.progression.android.dao;

import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProgressionDao {
    private ProgressionDbWrapper db;

	/**
	 * Reads the cursor's current row only. It does not move or close the cursor; the caller owns
	 * both.
	 */
	private Payment transformCursorToPayment (Cursor cursor) {
		Payment payment = new Payment();
		payment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        // payment_mode_id is read without a null check, so a payment always gets a payment mode
        // ref.
        payment.setPaymentModeRef(new RecordRef(RecordType.PAYMENT_MODE, null, cursor.getLong(cursor.getColumnIndex("payment_mode_id"))));
        if (!cursor.isNull(cursor.getColumnIndex("created"))){
		    payment.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("creator_user_id"))){
            payment.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(cursor.getColumnIndex("creator_user_id"))));
        }
		if (!cursor.isNull(cursor.getColumnIndex("updated"))) {
            payment.setUpdated(new Date(cursor.getLong(cursor.getColumnIndex("updated"))));
        }
		if (!cursor.isNull(cursor.getColumnIndex("datetime"))) {
            payment.setDatetime(new Date(cursor.getLong(cursor.getColumnIndex("datetime"))));
        }
		if (!cursor.isNull(cursor.getColumnIndex("transaction_number"))) {
            payment.setTransactionNumber(cursor.getString(cursor.getColumnIndex("transaction_number")));
        }
		if (!cursor.isNull(cursor.getColumnIndex("amount"))) {
            // new BigDecimal(double) keeps the exact binary value of the double.
            // Utils.newBigDecimal is used for task item amounts.
            payment.setAmount(new BigDecimal(cursor.getDouble(cursor.getColumnIndex("amount"))));
        }
		if (!cursor.isNull(cursor.getColumnIndex("note"))) {
            payment.setNote(cursor.getString(cursor.getColumnIndex("note")));
        }
		if (!cursor.isNull(cursor.getColumnIndex("payment_system"))) {
            payment.setPaymentSystem(cursor.getString(cursor.getColumnIndex("payment_system")));
        }
		if (!cursor.isNull(cursor.getColumnIndex("receipt_filename"))) {
            payment.setReceiptFilename(cursor.getString(cursor.getColumnIndex("receipt_filename")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("payment_receipt_content_type"))) {
            payment.setPaymentReceiptContentType(cursor.getString(cursor.getColumnIndex("payment_receipt_content_type")));
        }
		return payment;
	}

    private WorkflowStep transformCursorToWorkflowStep(Cursor cursor) {
        WorkflowStep workflowStep = null;
        // Unlike the other row readers, this advances the cursor itself and reads at most one row.
        // The caller must not call moveToNext first, or a row is skipped. Returns null when no row
        // is left.
        if (cursor.moveToNext()) {
            workflowStep = new WorkflowStep();
            workflowStep.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            workflowStep.setActionLabel(cursor.getString(cursor.getColumnIndex("action_label")));
            workflowStep.setStatusLabel(cursor.getString(cursor.getColumnIndex("status_label")));
            workflowStep.setHiddingStepPropertyName(cursor.getString(cursor.getColumnIndex("hidding_step_property_name")));
            workflowStep.setLogicId(cursor.getInt(cursor.getColumnIndex("logic_id")));
            workflowStep.setColor(cursor.getString(cursor.getColumnIndex("color")));
            // Flags are stored as integers; only 1 means true, and any other value is false.
            workflowStep.setSynchronous(cursor.getInt(cursor.getColumnIndex("synchronous")) == 1);
            workflowStep.setAutoProgressOnScan(cursor.getInt(cursor.getColumnIndex("auto_progress_on_scan")) == 1);
        }
        if (workflowStep != null) {
            // Transitions are always non-null once a step is found; a step with no outgoing
            // transitions gets an empty list.
            workflowStep.setTransitions(new ArrayOfRecord());
            // Only transitions leaving this step that the user may take are loaded. The joined
            // step table is not projected (wt.*), so the transition reader sees transition columns
            // only.
            Cursor transCursor = db.rawQuery(
                    "select wt.* from "+ProgressionDbHelper.WORKFLOW_TRANSITION+" wt " +
                            "left join "+ProgressionDbHelper.WORKFLOW_STEP+" ws on ws._id = wt.to_step_id " +
                            "where wt.from_step_id = ? " +
                                "and wt.user_can_transition = 1 " +
                            "order by logic_id;",
                    new String[]{String.valueOf(workflowStep.getId())});
            while (transCursor.moveToNext()) {
                WorkflowTransition t = transformCursorToWorkflowTransition(transCursor);
                workflowStep.getTransitions().getRecord().add(t);
            }
            // The transition cursor is opened and closed here; the step cursor stays open and
            // belongs to the caller.
            transCursor.close();
        }
        return workflowStep;
    }

    /**
     * Step refs carry ids only, with no label or UID.
     */
    private WorkflowTransition transformCursorToWorkflowTransition(Cursor cursor) {
        WorkflowTransition workflowTransition = new WorkflowTransition();
        workflowTransition.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        workflowTransition.setFromStepRef(new RecordRef());
        workflowTransition.getFromStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getFromStepRef().setId(cursor.getLong(cursor.getColumnIndex("from_step_id")));
        workflowTransition.setToStepRef(new RecordRef());
        workflowTransition.getToStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getToStepRef().setId(cursor.getLong(cursor.getColumnIndex("to_step_id")));
        // Same 1-means-true rule as the step flags.
        workflowTransition.setUserCanTransition(cursor.getInt(cursor.getColumnIndex("user_can_transition")) == 1);
        return workflowTransition;
    }

    /**
     * Reads the current row without moving or closing the cursor. A null uid leaves the UID unset
     * rather than empty.
     */
    private TaskAttachment transformCursorToTaskAttachment (Cursor cursor) {
        TaskAttachment taskAttachment = new TaskAttachment();

        if(!cursor.isNull(cursor.getColumnIndex("uid"))) {
            taskAttachment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        }

        // The id is always non-null; a null column yields 0.
        if(!cursor.isNull(cursor.getColumnIndex("id"))) {
            taskAttachment.setId(new Long(cursor.getLong(cursor.getColumnIndex("id"))));
        } else {
            taskAttachment.setId(new Long(0L));
        }

        taskAttachment.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        taskAttachment.setName(cursor.getString(cursor.getColumnIndex("name")));
        taskAttachment.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        taskAttachment.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));
        return taskAttachment;
    }

    /**
     * Reads the current row only. created is read without a null check, unlike read_time.
     */
    private TaskComment transformCursorToTaskComment (Cursor cursor) {
        TaskComment taskComment = new TaskComment();

        if(!cursor.isNull(cursor.getColumnIndex("uid"))) {
            taskComment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        }

        if(!cursor.isNull(cursor.getColumnIndex("id"))) {
            taskComment.setId(new Long(cursor.getLong(cursor.getColumnIndex("id"))));
        } else {
            taskComment.setId(new Long(0L));
        }

        // The parent task is referenced by UID only, with id 0.
        taskComment.setParentRecordRef(new RecordRef(RecordType.TASK, cursor.getString(cursor.getColumnIndex("task_uid")), 0L));
        taskComment.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        taskComment.setHighPriority(cursor.getInt(cursor.getColumnIndex("high_priority")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("read_time"))) {
            taskComment.setReadTime(new Date(cursor.getLong(cursor.getColumnIndex("read_time"))));
        }
        taskComment.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        return taskComment;
    }

    /**
     * Iterates the whole cursor and always closes it, including when it is empty, so the caller
     * must not use it afterwards. A limit of 0 or below means no limit.
     */
    private List<ProductPriceList> transformCursorToProductPriceList(Cursor cursor, int limit) {
        List<ProductPriceList> returnList = new ArrayList<>();
        if (cursor.getCount() == 0) {
            cursor.close();
            return returnList;
        }

        int count = 0;
        while(cursor.moveToNext()) {
            count++;
            ProductPriceList p = new ProductPriceList();
            p.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            p.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            p.setExclusive(cursor.getInt(cursor.getColumnIndex("exclusive")) == 1);
            // A removed value of 0 or below leaves removed unset, so the list counts as not
            // removed.
            long removed = cursor.getLong(cursor.getColumnIndex("removed"));
            if (removed > 0){
                p.setRemoved(new Date(removed));
            }

            returnList.add(p);
            // The check comes after the add, so limit counts returned items: with limit 3 and 10
            // rows, exactly 3 price lists come back.
            if(limit > 0 && count == limit) break;
        }

        cursor.close();
        return returnList;
    }

    /**
     * Reads the current row, then runs up to three extra queries for related items, properties and
     * metas. Each of those cursors is closed here; the outer cursor stays with the caller.
     */
    private TaskItem transformCursorToTaskItem(Cursor cursor) {

        // The local row id keys the properties and metas tables. It is separate from task_item_id,
        // which defaults to 0 when null.
        long internalTaskItemId = cursor.getLong(cursor.getColumnIndex("_id"));

        TaskItem taskItem = new TaskItem();

        if(!cursor.isNull(cursor.getColumnIndex("uid"))) {
            taskItem.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        }

        if(!cursor.isNull(cursor.getColumnIndex("task_item_id"))) {
            taskItem.setId(cursor.getLong(cursor.getColumnIndex("task_item_id")));
        } else {
            taskItem.setId(0L);
        }

        taskItem.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        taskItem.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        if(!cursor.isNull(cursor.getColumnIndex("task_item_type_id"))) {
            taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(
                    RecordType.TASK_ITEM_TYPE,
                    cursor.getLong(cursor.getColumnIndex("task_item_type_id")),
                    null));

        }

        if(!cursor.isNull(cursor.getColumnIndex("product_id"))) {
            taskItem.setProductRef(RecordsUtils.createRecordRef(
                    RecordType.PRODUCT,
                    cursor.getLong(cursor.getColumnIndex("product_id")),
                    null));
        }

        if (!cursor.isNull(cursor.getColumnIndex("created"))) {
            taskItem.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("updated"))) {
            taskItem.setUpdated(new Date(cursor.getLong(cursor.getColumnIndex("updated"))));
        }

        // Price is read without a null check, unlike total below.
        taskItem.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
        taskItem.setQuantity(cursor.getFloat(cursor.getColumnIndex("quantity")));
        taskItem.setQuantityConfirmed(cursor.getFloat(cursor.getColumnIndex("quantity_confirmed")));
        taskItem.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));
        taskItem.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);

        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            // The label is read only under the tax_config_id check, so a label without an id is
            // ignored.
            taskItem.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(cursor.getColumnIndex("tax_config_id")), cursor.getString(cursor.getColumnIndex("tax_config_label"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("total"))) {
            taskItem.setTotal(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("total"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("creator_user_id"))) {
            taskItem.setCreatorRef(new RecordRef(
                    RecordType.USER,
                    null,
                    cursor.getLong(cursor.getColumnIndex("creator_user_id"))));
            taskItem.getCreatorRef().setLabel(cursor.getString(cursor.getColumnIndex("creator_user")));
        }

        // Related items are keyed by UID, so an item without a UID never gets related items
        // loaded.
        if(taskItem.getUID() != null) {
            // related items
            final String TABLE_NAME = RecordType.TASK.toString()+"_ITEMS_RELATED";
            Cursor cursorRelatedItems = db.query(TABLE_NAME, null, "parent_item_uid=?", new String[] {taskItem.getUID()}, null, null, null);
            while (cursorRelatedItems.moveToNext()) {
                // Related items, properties and metas stay null rather than empty when there are
                // no rows; callers must check for null.
                if(taskItem.getRelatedItems() == null) {
                    taskItem.setRelatedItems(new ArrayOfRecordRef());
                }
                taskItem.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(RecordType.TASK_ITEM, null, cursorRelatedItems.getString(cursorRelatedItems.getColumnIndex("uid"))));
            }
            cursorRelatedItems.close();
        }

        // properties
        final String PROPERTIES_TABLE_NAME = RecordType.TASK.toString()+"_ITEMS_PROPERTIES";
        Cursor cursorProperties = db.query(PROPERTIES_TABLE_NAME, null, "internal_task_item_id=?", new String[] {String.valueOf(internalTaskItemId)}, null, null, null);
        while (cursorProperties.moveToNext()) {
            if(taskItem.getProperties() == null) {
                taskItem.setProperties(new ArrayOfProperty());
            }

            Property property = new Property();
            property.setName(cursorProperties.getString(cursorProperties.getColumnIndex("name")));
            property.setValue(cursorProperties.getString(cursorProperties.getColumnIndex("value")));

            taskItem.getProperties().getProperty().add(property);
        }
        cursorProperties.close();

        // metas
        final String METAS_TABLE_NAME = RecordType.TASK.toString()+"_ITEMS_METAS";
        Cursor cursorMetas = db.query(METAS_TABLE_NAME, null, "internal_task_item_id=?", new String[] {String.valueOf(internalTaskItemId)}, null, null, null);
        while (cursorMetas.moveToNext()) {
            if(taskItem.getMetas() == null) {
                taskItem.setMetas(new ArrayOfProperty());
            }

            Property property = new Property();
            property.setName(cursorMetas.getString(cursorMetas.getColumnIndex("name")));
            property.setValue(cursorMetas.getString(cursorMetas.getColumnIndex("value")));

            taskItem.getMetas().getProperty().add(property);
        }
        cursorMetas.close();

        return taskItem;
    }

    /**
     * Reads the current row only. Product and removed date are set only when their columns are
     * non-null.
     */
    private Activity transformCursorToActivity(Cursor cursor) {
        Activity activity = new Activity();

        activity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        activity.setLogicId(cursor.getLong(cursor.getColumnIndex("logic_id")));
        activity.setBillable(cursor.getInt(cursor.getColumnIndex("billable")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("product_id"))) {
            activity.setProductRef(new RecordRef(RecordType.PRODUCT, null,
                    cursor.getLong(cursor.getColumnIndex("product_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            activity.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }

        activity.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        activity.setColor(cursor.getString(cursor.getColumnIndex("color")));

        return activity;
    }

    /**
     * Reads the current row only. Every reference column is optional and leaves its ref null when
     * the column is null.
     */
    private TimeEntry transformCursorToTimeEntry(Cursor cursor) {
        TimeEntry timeEntry = new TimeEntry();

        timeEntry.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        if (!cursor.isNull(cursor.getColumnIndex("created"))) {
            timeEntry.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("creator_user_id"))) {
            timeEntry.setCreatorRef(new RecordRef(RecordType.USER, null,
                    cursor.getLong(cursor.getColumnIndex("creator_user_id"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("activity_id"))) {
            timeEntry.setActivityRef(new RecordRef(RecordType.ACTIVITY, null,
                    cursor.getLong(cursor.getColumnIndex("activity_id"))));

            // This is an extra lookup for every time entry read. The label is copied only when the
            // activity is found; otherwise the ref keeps just its id.
            Activity a = (Activity) get(timeEntry.getActivityRef());
            if (a != null)
                timeEntry.getActivityRef().setLabel(a.getLabel());
        }

        if (!cursor.isNull(cursor.getColumnIndex("human_resource_id"))) {
            timeEntry.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null,
                    cursor.getLong(cursor.getColumnIndex("human_resource_id"))));

            // The human resource label is optional, even when the id is present.
            if (!cursor.isNull(cursor.getColumnIndex("human_resource_label"))) {
                timeEntry.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("human_resource_label")));
            }
        }

        if (!cursor.isNull(cursor.getColumnIndex("task_uid"))) {
            timeEntry.setTaskRef(new RecordRef(RecordType.TASK, cursor.getString(cursor.getColumnIndex("task_uid")), 0L));
        }

        if (!cursor.isNull(cursor.getColumnIndex("task_state_id"))) {
            timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, null,
                    cursor.getLong(cursor.getColumnIndex("task_state_id"))));
        }

        // When task_state_id was also present, the UID is added to that same ref, so it carries
        // both id and UID. Otherwise a UID-only ref with id 0 is created.
        if (!cursor.isNull(cursor.getColumnIndex("task_state_uid"))) {
            if (timeEntry.getTaskStateRef() == null){
                timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE,
                        cursor.getString(cursor.getColumnIndex("task_state_uid")), 0L));
            }else{
                timeEntry.getTaskStateRef().setUID(cursor.getString(cursor.getColumnIndex("task_state_uid")));
            }
        }

        // Duration is read without a null check, unlike the date columns around it.
        timeEntry.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));

        if (!cursor.isNull(cursor.getColumnIndex("source_start"))) {
            timeEntry.setSourceStart(new Date(cursor.getLong(cursor.getColumnIndex("source_start"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("source_end"))) {
            timeEntry.setSourceEnd(new Date(cursor.getLong(cursor.getColumnIndex("source_end"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("start"))) {
            timeEntry.setStart(new Date(cursor.getLong(cursor.getColumnIndex("start"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("end"))) {
            timeEntry.setEnd(new Date(cursor.getLong(cursor.getColumnIndex("end"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("item_uid"))) {
            timeEntry.setItemRef(new RecordRef(RecordType.TASK_ITEM, cursor.getString(cursor.getColumnIndex("item_uid")), 0L));
        }

        if (!cursor.isNull(cursor.getColumnIndex("comment"))) {
            timeEntry.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("approval_date"))) {
            timeEntry.setApprovalDate(new Date(cursor.getLong(cursor.getColumnIndex("approval_date"))));
        }

        // The approver description is read as the ref label whenever the approver id is present.
        if (!cursor.isNull(cursor.getColumnIndex("approver_user_id"))) {
            timeEntry.setApproverRef(new RecordRef(RecordType.USER, null,
                    cursor.getLong(cursor.getColumnIndex("approver_user_id")),
                    cursor.getString(cursor.getColumnIndex("approver_user_description"))));
        }

        return timeEntry;
    }
}
