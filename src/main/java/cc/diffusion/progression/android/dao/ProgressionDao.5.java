package cc.diffusion.progression.android.dao;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    private ProgressionDbWrapper db;

    enum SORT_TYPE {
        STRING,
        DOUBLE,
        BOOL;
    }

    /**
     * Passing taskTypeId 0 makes "? = '0'" true, so the name matches definitions of any task type.
     * Any other value restricts the match to that type. Returns the first matching row, or null
     * when there is none.
     */
    private PropertyDefinition fetchPropertyDefinition(final String name, final int taskTypeId) {
        final Cursor cur = db.query(
                ProgressionDbHelper.TASK_TYPE_PROP_DEF,
                null,
                "(? = '0' or task_type_id = ?) AND name = ?",
                new String[]{String.valueOf(taskTypeId), String.valueOf(taskTypeId), name},
                null, null, null);
        final PropertyDefinition result;
        if (cur.moveToNext()) {
            result = transformCursorToPropertyDefinition(cur);
        } else {
            result = null;
        }
        cur.close();
        return result;
    }

    /**
     * Date, time and numeric widgets sort numerically, and "boolean" sorts as BOOL. Any other
     * name, including null, sorts as STRING, because equalsIgnoreCase returns false for null.
     */
    private SORT_TYPE getSortTypeForWidget(final String name) {
        final SORT_TYPE result;
        if ("date".equalsIgnoreCase(name)
                || "time".equalsIgnoreCase(name)
                || "datetime".equalsIgnoreCase(name)
                || "currency".equalsIgnoreCase(name)
                || "float".equalsIgnoreCase(name)
                || "integer".equalsIgnoreCase(name)) {
            result = SORT_TYPE.DOUBLE;
        } else if ("boolean".equalsIgnoreCase(name)) {
            result = SORT_TYPE.BOOL;
        } else {
            result = SORT_TYPE.STRING;
        }
        return result;
    }

    /**
     * Returns null when no task row has this uid. When the step is not in the local workflow
     * steps, a bare ref without a label is used, so the state still carries the step id.
     */
    public TaskState getTaskCurrentState(String taskUID) {
        synchronized (this) {
            TaskState state = null;
            final Cursor cursor = db.query(
                    RecordType.TASK.toString(), null,
                    "uid = ?", new String[]{taskUID}, null, null, null, null);
            if (cursor.moveToNext()) {
                state = new TaskState();
                state.setId(cursor.getLong(cursor.getColumnIndex("current_state_id")));
                long stepId = cursor.getLong(cursor.getColumnIndex("current_state_step_id"));
                WorkflowStep ws = getWorkflowStep(Long.valueOf(stepId));
                if (ws != null) {
                    state.setWorkflowStepRef(RecordsUtils.createRecordRef(ws));
                    // set label
                    state.getWorkflowStepRef().setLabel(ws.getStatusLabel());
                } else {
                    state.setWorkflowStepRef(RecordsUtils.createRecordRef(RecordType.WORKFLOW_STEP, stepId, null));
                }
                // The timestamp column holds epoch milliseconds.
                state.setDatetime(new Date(cursor.getLong(cursor.getColumnIndex("current_state_timestamp"))));
            }
            cursor.close();
            return state;
        }
    }

    public String getTaskUid(final String code) {
        if (GenericValidator.isBlankOrNull(code)) {
            return null;
        }
        String uid = null;
        synchronized (this) {
            // A code made only of digits is looked up by task_id, so such a code never reaches the
            // code column.
            if (GenericValidator.isLong(code)) {
                Cursor cur;
                cur = db.rawQuery("select uid from TASK where task_id = ?", new String[]{code});
                if (cur.moveToNext()) {
                    uid = cur.getString(cur.getColumnIndex("uid"));
                }
                cur.close();
            } else {
                Cursor cur;
                cur = db.rawQuery("select uid from TASK where code = ?", new String []{code});
                if (cur.moveToNext()) {
                    uid = cur.getString(cur.getColumnIndex("uid"));
                }
                cur.close();
            }
        }
        return uid;
    }

    /**
     * Searches in three stages and returns on the first hit: task fields and task properties, then
     * products on the task's items, then the task items themselves. Only tasks whose current step
     * has logic_id below 600 are considered. Rows are ordered by t.idx, so the task with the
     * lowest index wins. The itemRef is null for a task-level match, carries the product _id for a
     * product match, and carries the item uid with id 0 for an item match. Returns null when no
     * stage matches.
     */
    public BarcodeRecord getTaskUIDFromBarcode(String barcode, boolean allUsers) {
        synchronized (this) {
            String taskUID = null;
            RecordRef itemRef = null;
            if (barcode != null) {
                barcode = barcode.trim();
            }
            barcode = barcode.toLowerCase(Locale.FRENCH);
            Cursor cur = db.rawQuery(
                    "SELECT DISTINCT t.uid " +
                            "FROM " + RecordType.TASK.toString() + " AS t " +
                            "JOIN " + ProgressionDbHelper.WORKFLOW_STEP + " AS s ON t.current_state_step_id = s._id " +
                            "LEFT JOIN task_properties AS prop ON prop.internal_task_id = t._id " +
                            "WHERE s.logic_id < 600 " +
                            (!allUsers ? "AND t.hr_id = ? " : "") +
                            "AND (rtrim(lower(value)) = ? OR lower(t.code) like ? OR lower(description) like ? OR lower(summary) like ?) " +
                            "ORDER BY t.idx",
                    generateBarCodeParameters(allUsers, 4, barcode)
            );
            if (cur.moveToNext()) {
                taskUID = cur.getString(cur.getColumnIndex("uid"));
            }
            cur.close();
            if (StringUtils.isNotEmpty(taskUID)) {
                return new BarcodeRecord(taskUID, itemRef);
            }

            // TASK PRODUCT
            cur = db.rawQuery(
                    "SELECT DISTINCT t.uid, p._id " +
                            "FROM " + RecordType.TASK.toString() + " AS t " +
                            "JOIN " + ProgressionDbHelper.WORKFLOW_STEP + " AS s ON t.current_state_step_id = s._id " +
                            "JOIN task_item_list AS il ON t._id = il.internal_task_id " +
                            "JOIN task_items AS i ON i.internal_task_item_list_id = il._id " +
                            "JOIN product AS p ON p._id = i.product_id " +
                            "LEFT JOIN product_properties AS pp ON p._id = pp.product_id " +
                            "WHERE s.logic_id < 600 " +
                            (!allUsers ? "AND t.hr_id = ? " : "") +
                            "AND (lower(p.code) = ? or lower(p.label) = ? or lower(p.description) = ? or lower(pp.value) = ?) " +
                            "ORDER BY t.idx",
                    generateBarCodeParameters(allUsers, 4, barcode)
            );
            if (cur.moveToNext()) {
                taskUID = cur.getString(cur.getColumnIndex("uid"));
                itemRef = new RecordRef(RecordType.PRODUCT, null, cur.getLong(cur.getColumnIndex("_id")));
            }
            cur.close();
            if (StringUtils.isNotEmpty(taskUID)) {
                return new BarcodeRecord(taskUID, itemRef);
            }

            // TASK ITEM
            cur = db.rawQuery(
                    "SELECT DISTINCT t.uid as task_uid, i.uid as item_uid " +
                            "FROM " + RecordType.TASK.toString() + " AS t " +
                            "JOIN " + ProgressionDbHelper.WORKFLOW_STEP + " AS s ON t.current_state_step_id = s._id " +
                            "JOIN task_item_list AS il ON t._id = il.internal_task_id " +
                            "JOIN task_items AS i ON i.internal_task_item_list_id = il._id " +
                            "LEFT JOIN task_items_properties AS prop ON i._id = prop.internal_task_item_id " +
                            "WHERE s.logic_id < 600 " +
                            (!allUsers ? "AND t.hr_id = ? " : "") +
                            "AND (lower(i.label) = ? OR lower(i.description) = ? OR lower(prop.value) = ?) " +
                            "ORDER BY t.idx",
                    generateBarCodeParameters(allUsers, 3, barcode)
            );
            if (cur.moveToNext()) {
                taskUID = cur.getString(cur.getColumnIndex("task_uid"));
                // A task item is referenced by uid, and 0 stands in for the id.
                itemRef = new RecordRef(RecordType.TASK_ITEM, cur.getString(cur.getColumnIndex("item_uid")), 0L);
                cur.close();
                return new BarcodeRecord(taskUID, itemRef);
            } else {
                cur.close();
            }

            return null;
        }
    }

    /**
     * Builds the bind arguments in placeholder order. When allUsers is false, the first slot holds
     * the current human resource id for "t.hr_id = ?", which comes before the barcode placeholders
     * in every query. For example, allUsers=false with paramCount=4 gives [hrId, b, b, b, b].
     * paramCount must equal the number of barcode placeholders in the query.
     */
    private String[] generateBarCodeParameters(final boolean allUsers, final int paramCount, final String barcode) {
        final int fullsize = paramCount + (!allUsers ? 1 : 0);
        final String[] result = new String[fullsize];
        int i = 0;
        if (!allUsers) {
            // add user ID.
            result[0] = String.valueOf(getCurrentHumanResource().getId());
            i = 1;
        }
        for (; i < fullsize; i++) {
            result[i] = barcode;
        }
        return result;
    }

    private List<Task> getTaskQuery(final String selection, final String[] selectionArgs, final int limitCount) {
        return getTaskQuery(selection, selectionArgs, null, limitCount);
    }

    private List<Task> getTaskQuery(final String selection, final String[] selectionArgs) {
        return getTaskQuery(selection, selectionArgs, null, 0);
    }

    /**
     * Returns at most limitCount tasks, and a limitCount of 0 or less means no limit. A row that
     * transformCursorToTask turns into null is skipped but still counts toward the limit. This
     * method never moves the cursor itself, so the position changes only through
     * transformCursorToTask.
     */
    private List<Task> getTaskQuery(final String selection, final String[] selectionArgs, final String orderBy, final int limitCount) {
        final List<Task> tasks = new ArrayList<>();
        int count = 0;
        final Cursor cursor = db.query(RecordType.TASK.toString(), null, selection, selectionArgs, null, null, orderBy, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return tasks;
        }
        while (!cursor.isLast()) {
            count++;
            final Task task = transformCursorToTask(cursor);
            if (task != null) {
                tasks.add(task);
            }
            if (limitCount > 0 && count == limitCount) {
                break;
            }
        }
        cursor.close();
        return tasks;
    }

    /**
     * A null or empty uid returns null without querying.
     */
    public Task getTaskByUID(String taskUID) {
        synchronized (this) {
            if ((taskUID == null) || (taskUID.length() == 0)) {
                return null;
            }
            final List<Task> values = getTaskQuery("uid=?", new String[]{taskUID});
            return values.isEmpty() ? null : values.get(0);
        }
    }

    public Task getTask(final Long id) {
        synchronized (this) {
            final List<Task> values = getTaskQuery(
                    "task_id=?",
                    new String[]{String.valueOf(id)},
                    1
            );
            return values.isEmpty() ? null : values.get(0);
        }
    }

    public Task getTask(final String uid) {
        synchronized (this) {
            final List<Task> values = getTaskQuery(
                    "task_uid=?",
                    new String[]{uid},
                    1
            );
            return values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * Returns null unless exactly one row has this uid, so duplicate uids also give null. The
     * finally block closes the cursor on every return path.
     */
    public TaskItem getTaskItemByUid(final String taskItemUid) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = db.query(
                        RecordType.TASK.toString() + "_ITEMS",
                        null,
                        "uid=?",
                        new String[]{taskItemUid},
                        null,
                        null,
                        null
                );
                if (cursor.getCount() != 1) {
                    return null;
                }
                cursor.moveToNext();
                return transformCursorToTaskItem(cursor);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    public TaskItemList getTaskItemList(final RecordRef parent) {
        synchronized (this) {
            return this.getTaskItemList((Task) this.get(parent));
        }
    }

    /**
     * A null UID on the given ref is replaced in the caller's object. The count is the number of
     * joined item rows, so a task without a list or items gives 0.
     */
    public int getTaskItemsCount(RecordRef parent) {
        synchronized (this) {
            StringBuilder builder = new StringBuilder();
            if (parent.getUID() == null) {
                parent.setUID("");
            }
            builder.append("SELECT t.uid ")
                    .append("FROM task AS t ")
                    .append("JOIN task_item_list AS list ON t._id = list.internal_task_id ")
                    .append("JOIN task_items AS items ON items.internal_task_item_list_id = list._id ")
                    .append("WHERE t.uid = ?");
            final Cursor cursor = db.rawQuery(builder.toString(), new String[]{parent.getUID()});
            final int count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    /**
     * Like getTaskItemsCount, this replaces a null UID on the caller's ref.
     */
    public int getTaskAttachmentsCount(RecordRef parent) {
        synchronized (this) {
            StringBuilder builder = new StringBuilder();
            if (parent.getUID() == null) {
                parent.setUID("");
            }
            builder.append("SELECT uid ")
                    .append("FROM task_attachment ")
                    .append("WHERE task_uid = ?");
            final Cursor cursor = db.rawQuery(builder.toString(), new String[]{parent.getUID()});
            final int count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    /**
     * Returns null when the task has no item list, and only the first list row is used. The tax
     * amount and task item arrays are created on the first row, so they stay null when there are
     * no rows. Payments are always set once a list exists.
     */
    public TaskItemList getTaskItemList(final Task parent) {
        synchronized (this) {
            final long taskId = getInternalId(parent);
            //get task item list
            final Cursor cursor = db.query(
                    RecordType.TASK.toString() + "_ITEM_LIST",
                    null,
                    "internal_task_id=?",
                    new String[]{String.valueOf(taskId)},
                    null,
                    null,
                    null
            );
            TaskItemList tiList = null;
            if (cursor.moveToNext()) {
                tiList = new TaskItemList();
                final long tiLongId = cursor.getLong(cursor.getColumnIndex("_id"));
                tiList.setId(cursor.getLong(cursor.getColumnIndex("task_item_list_id")));
                // Amounts are read as double and converted with Utils.newBigDecimal.
                tiList.setSubTotal(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("sub_total"))));
                tiList.setTotal(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("total"))));
                tiList.setAmountDue(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("amount_due"))));
                tiList.setTotalPayments(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("total_payments"))));
                // The cursor is closed early because the needed values are already copied into
                // tiLongId and tiList. The else branch closes it in the no-row case.
                cursor.close();
                // Tax amounts.
                final Cursor amountCursor = db.query(
                        RecordType.TASK.toString() + "_ITEM_LIST_TAX_AMOUNT",
                        null,
                        "internal_task_item_list_id=?",
                        new String[]{String.valueOf(tiLongId)},
                        null,
                        null,
                        null
                );
                while (amountCursor.moveToNext()) {
                    if (tiList.getTaxAmounts() == null) {
                        tiList.setTaxAmounts(new ArrayOfRecord());
                    }
                    final TaxAmount taxAmount = new TaxAmount();
                    taxAmount.setTaxRef(RecordsUtils.createRecordRef(
                            RecordType.TAX,
                            amountCursor.getLong(amountCursor.getColumnIndex("tax_id")),
                            null
                    ));
                    taxAmount.setAmount(Utils.newBigDecimal(amountCursor.getDouble(amountCursor.getColumnIndex("amount"))));

                    tiList.getTaxAmounts().getRecord().add(taxAmount);
                }
                amountCursor.close();
                // Task items.
                final Cursor tiCursor = db.query(
                        RecordType.TASK.toString() + "_ITEMS",
                        null,
                        "internal_task_item_list_id=?",
                        new String[]{String.valueOf(tiLongId)},
                        null,
                        null,
                        null
                );
                while (tiCursor.moveToNext()) {
                    if (tiList.getTaskItems() == null) {
                        tiList.setTaskItems(new ArrayOfRecord());
                    }
                    final TaskItem item = transformCursorToTaskItem(tiCursor);
                    tiList.getTaskItems().getRecord().add(item);
                }
                tiCursor.close();
            } else {
                cursor.close();
            }
            if (tiList != null) {
                tiList.setPayments(new ArrayOfRecord());
                tiList.getPayments().setRecord(getPaymentsForTask(parent.getUID()));
            }
            return tiList;
        }
    }

    public TaskType getTaskType(final Long id) {
        synchronized (this) {
            // By default, task types are loaded with their events.
            return getTaskType(id, true);
        }
    }

    public TaskType getTaskType(final Long id, final boolean withEvents) {
        synchronized (this) {
            final List<TaskType> values = getTaskTypeQuery(
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    withEvents,
                    false,
                    1
            );
            return values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * Only task item types flagged mobile_allow_create = 1 are returned.
     */
    public List<TaskItemType> getCreatableTaskItemType() {
        synchronized (this) {
            final Cursor cursor = db.query(
                    ProgressionDbHelper.TASK_ITEM_TYPE,
                    null,
                    "mobile_allow_create = 1",
                    null, null, null, null
            );
            final List<TaskItemType> tits = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                tits.add((TaskItemType) transformCursorToType(cursor, RecordType.TASK_ITEM_TYPE));
            }
            cursor.close();
            return tits;
        }
    }

    public WorkflowTransition getWorkflowTransition(Long id) {
        synchronized (this) {
            WorkflowTransition wt = null;

            final Cursor cursor = db.query(
                    ProgressionDbHelper.WORKFLOW_TRANSITION,
                    null,
                    "_id = ?",
                    new String[]{String.valueOf(id)},
                    null, null, null
            );

            if (cursor.moveToNext()) {
                wt = transformCursorToWorkflowTransition(cursor);
            }
            cursor.close();

            return wt;
        }
    }

    public WorkflowStep getWorkflowStep(RecordRef record) {
        synchronized (this) {
            return getWorkflowStep(Long.valueOf(record.getId()));
        }
    }

    public WorkflowStep getWorkflowStep(final Long id) {
        synchronized (this) {
            final List<WorkflowStep> values = getWorkflowStepQuery(
                    "_id=?",
                    new String[]{String.valueOf(id)},
                    1
            );
            return values.isEmpty() ? null : values.get(0);
        }
    }

    private List<WorkflowStep> getWorkflowStepQuery(final String query, final String[] params) {
        return getWorkflowStepQuery(query, params, 0);
    }

    /**
     * A limitCount of 0 or less means no limit. A null step still counts toward the limit.
     */
    private List<WorkflowStep> getWorkflowStepQuery(final String query, final String[] params, final int limitCount) {
        final List<WorkflowStep> steps = new ArrayList<>();
        int count = 0;
        final Cursor cursor = db.query(RecordType.WORKFLOW_STEP.toString(), null, query, params, null, null, null);
        if (cursor.getCount() > 0) {
            do {
                if (cursor.isLast()) {
                    break;
                }
                count++;
                final WorkflowStep step = transformCursorToWorkflowStep(cursor);
                if (step != null) {
                    steps.add(step);
                }
            } while (limitCount <= 0 || count != limitCount);
        }
        cursor.close();
        return steps;
    }

    /**
     * The array is sized from the row count. Index 0 is uid because it is the only projected
     * column.
     */
    public String[] getAllTaskUids() {
        synchronized (this) {

            final Cursor cursor = db.query(
                    RecordType.TASK.toString(),
                    new String[]{"uid"},
                    null,
                    null,
                    null,
                    null,
                    null
            );

            final String[] res = new String[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext()) {
                res[i] = cursor.getString(0);
                i++;
            }
            cursor.close();
            return res;
        }
    }

    /**
     * Always returns a non-null TaskSignature, which stays empty when no row matches. With several
     * rows, the last successfully read row wins. The blob holds a Java-serialized byte[]. When
     * reading a row fails, the error is logged and that row's id and uid are not applied.
     */
    public TaskSignature getTaskSignature(long id) {
        synchronized (this) {
            final TaskSignature signature = new TaskSignature();
            final Cursor cursor = db.query(
                    ProgressionDbHelper.TASK_SIGNATURE,
                    null,
                    "id=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null
            );
            while (cursor.moveToNext()) {
                try {
                    final ObjectInputStream bytestream = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("signature"))));
                    signature.setData((byte[]) bytestream.readObject());
                    signature.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    signature.setUID(cursor.getString(cursor.getColumnIndex("uid")));
                } catch (Exception e) {
                    log.error("Unable to load Signature from DB", e);
                }
            }
            cursor.close();
            return signature;
        }
    }

    /**
     * The uid is set before the query, so the result carries it even when no row matches.
     */
    public TaskSignature getTaskSignature(final String uid) {
        synchronized (this) {
            final TaskSignature signature = new TaskSignature();
            signature.setUID(uid);
            final Cursor cursor = db.query(
                    ProgressionDbHelper.TASK_SIGNATURE,
                    null,
                    "uid=?",
                    new String[]{uid},
                    null,
                    null,
                    null
            );
            while (cursor.moveToNext()) {
                try {
                    final ObjectInputStream bytestream = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("signature"))));
                    signature.setData((byte[]) bytestream.readObject());
                    signature.setId(cursor.getLong(cursor.getColumnIndex("id")));
                } catch (Exception e) {
                    log.error("Unable to load Signature from DB", e);
                }
            }
            cursor.close();
            return signature;
        }
    }

}
