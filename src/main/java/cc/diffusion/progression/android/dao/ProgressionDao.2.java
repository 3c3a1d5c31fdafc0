package cc.diffusion.progression.android.dao;

import android.content.Context;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Data Access Object for all Progression domain entities
 */
public class ProgressionDao {

    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    //------------------------------------------------------------------------
    // DEPENDENCIES
    //------------------------------------------------------------------------

    // database
    private ProgressionDbWrapper db;

    // tools
    private Context ctx;

    //------------------------------------------------------------------------
    // REMOVE ALL
    //------------------------------------------------------------------------

    /**
     * Removes all records stored in the concerned table
     *
     * @param recordType
     * @param onlyTimestamped if true, record types that support it only lose the records not flagged as removed
     */
    public void removeAll(RecordType recordType, boolean onlyTimestamped) {
        // Every public method here locks on this instance, so a bulk wipe and a single removal
        // never interleave. Nested calls back into remove re-enter the same lock.
        synchronized (this) {
            // Only RESOURCE, CLIENT and NODE use this filter. With it, rows carrying a removed
            // stamp are kept.
            String removedWhere = onlyTimestamped ? "removed is null" : null;

            switch (recordType) {

                case DISPONIBILITY:
                    db.delete(recordType.toString(), null, null);
                    break;

                // Task tables are always cleared in full, whatever onlyTimestamped says.
                case TASK:
                    db.delete(recordType.toString(), null, null);
                    db.delete(recordType.toString() + "_PROPERTIES", null, null);
                    db.delete(recordType.toString() + "_METAS", null, null);
                    db.delete(recordType.toString() + "_ITEM_LIST", null, null);
                    db.delete(recordType.toString() + "_ITEMS", null, null);
                    db.delete(recordType.toString() + "_ITEMS_PROPERTIES", null, null);
                    db.delete(recordType.toString() + "_ITEMS_RELATED", null, null);
                    db.delete(recordType.toString() + "_ITEM_LIST_TAX_AMOUNT", null, null);
                    db.delete(ProgressionDbHelper.TASK_SIGNATURE, null, null);
                    db.delete(ProgressionDbHelper.TASK_ATTACHMENT, null, null);
                    db.delete(ProgressionDbHelper.TASK_HELPERS, null, null);
                    db.delete(ProgressionDbHelper.TASK_COMMENT, null, null);
                    db.delete(ProgressionDbHelper.PAYMENT, null, null);

                    break;

                case TASK_TYPE:
                    if (onlyTimestamped) {
                        // Removal is per record, so each task type also loses its priorities,
                        // property groups, definitions and configs. Only task types with no
                        // removed stamp are removed. Re-entering synchronized(this) through remove
                        // is fine, because Java monitors are reentrant.
                        for (TaskType currentRec : getTaskTypes(false))
                            if (currentRec.getRemoved() == null)
                                remove(RecordsUtils.createRecordRef(currentRec));
                    } else {
                        db.delete(ProgressionDbHelper.TASK_TYPE, null, null);
                        db.delete(ProgressionDbHelper.TASK_PRIORITY, null, null);
                        db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, null);
                        db.delete(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, null);
                        db.delete(ProgressionDbHelper.PROP_CONF, null, null);
                        db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY, null, null);
                    }

                    break;

                case WORKFLOW:
                    db.delete(ProgressionDbHelper.WORKFLOW, null, null);
                    db.delete(ProgressionDbHelper.WORKFLOW_STEP, null, null);
                    db.delete(ProgressionDbHelper.WORKFLOW_TRANSITION, null, null);
                    break;

                case PROFILE:
                    db.delete(ProgressionDbHelper.PROFILE, null, null);
                    db.delete(ProgressionDbHelper.CIE, null, null);
                    db.delete(ProgressionDbHelper.CIE_CONFIG, null, null);
                    db.delete(ProgressionDbHelper.MODULE, null, null);
                    db.delete(ProgressionDbHelper.ROLE, null, null);
                    db.delete(ProgressionDbHelper.PERMISSION, null, null);
                    db.delete(ProgressionDbHelper.ENTITY_PERMISSION, null, null);
                    db.delete(ProgressionDbHelper.MOBILE_CONF, null, null);
                    db.delete(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, null);
                    db.delete(ProgressionDbHelper.HUMAN_RESOURCE, null, null);
                    db.delete(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, null);
                    // The signature file is removed before the signature rows, keeping file
                    // cleanup ahead of the table delete.
                    removeHumanResourceSignatureFile();
                    db.delete(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, null);
                    // The attachment filenames are gathered before the attachment rows are
                    // deleted. After the delete there would be nothing left to list.
                    Utils.deleteTempFilesFromList(ctx, getHumanResourceAttachmentShortFilenames());
                    db.delete(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, null);

                    break;

                case PROPERTY_OPTIONS_LIST:
                    db.delete(ProgressionDbHelper.PROP_OPTIONS, null, null);
                    break;

                case LOCALIZABLE_PROPERTY_OPTIONS_LIST:
                    db.delete(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, null);
                    break;

                case PRODUCT:
                    if (onlyTimestamped) {
                        // Only products without a removed stamp are deleted, so flagged products
                        // and everything tied to them are kept.
                        db.delete(ProgressionDbHelper.PRODUCT, "removed is null", null);
                        // This must run after the product delete above. The subqueries treat any
                        // row whose product id is no longer in product as orphaned, so reversing
                        // the order would leave the children of just-deleted products behind.
                        // Children of products flagged removed survive, because those products
                        // stay.
                        db.delete(ProgressionDbHelper.PRODUCT_RELATED,"parent_product_id not in (select _id from product)", null);
                        db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES,"product_id not in (select _id from product)", null);
                        db.delete(ProgressionDbHelper.PRICE,"product_id not in (select _id from product)", null);
                        // Full-text rows are matched on docid, which holds the product _id.
                        db.delete(ProgressionDbHelper.PRODUCT_FTS,"docid not in (select _id from product)", null);
                        deleteProductImageFilesOrphans();
                    } else {
                        db.delete(ProgressionDbHelper.PRODUCT, null, null);
                        db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, null, null);
                        db.delete(ProgressionDbHelper.PRODUCT_FTS, null, null);
                        db.delete(ProgressionDbHelper.PRICE, null, null);
                        db.delete(ProgressionDbHelper.PRODUCT_RELATED, null, null);
                        db.delete(ProgressionDbHelper.PRODUCT_IMAGE, null, null);
                        try {
                            // Image files live in a productImages folder under the app's external
                            // files directory. A failure to delete them is only logged, and the
                            // table rows stay deleted.
                            String imagePath = ctx.getExternalFilesDir(null).getAbsolutePath() + "/productImages/";
                            FileUtils.deleteDirectory(new File(imagePath));
                        } catch (IOException e) {
                            log.error("Unable to delete product image files", e);
                        }
                    }
                    break;

                case PRODUCT_PRICE_LIST:
                    if (!onlyTimestamped) {
                        db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, null);
                    } else {
                        // This follows the same split as task types: either a full wipe, or
                        // per-record removal of the price lists that carry no removed stamp.
                        for (ProductPriceList priceList : getProductPriceLists())
                            if (priceList.getRemoved() == null)
                                remove(RecordsUtils.createRecordRef(priceList));
                    }

                    break;

                case TASK_ITEM_TYPE:
                    db.delete(ProgressionDbHelper.TASK_ITEM_TYPE, null, null);
                    db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_GROUP, null, null);
                    db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_DEF, null, null);
                    db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_CONF, null, null);
                    db.delete(ProgressionDbHelper.TASK_ITEM_TYPE_PROP_CONF_MANDATORY, null, null);

                    break;

                case RESOURCE_TYPE:
                    db.delete(ProgressionDbHelper.RESOURCE_TYPE, null, null);
                    db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_GROUP, null, null);
                    db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_DEF, null, null);
                    db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_CONF, null, null);
                    db.delete(ProgressionDbHelper.RESOURCE_TYPE_PROP_CONF_MANDATORY, null, null);

                    break;

                case CLIENT_TYPE:
                    db.delete(ProgressionDbHelper.CLIENT_TYPE, null, null);
                    db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_GROUP, null, null);
                    db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_DEF, null, null);
                    db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_CONF, null, null);
                    db.delete(ProgressionDbHelper.CLIENT_TYPE_PROP_CONF_MANDATORY, null, null);

                    break;

                case NODE_TYPE:
                    db.delete(ProgressionDbHelper.NODE_TYPE, null, null);
                    db.delete(ProgressionDbHelper.NODE_TYPE_PROP_GROUP, null, null);
                    db.delete(ProgressionDbHelper.NODE_TYPE_PROP_DEF, null, null);
                    db.delete(ProgressionDbHelper.NODE_TYPE_PROP_CONF, null, null);
                    db.delete(ProgressionDbHelper.NODE_TYPE_PROP_CONF_MANDATORY, null, null);

                    break;

                case PRODUCT_TYPE:
                    db.delete(ProgressionDbHelper.PRODUCT_TYPE, null, null);
                    db.delete(ProgressionDbHelper.PRODUCT_TYPE_PROP_GROUP, null, null);
                    db.delete(ProgressionDbHelper.PRODUCT_TYPE_PROP_DEF, null, null);

                    break;

                    case HUMAN_RESOURCE_TYPE:
                        db.delete(ProgressionDbHelper.HUMAN_RESOURCE_TYPE, null, null);
                        db.delete(ProgressionDbHelper.HUMAN_RESOURCE_TYPE_PROP_GROUP, null, null);
                        db.delete(ProgressionDbHelper.HUMAN_RESOURCE_TYPE_PROP_DEF, null, null);

                        break;

                    case TAX_CONFIG:
                    db.delete(ProgressionDbHelper.TAX_CONFIG, null, null);
                    db.delete(ProgressionDbHelper.TAX_CONFIG_TAXES, null, null);
                    db.delete(ProgressionDbHelper.TAX, null, null);

                    break;

                case RESOURCE:
                    // The table name comes from the record type's string form rather than a helper
                    // constant.
                    db.delete(RecordType.RESOURCE.toString(), removedWhere, null);
                    break;

                case CLIENT:
                    db.delete(ProgressionDbHelper.CLIENT, removedWhere, null);
                    break;

                case NODE:
                    db.delete(RecordType.NODE.toString(), removedWhere, null);
                    break;

                case TIME_ENTRY:
                    db.delete(ProgressionDbHelper.TIME_ENTRY, null, null);
                    break;

                case PAYMENT_MODE:
                    db.delete(ProgressionDbHelper.PAYMENT_MODE, null, null);
                    break;

                case ACTIVITY:
                    db.delete(ProgressionDbHelper.ACTIVITY, null, null);
                    break;

                case MODULECONFIG:
                    db.delete(ProgressionDbHelper.MODULE_CONFIG, null, null);
                    db.delete(ProgressionDbHelper.MODULE_CONFIG_META, null, null);
                    db.delete(ProgressionDbHelper.MODULE_CONFIG_PROP, null, null);
                    break;

                case PRODUCT_CATEGORY:
                    db.delete(ProgressionDbHelper.PRODUCT_CATEGORY, null, null);
                    break;

                // Record types without a case here throw instead of silently doing nothing.
                default:
                    throw new UnsupportedOperationException("Unsupported RecordType: " + recordType.toString());

            }
        }
    }

    //------------------------------------------------------------------------
    // REMOVE
    //------------------------------------------------------------------------
    /**
     * Properly removes a Task from local database
     *
     * @param task
     */
    public void removeTask(Task task) {
        synchronized (this) {
            RecordType recordType = RecordType.TASK;
            long internalTaskId;

            // A null task is ignored, so a lookup that finds nothing ends in no deletion.
            if (task != null) {
                // The child tables are keyed by this internal id, while the task row itself is
                // deleted by uid. The id is read before the task row goes.
                internalTaskId = getInternalId(task);
                db.delete(recordType.toString(),
                        "uid=?",
                        new String[]{task.getUID()});

                db.delete(recordType.toString() + "_PROPERTIES",
                        "internal_task_id=?",
                        new String[]{String.valueOf(internalTaskId)});

                db.delete(recordType.toString() + "_METAS",
                        "internal_task_id=?",
                        new String[]{String.valueOf(internalTaskId)});

                // Need to parse multiple item lists
                Cursor itemListCursor = db.query(RecordType.TASK.toString() + "_ITEM_LIST",
                        new String[]{"_id"},
                        "internal_task_id=?",
                        new String[]{String.valueOf(internalTaskId)},
                        null, null, null);

                // Item rows are found through item list ids. The children of each list are deleted
                // inside this loop, and the list rows themselves only after the cursor is closed.
                // Deleting the lists first would leave their items unreachable.
                while (itemListCursor.moveToNext()) {
                    // Deleting all items saved locally for every item list

                    String[] itemTables = new String[]{
                            recordType.toString() + "_ITEMS",
                            recordType.toString() + "_ITEMS_PROPERTIES",
                            recordType.toString() + "_ITEMS_RELATED",
                            recordType.toString() + "_ITEM_LIST_TAX_AMOUNT",
                    };
                    for (String itemTable : itemTables) {
                        db.delete(itemTable,
                                "internal_task_item_list_id=?",
                                new String[]{String.valueOf(itemListCursor.getLong(itemListCursor.getColumnIndex("_id")))});
                    }
                }
                itemListCursor.close();

                db.delete(recordType.toString() + "_ITEM_LIST",
                        "internal_task_id=?",
                        new String[]{String.valueOf(internalTaskId)});

                db.delete(recordType.toString() + "_RESOURCES",
                        "internal_task_id=?",
                        new String[]{String.valueOf(internalTaskId)});

                // The file paths come from the attachment rows, so the files are deleted before
                // those rows. A file that cannot be deleted is ignored and the row is still
                // removed.
                List<TaskAttachment> resList = getTaskAttachments(task.getUID());
                if (resList != null) {
                    for (TaskAttachment ta : resList) {
                        if (ta.getFilename() != null) {
                            try {
                                File file = new File(ta.getFilename());
                                file.delete();
                            } catch (Exception e) {
                                //Unable to delete file should not break
                            }
                        }
                    }
                }

                // Attachment rows are tied to the task by uid, not by the internal id.
                db.delete(ProgressionDbHelper.TASK_ATTACHMENT,
                        "task_uid=?",
                        new String[]{task.getUID()});

                if (task.getSignatureRef() != null) {
                    // A positive id means the signature is matched by database id; otherwise it is
                    // matched by uid.
                    if (task.getSignatureRef().getId() > 0)
                        db.delete(ProgressionDbHelper.TASK_SIGNATURE,
                                "id=?",
                                new String[]{String.valueOf(task.getSignatureRef().getId())});
                    else
                        db.delete(ProgressionDbHelper.TASK_SIGNATURE,
                                "uid=?",
                                new String[]{task.getSignatureRef().getUID()});
                }
            }
        }
    }


    /**
     * Removes a record from local database<br/>
     * If the record doesn't exists -> does nothing
     *
     * @param ref
     */
    public void remove(RecordRef ref) {
        synchronized (this) {
            // A positive id selects the database-id overload, while zero or a negative id falls
            // back to the uid. Each overload handles only its own listed types and throws for the
            // rest.
            if (ref.getId() > 0) {
                remove(ref.getType(), new Long(ref.getId()));
            } else {
                remove(ref.getType(), ref.getUID());
            }
        }
    }

    /**
     * Removes a record from local database, providing its uid<br/>
     * If the record doesn't exists -> does nothing
     *
     * @param recordType
     * @param uid
     */
    public void remove(RecordType recordType, String uid) {
        synchronized (this) {

            switch (recordType) {

                case TASK:
                    // The task is loaded first because removeTask needs its uid, signature
                    // reference and internal id. removeTask ignores a null task.
                    Task task = (Task) get(RecordType.TASK, uid);
                    removeTask(task);
                    break;

                case TASK_ATTACHMENT:
                    db.delete(ProgressionDbHelper.TASK_ATTACHMENT,
                            "uid=?",
                            new String[]{uid});
                    break;

                case TIME_ENTRY:
                    db.delete(ProgressionDbHelper.TIME_ENTRY,
                            "uid=?",
                            new String[]{uid});
                    break;

                case HUMAN_RESOURCE_SIGNATURE:
                    // The signature file is removed before the row. The call takes no argument, so
                    // it does not depend on the uid given here.
                    removeHumanResourceSignatureFile();
                    db.delete(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE,
                            "uid=?",
                            new String[]{uid});
                    break;

                case PAYMENT:
                    db.delete(ProgressionDbHelper.PAYMENT,
                            "uid=?",
                            new String[]{uid});
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported RecordType: " + recordType.toString());
            }
        }
    }

    /**
     * Removes a record from local database, providing its dbId<br/>
     * If the record doesn't exists -> does nothing
     *
     * @param recordType
     * @param dbId
     */
    public void remove(RecordType recordType, Long dbId) {
        synchronized (this) {

            switch (recordType) {

                case DISPONIBILITY:
                    db.delete(recordType.toString(),
                            "_id=?",
                            new String[]{String.valueOf(dbId)});
                    break;

                case TASK:
                    // This takes the same path as removal by uid: load the task, then remove it
                    // with all its children.
                    Task task = (Task) get(RecordType.TASK, dbId);
                    removeTask(task);
                    break;

                // Task type removal cascades to priorities, property groups with their
                // definitions, and both config tables, all keyed by task_type_id.
                case TASK_TYPE:
                    // Removing task type
                    db.delete(recordType.toString(),
                            "_id=?",
                            new String[]{String.valueOf(dbId)});

                    // Removing corresponding priorities
                    db.delete(ProgressionDbHelper.TASK_PRIORITY,
                            "task_type_id=?",
                            new String[]{String.valueOf(dbId)});


                    // Removing corresponding property groupes
                    // First, we need to remove all corresponding property definitions
                    Cursor cursor = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP,
                            new String[]{"_id"},
                            "task_type_id=?",
                            new String[]{String.valueOf(dbId)},
                            null, null, null);
                    // Definitions are reached only through their group ids, so they are deleted
                    // before the groups that hold those ids.
                    while (cursor.moveToNext())
                        db.delete(ProgressionDbHelper.TASK_TYPE_PROP_DEF,
                                "property_group_id=?",
                                new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndex("_id")))});
                    cursor.close();
                    db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP,
                            "task_type_id=?",
                            new String[]{String.valueOf(dbId)});

                    // Removing corresponding task type config properties
                    db.delete(ProgressionDbHelper.PROP_CONF,
                            "task_type_id=?",
                            new String[]{String.valueOf(dbId)});
                    db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY,
                            "task_type_id=?",
                            new String[]{String.valueOf(dbId)});
                    break;

                // The order is start transition, step transitions, steps, then the workflow row.
                // Each step needs ids from rows that are deleted after it.
                case WORKFLOW:
                    // Removing the Workflow's first transition
                    // First, getting the first transition's ID
                    cursor = db.query(ProgressionDbHelper.WORKFLOW,
                            new String[]{"start_transition_id"},
                            "_id=?",
                            new String[]{String.valueOf(dbId)},
                            null, null, null, null);
                    if (cursor.moveToNext()) {
                        // The start transition id is read from the workflow row before that row is
                        // deleted further down. Otherwise the id would be lost and the transition
                        // left behind.
                        String firstTransitionId = String.valueOf(cursor.getLong(0));
                        cursor.close();
                        // Then we can delete the first transition
                        db.delete(ProgressionDbHelper.WORKFLOW_TRANSITION,
                                "_id=?",
                                new String[]{firstTransitionId});
                    }
                    // When a row was found, the cursor is already closed above. This check closes
                    // it only in the no-row case, so it is closed exactly once either way.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    // Removing a Workflow's transitions, which are linked to the Workflow's steps IDs
                    // First, getting all the Workflow's steps' ID
                    cursor = db.query(ProgressionDbHelper.WORKFLOW_STEP,
                            new String[]{"_id"},
                            "workflow_id=?",
                            new String[]{String.valueOf(dbId)},
                            null, null, null, null);
                    // Transitions are reached only through step ids, so this loop has to finish
                    // before the step rows are deleted below.
                    while (cursor.moveToNext()) {
                        String stepId = String.valueOf(cursor.getLong(0));

                        // Then we can delete the transition that goes out of the step
                        db.delete(ProgressionDbHelper.WORKFLOW_TRANSITION,
                                "from_step_id=?",
                                new String[]{stepId});
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    // Removing the selected Workflow's steps
                    db.delete(ProgressionDbHelper.WORKFLOW_STEP,
                            "workflow_id=?",
                            new String[]{String.valueOf(dbId)});

                    // Removing the selected Workflow
                    db.delete(ProgressionDbHelper.WORKFLOW,
                            "_id=?",
                            new String[]{String.valueOf(dbId)});

                    break;

                // Removal cascades to related rows where this product is the parent, then prices,
                // properties and the full-text entry.
                case PRODUCT:
                    // Removing all related products if exists
                    db.delete(ProgressionDbHelper.PRODUCT_RELATED,
                            "parent_product_id=?",
                            new String[]{String.valueOf(dbId)});

                    // Removing the selected product
                    db.delete(ProgressionDbHelper.PRODUCT,
                            "_id=?",
                            new String[]{String.valueOf(dbId)});

                    db.delete(ProgressionDbHelper.PRICE,
                            "product_id=?",
                            new String[]{String.valueOf(dbId)});

                    db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES,
                            "product_id=?",
                            new String[]{String.valueOf(dbId)});

                    db.delete(ProgressionDbHelper.PRODUCT_FTS,
                            "docid=?",
                            new String[]{String.valueOf(dbId)});
                    
                    break;

                case PRODUCT_PRICE_LIST:
                    db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST,
                            "_id=?",
                            new String[]{String.valueOf(dbId)});
                    break;

                case TASK_ATTACHMENT:
                    // Attachments, payment modes and signatures are matched on an id column, while
                    // the other tables here use _id.
                    db.delete(ProgressionDbHelper.TASK_ATTACHMENT,
                            "id=?",
                            new String[]{String.valueOf(dbId)});
                    break;

                case PAYMENT_MODE:
                    db.delete(ProgressionDbHelper.PAYMENT_MODE,
                            "id=?",
                            new String[]{String.valueOf(dbId)});
                    break;

                case HUMAN_RESOURCE_SIGNATURE:
                    removeHumanResourceSignatureFile();
                    db.delete(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE,
                            "id=?",
                            new String[]{String.valueOf(dbId)});
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported RecordType: " + recordType.toString());
            }
        }
    }

}
