package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Data access over the local SQLite store. Methods lock on this instance so that read-then-write
 * sequences do not interleave.
 */
public class ProgressionDao
{
    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    private ProgressionDbWrapper db;

    /**
     * Builds the ? list for an SQL IN clause, e.g. len 3 gives "?,?,?" with capacity 3*2-1 = 5.
     * Zero or negative lengths throw, because "IN ()" would not be valid SQL.
     */
    public String makePlaceholders(int len)
    {
        if (len < 1)
        {
            throw new RuntimeException("No placeholders");
        }
        else
        {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++)
            {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    public String getDbFilename()
    {
        return db.getPath();
    }

    /**
     * Holds the same lock as the other methods, so the vacuum never runs in the middle of another
     * method on this DAO.
     */
    public void vacuum()
    {
        synchronized (this)
        {
            db.execSQL("vacuum");
        }
    }

    /**
     * Returns defaultValue when no row has this name. A stored NULL value comes back as null, not
     * as the default.
     */
    public String getPreference(ProgressionPreference name, String defaultValue)
    {
        return getPreference(name.toString(), defaultValue);
    }

    public String getPreference(String name, String defaultValue)
    {
        synchronized (this)
        {
            String value = defaultValue;
            Cursor cursor = db
                    .query("APP_META", null, "name=?",
                            new String[] { name.toString() }, null, null, null);
            if (cursor.moveToNext())
            {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }

            cursor.close();
            return value;
        }
    }

    public void savePreference(ProgressionPreference name, String value)
    {
        savePreference(name.toString(), value);
    }

    public void savePreference(String name, String value)
    {
        synchronized (this)
        {
            Cursor cursor = db
                    .query("APP_META", null, "name=?",
                            new String[] { name.toString() }, null, null, null);
            // The lookup and the insert or update sit in one synchronized block, so two callers
            // through this DAO cannot both see no row and insert twice.
            boolean recordExists = cursor.moveToNext();
            cursor.close();

            ContentValues modifiedValues = new ContentValues();
            modifiedValues.put("value", value);

            if (!recordExists)
            {
                modifiedValues.put("name", name.toString());
                db.insert("APP_META", null, modifiedValues);
            }
            else
            {
                db.update("APP_META", modifiedValues, "name=?",
                        new String[] { name.toString() });
            }
        }
    }

    public List<String> getTaskCodesMissingMandatoryItems(List<String> taskUids, int logicId)
    {
        synchronized (this)
        {
            // Bind order matters: logicId fills the first ? in the subquery, then the task uids
            // fill the IN list. makePlaceholders throws on an empty list, so callers must pass at
            // least one uid. A task is reported only when its type requires items for this logic
            // id and it has no item rows at all.
            String query = "SELECT code FROM task AS t WHERE t.task_type_id IN (SELECT task_type_id FROM property_configuration_logic_id WHERE logic_id = ? AND property_name = '__ITEM__') AND t.uid in ("
                    + makePlaceholders(taskUids.size())
                    + ") AND NOT EXISTS (SELECT 1 FROM task_item_list AS list  JOIN task_items AS items ON items.internal_task_item_list_id = list._id WHERE list.internal_task_id = t._id) ";
            List<String> args = new ArrayList<String>(taskUids.size() + 1);
            args.add(String.valueOf(logicId));
            args.addAll(taskUids);
            Cursor cursor = db.rawQuery(query, args.toArray(new String[args.size()]));
            List<String> taskCodes = new ArrayList<String>();
            while (cursor.moveToNext())
            {
                taskCodes.add(cursor.getString(cursor.getColumnIndex("code")));
            }

            cursor.close();

            return taskCodes;
        }
    }

    public List<String> getTaskCodesMissingMandatoryAttachments(List<String> taskUids, int logicId)
    {
        synchronized (this)
        {

            // Same bind order as the item check. A task is reported when its type requires
            // attachments for this logic id and no task_attachment row carries its uid.
            String query = "SELECT code FROM task AS t WHERE t.task_type_id IN (SELECT task_type_id FROM property_configuration_logic_id WHERE logic_id = ? AND property_name = '__ATTACHMENT__') AND t.uid in ("
                    + makePlaceholders(taskUids.size())
                    + ") AND NOT EXISTS (SELECT 1 FROM task_attachment AS attachment WHERE attachment.task_uid = t.uid) ";
            List<String> args = new ArrayList<String>(taskUids.size() + 1);
            args.add(String.valueOf(logicId));
            args.addAll(taskUids);
            Cursor cursor = db.rawQuery(query, args.toArray(new String[args.size()]));
            List<String> taskCodes = new ArrayList<String>();
            while (cursor.moveToNext())
            {
                taskCodes.add(cursor.getString(cursor.getColumnIndex("code")));
            }

            cursor.close();

            return taskCodes;
        }
    }

    /**
     * Only the exact text "1" counts as set. A missing preference reads as "" and gives false.
     */
    public boolean getReloadStaticDataFlag()
    {
        return getPreference(ProgressionPreference.RELOAD_STATIC.toString(), "").equals("1");
    }

    /**
     * True when the task type's workflow has at least one synchronous step with logic id 0, 100 or
     * 200.
     */
    public boolean isCreationSynchronous(TaskType taskType)
    {
        synchronized (this)
        {
            final String query = "SELECT _id FROM " + ProgressionDbHelper.WORKFLOW_STEP
                    + " WHERE workflow_id = ? " + " AND logic_id in (0, 100, 200) "
                    + " AND synchronous = 1";

            Cursor cursor = db.rawQuery(query,
                    new String[] { String.valueOf(taskType.getWorkflowRef().getId()) });
            boolean result = cursor.getCount() > 0;
            cursor.close();
            return result;
        }
    }

    /**
     * For each CLIENT or NODE property group of the task's type, collects refs to entities the
     * task points at but that are not stored locally. The list passed in is modified and returned;
     * refs already in it are not added again.
     */
    public ArrayOfRecordRef getMissingEntityPropGroup(ArrayOfRecordRef e, Task task)
    {
        synchronized (this)
        {
            Cursor cursor;
            cursor = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null,
                    "task_type_id = ? AND entity_name in ('CLIENT','NODE')",
                    new String[] { String.valueOf(task.getTypeRef().getId()) }, null, null, null);
            while (cursor.moveToNext())
            {
                String propName = cursor.getString(cursor.getColumnIndex("name"));
                String entityName = cursor.getString(cursor.getColumnIndex("entity_name"));

                // The entity id is read from the task at "<group name>.id".
                String entityId = String.valueOf(RecordsUtils.getPropertyValue(task, propName
                        + ".id"));
                if ((StringUtils.isNotEmpty(entityId)))
                {
                    long id = 0;
                    try
                    {
                        // A value that does not parse as a long skips only this row, not the whole
                        // scan.
                        id = Long.parseLong(entityId);
                    }
                    catch (final NumberFormatException nfe)
                    {
                        log.warn("Cannot read entityId 0 " + nfe.toString());
                        continue;
                    }
                    RecordType rt = RecordType.valueOf(entityName.toUpperCase());
                    final RecordRef ref = RecordsUtils.createRecordRef(rt, id, null);

                    if (!isRecordExists(ref.getType(), ref.getId()) && !e.getRecordRef().contains(ref))
                    {
                        e.getRecordRef().add(ref);
                    }
                }
            }
            cursor.close();
        }
        return e;
    }

    public List<String> findRelatedTasksUid(Record item)
    {
        return findRelatedTasksUid(RecordsUtils.createRecordRef(item));
    }

    public List<String> findRelatedTasksUid(RecordRef item)
    {
        synchronized (this)
        {
            List<String> taskUids = new ArrayList<String>();
            Cursor cursor;

            // Cases are ordinals of RecordType
            switch (item.getType().ordinal())
            {
                // Tasks whose client_uid equals the ref's UID.
                case 5:
                    cursor = db.rawQuery(
                            "select task.uid as task_uid "
                                    + "from task where client_uid = ?",
                            new String[] { item.getUID() });
                    while (cursor.moveToNext())
                    {
                        taskUids.add(cursor.getString(cursor
                                .getColumnIndex("task_uid")));
                    }
                    cursor.close();
                    break;
                // Tasks whose node_uid equals the ref's UID.
                case 32:
                    cursor = db.rawQuery(
                            "select task.uid as task_uid "
                                    + "from task where node_uid = ?",
                            new String[] { item.getUID() });
                    while (cursor.moveToNext())
                    {
                        taskUids.add(cursor.getString(cursor
                                .getColumnIndex("task_uid")));
                    }
                    cursor.close();
                    break;
                // Tasks reached through task_item_list and task_items whose item uid matches. A
                // task appears once per matching item row, so duplicates are possible.
                case 69:
                    cursor = db.rawQuery(
                            "select task.uid as task_uid from task "
                                    + "join task_item_list on task_item_list.internal_task_id = task._id "
                                    + "join task_items on task_items.internal_task_item_list_id = task_item_list._id "
                                    + "where task_items.uid = ?",
                            new String[] { item.getUID() });
                    while (cursor.moveToNext())
                    {
                        taskUids.add(cursor.getString(cursor.getColumnIndex("task_uid")));
                    }
                    cursor.close();
                    break;
                // Tasks linked through task_resources to the resource with this uid.
                case 59:
                    cursor = db.rawQuery(
                            "select task.uid as task_uid "
                                    + "from task_resources "
                                    + "join task on task._id = task_resources.internal_task_id "
                                    + "join resource on task_resources.internal_resource_id = resource._id "
                                    + "where resource.uid = ?",
                            new String[] { item.getUID() });
                    while (cursor.moveToNext())
                    {
                        taskUids.add(cursor.getString(cursor
                                .getColumnIndex("task_uid")));
                    }
                    cursor.close();
                    break;
                default:
                    break;
            }
            return taskUids;
        }
    }


    /**
     * Throws ClassCastException when the record is not a TimeEntry. Entries without a task, or
     * whose task is not stored locally, are skipped.
     */
    public void updateExistingTimeEntry(Record timeEntry)
    {

        TimeEntry entry = (TimeEntry) timeEntry;
        if (entry.getTaskRef() != null && get(entry.getTaskRef()) != null)
        {
            saveRecord(timeEntry);
        }
    }

    public void saveTimeEntry(TimeEntry timeEntry)
    {
        synchronized (this)
        {
            ContentValues data = new ContentValues();
            data.put("uid", timeEntry.getUID());
            // A null created date is left out rather than set to NULL, so an update never erases
            // the stored creation time.
            if (timeEntry.getCreated() != null)
            {
                data.put("created", timeEntry.getCreated().getTime());
            }
            if (timeEntry.getActivityRef() != null)
            {
                data.put("activity_id", timeEntry.getActivityRef().getId());
            }
            else
            {
                data.putNull("activity_id");
            }
            if (timeEntry.getHumanResourceRef() != null)
            {
                data.put("human_resource_id", timeEntry.getHumanResourceRef().getId());
                data.put("human_resource_label", timeEntry.getHumanResourceRef().getLabel());
            }
            else
            {
                data.putNull("human_resource_id");
                data.putNull("human_resource_label");
            }
            if (timeEntry.getTaskRef() != null)
            {
                data.put("task_uid", timeEntry.getTaskRef().getUID());
            }
            else
            {
                data.putNull("task_uid");
            }
            // An empty state UID or an id of 0 or less is not written, so an update keeps the
            // previous value. Only a null ref clears both columns.
            if (timeEntry.getTaskStateRef() != null)
            {
                if (!"".equals(timeEntry.getTaskStateRef().getUID()))
                {
                    data.put("task_state_uid", timeEntry.getTaskStateRef().getUID());
                }
                if (timeEntry.getTaskStateRef().getId() > 0)
                {
                    data.put("task_state_id", timeEntry.getTaskStateRef().getId());
                }
            }
            else
            {
                data.putNull("task_state_id");
                data.putNull("task_state_uid");
            }
            data.put("duration", timeEntry.getDuration());
            if (timeEntry.getSourceStart() != null)
            {
                data.put("source_start", timeEntry.getSourceStart().getTime());
            }
            else
            {
                data.putNull("source_start");
            }
            if (timeEntry.getSourceEnd() != null)
            {
                data.put("source_end", timeEntry.getSourceEnd().getTime());
            }
            else
            {
                data.putNull("source_end");
            }
            if (timeEntry.getStart() != null)
            {
                data.put("start", timeEntry.getStart().getTime());
            }
            else
            {
                data.putNull("start");
            }
            if (timeEntry.getEnd() != null)
            {
                data.put("end", timeEntry.getEnd().getTime());
            }
            else
            {
                data.putNull("end");
            }
            if (timeEntry.getItemRef() != null)
            {
                data.put("item_uid", timeEntry.getItemRef().getUID());
            }
            else
            {
                data.putNull("item_uid");
            }
            if (timeEntry.getCreatorRef() != null)
                data.put("creator_user_id", timeEntry.getCreatorRef().getId());
            else
                data.putNull("creator_user_id");

            // Put even when null, which clears the stored comment.
            data.put("comment", timeEntry.getComment());
            if (timeEntry.getApprovalDate() != null)
                data.put("approval_date", timeEntry.getApprovalDate().getTime());
            else
                data.putNull("approval_date");
            if (timeEntry.getApproverRef() != null)
            {
                data.put("approver_user_id", timeEntry.getApproverRef().getId());
                data.put("approver_user_description", timeEntry.getApproverRef().getLabel());
            }
            else
            {
                data.putNull("approver_user_id");
                data.putNull("approver_user_description");
            }

            // Upsert by uid: update returns the number of rows changed, and only 0 leads to an
            // insert. Columns left out of data keep their stored value on update.
            if (db.update(ProgressionDbHelper.TIME_ENTRY, data, "uid=?",
                    new String[] { timeEntry.getUID() }) == 0)
                db.insert(ProgressionDbHelper.TIME_ENTRY, null, data);
        }
    }

    public void updateTimeEntryField(RecordRef recordRef, RecordField field)
    {
        synchronized (this)
        {
            String objectId = String.valueOf(getInternalId(recordRef));
            String primaryKey = "_id";
            String[] primaryKeyValues = { objectId };
            String fieldName = field.getName();
            if (GenericValidator.isBlankOrNull(field.getName())) throw new IllegalArgumentException(
                    "Field name mandatory !!!");
            // The table name is taken from the record type's text, and the row is matched on the
            // internal _id, not the uid.
            String table = recordRef.getType().toString();
            ContentValues values = new ContentValues(1);
            // The two Ref fields are stored under their column names: taskStateRef by id, itemRef
            // by uid.
            if (field.getType() == RecordFieldType.FIELD)
            {
                fieldName = field.getName();
                if ("taskStateRef".equalsIgnoreCase(field.getName()))
                {
                    fieldName = "task_state_id";
                    if (field.getValue() != null)
                    {
                        values.put("task_state_id", ((RecordRef) field.getValue()).getId());
                    }
                    else
                    {
                        values.putNull("task_state_id");
                    }
                }
                if ("itemRef".equalsIgnoreCase(field.getName()))
                {
                    fieldName = "item_uid";
                    if (field.getValue() != null)
                    {
                        values.put("item_uid", ((RecordRef) field.getValue()).getUID());
                    }
                    else
                    {
                        values.putNull("item_uid");
                    }
                }
            }
            // Ref fields other than taskStateRef and itemRef add nothing here. Values of types not
            // listed below, and null values, are also not written.
            if (field.getType() != RecordFieldType.FIELD || !field.getName().endsWith("Ref"))
            {

                if (field.getValue() instanceof Date)
                    values.put(fieldName, ((Date) field.getValue()).getTime());
                if (field.getValue() instanceof String)
                    values.put(fieldName, (String) field.getValue());
                if (field.getValue() instanceof Byte)
                    values.put(fieldName, (Byte) field.getValue());
                if (field.getValue() instanceof Short)
                    values.put(fieldName, (Short) field.getValue());
                if (field.getValue() instanceof Integer)
                    values.put(fieldName, (Integer) field.getValue());
                if (field.getValue() instanceof Long)
                    values.put(fieldName, (Long) field.getValue());
                if (field.getValue() instanceof Float)
                    values.put(fieldName, (Float) field.getValue());
                if (field.getValue() instanceof Double)
                    values.put(fieldName, (Double) field.getValue());
                if (field.getValue() instanceof Boolean)
                    values.put(fieldName, (Boolean) field.getValue());
                if (field.getValue() instanceof byte[])
                    values.put(fieldName, (byte[]) field.getValue());
            }
            db.update(table, values, primaryKey + "=?", primaryKeyValues);
        }
    }

    public int removeTimeEntry(String uid)
    {
        return db.delete(ProgressionDbHelper.TIME_ENTRY, "uid=?", new String[] { uid });
    }

    /**
     * Returns null when no entry has this uid.
     */
    public TimeEntry getTimeEntry(String uid)
    {
        synchronized (this)
        {
            Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "uid=?",
                    new String[] { uid }, null, null, null);
            if (!cursor.moveToNext())
            {
                cursor.close();
                return null;
            }
            TimeEntry timeEntry = transformCursorToTimeEntry(cursor);
            cursor.close();
            return timeEntry;
        }
    }

    public TimeEntry getTimeEntryForItem(String workItemUid)
    {
        synchronized (this)
        {
            // Only the first matching row is returned. With several entries for the item, which
            // one comes first is not defined because there is no ORDER BY.
            Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "item_uid = ?",
                    new String[] { workItemUid }, null, null, null);
            TimeEntry timeEntry = null;
            if (cursor.moveToNext())
            {
                timeEntry = transformCursorToTimeEntry(cursor);
            }
            cursor.close();
            return timeEntry;
        }
    }

    /**
     * Returns null, not an empty list, when the task has no time entries.
     */
    public List<TimeEntry> getTimeEntriesForTask(String taskUid)
    {
        synchronized (this)
        {
            List<TimeEntry> result = null;
            Cursor cursor = db.query(ProgressionDbHelper.TIME_ENTRY, null, "task_uid=?",
                    new String[] { taskUid }, null, null, null);
            while (cursor.moveToNext())
            {
                if (result == null)
                    result = new ArrayList<TimeEntry>(cursor.getCount());
                result.add(transformCursorToTimeEntry(cursor));
            }

            cursor.close();
            return result;
        }
    }

    public TimeEntry getTimeEntryInProgress(Task task)
    {
        synchronized (this)
        {
            TimeEntry timeEntry = null;
            // The query below dereferences getProfile(false).getHumanResource(), so
            // getProfile(true) is called first when it is null.
            if (getProfile(false).getHumanResource() == null) getProfile(true);

            // In progress means no end time yet and some task state set. With several such entries
            // the newest by created wins.
            Cursor cursor = db
                    .query(ProgressionDbHelper.TIME_ENTRY,
                            null,
                            "task_uid = ? "
                                    + "AND human_resource_id = ? "
                                    + "AND end IS NULL "
                                    + "AND (task_state_id IS NOT NULL OR task_state_uid IS NOT NULL)",
                            new String[] { task.getUID(),
                                    String.valueOf(getProfile(false).getHumanResource().getId()) },
                            null, null, "created DESC");
            if (cursor.moveToNext())
            {
                timeEntry = transformCursorToTimeEntry(cursor);
            }
            cursor.close();
            return timeEntry;
        }
    }


    /**
     * A null list is ignored. Each payment is upserted on its own, all under the same lock.
     */
    public void savePayments(List<Payment> payments, String taskUid)
    {
        synchronized (this)
        {

            if (payments != null)
            {
                for (Payment pay : payments)
                {
                    savePayment(pay, taskUid);
                }
            }
        }
    }

    public void savePayment(Payment payment, String taskUid)
    {
        synchronized (this)
        {
            ContentValues data = new ContentValues();
            data.put("uid", payment.getUID());
            // Assumes a payment mode is always set; a null ref throws here before anything is
            // written.
            data.put("payment_mode_id", payment.getPaymentModeRef().getId());
            data.put("task_uid", taskUid);
            if (payment.getDatetime() != null)
                data.put("datetime", payment.getDatetime().getTime());
            else
                data.putNull("datetime");

            if (payment.getTransactionNumber() != null)
                data.put("transaction_number", payment.getTransactionNumber());
            else
                data.putNull("transaction_number");

            if (payment.getAmount() != null)
                data.put("amount", payment.getAmount().doubleValue());
            else
                data.putNull("amount");

            if (payment.getNote() != null)
                data.put("note", payment.getNote());
            else
                data.putNull("note");

            if (payment.getCreatorRef() != null)
                data.put("creator_user_id", payment.getCreatorRef().getId());
            else
                data.putNull("creator_user_id");

            if (payment.getCreated() != null)
                data.put("created", payment.getCreated().getTime());
            else
                data.putNull("created");

            if (payment.getUpdated() != null)
                data.put("updated", payment.getUpdated().getTime());
            else
                data.putNull("updated");

            if (payment.getPaymentSystem() != null)
            {
                data.put("payment_system", payment.getPaymentSystem());
            }
            else
            {
                data.putNull("payment_system");
            }
            if (payment.getReceiptFilename() != null)
            {
                data.put("receipt_filename", payment.getReceiptFilename());
            }
            else
            {
                data.putNull("receipt_filename");
            }
            if (payment.getPaymentReceiptContentType() != null)
            {
                data.put("payment_receipt_content_type", payment.getPaymentReceiptContentType());
            }
            else
            {
                data.putNull("payment_receipt_content_type");
            }
            // Upsert by uid. receipt_html is not in data, so updating a payment keeps a receipt
            // saved by savePaymentReceiptHtml.
            if (db.update(ProgressionDbHelper.PAYMENT, data, "uid=?",
                    new String[] { payment.getUID() }) == 0)
                db.insert(ProgressionDbHelper.PAYMENT, null, data);
        }
    }

    /**
     * Updates only an existing payment. When no row has this uid, nothing is stored.
     */
    public void savePaymentReceiptHtml(String transactionUid, String receiptHtml)
    {
        synchronized (this)
        {
            ContentValues data = new ContentValues();
            data.put("receipt_html", receiptHtml);
            db.update(ProgressionDbHelper.PAYMENT, data, "uid=?", new String[] { transactionUid });
        }

    }

    /**
     * Returns null both when the payment is missing and when it has no receipt HTML.
     */
    public String getPaymentReceiptHtml(String transactionUid)
    {
        synchronized (this)
        {
            Cursor cursor = db.query(ProgressionDbHelper.PAYMENT, null, "uid=?",
                    new String[] { transactionUid }, null, null, null);

            if (!cursor.moveToNext())
            {
                cursor.close();
                return null;
            }
            final String transObj = cursor.getString(cursor.getColumnIndex("receipt_html"));
            cursor.close();
            return transObj;
        }
    }

    /**
     * Returns null when no payment has this uid.
     */
    public Payment getPayment(String uid)
    {
        synchronized (this)
        {
            Cursor cursor = db.query(ProgressionDbHelper.PAYMENT, null, "uid=?",
                    new String[] { uid }, null, null, null);
            if (!cursor.moveToNext())
            {
                cursor.close();
                return null;
            }
            Payment payment = transformCursorToPayment(cursor);
            cursor.close();
            return payment;
        }
    }

    /**
     * Returns null when there are no payments. Payments without a receipt contribute null entries.
     */
    public List<String> getPaymentReceiptsFilenames()
    {
        synchronized (this)
        {
            Cursor cursor = db.query(ProgressionDbHelper.PAYMENT, new String[] { "receipt_filename" },
                    null, null, null, null, null);
            List<String> result = null;
            while (cursor.moveToNext())
            {
                if (result == null)
                    result = new ArrayList<String>();
                result.add(cursor.getString(cursor.getColumnIndex("receipt_filename")));
            }

            cursor.close();
            return result;
        }
    }

    /**
     * Returns null, not an empty list, when the task has no payments.
     */
    public ArrayList<Payment> getPaymentsForTask(String taskUid)
    {
        synchronized (this)
        {
            Cursor cursor = db.query(ProgressionDbHelper.PAYMENT, null, "task_uid=?",
                    new String[] { taskUid }, null, null, null);
            ArrayList<Payment> list = null;
            while (cursor.moveToNext())
            {
                if (list == null)
                    list = new ArrayList<Payment>();
                list.add(transformCursorToPayment(cursor));
            }

            cursor.close();
            return list;
        }
    }

}
