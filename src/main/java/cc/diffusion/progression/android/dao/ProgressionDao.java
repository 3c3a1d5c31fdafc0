package cc.diffusion.progression.android.dao;

import android.content.Context;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.disponibility.Disponibility;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import java.io.File;
import java.io.IOException;
import org.apache.commons.io.FileUtils;
import android.content.ContentValues;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import org.apache.commons.validator.GenericValidator;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import cc.diffusion.progression.android.utils.BarcodeRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import cc.diffusion.progression.ws.mobile.base.ArrayOfString;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import java.math.BigDecimal;
import android.graphics.Bitmap;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import cc.diffusion.progression.ws.mobile.auth.ArrayOfCieConfig;
import cc.diffusion.progression.ws.mobile.auth.Cie;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Role;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.LocalizedSearch;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.ClientType;
import cc.diffusion.progression.ws.mobile.client.NodeType;
import cc.diffusion.progression.ws.mobile.product.ProductType;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.text.ParseException;

/*
 * Stores and removes progression records in the local database. The generic
 * save entry points dispatch each record type to its own save method.
 *
 * Data Access Object for all Progression domain entities
 *
 * Data access over ProgressionDbWrapper. Every method locks on this instance, so reads and writes
 * are serialized. ctx and db start null: every method uses db, and saveTaskAttachment also uses
 * ctx, so both must be set before any call.
 *
 * Reads and queries the local SQLite store through ProgressionDbWrapper. Public methods lock on
 * this instance so their queries never interleave, and the private query helpers expect the caller
 * to hold that lock.
 *
 * Local database access for synced records. Public methods lock on this instance, so reads and
 * multi-step saves from different threads do not interleave.
 *
 * Reads and writes records in the local database. Every method except setAllRemoved runs its
 * database work while holding this object's lock.
 *
 * Writes the profile and reference data received from the server into the local tables through
 * ProgressionDbWrapper. The methods that use synchronized (this) lock on this instance only.
 *
 * Class to manage database.
 *
 * Local data access for commands, products, price lists, records and the current profile. Most
 * methods lock on this instance so reads and writes through the shared db wrapper do not
 * interleave; the lock is reentrant, so locked methods may call each other.
 *
 * Data access over the local SQLite store. Methods lock on this instance so that read-then-write
 * sequences do not interleave.
 *
 * Maps rows of the local database into web service model objects. It uses db for the child queries
 * that fill nested groups, definitions and configurations.
 */
public class ProgressionDao {

    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    public static final int COMMAND_LIMIT = 10;
    private static ProgressionDao instance;

    private Context ctx;

    private ProgressionDbHelper dbHelper;
    private ProgressionDbWrapper db;

    /**
     * Static, so the profile survives getInstance replacing the instance.
     */
    private static Profile profile;

    private static String profileSessionId;

    private static final String[] ADDRESS_FIELDS = {"address", "app", "city", "province", "country", "postal_code"};
    /**
     * The LEFT JOIN is narrowed by the task_uid filter, so only commands linked to the given task
     * are returned, oldest timestamp first.
     */
    private static final String CMD_TASK_QUERY = String.format("SELECT c.* FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id where task_uid = ? order by c.timestamp ",
            "COMMAND", "COMMAND_TASKS");
    /**
     * Commands with no task link are still returned, with a null task_uid. A command linked to
     * several tasks appears once per task.
     */
    private static final String CMD_TASKS_QUERY = String.format("SELECT c.*, task_uid FROM %s as c LEFT JOIN %s as ct ON c._id = ct.cmd_id order by c.timestamp ",
            "COMMAND", "COMMAND_TASKS");
    private static DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
    // Maps web service property paths to local task query columns
    private static final Map<String, String> wsMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Parses 12-hour times with an AM/PM marker. Locale.US keeps month names and the marker in
     * English whatever the device locale is.
     */
    final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US);
    /**
     * Second pattern for 24-hour times with no AM/PM marker.
     */
    final DateFormat JSON_FALLBACK_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);

    static {
        // Keys are matched case-insensitively, so "Code" and "code" find the same column.
        wsMapping.put("typeRef.label", "t.task_type_label");
        wsMapping.put("typeRef.codePrefix", "tt.code_prefix");
        wsMapping.put("priorityRef.label", "t.priority_label");
        wsMapping.put("priorityRef.index", "tp.idx");
        wsMapping.put("code", "t.code");
        wsMapping.put("rv", "t.rv");
        wsMapping.put("summary", "t.summary");
        wsMapping.put("description", "t.description");
        wsMapping.put("duration", "t.duration");
        wsMapping.put("currentState.workflowStepRef.logicId", "s.logic_id");
        wsMapping.put("currentState.workflowStepRef.statusLabel", "s.status_label");
        // Both "index" and "idx" map to the same column.
        wsMapping.put("index", "t.idx");
        wsMapping.put("idx", "t.idx");
        wsMapping.put("clientRef.label", "t.client");
        wsMapping.put("clientAddress.address", "t.client_address");
        wsMapping.put("clientAddress.app", "t.client_app");
        wsMapping.put("clientAddress.city", "t.client_city");
        wsMapping.put("clientAddress.province", "t.client_province");
        wsMapping.put("clientAddress.country", "t.client_country");
        wsMapping.put("clientAddress.postalCode", "t.client_postal_code");
        wsMapping.put("nodeRef.label", "t.node");
        wsMapping.put("nodeAddress.address", "t.node_address");
        wsMapping.put("nodeAddress.app", "t.node_app");
        wsMapping.put("nodeAddress.city", "t.node_city");
        wsMapping.put("nodeAddress.province", "t.node_province");
        wsMapping.put("nodeAddress.country", "t.node_country");
        wsMapping.put("nodeAddress.postalCode", "t.node_postal_code");
        wsMapping.put("primaryTagRef.label", "t.primary_tag_label");
        wsMapping.put("primaryTagRef.id", "t.primary_tag_id");
    }

    /**
     * Builds a new instance when there is none, when it has no database, or when its database was
     * closed (for example by close()), so callers never receive a closed connection. Being static
     * synchronized, two threads cannot create instances at once.
     */
    public static synchronized ProgressionDao getInstance(Context context) {
        if (instance == null || instance.getDb() == null || !instance.getDb().isOpen()) {
            if (instance != null && instance.getDb() != null && !instance.getDb().isOpen()) {
                log.info("database closed detected ... reopening");
            }
            instance = new ProgressionDao(context);
        }
        return instance;
    }

    private ProgressionDao(Context ctx) {
        dbHelper = new ProgressionDbHelper(ctx);
        db = new ProgressionDbWrapper(dbHelper.getWritableDatabase());
        this.ctx = ctx;
    }

    public ProgressionDbWrapper getDb() {
        return db;
    }

    public WorkProfileDao getWorkProfileDao() {
        return new WorkProfileDao(db);
    }

    /**
     * After this call, the next getInstance sees a closed database and builds a fresh instance.
     */
    public void close() {
        db.close();
    }

    /**
     * Holds the same monitor as the save methods, so a reset cannot interleave with a save.
     * Preferences are cleared before the tables are dropped, and vacuum runs last to reclaim the
     * freed space.
     */
    public void reset() {
        synchronized (this) {
            resetPreferences();
            dbHelper.deleteAllTables();
            vacuum();
        }
    }

    /**
     * Deletes every APP_META row except those named in keysToKeepOnLogout, which are bound as
     * query arguments rather than built into the SQL.
     */
    private void resetPreferences() {
        String[] keysToKeepOnLogout = ProgressionPreference.getKeysToKeepOnLogout();
        String whereClause = "name not in (" + makePlaceholders(keysToKeepOnLogout.length)
                + ")";
        db.delete("APP_META", whereClause, keysToKeepOnLogout);
    }

    /**
     * A null record is ignored.
     */
    public <T extends Record> void saveRecord(T record) {
        synchronized (this) {
            if (record != null) {
                saveRecord(record.getRecordType(), record);
            }
        }
    }

    /**
     * Saves one record in its own transaction, always in QUICK sync mode. Any exception is logged
     * and rethrown; endTransaction in the finally block then rolls back, because
     * setTransactionSuccessful was never reached.
     */
    private <T extends Record> void saveRecord(RecordType type, T object) {
        db.beginTransaction();
        try {
            innerSaveRecord(type, SyncMode.QUICK, object);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error("Error savingRecord ", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Opens no transaction; the caller must already hold one. The object must be of the class its
     * type is cast to here, or a ClassCastException aborts the caller's transaction.
     */
    private <T extends Record> void innerSaveRecord(RecordType type,
            final SyncMode syncMode,
            T object) {
        switch (type) {
            case DISPONIBILITY:
                saveDisponibility((Disponibility) object);
                break;
            case TASK:
                saveTask((Task) object, true);
                break;
            case TASK_TYPE:
                saveTaskType((TaskType) object);
                break;
            case TASK_COMMENT:
                saveTaskComment((TaskComment) object);
                break;
            case WORKFLOW:
                saveWorkflow((Workflow) object);
                break;
            case PROFILE:
                saveProfile((Profile) object);
                break;
            case PROPERTY_OPTIONS_LIST:
                savePropertyOptionsList((PropertyOptionsList) object);
                break;
            case LOCALIZABLE_PROPERTY_OPTIONS_LIST:
                saveLocalizablePropertyOptionsList((LocalizablePropertyOptionsList) object);
                break;
            case PRODUCT:
                saveProduct(syncMode, (Product) object);
                break;
            case PRODUCT_PRICE:
                saveProductPrice((ProductPrice) object);
                break;
            case PRODUCT_PRICE_LIST:
                saveProductPriceList((ProductPriceList) object);
                break;
            case PRODUCT_IMAGE:
                saveProductImage((ProductImage) object);
                break;
            case TASK_ITEM_TYPE:
                saveType((TaskItemType) object);
                break;
            case HUMAN_RESOURCE_TYPE:
            case PRODUCT_TYPE:
            case NODE_TYPE:
            case CLIENT_TYPE:
            case RESOURCE_TYPE:
                saveType((Type) object);
                break;
            case TAX_CONFIG:
                saveTaxConfig((TaxConfig) object);
                break;
            case TAX:
                saveTax((Tax) object);
                break;
            case TASK_SIGNATURE:
                saveTaskSignature((TaskSignature) object);
                break;
            case TASK_ATTACHMENT:
                // An attachment whose parent task UID is null or empty is skipped without error.
                String taskUID = getParentTaskUIDForTaskAttachment(object);
                if (StringUtils.isNotEmpty(taskUID)) {
                    saveTaskAttachment(taskUID, (TaskAttachment) object);
                }
                break;
            case RESOURCE:
                saveResource((Resource) object);
                break;
            case CLIENT:
                saveClient((Client) object);
                break;
            case NODE:
                saveNode((Node) object);
                break;
            case TIME_ENTRY:
                saveTimeEntry((TimeEntry) object);
                break;
            case PAYMENT_MODE:
                savePaymentMode((PaymentMode) object);
                break;
            case ACTIVITY:
                saveActivity((Activity) object);
                break;
            case MODULECONFIG:
                saveModuleConfig((ModuleConfig) object);
                break;
            case PRODUCT_CATEGORY:
                saveProductCategory((ProductCategory) object);
                break;
            case CONTACT:
                saveContact((Contact) object);
                break;
            case HUMAN_RESOURCE_SIGNATURE:
                saveHumanResourceSignature((HumanResourceSignature) object);
                break;
            case HUMAN_RESOURCE_ATTACHMENT:
                saveHumanResourceAttachment((HumanResourceAttachment) object);
                break;
            // An unlisted type throws, which also rolls back the rest of a batch saved through
            // saveRecords(type, mode, list).
            default:
                throw new UnsupportedOperationException("Unsupported RecordType: " + type.toString());
        }
    }

    /**
     * Each record is committed in its own transaction under its own type. A failure part way keeps
     * the records already saved and stops the loop. A null element fails on getRecordType.
     */
    public <T extends Record> void saveRecords(List<T> list) {
        synchronized (this) {
            for (T object : list) {
                saveRecord(object.getRecordType(), object);
            }
        }
    }

    /**
     * Saves the whole list in one transaction, so one failing record rolls back every record in
     * the list. Every element is handled as recordType, whatever its own type.
     */
    public <T extends Record> void saveRecords(final RecordType recordType, final SyncMode syncMode, List<T> list) {

        synchronized (this) {

            db.beginTransaction();
            try {
                for (T object : list) {
                    innerSaveRecord(recordType, syncMode, object);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                log.error("Error savingRecord ", e);
                throw e;
            } finally {
                db.endTransaction();
            }
        }
    }

    public void removeAll(RecordType type) {
        synchronized (this) {
            removeAll(type, false);
        }
    }

    //------------------------------------------------------------------------
    // DEPENDENCIES
    //------------------------------------------------------------------------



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

	public void saveTaskAttachment(String taskUid, TaskAttachment taskAttachment) {
		synchronized (this) {
			try {
				ContentValues values = new ContentValues();
				values.put("uid", taskAttachment.getUID());
				if (taskAttachment.getId() != null)
					values.put("id", taskAttachment.getId());
				else
					values.put("id", 0);
				if (taskUid != null)
					values.put("task_uid", taskUid);
				values.put("name", taskAttachment.getName());
				// The bytes go to a file only when data is present and no filename is set yet. The
				// row then stores the file path, not the bytes.
				if (taskAttachment.getData() != null && taskAttachment.getFilename() == null) {
					// getExternalFilesDir(null) can return null when external storage is
					// unavailable. The resulting exception is caught below, and the attachment row
					// is not written.
					File dir = new File(ctx.getExternalFilesDir(null).getAbsolutePath() + "/taskAttachments/");
					if (!dir.exists()) {
						// The mkdirs result is not checked. If the directory is still missing,
						// opening the stream throws and is caught below.
						dir.mkdirs();
					}
					// A null attachment UID or id counts as 0, and '/' in the name becomes '_' so
					// the name stays one path segment. For example, name "a/b.pdf" gives a
					// filename ending in "-a_b.pdf".
					String filename = String.format("%d-%d-%d-%s",
							Utils.hashcode64(taskUid),
							(taskAttachment.getUID() != null ? Utils.hashcode64(taskAttachment.getUID()) : 0L),
							(taskAttachment.getId() != null ? taskAttachment.getId().longValue() : 0L),
							taskAttachment.getName().replaceAll("/", "_")
					);
					taskAttachment.setFilename(String.format("%s/%s", dir.getAbsolutePath(), filename));
					File file = new File(dir, filename);
					FileOutputStream outputStream = new FileOutputStream(file);
					outputStream.write(taskAttachment.getData());
					outputStream.close();
					// Clearing data after writing means a later save of the same object sees the
					// filename and skips the write.
					taskAttachment.setData(null);
				}
				if (taskAttachment.getFilename() != null)
					values.put("filename", taskAttachment.getFilename());
				else
					values.putNull("filename");
				values.put("size", taskAttachment.getSize());
				values.put("content_type", taskAttachment.getContentType());
				// This lookup decides insert versus update. If the UID is null and the id is null
				// or not positive, it returns null, so the row is always inserted. The nested lock
				// on this is reentrant and does not block.
				TaskAttachment dbTaskAttachment = getTaskAttachment(taskUid, taskAttachment.getUID(), taskAttachment.getId());
				if (dbTaskAttachment == null) {
					db.insert(ProgressionDbHelper.TASK_ATTACHMENT, null, values);
				} else {
					if (taskAttachment.getUID() != null) {
						db.update(ProgressionDbHelper.TASK_ATTACHMENT, values,
								"uid=?",
								new String[]{taskAttachment.getUID()});
					} else if (taskAttachment.getId() != null && taskAttachment.getId() > 0) {
						db.update(ProgressionDbHelper.TASK_ATTACHMENT, values,
								"id=?",
								new String[]{String.valueOf(taskAttachment.getId())});
					}
				}
			} catch (Exception e) {
				// Failures, including file errors, are only logged. The caller gets no signal.
				log.error("An error occured saving TaskAttachment", e);
			}
		}
	}

	/**
	 * The UID takes precedence, and the id is used only when positive. Both are scoped to taskUid.
	 * Returns the first matching row, or null when there is none.
	 */
	public TaskAttachment getTaskAttachment(String taskUid, String uid, Long id) {
		TaskAttachment taskAttachment = null;
		Cursor c;
		synchronized (this) {
			if (uid != null) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"task_uid=? and uid=?",
						new String[]{taskUid, uid},
						null,
						null,
						null);
			} else if (id != null && id > 0) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"task_uid=? and id=?",
						new String[]{taskUid, String.valueOf(id)},
						null,
						null,
						null);
			} else {
				return null;
			}
			if (c.moveToNext()) {
				taskAttachment = transformCursorToTaskAttachment(c);
			}
			c.close();
		}
		return taskAttachment;
	}

	/**
	 * Returns null, not an empty list, when no rows exist. The other list getters here do the
	 * same.
	 */
	public List<String> getTaskAttachmentsFilename() {
		List<String> attachmentsFilenameDb = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					new String[]{"filename"},
					null,
					null,
					null,
					null,
					null);
			while (c.moveToNext()) {
				if (attachmentsFilenameDb == null) {
					attachmentsFilenameDb = new ArrayList<String>();
				}
				attachmentsFilenameDb.add(c.getString(c.getColumnIndex("filename")));
			}
			c.close();
			return attachmentsFilenameDb;
		}
	}

	public List<String> getProductImagesFilename() {
		List<String> imagesFilenameDb = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.PRODUCT_IMAGE,
					new String[]{"filename"},
					null,
					null,
					null,
					null,
					null);
			while (c.moveToNext()) {
				if (imagesFilenameDb == null) {
					imagesFilenameDb = new ArrayList<String>();
				}
				imagesFilenameDb.add(c.getString(c.getColumnIndex("filename")));
			}
			c.close();
			return imagesFilenameDb;
		}
	}

	public List<TaskAttachment> getTaskAttachments(String taskUid) {
		List<TaskAttachment> attachments = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					null,
					"task_uid=?",
					new String[]{taskUid},
					null,
					null,
					"name");
			while (c.moveToNext()) {
				if (attachments == null) {
					attachments = new ArrayList<TaskAttachment>();
				}
				attachments.add(transformCursorToTaskAttachment(c));
			}
			c.close();
		}
		return attachments;
	}

	public List<TaskComment> getTaskComments(String taskUid) {
		List<TaskComment> comments = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_COMMENT,
					null,
					"task_uid=?",
					new String[]{taskUid},
					null,
					null,
					"created DESC");
			while (c.moveToNext()) {
				if (comments == null) {
					comments = new ArrayList<TaskComment>();
				}
				comments.add(transformCursorToTaskComment(c));
			}
			c.close();
		}
		return comments;
	}

	/**
	 * Ordered oldest first, unlike getTaskComments, which is newest first.
	 */
	public List<TaskComment> getUnreadHighPriorityTaskComments(String taskUid) {
		List<TaskComment> comments = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_COMMENT,
					null,
					"task_uid=? AND "
							+ "read_time IS NULL AND "
							+ "high_priority=1",
					new String[]{taskUid},
					null,
					null,
					"created");
			while (c.moveToNext()) {
				if (comments == null) {
					comments = new ArrayList<TaskComment>();
				}
				comments.add(transformCursorToTaskComment(c));
			}
			c.close();
		}
		return comments;
	}

	public List<String> getTaskAttachmentsName(String taskUid) {
		List<String> attachmentsNameDb = null;
		synchronized (this) {
			Cursor c;
			c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
					new String[]{"name"},
					"task_uid=?",
					new String[]{taskUid},
					null,
					null,
					"name");
			while (c.moveToNext()) {
				if (attachmentsNameDb == null) {
					attachmentsNameDb = new ArrayList<String>();
				}
				attachmentsNameDb.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
		}
		return attachmentsNameDb;
	}

	/**
	 * Task Command Entry
	 */

	public void saveCommandEntry(CommandEntry commandEntry) {
		// Stores a command and its task links. The transaction makes both commit together.
		synchronized (this) {
			if (commandEntry.getCommand() instanceof UpdateMyLocationCommand) {
				if (log.isDebugEnabled()) log.debug("UpdateLocation save in dao");
			}
			try {
				// If anything throws before setTransactionSuccessful, endTransaction in the
				// finally block rolls back the command row and its links.
				db.beginTransaction();

				GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(Property.class, new PropertyAdapter());
				builder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
				builder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
				builder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
				builder.setDateFormat("MMM d, yyyy hh:mm:ss a");
				Gson gson = builder.create();
				ContentValues values = new ContentValues();
				values.put("timestamp", commandEntry.getTimestamp().getTime());
				values.put("command_json", gson.toJson(commandEntry.getCommand()));
				// The simple class name of the command is stored as its name.
				values.put("name", commandEntry.getCommand().getClass().getSimpleName());
				String error = commandEntry.getError();
				// Errors are capped at 255 characters. A 300-character message is stored as its
				// first 255.
				if (StringUtils.isNotEmpty(error) && error.length() > 255) {
					error = error.substring(0, 255);
				}
				values.put("error", error);
				// A null or 0 id marks a new entry. The inserted row id is set on the entry before
				// the link rows, which need it as cmd_id.
				if (commandEntry.getId() == null || commandEntry.getId() == 0) {
					commandEntry.setId(db.insert("COMMAND", null, values));
				} else {
					db.update("COMMAND", values, "_id = ?",
							new String[]{String.valueOf(commandEntry.getId())});
				}
				// Links are rebuilt from scratch, so task UIDs dropped from the entry disappear.
				// Blank UIDs are skipped.
				db.delete("COMMAND_TASKS", "cmd_id = ?", new String[]{String.valueOf(commandEntry.getId())});
				if (commandEntry.getTasksUid() != null && !commandEntry.getTasksUid().isEmpty()) {
					for (String taskUid : commandEntry.getTasksUid()) {
						if (GenericValidator.isBlankOrNull(taskUid))
							continue;
						values = new ContentValues();
						values.put("task_uid", taskUid);
						values.put("cmd_id", commandEntry.getId());
						db.insert("COMMAND_TASKS", null, values);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Deletes the command row and its task links, outside any transaction.
	 */
	public void removeCommandEntry(Long commandId) {
		synchronized (this) {
			String[] whereArgs = {String.valueOf(commandId)};
			db.delete("COMMAND", "_id=?", whereArgs);
			db.delete("COMMAND_TASKS", "cmd_id=?", whereArgs);
		}
	}

	/**
	 * Resolution order is UID, then id, then label. Each step runs only if the previous one found
	 * nothing. A non-blank UID whose type the UID switch does not handle throws
	 * UnsupportedOperationException before the id is tried. A label resolves only
	 * PRODUCT_PRICE_LIST.
	 */
	public Record get(RecordRef recordRef) {
		Record record = null;
		synchronized (this) {
			if (recordRef != null) {
				if (StringUtils.isNotBlank(recordRef.getUID())) {
					record = get(recordRef.getType(), recordRef.getUID());
				}
				if (record == null) {
					record = get(recordRef.getType(), recordRef.getId());
				}
				if (record == null) {
					record = getByLabel(recordRef.getType(), recordRef.getLabel());
				}
			}
		}
		return record;
	}

	public Record get(RecordType recordType, Long id) {
		// A null or 0 id returns null without a lookup. A negative id is still looked up.
		if (id == null || id == 0L) {
			return null;
		}

		Record record;
		synchronized (this) {
			// A null recordType throws NullPointerException here.
			switch (recordType) {
				case TASK_ITEM_TYPE:
					record = getType(recordType, id);
					break;
				case TAX_CONFIG:
					record = getTaxConfig(id);
					break;
				case TASK:
					record = getTask(id);
					break;
				case TASK_TYPE:
					record = getTaskType(id);
					break;
				case WORKFLOW:
					record = getWorkflow(id);
					break;
				case PRODUCT:
					record = getProduct(id);
					break;
				case PRODUCT_IMAGE:
					record = getProductImage(id);
					break;
				case PRODUCT_PRICE_LIST:
					record = getProductPriceList(id);
					break;
				case RESOURCE_TYPE:
				case CLIENT_TYPE:
				case NODE_TYPE:
				case PRODUCT_TYPE:
				case HUMAN_RESOURCE_TYPE:
					record = getType(recordType, id);
					break;
				case TAX:
					record = getTax(id);
					break;
				case TASK_SIGNATURE:
					record = getTaskSignature(id);
					break;
				case TASK_ATTACHMENT:
					record = new TaskAttachment();
					break;
				case RESOURCE:
					record = getResourceById(id);
					break;
				case CLIENT:
					record = getClientById(id);
					break;
				case NODE:
					record = getNodeById(id);
					break;
				case PAYMENT_MODE:
					record = getPaymentMode(id);
					break;
				case ACTIVITY:
					record = getActivity(id);
					break;
				case PRODUCT_CATEGORY:
					record = getProductCategory(id);
					break;
				case CONTACT:
					record = getContact(id);
					break;
				case HUMAN_RESOURCE_SIGNATURE:
					record = getHumanResourceSignature(id);
					break;
				case HUMAN_RESOURCE_ATTACHMENT:
					record = getHumanResourceAttachment(id);
					break;
				case TASK_PRIORITY:
					record = getTaskPriority(id);
					break;
				case WORKFLOW_STEP:
					record = getWorkflowStep(id);
					break;
				case WORKFLOW_TRANSITION:
					record = getWorkflowTransition(id);
					break;
				default:
					// Types not listed throw.
					throw new UnsupportedOperationException("Unsupported RecordType: " + recordType);
			}
		}
		return record;
	}

	public Record getByLabel(RecordType recordType, String label) {
		if (GenericValidator.isBlankOrNull(label)) {
			return null;
		}

		Record record = null;
		synchronized (this) {
			// Only PRODUCT_PRICE_LIST supports label lookup. Other types return null.
			switch (recordType) {
				case PRODUCT_PRICE_LIST:
					record = getProductPriceList(label, false);
					break;
			}
		}
		return record;
	}

	public Record get(RecordType recordType, String uid) {
		if (GenericValidator.isBlankOrNull(uid)) {
			return null;
		}

		Record record;
		synchronized (this) {
			switch (recordType) {
				case TASK:
					record = getTaskByUID(uid);
					break;
				case TASK_ITEM:
					record = getTaskItemByUid(uid);
					break;
				case TASK_ATTACHMENT:
					record = new TaskAttachment();
					break;
				case RESOURCE:
					record = getResourceByUid(uid);
					break;
				case CLIENT:
					record = getClientByUid(uid);
					break;
				case NODE:
					record = getNodeByUid(uid);
					break;
				case CONTACT:
					record = getContact(uid);
					break;
				case TASK_SIGNATURE:
					record = getTaskSignature(uid);
					break;
				case HUMAN_RESOURCE_SIGNATURE:
					record = getHumanResourceSignature(uid);
					break;
				case HUMAN_RESOURCE_ATTACHMENT:
					record = getHumanResourceAttachment(uid);
					break;
				case TIME_ENTRY:
					record = getTimeEntry(uid);
					break;
				case PAYMENT:
					record = getPayment(uid);
					break;
				default:
					throw new UnsupportedOperationException("Unsupported RecordType: " + recordType.toString());
			}
		}
		return record;
	}

	/**
	 * Same key preference as getTaskAttachment, but not scoped to a task. Returns the task_uid of
	 * the first matching row.
	 */
	public String getParentTaskUIDForTaskAttachment(Record record) {
		String taskUID = null;
		synchronized (this) {
			Cursor c;
			if (record.getUID() != null) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"uid=?",
						new String[]{record.getUID()},
						null,
						null,
						null);
			} else if (record.getId() != null && record.getId() > 0) {
				c = db.query(ProgressionDbHelper.TASK_ATTACHMENT,
						null,
						"id=?",
						new String[]{String.valueOf(record.getId())},
						null,
						null,
						null);
			} else {
				return null;
			}
			if (c.moveToNext()) {
				taskUID = c.getString(c.getColumnIndex("task_uid"));
			}
			c.close();
		}
		return taskUID;
	}

	public Map<Long, RecordRef> getTaskResourcesRefs(Task task) {
		long internalTaskId = getInternalId(task);
		return getTaskResourcesRefs(internalTaskId);
	}

	/**
	 * Keys are internal resource row ids (_id). The map is never null and is empty when there are
	 * no links. A link whose resource row is missing is skipped.
	 */
	public Map<Long, RecordRef> getTaskResourcesRefs(long internalTaskId) {
		Map<Long, RecordRef> resources = null;
		synchronized (this) {
			resources = new HashMap<Long, RecordRef>();
			Cursor c = db.query("TASK_RESOURCES",
					null,
					"internal_task_id=?",
					new String[]{String.valueOf(internalTaskId)},
					null,
					null,
					null);
			long internalId;
			while (c.moveToNext()) {
				internalId = c.getLong(c.getColumnIndex("internal_resource_id"));

				Cursor cursor = db.query(RecordType.RESOURCE.toString(),
						null,
						"_id=?",
						new String[]{String.valueOf(internalId)},
						null,
						null,
						null);
				if (cursor.moveToNext()) {
					String label = cursor.getString(cursor.getColumnIndex("label"));
					String uid = cursor.getString(cursor.getColumnIndex("uid"));
					Long id = cursor.getLong(cursor.getColumnIndex("resource_id"));

					RecordRef ref = RecordsUtils.createRecordRef(RecordType.RESOURCE, id, uid, label);
					resources.put(internalId, ref);
				}
				cursor.close();
			}
			c.close();
		}
		return resources;
	}


	/**
	 * A row with the same label conflicts if both UIDs are non-empty and differ, or both ids are
	 * positive and differ. For example, resourceUid "u1" against a row with uid "u2" makes the
	 * label not unique. A row matching neither rule does not conflict.
	 */
	public boolean isResourceLabelUnique(String resourceLabel, Long resourceId, String resourceUid) {
		synchronized (this) {
			boolean labelFound = false;
			Cursor cursor = db.query(RecordType.RESOURCE.toString(), null, "label = ?",
					new String[]{resourceLabel}, null, null, null);
			while (cursor.moveToNext()) {
				String uidDb = cursor.getString(cursor.getColumnIndex("uid"));
				long resourceIdDb = cursor.getLong(cursor.getColumnIndex("resource_id"));
				if ((StringUtils.isNotEmpty(resourceUid) && StringUtils.isNotEmpty(uidDb)
						&& !uidDb.equals(resourceUid))
						|| (resourceId != null && resourceId > 0 && resourceIdDb > 0 && resourceIdDb != resourceId)) {
					labelFound = true;
					break;
				}
			}
			cursor.close();
			return !labelFound;
		}
	}

	/**
	 * Looks up by internal _id, unlike getResourceById, which uses the resource_id column.
	 */
	public Resource getResource(long resourceId) {
		Resource resource = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(),
					null,
					"_id=?",
					new String[]{String.valueOf(resourceId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				resource = transformCursorToResource(c);
			}
			c.close();
		}
		return resource;
	}

	public Resource getResourceById(long resourceId) {
		Resource resource = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(),
					null,
					"resource_id=?",
					new String[]{String.valueOf(resourceId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				resource = transformCursorToResource(c);
			}
			c.close();
		}
		return resource;
	}

	public Resource getResourceByUid(String uid) {
		Resource resource = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.RESOURCE.toString(),
					null,
					"uid=?",
					new String[]{uid},
					null,
					null,
					null);
			if (c.moveToNext()) {
				resource = transformCursorToResource(c);
			}
			c.close();
		}
		return resource;
	}

	/**
	 * Matches the client_id column, not the internal _id.
	 */
	public Client getClientById(long clientId) {
		Client client = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.CLIENT.toString(),
					null,
					"client_id=?",
					new String[]{String.valueOf(clientId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				client = transformCursorToClient(c);
			}
			c.close();
		}
		return client;
	}

	/**
	 * Matches the node_id column, not the internal _id.
	 */
	public Node getNodeById(long nodeId) {
		Node node = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.NODE.toString(),
					null,
					"node_id=?",
					new String[]{String.valueOf(nodeId)},
					null,
					null,
					null);
			if (c.moveToNext()) {
				node = transformCursorToNode(c);
			}
			c.close();
		}
		return node;
	}

	public Client getClientByUid(String uid) {
		Client client = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.CLIENT.toString(),
					null,
					"uid=?",
					new String[]{uid},
					null,
					null,
					null);
			if (c.moveToNext()) {
				client = transformCursorToClient(c);
			}
			c.close();
		}
		return client;
	}

	public Node getNodeByUid(String uid) {
		Node node = null;
		synchronized (this) {
			Cursor c = db.query(RecordType.NODE.toString(),
					null,
					"uid=?",
					new String[]{uid},
					null,
					null,
					null);
			if (c.moveToNext()) {
				node = transformCursorToNode(c);
			}
			c.close();
		}
		return node;
	}

	/**
	 * Returns an open cursor ordered by label. The caller must close it.
	 */
	public Cursor getDisponibilities() {
		Cursor disponibilities;
		synchronized (this) {
			disponibilities = db.query(RecordType.DISPONIBILITY.toString(),
					null, null, null, null, null, "label");
		}
		return disponibilities;
	}

    enum SORT_TYPE {
        STRING, DOUBLE, BOOL
    }

    /**
     * Builds one query for the task list, reads each row into a map with keys label1–label3, rv,
     * groupByValue and the sort aliases, filters rows by group value in memory, then sorts them
     * with the configured criteria. The whole call is synchronized on this instance.
     */
    public ArrayList<HashMap> fetchTasksToDisplay(android.app.Activity activity, TaskStatus taskStatus, boolean isLogicFormat,
                                                  final String filter, final Calendar filterCalendar) throws Exception {
        synchronized (this) {
            ArrayList<HashMap> returnValue = new ArrayList<HashMap>();
            List<String> tasksListWs;
            String sort;
            String groupBy = null;

            // The logic format always uses code, summary and description, sorts by code and never
            // groups.
            if (!isLogicFormat) {
                MobileConf mobileConf = getMobileConf();
                tasksListWs = Arrays.asList(mobileConf.txListNumber, mobileConf.txListLine2, mobileConf.txListLine3);
                sort = mobileConf.txSort;
                groupBy = mobileConf.txGroupBy;
            } else {
                tasksListWs = Arrays.asList("code", "summary", "description");
                sort = "code";
            }
            // A chosen day replaces any configured sort with rv ascending.
            if (filterCalendar != null) {
                sort = "rv+";
            }

            // A label whose configured field is blank keeps its default here, used as the SQL
            // expression. Arrays.asList is fixed-size, so set works but add does not.
            List<String> tasksList = Arrays.asList("code", "summary", "description");
            Map<String, PropertyDefinition> propertyDefinitions = new HashMap<String, PropertyDefinition>();
            List<Map<String, Object>> sortColumn = new ArrayList<Map<String, Object>>();
            StringBuilder columnToSelect = new StringBuilder();
            // These counters are shared by the labels, the sort fields and the group-by, so every
            // LEFT JOIN alias is unique in one query. A label on properties.a and a sort on
            // properties.b give taskProp1 and taskProp2.
            int joinTasksPropertiesIndex = 0, joinTasksMetasIndex = 0;

            for (int i = 0; i < tasksListWs.size(); i++) {
                if (!GenericValidator.isBlankOrNull(tasksListWs.get(i))) {
                    if (tasksListWs.get(i).toLowerCase(Locale.FRENCH).startsWith("properties.")) {
                        joinTasksPropertiesIndex++;
                        // The name is everything after the first dot, so "properties.a.b" gives
                        // "a.b". Single quotes are doubled so the name stays inside the SQL
                        // literal.
                        String alias = tasksListWs.get(i).substring(tasksListWs.get(i).indexOf(".") + 1);
                        tasksList.set(i, String.format("taskProp%d.value", joinTasksPropertiesIndex));
                        columnToSelect.append(String.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = '%s' ", joinTasksPropertiesIndex,
                                joinTasksPropertiesIndex, joinTasksPropertiesIndex, alias.replace("'", "''")));
                    } else if (tasksListWs.get(i).toLowerCase(Locale.FRENCH).startsWith("metas.")) {
                        joinTasksMetasIndex++;
                        String alias = tasksListWs.get(i).substring(tasksListWs.get(i).indexOf(".") + 1);
                        tasksList.set(i, String.format("taskMeta%d.value", joinTasksMetasIndex));
                        columnToSelect.append(String.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = '%s' ", joinTasksMetasIndex, joinTasksMetasIndex,
                                joinTasksMetasIndex, alias.replace("'", "''")));
                    } else {
                        // A field with no mapping selects the literal '' (see getDBFieldNameFor).
                        tasksList.set(i, getDBFieldNameFor(tasksListWs.get(i)));
                    }
                }
            }
            StringBuilder advanceColumnSelection = new StringBuilder();

            if (StringUtils.isNotEmpty(sort)) {
                for (String order : Utils.split(sort,',')) {
                    SORT_TYPE fieldType = SORT_TYPE.STRING;
                    // A trailing "-" means descending; "+" or no suffix means ascending. For
                    // "rv-,properties.a", rv is sorted descending and a ascending.
                    int direction = order.trim().endsWith("-") ? -1 : 1;
                    order = order.trim();
                    if ( order.endsWith("+") || order.endsWith("-") ) {
                        int len = order.length()  - 1;
                        order =  order.substring(0, len);
                    }

                    // Dots become underscores so the alias is both a usable SQL column alias and
                    // the map key read back after the query.
                    String fieldAlias = order.replaceAll("\\.", "_");
                    // These fields are compared as numbers, and their alias is lowercased to match
                    // the selected column names.
                    if (order.equalsIgnoreCase("rv") || order.equalsIgnoreCase("opened") || order.equalsIgnoreCase("idx") || order.equalsIgnoreCase("index") ||order.equalsIgnoreCase("currentState.workflowStepRef.logicId")) {
                        fieldType = SORT_TYPE.DOUBLE;
                        fieldAlias = order.toLowerCase(Locale.FRENCH);
                    }
                    if (order.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
                        joinTasksPropertiesIndex++;
                        String property = order.substring(order.indexOf(".") + 1);
                        fieldAlias = property.replaceAll("\\.", "_");
                        advanceColumnSelection.append(String.format(", taskProp%d.value as %s", joinTasksPropertiesIndex, fieldAlias));
                        columnToSelect.append(String.format(" LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = '%s' ", joinTasksPropertiesIndex,
                                joinTasksPropertiesIndex, joinTasksPropertiesIndex, property.replace("'", "''")));

                        // manage sort on property to set the right data type
                        PropertyDefinition propertyDefinition = propertyDefinitions.get(String.format("%s-%d", property, 0));
                        if (propertyDefinition == null) {
                            propertyDefinition = fetchPropertyDefinition(property, 0);
                            if (propertyDefinition != null) {
                                propertyDefinitions.put(String.format("%s-%d", property, 0), propertyDefinition);
                            }
                        }
                        if (propertyDefinition != null) {
                            fieldType = getSortTypeForWidget(propertyDefinition.getWidget());
                        }
                    } else if (order.startsWith("metas.")) {
                        joinTasksMetasIndex++;
                        String meta = order.substring(order.indexOf(".") + 1);
                        fieldAlias = meta.replaceAll("\\.", "_");
                        advanceColumnSelection.append(String.format(", taskMeta%d.value as %s", joinTasksMetasIndex, fieldAlias));
                        columnToSelect.append(String.format(" LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = '%s' ", joinTasksMetasIndex,
                                joinTasksMetasIndex, joinTasksMetasIndex, meta.replace("'", "''")));
                    } else if (!order.equalsIgnoreCase("rv") && !order.equalsIgnoreCase("opened")) {
                        advanceColumnSelection.append(String.format(", %s as \"%s\"", getDBFieldNameFor(order), fieldAlias));
                    }

                    HashMap<String, Object> colCriteria = new HashMap<String, Object>();
                    colCriteria.put("direction", direction);
                    colCriteria.put("alias", fieldAlias);
                    colCriteria.put("sortType", fieldType);

                    sortColumn.add(colCriteria);
                }
            }

            // The group-by expression is only selected as groupByValue; there is no SQL GROUP BY,
            // and callers group on that value.
            String tempGroupBy = null;
            if (StringUtils.isNotEmpty(groupBy)) {
                if (groupBy.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
                    joinTasksPropertiesIndex++;
                    String property = groupBy.substring(groupBy.indexOf(".") + 1);
                    tempGroupBy = String.format("taskProp%d.value", joinTasksPropertiesIndex);
                    columnToSelect.append(String.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = '%s' ", joinTasksPropertiesIndex,
                            joinTasksPropertiesIndex, joinTasksPropertiesIndex, property.replace("'", "''")));
                } else if (groupBy.toLowerCase(Locale.FRENCH).startsWith("metas.")) {
                    joinTasksMetasIndex++;
                    String meta = groupBy.substring(groupBy.indexOf(".") + 1);
                    tempGroupBy = String.format("taskMeta%d.value", joinTasksMetasIndex);
                    columnToSelect.append(String.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = '%s' ", joinTasksMetasIndex,
                            joinTasksMetasIndex, joinTasksMetasIndex, meta.replace("'", "''")));
                } else {
                    tempGroupBy = getDBFieldNameFor(groupBy);
                }
            }

            String dateWhereClause = "";
            if (filterCalendar != null) {
                // This keeps any task whose span overlaps the chosen day: it starts no later than
                // the day's end and ends (rv + duration) no earlier than its start. A task at
                // 23:00 the day before that lasts 2 hours is kept.
                long from = CalendarUtils.startOfTheDay(filterCalendar).getTimeInMillis();
                long to = CalendarUtils.endOfTheDay(filterCalendar).getTimeInMillis();
                dateWhereClause = String.format(" AND t.rv <= %s AND (t.rv + t.duration) >= %s ", to, from);
            } else {
                // In calendar mode with no day chosen, only unscheduled tasks are listed, except
                // in the closed list.
                if ( RecordsUtils.isTasksCalendarMode(activity) && taskStatus != TaskStatus.CLOSED_TASK) {
                    dateWhereClause = " AND t.rv is null ";
                }
            }

            // Placeholders fill in this order: three labels, group-by expression, extra sort
            // columns, joins, date clause. With no group-by, tempGroupBy is null and String.format
            // writes the text "null", so groupByValue is SQL NULL. ORDER BY t.rv is only the
            // starting order; when a sort is set the list is re-sorted in memory below.
            String sqlRequest = String.format("SELECT tt._id as taskTypeId, t.uid, priority_id as priorityId, %s AS label1, %s AS label2, %s AS label3, t.rv, t.opened, t.client_address, t.client_city , t.client_province, t.client_country, t.client_postal_code, t.client_latitude, t.client_longitude, t.node_address, t.node_city , t.node_province, t.node_country, t.node_postal_code, t.node_latitude, t.node_longitude, tt.icon AS task_type_icon, " +
                            "tt.label AS task_type_label, t.hr_id,s.logic_id,s.color, s.status_label as task_state_label, %s as groupByValue %s FROM task AS t " +
                            "LEFT JOIN task_type AS tt ON t.task_type_id = tt._id " +
                            "LEFT JOIN task_priority AS tp ON tt._id = tp.task_type_id AND tp._id = t.priority_id " +
                            "LEFT JOIN workflow_step AS s ON t.current_state_step_id = s._id %s WHERE (s.logic_id between ? and ? )%sORDER BY t.rv",
                    tasksList.get(0),
                    tasksList.get(1),
                    tasksList.get(2),
                    tempGroupBy,
                    advanceColumnSelection,
                    columnToSelect,
                    dateWhereClause
            );

            Cursor tasksFromDb = null;
            // Open and closed tasks are told apart by the workflow step logic_id: 0–599 is open
            // and 600–999 is closed. BETWEEN includes both ends.
            if (taskStatus == TaskStatus.OPEN_TASK) {
                tasksFromDb = db.rawQuery(sqlRequest, new String[]{String.valueOf(0), String.valueOf(599)});
            } else if (taskStatus == TaskStatus.CLOSED_TASK) {
                tasksFromDb = db.rawQuery(sqlRequest, new String[]{String.valueOf(600), String.valueOf(999)});
            } else if (taskStatus == TaskStatus.OPEN_AND_CLOSE_TASK) {
                tasksFromDb = db.rawQuery(sqlRequest, new String[]{String.valueOf(0), String.valueOf(999)});
            }

            while (tasksFromDb.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("taskTypeId", tasksFromDb.getInt(tasksFromDb.getColumnIndex("taskTypeId")));
                map.put("priorityId", tasksFromDb.getInt(tasksFromDb.getColumnIndex("priorityId")));
                map.put("uid", tasksFromDb.getString(tasksFromDb.getColumnIndex("uid")));
                map.put("color", tasksFromDb.getString(tasksFromDb.getColumnIndex("color")));
                map.put("task_state_label", tasksFromDb.getString(tasksFromDb.getColumnIndex("task_state_label")));
                map.put("logic_id", tasksFromDb.getInt(tasksFromDb.getColumnIndex("logic_id")));

                long rv = tasksFromDb.getLong(tasksFromDb.getColumnIndex("rv"));
                // A non-positive rv leaves the key absent, and the comparator then treats it as
                // null.
                if (rv > 0) {
                    map.put("rv", new Date(rv));
                    if (filterCalendar != null) {
                        Calendar rvCalendar = Calendar.getInstance();
                        rvCalendar.setTimeInMillis(rv);
                        // A visit on the chosen day shows the short format; one that started on
                        // another day shows the full one.
                        String formattedDate =  CalendarUtils.isSameDay(filterCalendar, rvCalendar) ?  CalendarUtils.RV_FORMAT_SHORT.format(new Date(rv)) :  CalendarUtils.RV_FORMAT.format(new Date(rv));
                        map.put("calendarModeFormattedRv", formattedDate);
                    }
                }
                String value = null;
                if (StringUtils.isNotEmpty(groupBy)) {
                    value = tasksFromDb.getString(tasksFromDb.getColumnIndex("groupByValue"));
                    if (groupBy.startsWith("properties.")) {
                        String property = groupBy.substring(groupBy.indexOf(".") + 1);
                        // Definitions are cached per property and task type ("name-typeId"), so
                        // each pair is fetched at most once per call.
                        PropertyDefinition propertyDefinition = propertyDefinitions.get(String.format("%s-%d", property, map.get("taskTypeId")));
                        if (propertyDefinition == null) {
                            propertyDefinition = fetchPropertyDefinition(property, (Integer) map.get("taskTypeId"));
                            if (propertyDefinition != null) {
                                propertyDefinitions.put(String.format("%s-%d", property, map.get("taskTypeId")), propertyDefinition);
                            }
                        }
                        if (propertyDefinition != null) {
                            value = FieldFactory.formatProperty(propertyDefinition, value, activity);
                        }
                    }
                    // An rv group value is epoch milliseconds; it is turned into a yyyy-MM-dd day
                    // before it is compared with the filter.
                    if ("rv".equalsIgnoreCase(groupBy) && StringUtils.isNotEmpty(value)) {
                        value = DF.format(new Date(Long.parseLong(value)));
                    }
                    // A row is kept only when its group value equals the filter, or when the value
                    // is blank and the filter is "N/A". This matches the "N/A" that blank values
                    // receive below. The filter is only applied when a group-by is configured.
                    if (StringUtils.isNotEmpty(filter)) {
                        if ((GenericValidator.isBlankOrNull(value) && !"N/A".equals(filter)) || (StringUtils.isNotEmpty(value) && !value.equals(filter))) {
                            continue;
                        }
                    }
                }

                List<String> columnValues = Arrays
                        .asList(tasksFromDb.getString(tasksFromDb.getColumnIndex("label1")), tasksFromDb.getString(tasksFromDb.getColumnIndex("label2")), tasksFromDb.getString(tasksFromDb.getColumnIndex("label3")));
                for (int i = 0; i < columnValues.size(); i++) {
                    // Only property labels are formatted, using the definition for this row's task
                    // type.
                    if (tasksListWs.get(i) != null && tasksListWs.get(i).startsWith("properties.")) {
                        String property = tasksListWs.get(i).substring(tasksListWs.get(i).indexOf(".") + 1);
                        PropertyDefinition propertyDefinition = propertyDefinitions.get(String.format("%s-%d", property, map.get("taskTypeId")));
                        if (propertyDefinition == null) {
                            propertyDefinition = fetchPropertyDefinition(property, (Integer) map.get("taskTypeId"));
                            if (propertyDefinition != null) {
                                propertyDefinitions.put(String.format("%s-%d", property, map.get("taskTypeId")), propertyDefinition);
                            }
                        }
                        if (propertyDefinition != null) {
                            columnValues.set(i, FieldFactory.formatProperty(propertyDefinition, columnValues.get(i), activity));
                        }
                    }
                    map.put(String.format("label%d", i + 1), columnValues.get(i));
                }

                long openedTime = tasksFromDb.getLong(tasksFromDb.getColumnIndex("opened"));
                if (openedTime > 0) {
                    map.put("opened", new Date(openedTime));
                }
                map.put("hrID", tasksFromDb.getLong(tasksFromDb.getColumnIndex("hr_id")));
                map.put("task_type_icon", tasksFromDb.getString(tasksFromDb.getColumnIndex("task_type_icon")));
                map.put("task_type_label", tasksFromDb.getString(tasksFromDb.getColumnIndex("task_type_label")));

                // fetch address informations
                map.put("clientAddress", transformCursorToAddress(tasksFromDb, "client"));
                map.put("nodeAddress", transformCursorToAddress(tasksFromDb, "node"));

                // Sort values are copied into the row so the comparator can read them by alias. rv
                // and opened are skipped because they were stored above as Dates, or left out when
                // not positive.
                for (Map<String, Object> criteria : sortColumn) {
                    String alias = (String) criteria.get("alias");
                    if (!alias.equals("rv") && !alias.equals("opened")) {
                        map.put(alias, tasksFromDb.getString(tasksFromDb.getColumnIndex(alias)));
                    }
                }
                if (StringUtils.isNotEmpty(groupBy)) {
                    // Blank group values are reported as "N/A" so they form one group that the
                    // "N/A" filter can select.
                    if (!StringUtils.isNotEmpty(value)) value = "N/A";
                    map.put("groupByValue", value);
                } else {
                    map.put("groupByValue", null);
                }

                returnValue.add(map);
            }
            tasksFromDb.close();

            // The first criterion that gives a non-zero result decides. Nulls count as smallest
            // before the direction is applied, so a descending criterion puts them last.
            if (StringUtils.isNotEmpty(sort)) {
                final List<Map<String, Object>> sorts = sortColumn;
                Collections.sort(returnValue, new Comparator<HashMap>() {

                    @Override
                    public int compare(HashMap map1, HashMap map2) {
                        if (map1 == null && map2 != null) return -1;
                        if (map2 == null && map1 != null) return 1;
                        for (Map<String, Object> criteria : sorts) {
                            int direction = (Integer) criteria.get("direction");
                            SORT_TYPE fieldType = (SORT_TYPE) criteria.get("sortType");
                            String alias = (String) criteria.get("alias");

                            Serializable value1 = (Serializable) map1.get(alias);
                            Serializable value2 = (Serializable) map2.get(alias);
                            int result = 0;

                            if (value1 == null && value2 != null) {
                                result = -1;
                            } else if (value2 == null && value1 != null) {
                                result = 1;
                            } else if (value1 == null && value2 == null) {
                                result = 0;
                            } else {
                                if (value1 instanceof String) {
                                    if (fieldType == null) fieldType = SORT_TYPE.STRING;
                                    switch (fieldType) {
                                        // In ascending order, "true" (any case) sorts before every
                                        // other string.
                                        case BOOL:
                                            boolean value1Bool = Boolean.TRUE.toString().equalsIgnoreCase((String) value1);
                                            boolean value2Bool = Boolean.TRUE.toString().equalsIgnoreCase((String) value2);
                                            if (value1Bool == value2Bool) result = 0;
                                            else if (value1Bool && !value2Bool) result = -1;
                                            else result = 1;
                                            break;
                                        case DOUBLE:
                                            // A value that does not parse counts as null and sorts
                                            // with the nulls.
                                            Double value1D = Utils.parseDouble((String) value1);
                                            Double value2D = Utils.parseDouble((String) value2);

                                            if (value1D == null && value2D != null) {
                                                result = -1;
                                            } else if (value2D == null && value1D != null) {
                                                result = 1;
                                            } else if (value1D == null && value2D == null) {
                                                result = 0;
                                            } else {
                                                result = (value1D - value2D) == 0 ? 0 : (value1D - value2D) > 0 ? 1 : -1;
                                            }
                                            break;
                                        default:
                                            result = ((String) value1).compareTo((String) value2);
                                    }
                                } else if (value1 instanceof Long) {
                                    result = (((Long) value1 - (Long) value2) == 0) ? 0 : ((Long) value1 - (Long) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Integer) {
                                    result = ((Integer) value1 - (Integer) value2) == 0 ? 0 : ((Integer) value1 - (Integer) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Float) {
                                    result = ((Float) value1 - (Float) value2) == 0 ? 0 : ((Float) value1 - (Float) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Double) {
                                    result = (((Double) value1 - (Double) value2) == 0) ? 0 : ((Double) value1 - (Double) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Date) {
                                    long lValue1 = ((Date) value1).getTime();
                                    long lValue2 = ((Date) value2).getTime();
                                    result = ((lValue1 - lValue2) == 0) ? 0 : ((lValue1 - lValue2) > 0 ? 1 : -1);
                                } else {
                                    result = String.valueOf(value1).compareTo(String.valueOf(value2));
                                }
                            }
                            if (result != 0) return direction * result;
                        }
                        return 0;
                    }
                });
            }
            return returnValue;
        }
    }

    /**
     * Returns the literal '' for an unknown or blank mapping so the query stays valid and yields
     * an empty column. The lookup ignores case.
     */
    private String getDBFieldNameFor(String field) {
        String dbFieldName = wsMapping.get(field);
        return GenericValidator.isBlankOrNull(dbFieldName) ? "''" : dbFieldName;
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
                    "uid=?",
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
            final List<TaskItemType> taskItemTypes = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                taskItemTypes.add((TaskItemType) transformCursorToType(cursor, RecordType.TASK_ITEM_TYPE));
            }
            cursor.close();
            return taskItemTypes;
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

  /**
   * Returns null when no row matches. If several rows match, the last one read wins, and a row
   * that fails to load is logged rather than thrown.
   */
  public HumanResourceSignature getHumanResourceSignature(long id) {
    HumanResourceSignature sign = null;
    synchronized (this) {
      Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, "id=?", new String[]{String.valueOf(id)},
          null, null, null);
      while (c.moveToNext()) {
        try {
          sign = new HumanResourceSignature();
          sign.setId(id);
          // The signature column holds a Java-serialized byte[], so it must be read back with
          // ObjectInputStream and cast to that exact type.
          ObjectInputStream in = new ObjectInputStream(
              new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
          sign.setData((byte[]) in.readObject());
          sign.setUID(c.getString(c.getColumnIndex("uid")));
          sign.setFilename(c.getString(c.getColumnIndex("filename")));
        } catch (Exception e) {
          log.error("Unable to load hrSignature from DB with id ", e);
        }
      }
      c.close();
    }
    return sign;
  }

  /**
   * Same as the id lookup, but the uid on the result is the argument rather than the column value.
   */
  public HumanResourceSignature getHumanResourceSignature(String uid) {
    HumanResourceSignature sign = null;
    synchronized (this) {
      Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, "uid=?", new String[]{uid}, null, null,
          null);
      while (c.moveToNext()) {
        try {
          sign = new HumanResourceSignature();
          sign.setUID(uid);
          ObjectInputStream in = new ObjectInputStream(
              new ByteArrayInputStream(c.getBlob(c.getColumnIndex("signature"))));
          sign.setData((byte[]) in.readObject());
          sign.setId(c.getLong(c.getColumnIndex("id")));
          sign.setFilename(c.getString(c.getColumnIndex("filename")));
        } catch (Exception e) {
          log.error("Unable to load hrSignature from DB with uid", e);
        }
      }
      c.close();
    }
    return sign;
  }

  public HumanResourceAttachment getHumanResourceAttachment(long id) {
    synchronized (this) {
      Cursor c = db
          .query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, "id=?", new String[]{String.valueOf(id)}, null,
              null, null);
      c.moveToFirst();
      HumanResourceAttachment attachment = transformCursorToHumanResourceAttachment(c);
      c.close();
      return attachment;
    }
  }

  /**
   * Returns null when no attachment has this uid.
   */
  public HumanResourceAttachment getHumanResourceAttachment(String uid) {
    synchronized (this) {
      Cursor c = db
          .query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, "uid=?", new String[]{uid}, null, null, null);
      HumanResourceAttachment attachment = null;
      if (c.moveToNext()) {
        attachment = transformCursorToHumanResourceAttachment(c);
      }
      c.close();
      return attachment;
    }
  }

  /**
   * Reads the row the cursor is on without moving it, so the caller must position the cursor
   * first.
   */
  private HumanResourceAttachment transformCursorToHumanResourceAttachment(Cursor c) {
    HumanResourceAttachment attachment = null;
    try {
      attachment = new HumanResourceAttachment();
      attachment.setId(c.getLong(c.getColumnIndex("id")));
      attachment.setUID(c.getString(c.getColumnIndex("uid")));
      attachment.setSize(c.getLong(c.getColumnIndex("size")));
      attachment.setFilename(c.getString(c.getColumnIndex("filename")));
      attachment.setName(c.getString(c.getColumnIndex("name")));
      attachment.setContentType(c.getString(c.getColumnIndex("content_type")));
    } catch (Exception e) {
      log.error("Unable to load hrAttachment from DB with id ", e);
    }
    return attachment;
  }

  /**
   * True when at least one command with no error lies outside the excluded tasks. Under SQL NULL
   * rules, task_uid NOT IN (...) is never true for a command without a task link, so such commands
   * only count when the exclusion list is null or empty.
   */
  public boolean hasNextCommandEntry(List<String> excludedTaskUidList) {
    synchronized (this) {
      StringBuilder sqlb = new StringBuilder();
      sqlb.append("SELECT ").append("COMMAND").append("._id").append(" FROM ")
          .append("COMMAND").append(" LEFT JOIN ").append("COMMAND_TASKS")
          .append(" ON ").append("COMMAND").append("._id = ")
          .append("COMMAND_TASKS").append(".cmd_id").append(" WHERE error IS NULL");
      // makePlaceholders gets the list size so that each bound uid has its own placeholder.
      if (excludedTaskUidList != null && !excludedTaskUidList.isEmpty()) {
        sqlb.append(" AND task_uid NOT IN (").append(makePlaceholders(excludedTaskUidList.size())).append(")");
      }
      String sql = sqlb.toString();
      log.debug("sql = " + sql);

      Cursor c;
      // This repeats the condition above so the bound arguments always match the placeholders in
      // the SQL.
      if (excludedTaskUidList != null && !excludedTaskUidList.isEmpty()) {
        String[] args = excludedTaskUidList.toArray(new String[excludedTaskUidList.size()]);
        c = db.rawQuery(sql, args);
      } else {
        c = db.rawQuery(sql, null);
      }

      boolean result = c.getCount() > 0;
      c.close();

      return result;
    }
  }

  public boolean hasCommandEntry(String taskUid) {
    return getCommandEntriesCount(taskUid) > 0;
  }

  /**
   * A null or blank uid counts every command. Otherwise it counts the linked rows for that task.
   */
  public int getCommandEntriesCount(String taskUid) {
    int count = 0;
    synchronized (this) {
      Cursor c;
      if (GenericValidator.isBlankOrNull(taskUid)) {
        c = db.query("COMMAND", new String[]{"_id"}, null, null, null, null, null);
      } else {
        c = db.rawQuery(CMD_TASK_QUERY, new String[]{taskUid});
      }

      count = c.getCount();
      c.close();
    }
    return count;
  }

  public boolean isTableEmpty(String tableName) {
    boolean result = true;
    synchronized (this) {
      // The limit of "1" stops the read after one row. tableName goes into the SQL unbound, so it
      // must be a real table name.
      Cursor c = db.query(tableName, new String[]{"_id"}, null, null, null, null, null, "1");
      while (c.moveToNext()) {
        result = false;
      }
      c.close();
    }
    return result;
  }

  /**
   * Looks for a table whose name equals the record type's toString() value.
   */
  public boolean isRecordTypePersisted(RecordType t) {
    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name = ?";
    Cursor c = db.rawQuery(sql, new String[]{t.toString()});
    boolean result = false;
    if (c.moveToNext()) {
      result = true;
    }
    c.close();
    return result;
  }

  public List<CommandEntry> getCommandEntries(String taskUid, List<String> excludedTaskUidList) {
    synchronized (this) {
      List<CommandEntry> commands = new ArrayList<>();

      // Reads command entries from the database, skipping those of excluded tasks,
      // and returns at most 10 entries.
      Cursor c = null;
      try {
        c = StringUtils.isNotEmpty(taskUid) ?
            db.rawQuery(CMD_TASK_QUERY, new String[]{taskUid}) :
            db.rawQuery(CMD_TASKS_QUERY, null);

        log.info("getCommandEntries: " + c.getCount() + " commands read.");

        while (c.moveToNext()) {
          try {
            if (excludedTaskUidList != null && excludedTaskUidList
                .contains(c.getString(c.getColumnIndex("task_uid")))) {
              // Ignore excluded tasks
              continue;
            }

            CommandEntry entry = transformCursorToCommandEntry(c);
            if (entry == null) {
              continue;
            }

            commands.add(entry);
            // The finally block below still closes the cursor on this early return. Rows skipped
            // as excluded, null or failing do not count toward COMMAND_LIMIT.
            if (commands.size() == COMMAND_LIMIT) {
              return commands;
            }
          } catch (Exception e) {
            log.error("Unable to load CommandEntry from DB", e);
          }
        }
      } finally {
        // A failure while closing is swallowed so it cannot replace the list being returned or an
        // exception already in flight.
        if (c != null) {
          try {
            c.close();
          } catch (Exception ignored) {
          }
        }
      }

      return commands;
    }
  }

  /**
   * A null id is bound as the text "null", which matches no row, so the result is null.
   */
  public TaskPriority getTaskPriority(Long id) {
    synchronized (this) {
      TaskPriority taskPriority = null;
      List<TaskPriority> list = getTaskPriorityQuery("_id=?", new String[]{String.valueOf(id)}, 1);
      if (!list.isEmpty()) {
        taskPriority = list.get(0);
      }
      return taskPriority;
    }
  }

  List<TaskPriority> getTaskPriorityQuery(String selection, String[] selectionArgs) {
    return getTaskPriorityQuery(selection, selectionArgs, 0);
  }

  /**
   * A maxRecord of zero or less means no limit. Rows come in idx order, and alert is true only
   * when the stored value is exactly 1.
   */
  private List<TaskPriority> getTaskPriorityQuery(String selection, String[] selectionArgs, int maxRecord) {
    List<TaskPriority> taskPriorityList = new ArrayList<>();
    Cursor c = db.query(ProgressionDbHelper.TASK_PRIORITY, null, selection, selectionArgs, null, null, "idx");
    int count = 0;
    while (c.moveToNext()) {
      count++;
      TaskPriority taskPriority = new TaskPriority();
      taskPriority.setId(c.getLong(c.getColumnIndex("_id")));
      taskPriority.setColor(c.getString(c.getColumnIndex("color")));
      taskPriority.setLabel(c.getString(c.getColumnIndex("label")));
      taskPriority.setIndex(c.getInt(c.getColumnIndex("idx")));
      taskPriority.setAlert(c.getInt(c.getColumnIndex("alert")) == 1);
      taskPriorityList.add(taskPriority);
      if (maxRecord > 0 && count == maxRecord) {
        break;
      }
    }
    c.close();
    return taskPriorityList;
  }

  public List<TaskType> getTaskTypes() {
    return getTaskTypeQuery(null, null, true, false);
  }

  /**
   * Example selections: createTaskOnly alone gives "mobile_allow_create=? and removed is null".
   * includeRemoved alone gives null, which selects all rows.
   */
  public List<TaskType> getTaskTypes(boolean createTaskOnly, boolean includeRemoved, boolean orderByName) {
    synchronized (this) {
      String selection = null;
      String[] selectionArgs = null;
      if (createTaskOnly) {
        selection = "mobile_allow_create=?";
        selectionArgs = new String[]{"1"};
      }

      if (!includeRemoved) {
        if (createTaskOnly) {
          selection += " and removed is null";
        } else {
          selection = "removed is null";
        }
      }

      List<TaskType> taskTypeListFromDb = getTaskTypeQuery(selection, selectionArgs, true, orderByName);
      List<TaskType> taskTypeList = new ArrayList<>();
      if (taskTypeListFromDb != null && !taskTypeListFromDb.isEmpty()) {
        for (TaskType tt : taskTypeListFromDb) {
          // Validate workflow link
          Workflow wf = (Workflow) get(tt.getWorkflowRef());

          // Make sure the transitions from step 0 to 100 and from step 100 to 200 are permitted
          if (!isTransitionPermitted(wf, 0, 100) || !isTransitionPermitted(wf, 100, 200)) {
            // A task type is dropped when its workflow is missing or the user cannot take either
            // the 0→100 or the 100→200 transition.
            continue;
          }

          taskTypeList.add(tt);
        }
      }
      return taskTypeList;
    }
  }

  /**
   * Step ids here are workflow logic ids, not row ids. Returns false when wf is null, either step
   * is missing, or no transition leads to the target. Otherwise it returns the user flag of the
   * first transition that does.
   */
  public boolean isTransitionPermitted(Workflow wf, int fromStepId, int toStepId) {
    synchronized (this) {
      if (wf != null) {
        WorkflowStep currentStep = getWorkflowStepByLogicId(wf.getId().longValue(), fromStepId);
        if (currentStep == null) {
          return false;
        }

        RecordRef toStepRef = RecordsUtils.createRecordRef(getWorkflowStepByLogicId(wf.getId().longValue(), toStepId));
        if (toStepRef == null) {
          return false;
        }

        for (Record r : currentStep.getTransitions().getRecord()) {
          WorkflowTransition workflowTransition = (WorkflowTransition) r;
          if (workflowTransition.getToStepRef().equals(toStepRef)) {
            return workflowTransition.isUserCanTransition();
          }
        }
      }
      return false;
    }
  }

  /**
   * Steps at or after the current logic id come before steps that loop back, and each group is
   * sorted by logic id. Example: current 100 with targets 50, 100 and 200 gives 100, 200, 50.
   */
  public List<WorkflowStep> getAutoProgressOnScanSteps(String taskUid) {
    synchronized (this) {
      List<WorkflowStep> autoProgressOnScanSteps = new ArrayList<>();

      Cursor cursor = db.rawQuery("select "
          + "case when ws1.logic_id <= ws2.logic_id then 0 else 1 end as orderBy, ws2.* "
          + "from task as t "
          + "join workflow_step as ws1 on ws1._id = t.current_state_step_id "
          + "join workflow_transition as t on ws1._id = t.from_step_id "
          + "join workflow_step as ws2 on t.to_step_id = ws2._id "
          + "where t.uid = ? and ws2.auto_progress_on_scan = 1 "
          + "order by orderBy, ws2.logic_id", new String[]{taskUid});

      if (cursor.getCount() > 0) {
        while (!cursor.isLast()) {
          autoProgressOnScanSteps.add(transformCursorToWorkflowStep(cursor));
        }
      }
      cursor.close();
      return autoProgressOnScanSteps;
    }
  }

  public List<TaskType> getTaskTypes(boolean includeChildType) {
    return getTaskTypeQuery(null, null, includeChildType, false);
  }

  public PropertyOptionsList getPropertyOptionsList(long id) {
    synchronized (this) {
      PropertyOptionsList list = new PropertyOptionsList();
      list.setId(id);
      list.setOptions(new ArrayOfString());

      Cursor c = db.query(ProgressionDbHelper.PROP_OPTIONS, null, "property_options_list_id=?",
          new String[]{String.valueOf(id)}, null, null, null);
      while (c.moveToNext()) {
        try {
          list.getOptions().getValue().add(c.getString(c.getColumnIndex("option")));
        } catch (Exception e) {
          log.error("Unable to load " + ProgressionDbHelper.PROP_OPTIONS + " from DB", e);
        }
      }
      c.close();

      return list;
    }
  }

  /**
   * Returns an empty option list, never null, when the list has no rows.
   */
  public LocalizablePropertyOptionsList getLocalizablePropertyOptionsList(long listId) {
    synchronized (this) {
      LocalizablePropertyOptionsList list = new LocalizablePropertyOptionsList();
      list.setId(listId);
      list.setOptions(new ArrayOfRecord());

      Cursor c = db.query(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, "localizable_property_options_list_id=?",
          new String[]{String.valueOf(listId)}, null, null, null);
      while (c.moveToNext()) {
        try {
          LocalizablePropertyOption localizablePropertyOption = new LocalizablePropertyOption();
          localizablePropertyOption.setValue(c.getString(c.getColumnIndex("value")));
          localizablePropertyOption.setLabel(c.getString(c.getColumnIndex("label")));
          list.getOptions().getRecord().add(localizablePropertyOption);
        } catch (Exception e) {
          log.error("Unable to load " + ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS + " from DB", e);
        }
      }
      c.close();

      return list;
    }
  }

  private List<TaskType> getTaskTypeQuery(String selection, String[] selectionArgs, boolean includeChildType,
      boolean orderByLabel) {
    return getTaskTypeQuery(selection, selectionArgs, includeChildType, orderByLabel, 0);
  }

  /**
   * maxRecord counts the rows read, including those for which transformCursorToTaskType returned
   * null, and zero means no limit.
   */
  private List<TaskType> getTaskTypeQuery(String selection, String[] selectionArgs, boolean includeChildType,
      boolean orderByLabel, int maxRecord) {
    List<TaskType> taskTypeList = new ArrayList<>();

    Cursor c = db
        .query(ProgressionDbHelper.TASK_TYPE, null, selection, selectionArgs, null, null, orderByLabel ? "label" : null);
    if (c.getCount() == 0) {
      c.close();
      return taskTypeList;
    }
    int count = 0;
    while (!c.isLast()) {
      count++;
      TaskType taskType = transformCursorToTaskType(c, includeChildType);
      if (taskType != null) {
        taskTypeList.add(taskType);
      }
      if (maxRecord > 0 && count == maxRecord) {
        break;
      }
    }
    c.close();
    return taskTypeList;
  }

  /**
   * True when any item of these tasks, whose type requires quantity confirmation, has a confirmed
   * quantity that differs from its quantity. taskUidList must not be null.
   */
  public boolean isBatchItemQuantityConfirmedNeeded(List<String> taskUidList) {
    synchronized (this) {
      StringBuilder sqlb = new StringBuilder();
      sqlb.append("SELECT t.task_id, i.* from TASK as t ")
          .append("JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id ")
          .append("JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id ")
          .append("JOIN TASK_TYPE as tt ON tt._id = t.task_type_id ").append("WHERE tt.quantity_confirm = 1 ")
          .append("AND i.quantity <> i.quantity_confirmed ").append("AND t.uid IN (")
          .append(makePlaceholders(taskUidList.size())).append(")");

      String sql = sqlb.toString();
      log.debug("sql = " + sql);

      String[] args = taskUidList.toArray(new String[taskUidList.size()]);
      Cursor c = db.rawQuery(sql, args);

      boolean result = c.getCount() > 0;
      c.close();

      return result;
    }
  }

  /**
   * Items still to confirm come first and already-matching items follow, each group ordered by
   * task id and then item id. An item whose quantity or confirmed quantity is NULL matches neither
   * comparison, so it is not returned.
   */
  public ArrayList<TaskItem> getTaskItemsForQuantityConfirmed(List<String> taskUidList) {
    synchronized (this) {
      StringBuilder sqlb = new StringBuilder();
      sqlb.append("SELECT t.task_id, i.* from TASK as t ")
          .append("JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id ")
          .append("JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id ")
          .append("JOIN TASK_TYPE as tt ON tt._id = t.task_type_id ").append("WHERE tt.quantity_confirm =  1 ")
          .append("AND i.quantity <> i.quantity_confirmed ").append("AND t.uid IN (")
          .append(makePlaceholders(taskUidList.size())).append(") ").append("ORDER BY t.task_id, i._id ");

      String sql = sqlb.toString();
      log.debug("sql = " + sql);

      String[] args = taskUidList.toArray(new String[taskUidList.size()]);
      Cursor c = db.rawQuery(sql, args);
      ArrayList<TaskItem> list = new ArrayList<>();
      while (c.moveToNext()) {
        list.add(transformCursorToTaskItem(c));
      }
      c.close();

      sqlb = new StringBuilder();
      sqlb.append("SELECT t.task_id, i.* from TASK as t ")
          .append("JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id ")
          .append("JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id ")
          .append("JOIN TASK_TYPE as tt ON tt._id = t.task_type_id ").append("WHERE tt.quantity_confirm =  1 ")
          .append("AND i.quantity = i.quantity_confirmed ").append("AND t.uid IN (")
          .append(makePlaceholders(taskUidList.size())).append(") ").append("ORDER BY t.task_id, i._id ");

      sql = sqlb.toString();
      log.debug("sql = " + sql);

      // The same arguments are reused because this query has the same placeholders as the first
      // one.
      c = db.rawQuery(sql, args);
      while (c.moveToNext()) {
        list.add(transformCursorToTaskItem(c));
      }
      c.close();

      return list;
    }
  }

  public Task getTaskFromItem(TaskItem item) {
    synchronized (this) {
      Cursor c;
      // A null, zero or negative id falls back to a lookup by item uid.
      if (item.getId() != null && item.getId() > 0) {
        String sql =
            "SELECT t.* from TASK as t " + "JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
                + "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id " + "WHERE task_item_id = ?";

        c = db.rawQuery(sql, new String[]{String.valueOf(item.getId())});
      } else {
        String sql =
            "SELECT t.* from TASK as t " + "JOIN TASK_ITEM_LIST as l on l.internal_task_id = t._id "
                + "JOIN TASK_ITEMS as i on i.internal_task_item_list_id = l._id " + "WHERE i.uid = ?";
        c = db.rawQuery(sql, new String[]{item.getUID()});
      }

      // Returns null when the item belongs to no stored task.
      if (c.getCount() == 0) {
        c.close();
        return null;
      }

      Task task = transformCursorToTask(c);
      c.close();

      return task;
    }
  }

  /**
   * Returns the first type that getTypes finds with a limit of 1, or null when there is none.
   */
  public Type getType(RecordType recordType, long id) {
    synchronized (this) {
      Type type = null;
      List<Type> list = getTypes(recordType, id, 1);
      if (!list.isEmpty()) {
        type = list.get(0);
      }
      return type;
    }
  }

	/**
	 * Reads rows of the table named after the record type and converts them to Type objects.
	 */
	public List<Type> getTypes(RecordType type, long id, int limit) {
		synchronized (ProgressionDao.this) {
			
			List<Type> types = new ArrayList<Type>();
			
			// An id of 0 means no filter, so every row of the table is read.
			Cursor c = db.query(type.toString(), null, 
					(id != 0 ? "_id=?" : null), 
					(id != 0 ? new String[] {String.valueOf(id)} : null), 
					null, null, null);
			
			if (c.getCount() == 0) {
				c.close();
				return types;
			}
			
			// The counter grows before the null check, so rows that transform to null still count
			// toward the limit. With limit 3 and one null among the first three rows, only 2 types
			// come back.
			int count=0;
			while (c.moveToNext()) {
				count++;
				Type t = transformCursorToType(c, type);
				if (t != null)
					types.add(t);
				// A limit of 0 or less means no limit.
				if (limit > 0) {
					if (count==limit) {
						break;
					}
				}
			}
			
			c.close();
			return types;
		}
	}
	
	/**
	 * Takes no lock itself. saveDisponibility calls it while holding the DAO lock.
	 */
	private boolean isRecordExists(RecordType type, Long recordId) {
		Cursor c = null;
		
		try {
			c = db.query(type.toString(), new String[] {"_id"}, 
					"_id=?", new String[] {String.valueOf(recordId)}, 
					null, null, null);
			
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		} finally {
			// Covers an exception thrown after the query but before the explicit close.
			if (c != null && !c.isClosed())
				c.close();
		}
	}
	
	public boolean isRecordExists(RecordRef recordRef) {
		Cursor c = null;
		synchronized (ProgressionDao.this) {
			switch(recordRef.getType()) {
				// Tasks are matched on uid; the other types are matched on their numeric id.
				case TASK:
					try {
						c = db.query(RecordType.TASK.toString(), new String[] { "uid" }, "uid=?", new String[] { recordRef.getUID() }, null, null, null);
						return c.getCount() > 0;
					} finally {
						if (c != null)
							c.close();
					}
				default:
					String col = "_id";
					try {
						// Option-list tables are matched on the list id column instead of _id.
						if (recordRef.getType() == RecordType.PROPERTY_OPTIONS_LIST) {
							col = "property_options_list_id";
						} else if (recordRef.getType() == RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST) {
							col = "localizable_property_options_list_id";
						}
						c = db.query(recordRef.getType().toString(), new String[] { col }, col + "=?", new String[] { String.valueOf(recordRef.getId()) }, null, null, null);
						return c.getCount() > 0;
					} finally {
						if (c != null)
							c.close();
					}
			}
		}
	}

	/**
	 * The record's own id is used as the local _id. That is why _id goes into the values only when
	 * inserting.
	 */
	private void saveDisponibility(Disponibility dispo) {
		synchronized (ProgressionDao.this) {
			boolean exists = isRecordExists(RecordType.DISPONIBILITY, dispo.getId());
			ContentValues value = new ContentValues();
			value.put("label", dispo.getLabel());
			value.put("icon", dispo.getIcon());
			if (exists) {
				db.update(RecordType.DISPONIBILITY.toString(), value, "_id=?", new String[] { String.valueOf(dispo.getId()) });
			} else {
				value.put("_id", dispo.getId());
				db.insert(RecordType.DISPONIBILITY.toString(), null, value);
			}
		}
	}
	
	/**
	 * A null record gives -1, unlike the 0 that means "not found" in the RecordRef overload.
	 */
	public long getInternalId(Record record) {
		if (record == null)
			return -1;
		RecordRef recordRef = RecordsUtils.createRecordRef(record);
		return getInternalId(recordRef);
	}
	
	/**
	 * Returns the local _id of the first matching row, or 0 when no row matches. The lookup takes
	 * the lock again on the same object, which Java allows, so the save methods can call it while
	 * already holding the lock.
	 */
	public long getInternalId(RecordRef recordRef) {
		long id = 0;
		synchronized (ProgressionDao.this) {
			String tableName = recordRef.getType().toString();
			// TASK_ITEM records live in the TASK_ITEMS table. Only the table name is remapped.
			if ("TASK_ITEM".equalsIgnoreCase(tableName))
				tableName = "TASK_ITEMS";
			String[] args = null;
			String where = null;
			
			// A non-empty UID wins. Otherwise the column is the lower-cased type name plus "_id",
			// so CLIENT with id 42 looks up "client_id = 42". The type name is used here, not the
			// table name, so TASK_ITEM still looks for task_item_id. A fixed locale keeps the
			// lower-casing the same on every device, for example under Turkish dotted and dotless
			// i rules.
			if (StringUtils.isNotEmpty(recordRef.getUID())) {
				where = "uid = ?";
				args = new String[] { recordRef.getUID() };
			} else {
				where = recordRef.getType().toString().toLowerCase(Locale.FRENCH) + "_id = ?";
				args = new String[] { String.valueOf(recordRef.getId()) };
			}
			
			Cursor c = db.query(tableName, null, where, args, null, null, null);
			
			if (c.getCount() > 0) {
				c.moveToNext();
				id = c.getLong(c.getColumnIndex("_id"));
			}
			
			c.close();
		}
		return id;
	}
	
	/**
	 * Returns the _id of the first TASK_ITEM_LIST row matching the given clause, or 0. Takes no
	 * lock itself.
	 */
	private long getInternalTaskItemListId(String where, String[] args) {
		Cursor c = db.query(RecordType.TASK.toString() + "_ITEM_LIST", null, where, args, null, null, null);
		long id = 0;
		if (c.getCount() > 0) {
			c.moveToNext();
			id = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		return id;
	}
	
	/**
	 * Returns the list id stored on the TASK_ITEMS row with the given _id, or 0 when there is no
	 * such row.
	 */
	private long getInternalTaskItemListIdFromItem(long internalId) {
		Cursor c = db.query(RecordType.TASK.toString() + "_ITEMS", null, "_id=?", new String[] { String.valueOf(internalId) }, null, null, null);
		long id = 0;
		if (c.getCount() > 0) {
			c.moveToNext();
			id = c.getLong(c.getColumnIndex("internal_task_item_list_id"));
		}
		c.close();
		return id;
	}
	
	private void savePropertyOptionsList(PropertyOptionsList list) {
		ContentValues value = new ContentValues();
		// One row per option. The ContentValues object is reused, and each pass overwrites the
		// same keys. An empty list inserts nothing.
		for (String option : list.getOptions().getValue()) {
			// save option to database
			value.put("property_options_list_id", list.getId());
			value.put("option", option);
			db.insert(ProgressionDbHelper.PROP_OPTIONS, null, value);
		}
	}
	
	private void saveLocalizablePropertyOptionsList(LocalizablePropertyOptionsList list) {
		ContentValues value = new ContentValues();
		// The options come back as a generic record list and are cast through a raw List. Any
		// element that is not a LocalizablePropertyOption fails with ClassCastException inside the
		// loop.
		for (LocalizablePropertyOption option : (List<LocalizablePropertyOption>) (List) list.getOptions().getRecord()) {
			// save option to database
			String optionValue = option.getValue();
			String optionLabel = option.getLabel();
			value.put("localizable_property_options_list_id", list.getId());
			value.put("value", optionValue);
			value.put("label", optionLabel);
			db.insert(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, value);
		}
	}
	
	/**
	 * Inserts or updates a resource, rebuilds its property rows, and returns the local _id.
	 */
	public long saveResource(Resource resource) {
		long internalResourceId;
		synchronized (ProgressionDao.this) {
			internalResourceId = getInternalId(resource);
			// Must be read before the insert below. That insert replaces internalResourceId with
			// the new row id, which makes it positive even for a new record.
			boolean exists = internalResourceId > 0;
			
			ContentValues value = new ContentValues();
			value.put("uid", resource.getUID());
			// resource_id is written only when positive. When it is left out, an update keeps the
			// stored value and an insert gets the column default.
			if (resource.getId() != null && resource.getId() > 0)
				value.put("resource_id", resource.getId());
			value.put("label", resource.getLabel());
			value.put("label_search", Utils.replaceAccents(resource.getLabel()));
			// getTypeRef() must not be null. The same rule holds for saveClient and saveNode.
			value.put("resource_type_id", resource.getTypeRef().getId());
			// The optional columns get explicit nulls so that an update clears values left from an
			// earlier save.
			if (resource.getRemoved() != null)
				value.put("removed", resource.getRemoved().getTime());
			else
				value.putNull("removed");
			
			if (resource.getClientRef() != null) {
				value.put("client_label", resource.getClientRef().getLabel());
				value.put("client_id", resource.getClientRef().getId());
			} else {
				value.putNull("client_label");
				value.putNull("client_id");
			}
			
			if (resource.getNodeRef() != null) {
				value.put("node_label", resource.getNodeRef().getLabel());
				value.put("node_id", resource.getNodeRef().getId());
			} else {
				value.putNull("node_label");
				value.putNull("node_id");
			}
			
		if (resource.getHumanResourceRef() != null) {
				value.put("hr_label", resource.getHumanResourceRef().getLabel());
				value.put("hr_id", resource.getHumanResourceRef().getId());
			} else {
				value.putNull("hr_label");
				value.putNull("hr_id");
			}
		
			/*
			 * Here we save it to the local database
			 */
		
			// insert or update in db
			if (internalResourceId > 0) {
				db.update(RecordType.RESOURCE.toString(), value, "_id=?", new String[] { String.valueOf(internalResourceId) } );
			} else {
				internalResourceId = db.insert(RecordType.RESOURCE.toString(), null, value);
			}
			
			// Child rows are rebuilt on every save. They are deleted only when the parent existed
			// before, so a new row never triggers a pointless delete.
			if (exists) {
				// if the resource already exist, we need to delete then insert properties to avoid duplicate
				db.delete(RecordType.RESOURCE.toString() + "_PROPERTIES", "internal_resource_id=?", new String[] { String.valueOf(internalResourceId) });
			}
	
			// getProperties() must not be null here. Unlike saveClient and saveNode, this method
			// does not check for it.
			for (Property property : resource.getProperties().getProperty()) {
				// insert properties
				if (property != null) {
					if (GenericValidator.isBlankOrNull(property.getName())) {
						// TODO: manage invalid property name
					} else {
						// A property is stored only when both its name and its text form are
						// non-blank. Everything else is dropped without notice.
						if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
							// TODO: manage invalid property value
						} else {
							ContentValues propertyValue = new ContentValues(3);
							propertyValue.put("internal_resource_id", internalResourceId);
							propertyValue.put("name", property.getName());
							propertyValue.put("value", property.getValue().toString());
							propertyValue.put("value_search", Utils.replaceAccents(property.getValue().toString()));
							db.insert(RecordType.RESOURCE.toString() + "_PROPERTIES", null, propertyValue);
						}
					}
				}
			}
		}
		
		return internalResourceId;
	}
	
	/**
	 * Same insert-or-update pattern as saveResource. It also rebuilds the metas, and a null
	 * properties or metas list is skipped.
	 */
	public long saveClient(Client client) {
		long internalClientId;
		synchronized (ProgressionDao.this) {
			internalClientId = getInternalId(client);
			boolean exists = internalClientId > 0;
			
			ContentValues value = new ContentValues();
			value.put("uid", client.getUID());
			// As in saveResource, client_id is written only when positive.
			if (client.getId() != null && client.getId() > 0)
				value.put("client_id", client.getId());
			value.put("label", client.getLabel());
			value.put("label_search", Utils.replaceAccents(client.getLabel()));
			if (client.getTaxConfigRef() != null) {
				value.put("tax_config_id", client.getTaxConfigRef().getId());
			} else {
				value.putNull("tax_config_id");
			}
			if (client.getProductPriceListRef() != null) {
				value.put("product_price_list_id", client.getProductPriceListRef().getId());
			} else {
				value.putNull("product_price_list_id");
			}
			if (client.getRemoved() != null) {
				value.put("removed", client.getRemoved().getTime());
			} else {
				value.putNull("removed");
			}
			if (StringUtils.isNotEmpty(client.getLang())) {
				value.put("lang", client.getLang());
			} else {
				value.putNull("lang");
			}
			if (client.getRebate() == null) {
				value.putNull("rebate");
			} else {
				value.put("rebate", client.getRebate());
			}
			value.put("client_type_id", Long.valueOf(client.getTypeRef().getId()));
			if (client.getAddress() != null) {
				value.put("address", client.getAddress().getAddress());
				value.put("address_search", Utils.replaceAccents(client.getAddress().getAddress()));
				value.put("app", client.getAddress().getApp());
				value.put("city", client.getAddress().getCity());
				value.put("city_search", Utils.replaceAccents(client.getAddress().getCity()));
				value.put("province", client.getAddress().getProvince());
				value.put("province_search", Utils.replaceAccents(client.getAddress().getProvince()));
				value.put("postal_code", client.getAddress().getPostalCode());
				value.put("postal_code_search", Utils.replaceAccents(client.getAddress().getPostalCode()));
				value.put("country", client.getAddress().getCountry());
				value.put("country_search", Utils.replaceAccents(client.getAddress().getCountry()));
				value.put("phone", client.getAddress().getPhone());
				value.put("phone_search", Utils.replaceAccents(client.getAddress().getPhone()));
				value.put("fax", client.getAddress().getFax());
				value.put("fax_search", Utils.replaceAccents(client.getAddress().getFax()));
				value.put("email", client.getAddress().getEmail());
				value.put("email_search", Utils.replaceAccents(client.getAddress().getEmail()));
				if (client.getAddress().getPosition() != null) {
					value.put("latitude", client.getAddress().getPosition().getLatitude());
					value.put("longitude", client.getAddress().getPosition().getLongitude());
				} else {
					value.putNull("latitude");
					value.putNull("longitude");
				}
			} else {
				// A missing address clears both the raw columns and the fields listed in
				// EntitySearchActivity.LOCAL_ADDRESS_FIELDS. Then no old address stays searchable
				// after an update.
				String[] addressFields = { 
						"address", "app", "city", "province", "postal_code",
						"country", "latitude", "longitude", "phone", "fax", "email" 
				};
				for (String field : addressFields)
					value.putNull(field);
				for (String field : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
					value.putNull(field);
			}
			if (client.getPrimaryContactRef() != null) {
				value.put("primary_contact_id", client.getPrimaryContactRef().getId());
				value.put("primary_contact_label", client.getPrimaryContactRef().getLabel());
			} else {
				value.putNull("primary_contact_id");
				value.putNull("primary_contact_label");
			}
			value.put("override_mandatory_signature", client.isOverrideMandatorySignature());
		
			/*
			 * Here we save it to the local database
			 */
		
			// insert or update in db
			if (internalClientId > 0) {
				db.update(RecordType.CLIENT.toString(), value, "_id=?", new String[] { String.valueOf(internalClientId) } );
			} else {
				internalClientId = db.insert(RecordType.CLIENT.toString(), null, value);
			}
			
			if (exists) {
				// if the client already exist, we need to delete then insert properties to avoid duplicate
				db.delete(RecordType.CLIENT.toString() + "_PROPERTIES", "internal_client_id=?", new String[] { String.valueOf(internalClientId) });
			}
	
			if (client.getProperties() != null) {
				for (Property property : client.getProperties().getProperty()) {
					// insert properties
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_client_id", internalClientId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								propertyValue.put("value_search", Utils.replaceAccents(property.getValue().toString()));
								db.insert(RecordType.CLIENT.toString() + "_PROPERTIES", null, propertyValue);
							}
						}
					}
				}
			}
			
			// Metas follow the same delete-then-insert rule as properties. Unlike properties, they
			// carry no value_search column.
			if (exists) {
				// if the client already exist, we need to delete then insert metas to avoid duplicate
				db.delete(RecordType.CLIENT.toString() + "_METAS", "internal_client_id=?", new String[] { String.valueOf(internalClientId) });
			}
	
			if (client.getMetas() != null) {
				for (Property property : client.getMetas().getProperty()) {
					// insert metas
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_client_id", internalClientId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								db.insert(RecordType.CLIENT.toString() + "_METAS", null, propertyValue);
							}
						}
					}
				}
			}
		}
		
		return internalClientId;
	}
	
	/**
	 * Same pattern as saveClient, for nodes. A null client reference clears all three client
	 * columns.
	 */
	public long saveNode(Node node) {
		long internalNodeId;
		synchronized (ProgressionDao.this) {
			internalNodeId = getInternalId(node);
			boolean exists = internalNodeId > 0;
			
			ContentValues value = new ContentValues();
			value.put("uid", node.getUID());
			if (node.getId() != null && node.getId() > 0)
				value.put("node_id", node.getId());
			if (node.getClientRef() != null) {
				// An empty UID or label is stored as null rather than as an empty string.
				if (StringUtils.isNotEmpty(node.getClientRef().getUID()))
					value.put("client_uid", node.getClientRef().getUID());
				else
					value.putNull("client_uid");
				if (StringUtils.isNotEmpty(node.getClientRef().getLabel()))
					value.put("client_label", node.getClientRef().getLabel());
				else
					value.putNull("client_label");
				value.put("client_id", node.getClientRef().getId());
			}
			else {
				value.putNull("client_id");
				value.putNull("client_uid");
				value.putNull("client_label");
			}
			value.put("label", node.getLabel());
			value.put("label_search", Utils.replaceAccents(node.getLabel()));
			if (node.getRemoved() != null) {
				value.put("removed", node.getRemoved().getTime());
			} else {
				value.putNull("removed");
			}
			value.put("node_type_id", Long.valueOf(node.getTypeRef().getId()));
			if (node.getAddress() != null) {
				value.put("address", node.getAddress().getAddress());
				value.put("address_search", Utils.replaceAccents(node.getAddress().getAddress()));
				value.put("app", node.getAddress().getApp());
				value.put("city", node.getAddress().getCity());
				value.put("city_search", Utils.replaceAccents(node.getAddress().getCity()));
				value.put("province", node.getAddress().getProvince());
				value.put("province_search", Utils.replaceAccents(node.getAddress().getProvince()));
				value.put("postal_code", node.getAddress().getPostalCode());
				value.put("postal_code_search", Utils.replaceAccents(node.getAddress().getPostalCode()));
				value.put("country", node.getAddress().getCountry());
				value.put("country_search", Utils.replaceAccents(node.getAddress().getCountry()));
				value.put("phone", node.getAddress().getPhone());
				value.put("phone_search", Utils.replaceAccents(node.getAddress().getPhone()));
				value.put("fax", node.getAddress().getFax());
				value.put("fax_search", Utils.replaceAccents(node.getAddress().getFax()));
				value.put("email", node.getAddress().getEmail());
				value.put("email_search", Utils.replaceAccents(node.getAddress().getEmail()));
				if (node.getAddress().getPosition() != null) {
					value.put("latitude", node.getAddress().getPosition().getLatitude());
					value.put("longitude", node.getAddress().getPosition().getLongitude());
				} else {
					value.putNull("latitude");
					value.putNull("longitude");
				}
			} else {
				String[] addressFields = { 
						"address", "app", "city", "province", "postal_code",
						"country", "latitude", "longitude", "phone", "fax", "email" 
				};
				for (String field : addressFields)
					value.putNull(field);
				for (String field : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
					value.putNull(field);
			}
			if (node.getPrimaryContactRef() != null) {
				value.put("primary_contact_id", node.getPrimaryContactRef().getId());
				value.put("primary_contact_label", node.getPrimaryContactRef().getLabel());
			} else {
				value.putNull("primary_contact_id");
				value.putNull("primary_contact_label");
			}
			value.put("override_mandatory_signature", node.isOverrideMandatorySignature());
		
			/*
			 * Here we save it to the local database
			 */
		
			// insert or update in db
			if (internalNodeId > 0) {
				db.update(RecordType.NODE.toString(), value, "_id=?", new String[] { String.valueOf(internalNodeId) } );
			} else {
				internalNodeId = db.insert(RecordType.NODE.toString(), null, value);
			}
			
			if (exists) {
				// if the node already exist, we need to delete then insert properties to avoid duplicate
				db.delete(RecordType.NODE.toString() + "_PROPERTIES", "internal_node_id=?", new String[] { String.valueOf(internalNodeId) });
			}
	
			if (node.getProperties() != null) {
				for (Property property : node.getProperties().getProperty()) {
					// insert properties
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_node_id", internalNodeId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								// Node properties are stored without value_search, unlike resource
								// and client properties.
								db.insert(RecordType.NODE.toString() + "_PROPERTIES", null, propertyValue);
							}
						}
					}
				}
			}
	
			if (exists) {
				// if the node already exist, we need to delete then insert metas to avoid duplicate
				db.delete(RecordType.NODE.toString() + "_METAS", "internal_node_id=?", new String[] { String.valueOf(internalNodeId) });
			}

			if (node.getMetas() != null) {
				for (Property property : node.getMetas().getProperty()) {
					// insert metas
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_node_id", internalNodeId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								db.insert(RecordType.NODE.toString() + "_METAS", null, propertyValue);
							}
						}
					}
				}
			}
		}
		
		return internalNodeId;
	}

	/**
	 * Save or update a Contact
	 */
	public void saveContact(Contact contact) {
		synchronized (this) {
			ContentValues values = new ContentValues(16);
			values.put("id", contact.getId());
			values.put("uid", contact.getUID());
			values.put("label", contact.getLabel());
			if (contact.getAddress() != null) {
				values.put("address",contact.getAddress().getAddress());
				values.put("app", contact.getAddress().getApp());
				values.put("city", contact.getAddress().getCity());
				values.put("province", contact.getAddress().getProvince());
				values.put("country", contact.getAddress().getCountry());
				values.put("postal_code", contact.getAddress().getPostalCode());
				values.put("phone", contact.getAddress().getPhone());
				values.put("email", contact.getAddress().getEmail());
				values.put("fax", contact.getAddress().getFax());
				if (contact.getAddress().getPosition() != null) {
					values.put("latitude", contact.getAddress().getPosition().getLatitude());
					values.put("longitude",contact.getAddress().getPosition().getLongitude());
				} else {
					values.putNull("longitude");
					values.putNull("latitude");
				}
			} else {
				// With no address, every address column is set to null so a contact that lost its
				// address does not keep the old values.
				for (String key:new String[]{"address","app","city","province","country","postal_code","latitude","longitude","phone","fax","email"}){
					values.putNull(key);
				}
			}
			// The removal date is stored as epoch milliseconds, or null when the contact is not
			// removed.
			if (contact.getRemoved() != null ) {
				values.put("removed",contact.getRemoved().getTime());
			} else {
				values.putNull("removed");
			}
			values.put("cell",contact.getCell());
			values.put("function",contact.getContactFunction());
			// Contacts are matched by uid. Update is tried first, and an insert happens only when
			// no row matched, so saving twice does not duplicate a contact. Every column is
			// written, including nulls, so old values are replaced.
			if (0 == db.update(ProgressionDbHelper.CONTACT, values, "uid = ?", new String[]{contact.getUID()})) {
				db.insert(ProgressionDbHelper.CONTACT, null, values);
			}
		}
	}

	public Contact getContact(long id) {
		synchronized (this) {
			Contact contact = null;
			Cursor cursor = db.query(ProgressionDbHelper.CONTACT, null, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
					
			// Only the first matching row is read. Null is returned when none matches.
			while (cursor.moveToNext()) {
				contact = transformCursorToContact(cursor);
				break;
			}
			cursor.close();
			return contact;
		}
	}
	
	public Contact getContact(String uid) {
		synchronized (this) {
			Contact contact = null;
			Cursor cursor = db.query(ProgressionDbHelper.CONTACT, null, "uid = ?", new String[]{uid}, null, null, null);
					
			while (cursor.moveToNext()) {
				contact = transformCursorToContact(cursor);
				break;
			}
			cursor.close();
			return contact;
		}
	}
	
	/**
	 * Return all contact missing in local database 
	 * @return list of missing contacts
	 */
	public List<RecordRef> getMissingContacts() {
		synchronized (this) {
			List<RecordRef> refs = new ArrayList<RecordRef>();
			// UNION removes duplicates, so a contact referenced by both a client and a node is
			// returned once. Only ids are known here, so the refs carry no uid.
			Cursor cursor = db.rawQuery("SELECT DISTINCT primary_contact_id FROM CLIENT WHERE primary_contact_id IS NOT NULL and primary_contact_id not in (select id from contact) union SELECT DISTINCT primary_contact_id FROM NODE WHERE primary_contact_id IS NOT NULL and primary_contact_id not in (select id from contact)", null);
			while (cursor.moveToNext()) {
				// The ref holds only the type and the id of the missing contact.
				refs.add(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));
			}
			cursor.close();
			return refs;
		}
	}
	
	public void saveTaskResources(long internalTaskId, List<Long> resourceIds) {
		synchronized (this) {
			// Existing links are deleted before the new ones are inserted, so the list replaces
			// the task's resources. An empty list leaves the task with none, and the list itself
			// must not be null.
			db.delete("TASK_RESOURCES", "internal_task_id=?", new String[]{String.valueOf(internalTaskId)});
			for (Long internalResourceId : resourceIds) {
				ContentValues values = new ContentValues();
				values.put("internal_resource_id",internalResourceId);
				values.put("internal_task_id",internalTaskId);
				db.insert("TASK_RESOURCES", null, values);
			}
		}
	}

	/**
	 * Save the new state of the task
	 */
	public void updateTaskState(Task task) {
		synchronized (this) {
		ContentValues values = new ContentValues();
		values.put("current_state_id", task.getCurrentState().getId());
		values.put("current_state_step_id", task.getCurrentState().getWorkflowStepRef().getId());
		// Timestamps are stored as epoch milliseconds.
		values.put("current_state_timestamp", task.getCurrentState().getDatetime().getTime());
		// Only an existing task row with this uid is updated; nothing is inserted. The task must
		// have a current state with a workflow step ref and a datetime.
		db.update(RecordType.TASK.toString(), values, "uid=?", new String[] {task.getUID()} );
		}
	}
	
	/*
	 * * Management des champs ...
	 */

	/**
	 * Update field
	 * 
	 * @param recordRef
	 *            reference to update by uid
	 * @param recordField
	 *            field to update
	 */
	public void updateFieldValue(RecordRef recordRef, RecordField recordField) {
		synchronized (this) {
			// A null ref or field is ignored. A record type with no handler throws.
			if (null != recordRef && null != recordField) {
				switch (recordRef.getType()) {
					case TASK:
						updateTaskField(recordRef, recordField);
						break;
					case TIME_ENTRY:
						updateTimeEntryField(recordRef, recordField);
						break;
					case TASK_ITEM:
						updateTaskItemField(recordRef, recordField);
						break;
					case HUMAN_RESOURCE:
						updateHumanResource(recordRef, recordField);
						break;
					case HUMAN_RESOURCE_SIGNATURE:
						updateHumanResourceSignature(recordRef, recordField);
						break;
					default:
						throw new UnsupportedOperationException();
				}
			}
		}

	}

	/**
	 * Update all recordField related to record
	 * 
	 * @param recordRef Reference to record
	 * @param recordFields Updates values
	 */
	public void updateFieldsValue(RecordRef recordRef,ArrayOfRecordField recordFields) {
		if (null != recordRef && null != recordFields) {
			// Java monitors are reentrant, so the nested synchronized blocks in updateFieldValue
			// and updateTaskField do not block this thread, and the whole list is written without
			// other callers of synchronized methods interleaving.
			synchronized (this) {
				for (RecordField recordField : recordFields.getRecordField()) {
					// A property whose value is a record reference is stored as two properties:
					// the name holds the label and name + ".id" holds the id. For example,
					// property "site" becomes "site" = label and "site.id" = id.
					if (recordField.getType() == RecordFieldType.PROPERTY && recordField.getValue() instanceof RecordRef) {
						this.updateFieldValue(recordRef,new RecordField(RecordFieldType.PROPERTY,recordField.getName(),((RecordRef)recordField.getValue()).getLabel()));
						this.updateFieldValue(recordRef,new RecordField(RecordFieldType.PROPERTY,recordField.getName()+".id",((RecordRef)recordField.getValue()).getId()));
					} else {
						this.updateFieldValue(recordRef,recordField);
					}
				}
			}
		}
	}

	/**
	 * Update a task field in database
	 * 
	 * @param recordRef
	 *            The reference to task
	 * @param recordField
	 *            The updated field
	 */
	private void updateTaskField(RecordRef recordRef, RecordField recordField) {
		synchronized (this) {
			long internalTaskId = getInternalId(recordRef);
			String tableName = null;
			String fieldName = null;
			String whereClause = null;
			String[] whereArgs = new String[]{String.valueOf(internalTaskId)};
			if (GenericValidator.isBlankOrNull(
					recordField.getName())) {
				throw new IllegalArgumentException("Field name mandatory !!!");
			}
			// A null type is written to the TASK table like FIELD.
			if (recordField.getType() == null || recordField.getType() == RecordFieldType.FIELD) {
				tableName = RecordType.TASK.toString();
			} else if (recordField.getType() == RecordFieldType.PROPERTY) {
				tableName = RecordType.TASK.toString()
						+ "_PROPERTIES";
			} else if (recordField.getType() == RecordFieldType.META) {
				tableName = RecordType.TASK.toString()
						+ "_METAS";
			} else {
				throw new IllegalArgumentException("Invalid RecordFieldType"
						+ recordField.getType().toString());
			}
			// The TASK row is keyed by its internal _id and the field name is the column. Property
			// and meta rows are keyed by task id plus name and keep the value in the "value"
			// column.
			if (RecordType.TASK.toString().equals(tableName)) {
				whereClause = "_id=?";
				fieldName = recordField.getName();
			} else {
				whereArgs = new String[]{String.valueOf(internalTaskId),
						recordField.getName()};
				whereClause = "internal_task_id=? AND name=?";
				fieldName = "value";
			}
			ContentValues values = new ContentValues(1);
			// FIELD names are mapped to column names here. Names not listed are used as the column
			// name unchanged, and "id" goes to task_id so that _id stays the internal key.
			if (recordField.getType() == RecordFieldType.FIELD) {
				fieldName = recordField.getName();
				if ("id".equalsIgnoreCase(recordField.getName())) {
					fieldName = "task_id";
				} else if ("index".equalsIgnoreCase(recordField.getName())) {
					fieldName = "idx";
				} else if ("typeRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef typeRef = (RecordRef) recordField.getValue();
					values.put("task_type_id", typeRef.getId());
					// The label is written only when it is non-empty, so an empty label leaves the
					// stored label unchanged while the id is still updated.
					if (StringUtils.isNotEmpty(typeRef.getLabel())) {
						values.put("task_type_label", typeRef.getLabel());
					}
				} else if ("priorityRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef priorityRef = (RecordRef) recordField.getValue();
					values.put("priority_id", priorityRef.getId());
					if (StringUtils.isNotEmpty(priorityRef.getLabel())) {
						values.put("priority_label", priorityRef.getLabel());
					}
				} else if ("currentState".equalsIgnoreCase(recordField.getName())) {
					// currentState must be a TaskState, because it fills three state columns at
					// once.
					if (recordField.getValue() instanceof TaskState) {
						values.put("current_state_id",((TaskState) recordField.getValue()).getId());
						values.put("current_state_step_id",((TaskState) recordField.getValue()).getWorkflowStepRef().getId());
						values.put("current_state_timestamp",((TaskState) recordField.getValue()).getDatetime().getTime());
					} else {
						throw new IllegalArgumentException("La valeur pour le champ currentState doit être un TaskState");
					}
				} else if ("primaryTagRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef primaryTagRef = (RecordRef) recordField.getValue();
					// A null reference clears both the id and the label columns. typeRef,
					// priorityRef and humanResourceRef have no such branch and need a non-null
					// value.
					if (primaryTagRef != null) {
						values.put("primary_tag_id", primaryTagRef.getId());
						if (StringUtils.isNotEmpty(primaryTagRef.getLabel())) {
							values.put("primary_tag_label", primaryTagRef.getLabel());
						}
					} else {
						values.putNull("primary_tag_id");
						values.putNull("primary_tag_label");
					}
				} else if ("humanResourceRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef resourceRef = (RecordRef) recordField.getValue();
					values.put("hr_id", resourceRef.getId());
					if (StringUtils.isNotEmpty(resourceRef.getLabel())) {
						values.put("hr_label", resourceRef.getLabel());
					}
				} else if ("signatureRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef signatureRef =  (RecordRef) recordField.getValue();
					if (StringUtils.isNotEmpty(signatureRef.getUID())) {
						values.put("signature_uid", signatureRef.getUID());
					}
					// The signature id is written only when it is positive, and the UID only when
					// it is non-empty. Other values keep what is already stored.
					if (signatureRef.getId() > 0) {
						values.put("signature_id", signatureRef.getId());
					}
				} else if ("signatureId".equalsIgnoreCase(recordField.getName())) {
					fieldName = "signature_id";
				} else if ("signatureText".equalsIgnoreCase(recordField.getName())) {
					fieldName = "signature_text";
				} else if ("signatureHRRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef signatureRef =  (RecordRef) recordField.getValue();
					if (StringUtils.isNotEmpty(signatureRef.getUID())) {
						values.put("signature_hr_uid", signatureRef.getUID());
					}
				} else if ("signatureOtherRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef signatureRef =  (RecordRef) recordField.getValue();
					if (StringUtils.isNotEmpty(signatureRef.getUID())) {
						values.put("signature_other_uid", signatureRef.getUID());
					}
				} else if ("signatureOtherText".equalsIgnoreCase(recordField.getName())) {
					fieldName = "signature_other_text";
				} else if ("taxConfigRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef taxConfigRef =  (RecordRef) recordField.getValue();
					if (taxConfigRef != null) {
						values.put("tax_config_id", taxConfigRef.getId());
						if (StringUtils.isNotEmpty(taxConfigRef.getLabel())) {
							values.put("tax_config_label", taxConfigRef.getLabel());
						}
					} else {
						values.putNull("tax_config_id");
						values.putNull("tax_config_label");
					}
				} else if ("productPriceListRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef productPriceListRef =  (RecordRef) recordField.getValue();
					if (productPriceListRef != null) {
						values.put("product_price_list_id", productPriceListRef.getId());
						if (StringUtils.isNotEmpty(productPriceListRef.getLabel())) {
							values.put("product_price_list_label", productPriceListRef.getLabel());
						}
					} else {
						values.putNull("product_price_list_id");
						values.putNull("product_price_list_label");
					}
				} else if ("clientRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef clientRef =  (RecordRef) recordField.getValue();
					if (clientRef != null) {
						values.put("client_id", clientRef.getId());
						values.put("client_uid", clientRef.getUID());
						if (StringUtils.isNotEmpty(clientRef.getLabel())) {
							values.put("client", clientRef.getLabel());
						}
					} else {
						values.putNull("client_id");
						values.putNull("client_uid");
						values.putNull("client");
					}
				} else if ("clientAddress".equalsIgnoreCase(recordField.getName())) {
					if (recordField.getValue() != null) {
						Address clientAddress =  (Address) recordField.getValue();
						values.put("client_address", clientAddress.getAddress());
						values.put("client_app", clientAddress.getApp());
						values.put("client_city", clientAddress.getCity());
						values.put("client_province", clientAddress.getProvince());
						values.put("client_country", clientAddress.getCountry());
						values.put("client_postal_code", clientAddress.getPostalCode());
						values.put("client_phone", clientAddress.getPhone());
						values.put("client_fax", clientAddress.getFax());
						values.put("client_email", clientAddress.getEmail());
						if (clientAddress.getPosition() != null) {
							values.put("client_latitude", clientAddress.getPosition().getLatitude());
							values.put("client_longitude", clientAddress.getPosition().getLongitude());
						} else {
							values.putNull("client_latitude");
							values.putNull("client_longitude");
						}
					} else {
						values.putNull("client_address");
						values.putNull("client_app");
						values.putNull("client_city");
						values.putNull("client_province");
						values.putNull("client_country");
						values.putNull("client_postal_code");
						values.putNull("client_latitude");
						values.putNull("client_longitude");
						values.putNull("client_phone");
						values.putNull("client_fax");
						values.putNull("client_email");
					}
				} else if ("nodeRef".equalsIgnoreCase(recordField.getName())) {
					RecordRef clientRef =  (RecordRef) recordField.getValue();
					if (clientRef != null) {
						values.put("node_id", clientRef.getId());
						values.put("node_uid", clientRef.getUID());
						if (StringUtils.isNotEmpty(clientRef.getLabel())) {
							values.put("node", clientRef.getLabel());
						}
					} else {
						values.putNull("node_id");
						values.putNull("node_uid");
						values.putNull("node");
					}
				} else if ("nodeAddress".equalsIgnoreCase(recordField.getName())) {
					if (recordField.getValue() != null) {
						Address clientAddress =  (Address) recordField.getValue();
						values.put("node_address", clientAddress.getAddress());
						values.put("node_app", clientAddress.getApp());
						values.put("node_city", clientAddress.getCity());
						values.put("node_province", clientAddress.getProvince());
						values.put("node_country", clientAddress.getCountry());
						values.put("node_postal_code", clientAddress.getPostalCode());
						values.put("node_phone", clientAddress.getPhone());
						values.put("node_fax", clientAddress.getFax());
						values.put("node_email", clientAddress.getEmail());
						if (clientAddress.getPosition() != null) {
							values.put("node_latitude", clientAddress.getPosition().getLatitude());
							values.put("node_longitude", clientAddress.getPosition().getLongitude());
						} else {
							values.putNull("node_latitude");
							values.putNull("node_longitude");
						}
					} else {
						values.putNull("node_address");
						values.putNull("node_app");
						values.putNull("node_city");
						values.putNull("node_province");
						values.putNull("node_country");
						values.putNull("node_postal_code");
						values.putNull("node_latitude");
						values.putNull("node_longitude");
						values.putNull("node_phone");
						values.putNull("node_fax");
						values.putNull("node_email");
					}
				} else if ("resourceRefs".equalsIgnoreCase(recordField.getName())) {
					// Resource and helper lists are stored by their own methods, so this returns
					// before the single-column update below.
					updateTaskResources(recordRef,(ArrayOfRecordRef) recordField.getValue());
					return;
				} else if ("helpers".equalsIgnoreCase(recordField.getName())) {
					saveTaskHelpers(recordRef.getUID(),(ArrayOfRecordRef) recordField.getValue());
					return;
				}
			}
			// Reference and address fields were already mapped above
			if (recordField.getType() == RecordFieldType.FIELD
					&& (recordField.getName().endsWith("Ref")
					|| "clientAddress".equalsIgnoreCase(recordField.getName())
					|| "nodeAddress".equalsIgnoreCase(recordField.getName()))) {
			} else if (recordField.getValue() == null) {
				// Names ending in "Ref" and the two address fields have already filled values
				// above, so only the remaining fields reach this conversion by value type.
				values.putNull(fieldName);
			} else if (recordField.getValue() instanceof Date) {
				values.put(fieldName,((Date) recordField.getValue()).getTime());
			} else if (recordField.getValue() instanceof String) {
				values.put(fieldName, (String) recordField.getValue());
			} else if (recordField.getValue() instanceof Byte) {
				values.put(fieldName, (Byte) recordField.getValue());
			} else if (recordField.getValue() instanceof Short) {
				values.put(fieldName, (Short) recordField.getValue());
			} else if (recordField.getValue() instanceof Integer) {
				values.put(fieldName, (Integer) recordField.getValue());
			} else if (recordField.getValue() instanceof Long) {
				values.put(fieldName, (Long) recordField.getValue());
			} else if (recordField.getValue() instanceof Float) {
				values.put(fieldName, (Float) recordField.getValue());
			} else if (recordField.getValue() instanceof Double) {
				values.put(fieldName,(Double) recordField.getValue());
			} else if (recordField.getValue() instanceof Boolean) {
				values.put(fieldName,(Boolean) recordField.getValue());
			} else if (recordField.getValue() instanceof byte[]) {
				values.put(fieldName, (byte[]) recordField.getValue());
			}
			// Update first, then insert only for PROPERTY and META rows, adding the task id and
			// name that make up their key. A FIELD update that matches no TASK row inserts
			// nothing.
			int row = db.update(tableName, values, whereClause, whereArgs);
			if (row == 0
					&& recordField.getType() != RecordFieldType.FIELD) {
				values.put("internal_task_id",internalTaskId);
				values.put("name", recordField.getName());
				db.insert(tableName, null, values);
			}
		}
	}

	/**
	 * Only client, node and resource tables are accepted. Every row of the table gets the same
	 * removal time, in epoch milliseconds.
	 */
	public void setAllRemoved(RecordType type) {
		if (type != RecordType.CLIENT && type != RecordType.NODE && type != RecordType.RESOURCE) {
			throw new IllegalArgumentException("Only Client, Node or Resource allowed");
		}
		Date date = new Date();
		ContentValues values = new ContentValues(1);
		values.put("removed",date.getTime());
		db.update(type.toString(), values, null, null);
	}

	/**
	 * Updates a field, property or meta of a task item. A property or meta row
	 * that does not exist yet is inserted.
	 * 
	 * @param recordRef
	 * @param field
	 */
	private void updateTaskItemField(RecordRef recordRef, RecordField field) {
		long internalTaskId = getInternalId(recordRef);
		String tableName;
		String columnName;
		String whereClause;
		String[] whereArgs;
		
		if (GenericValidator.isBlankOrNull(field.getName())) {
			throw new IllegalArgumentException("Field name mandatory !!!");
		}
		
		// A null type is treated like FIELD for the table, but the id and Ref remapping below runs
		// only for an explicit FIELD.
		if (field.getType() == null || field.getType() == RecordFieldType.FIELD) {
			tableName = RecordType.TASK.toString() + "_ITEMS";
		} else if (field.getType() == RecordFieldType.PROPERTY) {
			tableName = RecordType.TASK.toString() + "_ITEMS_PROPERTIES";
		} else if (field.getType() == RecordFieldType.META) {
			tableName = RecordType.TASK.toString() + "_ITEMS_METAS";
		} else {
			throw new IllegalArgumentException("Invalid RecordFieldType" + field.getType().toString());
		}
		
		// Item fields are columns of the item row itself, while properties and metas are
		// name/value rows keyed by item and name.
		if ((RecordType.TASK.toString() + "_ITEMS").equals(tableName)) {
			columnName = field.getName();
			whereClause = "_id=?";
			
			whereArgs = new String[] {String.valueOf(internalTaskId)};	
		} else {
			columnName = "value";
			whereClause = "internal_task_item_id=? AND name=?";
		
			whereArgs = new String[] {String.valueOf(internalTaskId), field.getName()};
		}
		
		ContentValues values = new ContentValues(1);
		
		if (field.getType() == RecordFieldType.FIELD) {
			columnName = field.getName(); // TODO à tweaker !!! 
			
			// The record's "id" is stored in task_item_id, because _id holds the internal id used
			// in the where clause.
			if ("id".equalsIgnoreCase(field.getName())) {
				columnName = "task_item_id";
			} else if ("taskItemTypeRef".equalsIgnoreCase(field.getName())) {
				if (field.getValue() != null) {
					values.put("task_item_type_id", ((RecordRef) field.getValue()).getId());
				} else {
					values.putNull("task_item_type_id");
				}
			} else if ("taxConfigRef".equalsIgnoreCase(field.getName())) {
				if (field.getValue() != null) {
					RecordRef rr = ((RecordRef) field.getValue());
					values.put("tax_config_id", rr.getId());
					values.put("tax_config_label", rr.getLabel());
				} else {
					values.putNull("tax_config_id");
					values.putNull("tax_config_label");
				}
			} 
		}
		
		// Les champs "xxxRef" sont traités plus haut ; les autres valeurs sont copiées selon leur type
		if (field.getType() != RecordFieldType.FIELD || !field.getName().endsWith("Ref")) {
			if (field.getValue() instanceof Date) {
				values.put(columnName, ((Date) field.getValue()).getTime());
			} 
			
			if (field.getValue() instanceof String) {
				values.put(columnName, (String) field.getValue());
			} 
			
			if (field.getValue() instanceof Byte) {
				values.put(columnName, (Byte) field.getValue());
			} 
			
			if (field.getValue() instanceof Short) {
				values.put(columnName, (Short) field.getValue());
			}
			 
			if (field.getValue() instanceof Integer) {
				values.put(columnName, (Integer) field.getValue());
			} 
			
			if (field.getValue() instanceof Long) {
				values.put(columnName, (Long) field.getValue());
			} 
			
			if (field.getValue() instanceof Float) {
				values.put(columnName, (Float) field.getValue());
			} 
			
			if (field.getValue() instanceof Double) {
				values.put(columnName, (Double) field.getValue());
			} 
			
			if (field.getValue() instanceof Boolean) {
				values.put(columnName, (Boolean) field.getValue());
			} 
			
			if (field.getValue() instanceof byte[]) {
				values.put(columnName, (byte[]) field.getValue());
			}
		}
		
		
		int updated = db.update(
				tableName,
				values,
				whereClause,
				whereArgs);
		
		// Only property and meta rows are created when missing; a FIELD update that matches no
		// TASK_ITEMS row writes nothing. At this point values holds only the "value" column, so
		// the row's keys are added before the insert.
		if ((updated == 0) && (field.getType() != RecordFieldType.FIELD)) {
			values.put("internal_task_item_list_id", getInternalTaskItemListIdFromItem(internalTaskId));
			values.put("internal_task_item_id", internalTaskId);
			values.put("name", field.getName());
			
			db.insert(
					tableName,
					null,
					values);
		}

	}
	
	/**
	 * A null or empty ref list passes an empty id list to saveTaskResources.
	 */
	public void updateTaskResources(RecordRef taskRef, ArrayOfRecordRef resourceRefs) {
		// Locking on this instance serializes writes made through the same DAO.
		synchronized (this) {
			long internalTaskId = getInternalId(taskRef);

			List<Long> internalResourceIds = new ArrayList<Long>();

			if (resourceRefs != null && !resourceRefs.getRecordRef().isEmpty()) {
				for (RecordRef rr : resourceRefs.getRecordRef()) {
					long internalId = getInternalId(rr);
					internalResourceIds.add(internalId);
				}
			}

			saveTaskResources(internalTaskId, internalResourceIds);
		}
	}
	
	private void updateHumanResource(RecordRef recordRef, RecordField field) {
		synchronized (this) {				
			// signatureRef is the only supported field, and its value must be a non-null
			// RecordRef.
			if (!"signatureRef".equals(field.getName())) {
				throw new IllegalArgumentException("Unsupported HumanResource Field");
			}
			RecordRef nestedRef = ((RecordRef) field.getValue());
			
			ContentValues values = new ContentValues(1);
			String[] wheres = new String[] {String.valueOf(recordRef.getId())};
			values.put("signature_id", nestedRef.getId());
			
			db.update(RecordType.HUMAN_RESOURCE.toString(), values, "_id=?", wheres);
		}
	}
	
	private void updateHumanResourceSignature(RecordRef recordRef, RecordField field) {
		synchronized (this) {				
			ContentValues values = new ContentValues(1);
			String[] wheres = new String[] {String.valueOf(recordRef.getUID())};
			// The value must be a Long; the signature row is found by its uid.
			values.put("id", ((Long) field.getValue()).longValue());
			
			db.update(RecordType.HUMAN_RESOURCE_SIGNATURE.toString(), values, "uid=?", wheres);
		}
	}
	
	public boolean saveTask(Task task, boolean copyTaskItems) {
		boolean isNew;
		synchronized (this) {
			long internalId = getInternalId(task);

			// This is captured before the insert, so the return value and the child-row deletions
			// refer to the state before this save.
			isNew = internalId <= 0;

			ContentValues values = new ContentValues();
			// task_id and code are written only when set, so an update keeps the stored values
			// when they are absent.
			if (task.getId() != null && task.getId() > 0) {
				values.put("task_id", task.getId());
			}
			
			if (StringUtils.isNotEmpty(task.getCode())) {
				values.put("code", task.getCode());
			}
			
			values.put("external_invoice_number", task.getExternalInvoiceNumber());
			values.put("external_order_number", task.getExternalOrderNumber());
			values.put("summary", task.getSummary());
			values.put("description", task.getDescription());
			values.put("duration", task.getDuration());

			if (task.getRv() != null) {
				values.put("rv", task.getRv().getTime());
			} else {
				values.putNull("rv");
			}

			// The type and priority refs are required here; a null ref throws.
			values.put("task_type_id", task.getTypeRef().getId());
			values.put("task_type_label", task.getTypeRef().getLabel());
			
			values.put("idx", task.getIndex());

			values.put("priority_id", task.getPriorityRef().getId());
			values.put("priority_label", task.getPriorityRef().getLabel());
			
			if (task.getHumanResourceRef() != null) {
				values.put("hr_id", task.getHumanResourceRef().getId());
				values.put("hr_label", task.getHumanResourceRef().getLabel());
			} else {
				// With no human resource, hr_id is stored as 0 rather than null.
				values.put("hr_id", 0);
				values.put("hr_label", (String) null);
			}

			values.put("override_mandatory_signature", task.isOverrideMandatorySignature());

			// An absent primary tag leaves the stored tag unchanged on update.
			if (task.getPrimaryTagRef() != null) {
				values.put("primary_tag_id", task.getPrimaryTagRef().getId());
				values.put("primary_tag_label", task.getPrimaryTagRef().getLabel());
			}

			// Client data is written only when the ref has a label. Without one, all client
			// columns are cleared even if an id is present.
			if (task.getClientRef() != null && task.getClientRef().getLabel() != null) {
				values.put("client", task.getClientRef().getLabel());
				if (task.getClientRef().getId() > 0L) {
					values.put("client_id", task.getClientRef().getId());
				} else {
					values.putNull("client_id");
				}
				if (StringUtils.isNotEmpty(task.getClientRef().getUID())) {			
					values.put("client_uid", task.getClientRef().getUID());
				} else {
					values.putNull("client_uid");
				}
			} else {
				values.putNull("client");
				values.putNull("client_id");
				values.putNull("client_uid");
			}

			if (task.getClientAddress() != null) {
				values.put("client_address", task.getClientAddress().getAddress());
				values.put("client_app", task.getClientAddress().getApp());
				values.put("client_city", task.getClientAddress().getCity());
				values.put("client_province", task.getClientAddress().getProvince());
				values.put("client_country", task.getClientAddress().getCountry());
				values.put("client_postal_code", task.getClientAddress().getPostalCode());
				values.put("client_phone", task.getClientAddress().getPhone());
				values.put("client_fax", task.getClientAddress().getFax());
				values.put("client_email", task.getClientAddress().getEmail());
				if (task.getClientAddress().getPosition() != null) {
					values.put("client_latitude", task.getClientAddress().getPosition().getLatitude());
					values.put("client_longitude", task.getClientAddress().getPosition().getLongitude());
				} else {
					values.putNull("client_latitude");
					values.putNull("client_longitude");
				}
			} else {
				values.putNull("client_address");
				values.putNull("client_app");
				values.putNull("client_city");
				values.putNull("client_province");
				values.putNull("client_country");
				values.putNull("client_postal_code");
				values.putNull("client_latitude");
				values.putNull("client_longitude");
				values.putNull("client_phone");
				values.putNull("client_fax");
				values.putNull("client_email");
			}

			if (task.getNodeRef() != null && task.getNodeRef().getLabel() != null) {
				values.put("node", task.getNodeRef().getLabel());
				// On update, node_id and node_uid keep their old values when the new ref has no
				// positive id or UID.
				if (task.getNodeRef().getId() > 0L) {
					values.put("node_id", task.getNodeRef().getId());
				}
				if (StringUtils.isNotEmpty(task.getNodeRef().getUID())) {
					values.put("node_uid", task.getNodeRef().getUID());
				}
			} else {
				values.putNull("node");
				values.putNull("node_id");
				values.putNull("node_uid");
			}

			if (task.getNodeAddress() != null) {
				values.put("node_address", task.getNodeAddress().getAddress());
				values.put("node_app", task.getNodeAddress().getApp());
				values.put("node_city", task.getNodeAddress().getCity());
				values.put("node_province", task.getNodeAddress().getProvince());
				values.put("node_country", task.getNodeAddress().getCountry());
				values.put("node_postal_code", task.getNodeAddress().getPostalCode());
				if (task.getNodeAddress().getPosition() != null) {
					values.put("node_latitude", task.getNodeAddress().getPosition().getLatitude());
					values.put("node_longitude", task.getNodeAddress().getPosition().getLongitude());
				} else {
					values.putNull("node_latitude");
					values.putNull("node_longitude");
				}
				values.put("node_phone", task.getNodeAddress().getPhone());
				values.put("node_fax", task.getNodeAddress().getFax());
				values.put("node_email", task.getNodeAddress().getEmail());
			} else {
				values.putNull("node_address");
				values.putNull("node_app");
				values.putNull("node_city");
				values.putNull("node_province");
				values.putNull("node_country");
				values.putNull("node_postal_code");
				values.putNull("node_latitude");
				values.putNull("node_longitude");
				values.putNull("node_phone");
				values.putNull("node_fax");
				values.putNull("node_email");
			}

			if (task.getTaxConfigRef() != null) {
				values.put("tax_config_id", task.getTaxConfigRef().getId());
				values.put("tax_config_label", task.getTaxConfigRef().getLabel());
			} else {
				values.putNull("tax_config_label");
				values.putNull("tax_config_id");
			}

			if (task.getProductPriceListRef() != null) {
				values.put("product_price_list_id", task.getProductPriceListRef().getId());
				values.put("product_price_list_label", task.getProductPriceListRef().getLabel());	
			} else {
				values.putNull("product_price_list_id");
				values.putNull("product_price_list_label");
			}

			values.put("signature_text", task.getSignatureText());
			if (task.getSignatureRef() != null) {
				values.put("signature_uid", task.getSignatureRef().getUID());
				values.put("signature_id", task.getSignatureRef().getId());
			} else {
				values.putNull("signature_uid");
				values.putNull("signature_id");
			}
			values.put("signature_other_text", task.getSignatureOtherText());
			if (task.getSignatureOtherRef() != null) {
				values.put("signature_other_uid", task.getSignatureOtherRef().getUID());
			} else {
				values.putNull("signature_other_uid");
			}

			if (task.getSignatureHRRef() != null) {
				values.put("signature_hr_uid", task.getSignatureHRRef().getUID());
			} else {
				values.putNull("signature_hr_uid");
			}

			values.put("uid", task.getUID());

			if (task.getOpened() != null) {
				values.put("opened", task.getOpened().getTime());
			} else {
				values.putNull("opened");
			}
			
			values.put("lang", task.getLang());

			// Updates match on uid, while child rows use the internal id. On insert, the id
			// returned by insert is used for those rows.
			if (internalId > 0) {
				db.update(RecordType.TASK.toString(), values, "uid=?", new String[] {task.getUID()});
			} else {
				internalId = db.insert(RecordType.TASK.toString(), null, values);
			}

			// Properties
			if (!isNew) {
				db.delete(RecordType.TASK.toString() + "_PROPERTIES",
						"internal_task_id=?",
						new String[] {String.valueOf(internalId)});
			}

			for (Property prop : task.getProperties().getProperty()) {
				if (prop == null || GenericValidator.isBlankOrNull(prop.getName()) || prop.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(prop.getValue()))) {
					continue;
				}
				ContentValues nestedValues = new ContentValues(3);
				nestedValues.put("internal_task_id", internalId);
				nestedValues.put("name", prop.getName());
				nestedValues.put("value", prop.getValue().toString());
				
				db.insert(RecordType.TASK.toString() + "_PROPERTIES", null, nestedValues);
			}

			// Metas
			if (!isNew) {
				db.delete(RecordType.TASK.toString() + "_METAS",
						"internal_task_id=?",
						new String[] {String.valueOf(internalId)});
			}

			if (task.getMetas() != null) {
				for (Property meta : task.getMetas().getProperty()) {
					if (meta == null || GenericValidator.isBlankOrNull(meta.getName()) || meta.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(meta.getValue()))) {
						continue;
					}
					ContentValues nestedValues = new ContentValues(3);
					nestedValues.put("internal_task_id", internalId);
					nestedValues.put("name", meta.getName());
					nestedValues.put("value", meta.getValue().toString());
					
					db.insert(RecordType.TASK.toString() + "_METAS", null, nestedValues);
				}
			}

			// Task Item List
			if (copyTaskItems) {
				saveTaskItemList(task, task.getTaskItemList());
			}

			// Attachment Refs
			ContentValues attachmentValues;
			if (task.getAttachmentRefs() != null && !task.getAttachmentRefs().getRecordRef().isEmpty()) {
				for (RecordRef attachmentRef : task.getAttachmentRefs().getRecordRef()) {
					attachmentValues = new ContentValues();
					attachmentValues.put("uid", attachmentRef.getUID());
					attachmentValues.put("id", attachmentRef.getId());

					attachmentValues.put("task_uid", task.getUID());

					attachmentValues.put("name", attachmentRef.getLabel());

					// Attachment refs are upserted by uid. Rows are only added or refreshed here;
					// removal happens below.
					int updated = db.update(ProgressionDbHelper.TASK_ATTACHMENT, attachmentValues, "uid=?", new String[] {attachmentRef.getUID()});
					if (updated == 0) {
						db.insert(ProgressionDbHelper.TASK_ATTACHMENT, null, attachmentValues);
					}
				}
			}

			// Removes local attachments that have a server id but are no longer referenced by the
			// task. Attachments without a positive id are kept, and nothing is removed when the
			// task has no attachment refs. Failures are only logged, so the rest of the save still
			// runs.
			try {
				List<TaskAttachment> attachments = getTaskAttachments(task.getUID());
				if (attachments != null) {
					for (TaskAttachment attachment : attachments) {
						if (task.getAttachmentRefs() == null
								|| attachment.getId() == null
								|| attachment.getId() <= 0) {
							continue;
						}

						// Matching depends on RecordRef equality with the ref rebuilt from the
						// attachment.
						if (!task.getAttachmentRefs().getRecordRef().contains(RecordsUtils.createRecordRef(attachment))) {
							int deleted = db.delete(ProgressionDbHelper.TASK_ATTACHMENT, "id=?", new String[] {String.valueOf(attachment.getId())});

							// supprime aussi le fichier local de la pièce jointe
							if (attachment.getFilename() != null && deleted > 0) {
								File fichier = new File(attachment.getFilename());
								log.info("delete file " + attachment.getFilename());
								fichier.delete();
							}
						}
					}
				}
			} catch (Exception ex) {
				log.error("Problem deleting old attachments", ex);
			}

			// Resources Refs
			if (task.getResourceRefs() != null && !task.getResourceRefs().getRecordRef().isEmpty()) {

				List<Long> internalResourceIds = new ArrayList<Long>();
				for (RecordRef resourceRef : task.getResourceRefs().getRecordRef()) {
					internalResourceIds.add(getInternalId(resourceRef));
				}

				saveTaskResources(internalId, internalResourceIds);
			}

			// Any stored resource that is not in the incoming list is unlinked. When the task has
			// no resource refs at all, every existing link is removed.
			Map<Long,RecordRef> existingResourceRefs = getTaskResourcesRefs(internalId);
			for (RecordRef resourceRef : existingResourceRefs.values()) {
				if (task.getResourceRefs() != null && task.getResourceRefs().getRecordRef().contains(resourceRef)) {
					continue;
				}

				long internalResourceId = getInternalId(resourceRef);

				db.delete("TASK_RESOURCES",
						"internal_resource_id = ? and internal_task_id = ?",
						new String[] {String.valueOf(internalResourceId), String.valueOf(internalId)});
			}

			// Time Entries
			if (!isNew) {
				db.delete(RecordType.TIME_ENTRY.toString(),
						"task_uid=?",
						new String[] {task.getUID()});
			}

			if (task.getTimeEntries() != null) {
				for (Record record : task.getTimeEntries().getRecord()) {
					TimeEntry timeEntry = (TimeEntry) record;
					saveTimeEntry(timeEntry);
				}
			}
			
			// Payments
			if (task.getTaskItemList() != null && task.getTaskItemList().getPayments() != null) {
				if (!isNew) {
					db.delete(RecordType.PAYMENT.toString(),
							"task_uid=?",
							new String[] {task.getUID()});
				}
				for (Record record : task.getTaskItemList().getPayments().getRecord()) {
					Payment payment = (Payment) record;
					savePayment(payment, task.getUID());
				}
			}
			
			saveTaskHelpers(task.getUID(), task.getHelpersRefs());

		}
		return isNew;
	}
	
	/**
	 * Upserts by uid: update first, insert when no row matched. The parent ref and the created
	 * date are required.
	 */
	public void saveTaskComment(TaskComment comment) {		
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("uid", comment.getUID());
			values.put("id", comment.getId());
			values.put("task_uid", comment.getParentRecordRef().getUID());
			values.put("comment", comment.getComment());
			values.put("high_priority", comment.isHighPriority());
			if (comment.getReadTime() == null) {
				values.putNull("read_time");	
			} else {
				values.put("read_time", comment.getReadTime().getTime());
			}
			values.put("created", comment.getCreated().getTime());
			
			int updated = db.update(
					ProgressionDbHelper.TASK_COMMENT,
					values,
					"uid=?",
					new String[] {comment.getUID()});
			
			if (updated == 0) {
				db.insert(
						ProgressionDbHelper.TASK_COMMENT,
						null,
						values);
			}
		}
	}
	
	/**
	 * A null amount leaves its column unchanged. Amounts are stored as double, so a decimal such
	 * as 0.1 is kept as the nearest binary value.
	 */
	public void updateTaskItemListPaymentsTotals(Task task, BigDecimal amountDue, BigDecimal totalPayments) {
		synchronized (this) {
			long internalTaskId = getInternalId(task);
			
			ContentValues updValues = new ContentValues(2);
			if (amountDue != null) {
				updValues.put("amount_due", amountDue.doubleValue());
			}
			if (totalPayments != null) {
				updValues.put("total_payments", totalPayments.doubleValue());
			}
			
			db.update(
					RecordType.TASK.toString() + "_ITEM_LIST",
					updValues,
					"internal_task_id = ?",
					new String[] {String.valueOf(internalTaskId)});
		}
	}

	/**
	 * save TaskItemList in database
	 * 
	 * @param task
	 * @param taskItemList
	 */
	public void saveTaskItemList(final Task task, final TaskItemList taskItemList) {
		synchronized (this) {		
			long internalTaskId = getInternalId(task);
			// The old list id is read before the list row is deleted, because the delete removes
			// the row it is read from. That old id is used to clear the tax amount and item rows
			// below, while new child rows get the fresh row id returned by the insert on the list
			// table.
			if (taskItemList != null) {
				//record internal task item list id
				long internalTaskItemListId = getInternalTaskItemListId("internal_task_id=?", 
										new String[] {String.valueOf(internalTaskId)});

				// delete task item list if exist
				db.delete(RecordType.TASK.toString() + "_ITEM_LIST", "internal_task_id=?", new String[] {String.valueOf(internalTaskId)});
			
				// insert the new task item list
				ContentValues contentValues = new ContentValues();
				contentValues.put("task_item_list_id", taskItemList.getId());
				contentValues.put("internal_task_id", Long.valueOf(internalTaskId));
				contentValues.put("sub_total", Double.valueOf(taskItemList.getSubTotal() != null ? taskItemList.getSubTotal().doubleValue() : 0d));
				contentValues.put("total", Double.valueOf(taskItemList.getTotal() != null ? taskItemList.getTotal().doubleValue() : 0d));
				// This must stay after the "total" put, since it reads that value back as the
				// fallback. For example, a total of 120.5 with no amount due stores 120.5 as
				// amount_due, and when both are null amount_due is 0.
				contentValues.put("amount_due", Double.valueOf(taskItemList.getAmountDue() != null ? taskItemList.getAmountDue().doubleValue() : ((Double)contentValues.get("total")).doubleValue()));
				contentValues.put("total_payments", Double.valueOf(taskItemList.getTotalPayments() != null ? taskItemList.getTotalPayments().doubleValue() : 0d));
				
				long taskItemListId = db.insert(RecordType.TASK.toString() + "_ITEM_LIST", null, contentValues);

				// insert the new tax amount list
				// remove all TAX AMOUNT which correspond to this TASK ITEM LIST ID
				db.delete(RecordType.TASK.toString() + "_ITEM_LIST_TAX_AMOUNT", "internal_task_item_list_id=?", new String[] {String.valueOf(internalTaskItemListId)});
				
				if (taskItemList.getTaxAmounts() != null) {
					for (TaxAmount taxAmount : (List<TaxAmount>) (List) taskItemList.getTaxAmounts().getRecord()) {
						if (taxAmount.getTaxRef() != null) {
							ContentValues taxAmountValues = new ContentValues();
							taxAmountValues.put("internal_task_item_list_id", Long.valueOf(taskItemListId));
							taxAmountValues.put("tax_id", Long.valueOf(taxAmount.getTaxRef().getId()));
							// Entries without a tax reference are skipped. The amount of a kept
							// entry must be non-null because it is unboxed.
							taxAmountValues.put("amount", Double.valueOf(taxAmount.getAmount().doubleValue()));
							db.insert(RecordType.TASK.toString() + "_ITEM_LIST_TAX_AMOUNT", null, taxAmountValues);
						}
					}
				}
				// insert new task items
				if (taskItemList.getTaskItems() != null) {
					// Delete ITEM and related PROPERTIES and META
					db.delete(RecordType.TASK.toString() + "_ITEMS", "internal_task_item_list_id=?", new String[] {String.valueOf(internalTaskItemListId)});
					// Old item rows are only cleared when the list carries items. A null item
					// collection leaves the existing items as they are.
					db.delete(RecordType.TASK.toString() + "_ITEMS_PROPERTIES", "internal_task_item_list_id=?", new String[] {String.valueOf(internalTaskItemListId)});
					db.delete(RecordType.TASK.toString() + "_ITEMS_METAS", "internal_task_item_list_id=?", new String[] {String.valueOf(internalTaskItemListId)});
					for (TaskItem taskItem : (List<TaskItem>) (List) taskItemList.getTaskItems().getRecord()) {
						// saveTaskItem locks on this again. Java monitors are reentrant, so the
						// nested call does not block.
						saveTaskItem(taskItem,taskItemListId);
					}
				}
			}
		}
	}

	/**
	 * save TaskItem in database
	 * 
	 * @param taskItem
	 * @param taskItemListId
	 */
	public void saveTaskItem(final TaskItem taskItem, long taskItemListId) {
		synchronized (this) {
			long internalTaskItemId = getInternalId(taskItem);
			// Zero means the caller has no list id. It is looked up from the item's internal id
			// before the old item rows are deleted.
			if (taskItemListId==0) {
				taskItemListId = getInternalTaskItemListIdFromItem(internalTaskItemId);
			}
			// delete old item
			db.delete(RecordType.TASK.toString() + "_ITEMS", "_id=?", new String[] {String.valueOf(internalTaskItemId)});
			db.delete(RecordType.TASK.toString() + "_ITEMS_PROPERTIES", "internal_task_item_id=?", new String[] {String.valueOf(internalTaskItemId)});
			db.delete(RecordType.TASK.toString() + "_ITEMS_METAS", "internal_task_item_id=?", new String[] {String.valueOf(internalTaskItemId)});           
			
			/*
			 * insert the new task item
			 */
			ContentValues contentValues = new ContentValues();
			// Internal task item list ID
			contentValues.put("internal_task_item_list_id", Long.valueOf(taskItemListId));
			// Task item ID
			contentValues.put("task_item_id", Long.valueOf(taskItem.getId() != null ? taskItem.getId().longValue() : 0L));
			contentValues.put("uid", taskItem.getUID());
			if (taskItem.getTaskItemTypeRef() != null) {
				contentValues.put("task_item_type_id", Long.valueOf(taskItem.getTaskItemTypeRef().getId()));
			}
			if (taskItem.getProductRef() != null) {
				contentValues.put("product_id", Long.valueOf(taskItem.getProductRef().getId()));
			}
			contentValues.put("label", taskItem.getLabel());
			contentValues.put("description", taskItem.getDescription());
			if (taskItem.getPrice() != null) {
				contentValues.put("price", Double.valueOf(taskItem.getPrice().doubleValue()));
			}
			contentValues.put("rebate", Float.valueOf(taskItem.getRebate()));
			contentValues.put("quantity", Float.valueOf(taskItem.getQuantity()));
			contentValues.put("quantity_confirmed", Float.valueOf(taskItem.getQuantityConfirmed()));
			
			if (taskItem.getCreatorRef() != null) {
				contentValues.put("creator_user_id", Long.valueOf(taskItem.getCreatorRef().getId()));
				contentValues.put("creator_user", taskItem.getCreatorRef().getLabel());
			}
			if (taskItem.getTaxConfigRef() != null) {
				contentValues.put("tax_config_id", Long.valueOf(taskItem.getTaxConfigRef().getId()));
				contentValues.put("tax_config_label", taskItem.getTaxConfigRef().getLabel());
			}
			else {
				// NULL is written explicitly so a missing reference always clears the column
				// instead of relying on the column default.
				contentValues.putNull("tax_config_id");
				contentValues.putNull("tax_config_label");
			}
			// The total is unboxed without a check, so every item must carry a total.
			contentValues.put("total", Double.valueOf(taskItem.getTotal().doubleValue()));
			
			if (taskItem.getCreated() != null) {
				contentValues.put("created", Long.valueOf(taskItem.getCreated().getTime()));
			}
			else {
				contentValues.putNull("created");
			}
			if (taskItem.getUpdated() != null) {
				contentValues.put("updated", Long.valueOf(taskItem.getUpdated().getTime()));
			}
			else {
				contentValues.putNull("updated");
			}
			
			contentValues.put("taxable", Boolean.valueOf(taskItem.isTaxable()));
			

			// Properties and metas are attached to this new row id, not to the internal id used by
			// the deletes above.
			long taskItemId = db.insert(RecordType.TASK.toString() + "_ITEMS", null, contentValues);
			/*
			 * Insert properties
			 */
			if (taskItem.getProperties() != null) {
				for (Property property : taskItem.getProperties().getProperty()) {
					ContentValues propertiesValues = new ContentValues();
					propertiesValues.put("internal_task_item_list_id", Long.valueOf(taskItemListId));
					propertiesValues.put("internal_task_item_id", Long.valueOf(taskItemId));
					propertiesValues.put("name", property.getName());
					//Gestion pour les valeurs dans les property a null
					if (property.getValue() == null){
						// This mutates the caller's Property, so a null value comes back as an
						// empty string after saving.
						property.setValue("");
					}
					propertiesValues.put("value", property.getValue().toString());
					db.insert(RecordType.TASK.toString() + "_ITEMS_PROPERTIES", null, propertiesValues);
				}
			}
			
			/*
			 * Insert meta
			 */
			if (taskItem.getMetas() != null) {
				for (Property property : taskItem.getMetas().getProperty()) {
					ContentValues metaValues = new ContentValues();
					metaValues.put("internal_task_item_list_id", Long.valueOf(taskItemListId));
					metaValues.put("internal_task_item_id", Long.valueOf(taskItemId));
					metaValues.put("name", property.getName());
					// There is no null guard here, unlike properties, so every meta value must be
					// non-null.
					metaValues.put("value", property.getValue().toString());
					db.insert(RecordType.TASK.toString() + "_ITEMS_METAS", null, metaValues);
				}
			}
			
			/*
			 * Insert related item using uid relation
			 */

			db.delete(RecordType.TASK.toString() + "_ITEMS_RELATED", "parent_item_uid=?", new String[] { taskItem.getUID() });
			if (taskItem.getRelatedItems() != null) {
				for (RecordRef recordRef : taskItem.getRelatedItems().getRecordRef()) {
				
					ContentValues relatedValues = new ContentValues();
					relatedValues.put("uid", recordRef.getUID());
					relatedValues.put("parent_item_uid", taskItem.getUID());
					relatedValues.put("internal_task_item_list_id", Long.valueOf(taskItemListId));
					 
					db.insert(RecordType.TASK.toString() + "_ITEMS_RELATED", null, relatedValues);
				}
			}
		}
	}

	private void saveTaskSignature(final TaskSignature taskSignature) {
		synchronized (this) {
			/*
			 * delete old signature - On supprime par l'id ou par l'uid
			 */
			if (taskSignature.getId() != null && taskSignature.getId() > 0){
				db.delete(ProgressionDbHelper.TASK_SIGNATURE, "id=?", new String[] { String.valueOf(taskSignature.getId()) });
			}
			else{
				if (taskSignature.getUID() != null) {
					db.delete(ProgressionDbHelper.TASK_SIGNATURE, "uid=?", new String[] { taskSignature.getUID() });
				}
			}
			
			// If serialising fails, the exception is logged and dropped. The old row was already
			// deleted above, so the signature is then absent from the table.
			try {

				//serialise file
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				// The data is stored in Java serialised form rather than as raw bytes, so readers
				// must deserialise it with ObjectInputStream.
				oos.writeObject(taskSignature.getData());
				oos.close();

				/*
				 * insert the new sig
				 */
				ContentValues contentValues = new ContentValues();
				contentValues.put("uid", taskSignature.getUID());
				if (taskSignature.getId() != null && taskSignature.getId() > 0)
					contentValues.put("id", taskSignature.getId());
				contentValues.put("signature", bos.toByteArray());
				bos.close();
				
				db.insert(ProgressionDbHelper.TASK_SIGNATURE, null, contentValues);
			} catch (Exception e) {
				log.error("An error occured saving TaskSignature", e);
			}
		}
	}

	private void saveHumanResourceSignature(final HumanResourceSignature humanResourceSignature) {
		synchronized (this) {
			try {
				// delete the previous signature file
				HumanResourceSignature old = getHumanResourceSignature();
				// The previous signature file is removed before the new one is written. If the
				// save later fails, the old file is still gone.
				if (old !=null && StringUtils.isNotEmpty(old.getFilename())){
					File file = new File(old.getFilename());
					if (file.exists()){
						file.delete();
					}
				}
				ContentValues contentValues = new ContentValues();
				if (humanResourceSignature.getUID() != null) {
					contentValues.put("uid", humanResourceSignature.getUID());
				}
				if (humanResourceSignature.getId() != null && humanResourceSignature.getId() > 0) {
					contentValues.put("id", humanResourceSignature.getId());
				}
				// The static profile must be set before this runs. Its human resource points to
				// the new signature even if the database write below fails.
				if (profile.getHumanResource() != null) {
					profile.getHumanResource().setSignatureRef(RecordsUtils.createRecordRef(humanResourceSignature));
				}

				if (humanResourceSignature.getData() != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bos);
					oos.writeObject(humanResourceSignature.getData());
					oos.close();
					
					contentValues.put("signature", bos.toByteArray());
					bos.close();
					
					String fileName="";
					// Any other content type is written as is, and its extension comes from the
					// subtype: "image/png" gives "my_signature.png". A null type or the v2 type is
					// decoded and rendered to PNG.
					if (humanResourceSignature.getContentType() != null && !"image/x-progression-signature-v2".equalsIgnoreCase(humanResourceSignature.getContentType())) {
						// raw image data, written as is
						fileName = "my_signature"+ humanResourceSignature.getContentType().replace("image/", ".");
						File file = new File(this.getFilePathTemp(), fileName);
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(humanResourceSignature.getData());
						fos.close();
					}
					else {
						// encoded signature, rendered to a png file
						fileName="my_signature.png";
						Bitmap bitmap = ProgressionSignatureDecoder.signatureToBitmap(humanResourceSignature.getData());
						File file = new File(this.getFilePathTemp(), "my_signature.png");
						FileOutputStream fos = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					}
					// add fileName to signature doc
					humanResourceSignature.setFilename(String.format("%s/"+fileName, this.getFilePathTemp()));
					contentValues.put("filename", humanResourceSignature.getFilename());
					
				}

				// The row is updated by uid when one exists, then by id when one exists, and
				// otherwise inserted. When there is no data, the signature and filename columns
				// are left as they were.
				if (humanResourceSignature.getUID() != null && getHumanResourceSignature(humanResourceSignature.getUID()) != null) {
					db.update(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, contentValues, "uid=?", new String[] { humanResourceSignature.getUID() });
				} 
				else {
					if (humanResourceSignature.getId() != null && humanResourceSignature.getId() > 0 && getHumanResourceSignature(humanResourceSignature.getId().longValue()) != null) {
						db.update(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, contentValues, "id=?", new String[] { String.valueOf(humanResourceSignature.getId()) });
					} else {
						db.insert(ProgressionDbHelper.HUMAN_RESOURCE_SIGNATURE, null, contentValues);
					}
				}
			} catch (Exception e) {
				log.error("An error occured saving HRSignature", e);
			}
		}
	}

	private void saveHumanResourceAttachment(final HumanResourceAttachment humanResourceAttachment) {
		synchronized (this) {
			try {
				// delete old attachment
				db.delete(RecordType.HUMAN_RESOURCE_ATTACHMENT.toString(), "id=?", new String[] { String.valueOf(humanResourceAttachment.getId()) });
				ContentValues contentValues = new ContentValues();
				if (humanResourceAttachment.getId() != null && humanResourceAttachment.getId() > 0) {
					contentValues.put("id", humanResourceAttachment.getId());
					//getting name with file extension
					String filename = "hr_"+humanResourceAttachment.getId();
					if (humanResourceAttachment.getContentType() !=null ){
						filename = filename+humanResourceAttachment.getContentType().replace("image/", ".");
					}
					//define filePath
					String filePath = this.getFilePathTemp()+ "/" + filename;
					//remove file if exist
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}
					// The existing file is removed even when there is no new data. In that case no
					// fileName column is stored.
					if (humanResourceAttachment.getData() != null) {
						// write new file on temp dir
						File newFile = new File(this.getFilePathTemp(), filename);
						FileOutputStream fos = new FileOutputStream(newFile);
						fos.write(humanResourceAttachment.getData());
						fos.close();
						
						// set filename
						humanResourceAttachment.setFilename(filePath);
						//store file name in database
						contentValues.put("fileName", filePath);
					}
				}
				if (humanResourceAttachment.getUID() != null) {
					contentValues.put("uid", humanResourceAttachment.getUID());
				}
				if (humanResourceAttachment.getName() != null) {
					contentValues.put("name", humanResourceAttachment.getName());
				}
				if (humanResourceAttachment.getContentType() != null) {
					contentValues.put("content_type", humanResourceAttachment.getContentType());
				}
				// The size is stored even when no file is written.
				contentValues.put("size", Long.valueOf(humanResourceAttachment.getSize()));
				db.insert(RecordType.HUMAN_RESOURCE_ATTACHMENT.toString(), null, contentValues);
			} catch (Exception e) {
				log.error("An error occured saving HRAttachment", e);
			}
		}
	}

	public void updateTaskItemListId(RecordRef taskRef, long taskItemListId) {
		synchronized (this) {
			long internalTaskId = getInternalId(taskRef);
			ContentValues contentValues = new ContentValues(1);
			contentValues.put("task_item_list_id", Long.valueOf(taskItemListId));
			db.update(RecordType.TASK_ITEM_LIST.toString(), contentValues, "internal_task_id = ?", new String[] { String.valueOf(internalTaskId)});
		}
	}

	private void saveTaskHelpers(String taskUID, ArrayOfRecordRef helpers) {
		synchronized (this) {
			if (helpers != null) {
				// A null helper list leaves the stored helpers untouched. Otherwise they are
				// replaced as a whole.
				db.delete(ProgressionDbHelper.TASK_HELPERS, "task_uid=?", new String[] { taskUID });
				if (helpers != null) {
					for (RecordRef helper : helpers.getRecordRef()) {
						ContentValues cv = new ContentValues(3);
						cv.put("task_uid", taskUID);
						cv.put("hr_id", Long.valueOf(helper.getId()));
						cv.put("hr_label", helper.getLabel());
						db.insert(ProgressionDbHelper.TASK_HELPERS, null, cv);
					}
				}
			}
		}
	}

	private void saveProduct(final SyncMode mode, final Product product) {
		synchronized (this) {
			// Only QUICK mode clears the product and its child rows first. Other modes rely on the
			// update-then-insert below for the product row.
			if (mode == SyncMode.QUICK) {
				db.delete(ProgressionDbHelper.PRODUCT, "_id = ?", new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_PROPERTIES, "product_id = ?", new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_RELATED, "parent_product_id = ?", new String[] { String.valueOf(product.getId()) });
				db.delete(ProgressionDbHelper.PRODUCT_FTS, "docid = ?", new String[] { String.valueOf(product.getId()) });
			}
			ContentValues p_cv = new ContentValues();
			p_cv.put("_id", product.getId());
			if (product.getTypeRef() != null) {
				p_cv.put("product_type_id", Long.valueOf(product.getTypeRef().getId()));
			}
			else {
				p_cv.putNull("product_type_id");
			}
			if (product.getTaskItemTypeRef() != null) {
				p_cv.put("task_item_type_id", Long.valueOf(product.getTaskItemTypeRef().getId()));
			}
			p_cv.put("label", product.getLabel());
			p_cv.put("code", product.getCode());
			p_cv.put("description", product.getDescription());
			// Price is unboxed, so every product must carry one.
			p_cv.put("price", Double.valueOf(product.getPrice().doubleValue()));
			p_cv.put("taxable", Boolean.valueOf(product.isTaxable()));
			// This is an accent-stripped, space-separated text of label, code and description for
			// searches that do not use the FTS table.
			String legacySearch = Utils.replaceAccents(product.getLabel()) +
								 " " + 
								 Utils.replaceAccents(product.getCode()) +
								 " " +
								 Utils.replaceAccents(product.getDescription());
			p_cv.put("legacy_search", legacySearch);
			if (product.getRemoved() != null) {
				p_cv.put("removed", Long.valueOf(product.getRemoved().getTime()));
			}
			else {
				p_cv.putNull("removed");			
			}
			
			if (product.getProductCategoryRef() != null) {
				p_cv.put("product_category_id", Long.valueOf(product.getProductCategoryRef().getId()));
			}
			else {
				p_cv.putNull("product_category_id");				
			}
			
			if (product.getTaxConfigRef() != null) {
				p_cv.put("tax_config_id", Long.valueOf(product.getTaxConfigRef().getId()));
				p_cv.put("tax_config_label", product.getTaxConfigRef().getLabel());
			}
			else {
				p_cv.putNull("tax_config_id");
				p_cv.putNull("tax_config_label");				
			}
			
			if (product.getProductImageRef() != null) {
				p_cv.put("image_id", Long.valueOf(product.getProductImageRef().getId()));
			}
			else {
				p_cv.putNull("image_id");				
			}
			
			// try to update the product
			int rows = db.update(ProgressionDbHelper.PRODUCT, p_cv, "_id=?", new String[] { String.valueOf(product.getId()) });
			// Zero updated rows means the product is new, so the same values are inserted.
			if (rows == 0) {
				// no rows update, insert product
				db.insert(ProgressionDbHelper.PRODUCT, null, p_cv);
			}
			/*
			 * save FTS entry.
			 */
			ContentValues p_fts_cv = new ContentValues(4);
			p_fts_cv.put("docid", product.getId());
			p_fts_cv.put("label", Utils.replaceAccents(product.getLabel()));
			p_fts_cv.put("code", Utils.replaceAccents(product.getCode()));
			p_fts_cv.put("description", Utils.replaceAccents(product.getDescription()));
			db.insert(ProgressionDbHelper.PRODUCT_FTS, null, p_fts_cv);	
			
			if (product.getProperties() != null) {
				for (Property property : product.getProperties().getProperty()) {
					ContentValues p_p_cv = new ContentValues(3);
					p_p_cv.put("product_id", product.getId());
					p_p_cv.put("name", property.getName());
					p_p_cv.put("value", String.valueOf(property.getValue()));
					db.insert(ProgressionDbHelper.PRODUCT_PROPERTIES, null, p_p_cv);
				}
			}
			
			if (product.getRelatedProducts() != null) {
				for (RelatedProduct relatedProduct : (List<RelatedProduct>) (List) product.getRelatedProducts().getRecord()) {
					ContentValues p_rp_cv = new ContentValues();
					p_rp_cv.put("product_id", Long.valueOf(relatedProduct.getRelatedProductRef().getId()));
					p_rp_cv.put("parent_product_id", product.getId());
					p_rp_cv.put("quantity", Float.valueOf(relatedProduct.getQuantity()));
					Cursor queryRecord = db.query(ProgressionDbHelper.PRODUCT_RELATED, 
												  null, 
												  "parent_product_id = ? AND product_id = ?", 
												  new String[]{String.valueOf(product.getId()), String.valueOf(relatedProduct.getRelatedProductRef().getId())},
												  null,
												  null,
												  null);
					// Checking first keeps a single row per parent and related product pair. A
					// repeated pair only updates its quantity.
					boolean exists = queryRecord.getCount() > 0 ? true : false;
					queryRecord.close();
					if (!exists) {
						db.insert(ProgressionDbHelper.PRODUCT_RELATED, null, p_rp_cv);
					}
					else {
						// update quantity
						db.update(ProgressionDbHelper.PRODUCT_RELATED, p_rp_cv, "parent_product_id = ? AND product_id = ?", 
								new String[]{String.valueOf(product.getId()), String.valueOf(relatedProduct.getRelatedProductRef().getId())});
					}
				}
			}
			
			if(product.getProductPrices() != null){
				// The time is taken once, before any price is saved. Each saved price gets an
				// updated time at or after it, so the delete below removes only the prices of this
				// product that were not in this batch. For example, with now=1000, a price last
				// stamped at 900 is removed. An empty price list removes every price of the
				// product, and a null list leaves them all in place.
				long now = System.currentTimeMillis();
				for (Record priceRecord : product.getProductPrices().getRecord()) {
					saveProductPrice((ProductPrice) priceRecord);
				}
				//suppression de tous les prix dont le updated est < now
				int deleted = db.delete(ProgressionDbHelper.PRICE, "product_id = ? and updated < ?", new String[] { String.valueOf((product.getId())), String.valueOf(now)});
				if(deleted>0){
					log.warn(deleted+" orphaned product price(s) deleted");
				}
			}
		}
	}
	
	/**
	 * This method does not lock on its own. It is only called from saveProduct, which holds the
	 * lock.
	 */
	private void saveProductPrice(ProductPrice productPrice){
		ContentValues priceValues = new ContentValues();
		priceValues.put("price", Double.valueOf(productPrice.getPrice() != null ? productPrice.getPrice().doubleValue() : 0d));
		// This timestamp is what lets saveProduct tell prices from this batch apart from older
		// ones.
		priceValues.put("updated", Long.valueOf(System.currentTimeMillis()));
		
		int rows = db.update(ProgressionDbHelper.PRICE, priceValues, "product_id = ? AND product_price_list_id = ?", 
							 new String[]{ String.valueOf(productPrice.getProductRef().getId()), String.valueOf(productPrice.getProductPriceListRef().getId())});
		// The two key columns are only needed on insert, because the update matches on them. A
		// null price is stored as 0.
		if (rows == 0) {
			priceValues.put("product_price_list_id", Long.valueOf(productPrice.getProductPriceListRef().getId()));
			priceValues.put("product_id", Long.valueOf(productPrice.getProductRef().getId()));
			db.insert(ProgressionDbHelper.PRICE, null, priceValues);			
		}
	}

    /**
     * Save or replace a ProductPriceList into local DB.
     * @param productPriceList
     */
    private void saveProductPriceList(ProductPriceList productPriceList) {
        // Delete and insert run under the same lock, so other synchronized methods of this
        // instance never observe the gap between them.
        synchronized (this) {
            // If the id is already in the local DB, we delete it
            if (get(RecordType.PRODUCT_PRICE_LIST, productPriceList.getId()) != null) {
                db.delete(ProgressionDbHelper.PRODUCT_PRICE_LIST, "_id = ?", new String[] {String.valueOf(productPriceList .getId())});
            }

            // We add (or re-add) the ProductPriceList from the remote Web Service to the DB
            ContentValues cv = new ContentValues();
            cv.put("_id", productPriceList.getId());
            cv.put("label", productPriceList.getLabel());
            // The removed date is stored as epoch milliseconds, or NULL when the list is not
            // removed.
            cv.put("exclusive", productPriceList.isExclusive());
            if (productPriceList.getRemoved() != null) {
                cv.put("removed", productPriceList.getRemoved().getTime());
            } else {
                cv.putNull("removed");
            }

            db.insert(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, cv);
        }
    }

    /**
     * Save or update a ProductImage into local DB. If the image data is set and no
     * filename is known yet, the data is written to a file first.
     * @param productImage
     */
    public void saveProductImage(ProductImage productImage) {
        synchronized (this) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("_id", productImage.getId());
                cv.put("name", productImage.getName());

                // Image data present without a file on disk must be saved in a file.
                if (productImage.getData() != null && productImage.getFilename() == null) {
                    File directory = new File(ctx.getExternalFilesDir(null).getAbsolutePath() + "/" + "productImages" + "/");
                    // External storage location
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // Slashes in the name are replaced so the name cannot create subdirectories.
                    // For example, id 12 and name "a/b.png" give "12-a_b.png", and a null id gives
                    // "0-a_b.png".
                    String filename =
                            String.format("%d-%s", productImage.getId() != null ? productImage.getId() : 0, productImage.getName()
                                    .replaceAll("/", "_"));
                    // The full path is recorded on the image, and it is this path that is stored
                    // in the filename column.
                    productImage.setFilename(String.format("%s/%s", directory.getAbsolutePath(), filename));

                    // Save the file
                    File f = new File(directory, filename);
                    FileOutputStream fileOutStream = new FileOutputStream(f);
                    fileOutStream.write(productImage.getData());
                    fileOutStream.close();

                    // Erase the data, now that is is saved as a file.
                    productImage.setData(null);
                }

                if (productImage.getFilename() != null)
                    cv.put("filename", productImage.getFilename());
                else
                    cv.putNull("filename");

                cv.put("size", productImage.getSize());
                cv.put("content_type", productImage.getContentType());

                // Chooses insert or update by whether a row with this id already exists.
                if (getProductImage(productImage.getId()) == null) {
                    db.insert(ProgressionDbHelper.PRODUCT_IMAGE, null, cv);
                } else {
                    db.update(ProgressionDbHelper.PRODUCT_IMAGE, cv, "_id=?", new String[] {String.valueOf(productImage.getId())});
                }
            } catch (Exception e) {
                log.error("An error occured saving ProductImage", e);
            }
        }//synchronized
    }


    /**
     * Retrieve a single WorkflowStep of the given workflow from the local DB by its logicId.
     * @return
     */
    private WorkflowStep getWorkflowStepByLogicId(long workflowId, int logicId) {
        synchronized (this) {
            // workflowId and logicId together select the step. transformCursorToWorkflowStep reads
            // from this cursor, which is closed afterwards.
            Cursor c = db.query(ProgressionDbHelper.WORKFLOW_STEP,
                    null,
                    "workflow_id = ? AND logic_id = ?",
                    new String[] {String.valueOf(workflowId), String.valueOf(logicId)},
                    null, null, null);

            WorkflowStep workflowStep = transformCursorToWorkflowStep(c);
            c.close();
            return workflowStep;
        }
    }

    /**
     * Retrieve a single WorkflowStep from local DB by its logicId for the Task given in parameter.
     * @return
     */
    public WorkflowStep getWorkflowStepByLogicId(Task task, int logicId) {
        synchronized (this) {
            Workflow workflow = getWorkflow(getTaskType(task.getTypeRef().getId()).getWorkflowRef().getId());

            // Returns the first step of the task type's workflow whose logicId matches, or null
            // when none does.
            for (Record record : workflow.getSteps().getRecord()) {
                WorkflowStep ws = (WorkflowStep) record;
                if (ws.getLogicId() == logicId) {
                    return ws;
                }
            }
        }

        return null;
    }

    /**
     * Retrieve a workflow and its steps by its id
     *
     * @return the workflow, or <code>null</code> if none was found
     */
    public Workflow getWorkflow(long workflowId) {
        synchronized (this) {
            Workflow workflow = null;
            Cursor c = db.query(ProgressionDbHelper.WORKFLOW,
                    null,
                    "_id=?",
                    new String[] {String.valueOf(workflowId)},
                    null, null, null);
            if (c.moveToNext()) {
                workflow = new Workflow();

                workflow.setId(workflowId);
                workflow.setLabel(c.getString(c.getColumnIndex("label")));
                // Only the id and type of the start transition are filled. The transition itself
                // is not loaded.
                workflow.setStartTransitionRef(new RecordRef());
                workflow.getStartTransitionRef().setType(RecordType.WORKFLOW_TRANSITION);
                workflow.getStartTransitionRef().setId(c.getLong(c.getColumnIndex("start_transition_id")));

                // The steps are attached only when the workflow row exists. Otherwise null is
                // returned and no step query runs.
                workflow.setSteps(new ArrayOfRecord());
                workflow.getSteps().getRecord().addAll(
                        getWorkflowStepQuery("workflow_id=?", new String[] {String.valueOf(workflowId)}));
            }
            c.close();
            return workflow;
        }
    }

    /**
     * Returns the profile from the local DB without the offline template and print configs
     *
     * @return
     */
    public Profile getProfileForPrintPreview() {
        // Uses a freshly built profile rather than the cached one, so removing the template and
        // print entries does not strip them from the cached profile.
        Profile profile = getProfileFromDB(false);
        if (profile != null && profile.getCie() != null && profile.getCie().getConfig() != null) {
            // List.remove matches with equals. An entry is dropped only if CieConfig equality
            // holds for an instance built from the key name alone.
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline.toString()));
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline_css.toString()));
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_template_offline_preprocessor.toString()));
            profile.getCie().getConfig().getCieConfig().remove(new CieConfig(CieConfigKey._KEY.tx_mobile_print_offline.toString()));
        }
        return profile;
    }

    /**
     * Retrieve current Human Resource for the current Profile
     *
     * @return
     */
    public HumanResource getCurrentHumanResource() {
        Profile p = getProfile(false);
        if (p != null) {
            return p.getHumanResource();
        }
        return null;
    }

    /**
     * Retrieve current Human Resource id for the current Profile
     *
     * @return
     */
    public long getCurrentHumanResourceId() {
        // Returns 0 when there is no profile or it has no human resource.
        Profile p = getProfile(false);
        if (p != null) {
            HumanResource hr = p.getHumanResource();
            return hr != null ? hr.getId() : 0;
        }
        return 0;
    }

    /**
     * A task is owned when its human resource id equals the current one. With no current human
     * resource the comparison is against 0.
     */
    public boolean isCurrentHROwnsTask(String taskUid) {
        return getCurrentHumanResourceId() == getTaskByUID(taskUid).getHumanResourceRef().getId();
    }

    /**
     * Retrieves current Profile of current user
     *
     * @return Profile entity
     */
    public Profile getProfile() {
        return getProfile(false);
    }

    /**
     * Retrieves current Profile of current user
     *
     * @param full If the profile must be reloaded from the DB instead of using the cached one
     * @return
     */
    public Profile getProfile(boolean full) {
        // The cached profile is reused only when it was loaded under the same session id as the
        // stored UID preference. With no UID there is no profile, and the cache is left untouched.
        String sessionId = Utils.getPreference(ctx, ProgressionPreference.UID);
        if (sessionId == null) {
            return null;
        } else if (!full && profileSessionId != null && sessionId.equals(profileSessionId) && profile != null) {
            return profile;
        }

		/*
         * We reset the Profile's session so that we force ProgressionDao.getProfileFromDB() to create the Profile
		 * object again (case when a new user is logged-in for instance).
		 */
        profileSessionId = sessionId;
        // The cache is cleared before reloading, so an exception in getProfileFromDB cannot leave
        // the previous user's profile paired with the new session id.
        profile = null;
        // The cached profile is always loaded without attachments, even when full is true.
        profile = getProfileFromDB(false);
        return profile;
    }

    /**
     * Retrieve the mobileconf from the local DB
     *
     * @return the mobileconf object, or a default parsed one if the profile has none
     */
    public MobileConf getMobileConf() {
        // Falls back to a freshly parsed default conf when there is no profile or it has no mobile
        // conf.
        Profile p = getProfile();
        if (p != null && p.getMobileConf() != null) {
            return p.getMobileConf();
        } else {
            MobileConf conf = new MobileConf();
            conf.parse();
            return conf;
        }
    }

    /**
     * Retrieves the profile stored in the local DB
     *
     * @return the extracted profile
     */
    private Profile getProfileFromDB(boolean withAttachments) {
        // Builds a fresh Profile on every call. Callers may change the result without affecting
        // the static cache.
        synchronized (this) {
            // The mobile conf is parsed up front so that even the early return for an empty
            // PROFILE table carries default settings.
            Profile profile = new Profile();
            MobileConf mobileConf = new MobileConf();
            mobileConf.parse();
            profile.setMobileConf(mobileConf);

            HumanResource humanResource = null;
            Cie cie = null;
            Role role = null;
            Cursor c = null;
            try {
                c = db.query(ProgressionDbHelper.PROFILE, null, null, null, null, null, null);
                // Only the first PROFILE row is read. The local DB is expected to hold a single
                // profile.
                if (c.moveToNext()) {
                    profile.setId(c.getLong(c.getColumnIndex("_id")));
                    profile.setLanguage(c.getString(c.getColumnIndex("language")));

                    cie = new Cie();
                    cie.setId(c.getLong(c.getColumnIndex("cie_id")));

                    role = new Role();
                    role.setId(c.getLong(c.getColumnIndex("role_id")));

                    // A null hr_id reads as 0 through getLong, so both NULL and 0 mean the profile
                    // has no human resource.
                    if (c.getLong(c.getColumnIndex("hr_id")) > 0) {
                        humanResource = new HumanResource();
                        humanResource.setId(c.getLong(c.getColumnIndex("hr_id")));
                    }

                    // The user ref is set only when user_id is not NULL. Otherwise getUserRef()
                    // stays null.
                    if (!c.isNull(c.getColumnIndex("user_id"))) {
                        profile.setUserRef(new RecordRef(RecordType.USER, null, c.getLong(c.getColumnIndex("user_id"))));
                        profile.getUserRef().setLabel(c.getString(c.getColumnIndex("user")));
                    }

                } else {
                    // No stored profile: only the default mobile conf is set
                    return profile;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            Cursor cieCursor = db.query(ProgressionDbHelper.CIE, null, "_id=?", new String[] {String.valueOf(cie.getId())}, null,
                    null, null);
            // If no CIE row matches, the company keeps only its id and has no config. Modules are
            // still loaded below.
            if (cieCursor.moveToNext()) {
                cie.setId(cieCursor.getLong(cieCursor.getColumnIndex("_id")));
                cie.setName(cieCursor.getString(cieCursor.getColumnIndex("name")));
                cie.setDescription(cieCursor.getString(cieCursor.getColumnIndex("description")));
                cie.setDomain(cieCursor.getString(cieCursor.getColumnIndex("domain")));
                cie.setPushUrl(cieCursor.getString(cieCursor.getColumnIndex("push_url")));
                cie.setBillingAddress(cieCursor.getString(cieCursor.getColumnIndex("billing_address")));
                cie.setUseSpecificField(cieCursor.getInt(cieCursor.getColumnIndex("use_specific_fields")) == 1);
                cie.setDefaultLang(cieCursor.getString(cieCursor.getColumnIndex("default_lang")));

                if (!cieCursor.isNull(cieCursor.getColumnIndex("logo_filename"))) {
                    cie.setLogoFilename(cieCursor.getString(cieCursor.getColumnIndex("logo_filename")));
                }

                // Company config
                Cursor ciecCursor = db.query(ProgressionDbHelper.CIE_CONFIG, null, null, null, null, null, null);
                while (ciecCursor.moveToNext()) {
                    if (cie.getConfig() == null) {
                        cie.setConfig(new ArrayOfCieConfig());
                    }

                    CieConfig config = new CieConfig();
                    config.setName(ciecCursor.getString(ciecCursor.getColumnIndex("key")));
                    config.setValue(ciecCursor.getString(ciecCursor.getColumnIndex("value")));
                    config.setCieConfigKey(new CieConfigKey());
                    config.getCieConfigKey().setKey(ciecCursor.getString(ciecCursor.getColumnIndex("key")));
                    config.getCieConfigKey().setDefaultValue(ciecCursor.getString(ciecCursor.getColumnIndex("default_value")));
                    config.getCieConfigKey().setWidget(ciecCursor.getString(ciecCursor.getColumnIndex("widget")));

                    cie.getConfig().getCieConfig().add(config);
                }
                ciecCursor.close();
            }

            cieCursor.close();

            ArrayOfString modules = new ArrayOfString();
            Cursor moduleCursor = db.query(ProgressionDbHelper.MODULE, null, "cie_id=?", new String[] {String.valueOf(cie.getId())},
                    null, null, null);
            while (moduleCursor.moveToNext()) {
                modules.getValue().add(moduleCursor.getString(moduleCursor.getColumnIndex("name")));
            }
            moduleCursor.close();

            cie.setModules(modules);

            profile.setCie(cie);

            Cursor roleCursor = db.query(ProgressionDbHelper.ROLE, null, "_id=?", new String[] {String.valueOf(role.getId())}, null,
                    null, null);
            if (roleCursor.moveToNext()) {
                role.setLabel(roleCursor.getString(roleCursor.getColumnIndex("label")));
            }
            roleCursor.close();

            ArrayOfString perms = new ArrayOfString();
            Cursor permCursor = db.query(ProgressionDbHelper.PERMISSION, null, "role_id=?", new String[] {String.valueOf(role.getId())},
                    null, null, null);
            while (permCursor.moveToNext()) {
                perms.getValue().add(permCursor.getString(permCursor.getColumnIndex("name")));
            }
            permCursor.close();

            role.setPermissions(perms);

            List<EntityPermission> entityPermissions = new ArrayList<EntityPermission>();
            Cursor permEntCursor = db.query(ProgressionDbHelper.ENTITY_PERMISSION, null, "role_id=?", new String[] {String.valueOf(role
                    .getId())}, null, null, null);
            while (permEntCursor.moveToNext()) {
                EntityPermission perm = new EntityPermission();
                perm.setEntityName(permEntCursor.getString(permEntCursor.getColumnIndex("name")));
                perm.setCreate(permEntCursor.getInt(permEntCursor.getColumnIndex("createPerm")) == 1);
                perm.setRead(permEntCursor.getInt(permEntCursor.getColumnIndex("readPerm")) == 1);
                perm.setUpdate(permEntCursor.getInt(permEntCursor.getColumnIndex("updatePerm")) == 1);
                perm.setDelete(permEntCursor.getInt(permEntCursor.getColumnIndex("deletePerm")) == 1);
                entityPermissions.add(perm);
            }
            permEntCursor.close();

            role.setEntityPermissions(entityPermissions);
            profile.setRole(role);

            // Only the first MOBILE_CONF row is read. The settings query below uses whatever id
            // the conf holds afterwards.
            Cursor mobileConfCursor = db.query(ProgressionDbHelper.MOBILE_CONF, null, null, null, null, null, null);
            if (mobileConfCursor.moveToNext()) {
                mobileConf.setId(mobileConfCursor.getLong(mobileConfCursor.getColumnIndex("_id")));
                mobileConf.setLabel(mobileConfCursor.getString(mobileConfCursor.getColumnIndex("label")));
            }
            mobileConfCursor.close();

            // Mobile config settings
            mobileConf.setMobileSettings(new ArrayOfProperty());
            Cursor mobileSettingsCursor = db.query(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, "mobile_conf_id=?",
                    new String[] {String.valueOf(mobileConf.getId())}, null, null, null);
            while (mobileSettingsCursor.moveToNext()) {
                Property p = new Property();
                p.setName(mobileSettingsCursor.getString(mobileSettingsCursor.getColumnIndex("name")));
                p.setValue(mobileSettingsCursor.getString(mobileSettingsCursor.getColumnIndex("value")));
                mobileConf.setMobileSetting(p.getName(), (String) p.getValue());
                mobileConf.getMobileSettings().getProperty().add(p);
            }
            mobileSettingsCursor.close();

            // Parsed a second time so that the settings just loaded override the defaults from the
            // first parse.
            mobileConf.parse();

            if (humanResource != null) {
                Cursor hrCursor = db.query(ProgressionDbHelper.HUMAN_RESOURCE, null, "_id=?", new String[] {String.valueOf(humanResource
                        .getId())}, null, null, null);
                if (hrCursor.moveToNext()) {
                    humanResource.setLabel(hrCursor.getString(hrCursor.getColumnIndex("label")));
                    if (!hrCursor.isNull(hrCursor.getColumnIndex("disponibility_id"))) {
                        humanResource.setDisponibilityRef(RecordsUtils.createRecordRef(RecordType.DISPONIBILITY, hrCursor
                                .getInt(hrCursor.getColumnIndex("disponibility_id")), null));
                    }

                    // The signature ref can come from signature_uid, signature_id or both. When
                    // both are set they are merged into one ref, with the uid set first and the id
                    // added.
                    if (!hrCursor.isNull(hrCursor.getColumnIndex("signature_uid"))) {
                        humanResource.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, hrCursor.getString(hrCursor
                                .getColumnIndex("signature_uid")), 0));
                    }

                    if (!hrCursor.isNull(hrCursor.getColumnIndex("signature_id"))) {
                        long signature_id = hrCursor.getLong(hrCursor.getColumnIndex("signature_id"));
                        if (humanResource.getSignatureRef() == null) {
                            humanResource.setSignatureRef(new RecordRef(RecordType.HUMAN_RESOURCE_SIGNATURE, null, signature_id));
                        } else {
                            humanResource.getSignatureRef().setId(signature_id);
                        }
                    }

                    if (!hrCursor.isNull(hrCursor.getColumnIndex("type_id"))) {
                        humanResource.setTypeRef(new RecordRef(RecordType.HUMAN_RESOURCE_TYPE, null, hrCursor.getInt(hrCursor
                                .getColumnIndex("type_id"))));
                    }
                    Cursor props = db.query(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, "hr_id = ?",
                            new String[] {String.valueOf(humanResource.getId())}, null, null, null);
                    while (props.moveToNext()) {
                        if (humanResource.getProperties() == null) {
                            humanResource.setProperties(new ArrayOfProperty());
                        }
                        humanResource.getProperties().getProperty().add(
                                new Property(props.getString(props.getColumnIndex("name")), props.getString(props
                                        .getColumnIndex("value"))));
                    }
                    props.close();
                }
                hrCursor.close();

                /* Human resource attachment */
                if (withAttachments) {
                    List<HumanResourceAttachment> humanResourceAttachments = getHumanResourceAttachments();
                    if (humanResourceAttachments != null) {
                        for (HumanResourceAttachment hra : humanResourceAttachments) {
                            if (humanResource.getAttachmentRefs() == null) {
                                humanResource.setAttachmentRefs(new ArrayOfRecordRef());
                            }
                            humanResource.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(hra));
                        }
                    }
                }
            }
            profile.setHumanResource(humanResource);
            return profile;
        }
    }


    /**
     * Retrieve all HumanResourceAttachment from local DB
     *
     * @return the attachments, or <code>null</code> if there are none
     */
    public List<HumanResourceAttachment> getHumanResourceAttachments() {
        synchronized (this) {
            Cursor c =
                    db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, null, null, null, null, null, null);
            List<HumanResourceAttachment> humanResourceAttachments = null;
            while (c.moveToNext()) {
                if (humanResourceAttachments == null) {
                    humanResourceAttachments = new ArrayList<HumanResourceAttachment>();
                }
                humanResourceAttachments.add(transformCursorToHumanResourceAttachment(c));
            }
            c.close();
            return humanResourceAttachments;
        } // synchronized
    }

    /**
     * Returns null rather than an empty list when the table has no rows.
     */
    public List<String> getHumanResourceAttachmentShortFilenames() {
        synchronized (this) {
            String[] columns = new String[] { "filename" };
            Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE_ATTACHMENT, columns, null, null, null, null, null);
            List<String> filenames = null;

            while (c.moveToNext()) {
                if (filenames == null) {
                    filenames = new ArrayList<String>();
                }

                // Index 0 is the only requested column. The temp directory prefix is stripped to
                // leave a short name.
                filenames.add(c.getString(0).replace(getFilePathTemp() + "/", ""));
            }
            c.close();
            return filenames;
        } // synchronized
    }

    /**
     * Reads the static cached profile directly. This returns null until getProfile has loaded it,
     * even if the DB has a signature.
     */
    public HumanResourceSignature getHumanResourceSignature() {
        if (profile != null && profile.getHumanResource() != null && profile.getHumanResource().getSignatureRef() != null) {
            return (HumanResourceSignature) get(profile.getHumanResource().getSignatureRef());
        } else {
            return null;
        }
    }

    /**
     * Returns names relative to the temp file path, or null when there are no attachments and no
     * signature.
     */
    public List<String> getFileToKeep() {
        List<String> filesToKeep = getHumanResourceAttachmentShortFilenames();
        HumanResourceSignature signature = getHumanResourceSignature();
        if (signature != null) {
            if (filesToKeep == null) {
                filesToKeep = new ArrayList<String>();
            }
            // For example, "<temp path>/sig.png" becomes "sig.png". A filename outside that
            // directory is kept whole.
            filesToKeep.add(signature.getFilename().replace(getFilePathTemp() + "/", ""));
        }

        return filesToKeep;
    }

	/**
	 * Retourne l'identifiant de la disponibilité de la ressource humaine, 0 si aucune
	 */
	public long getCurrentDisponiblityId() {
		synchronized (this) {
			long id = 0;
			// Only the first row is read. The result is 0 when the table is empty or when
			// disponibility_id is null in that row.
			Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE, new String[]{"disponibility_id"}, null, null, null, null, null);
			if (c.moveToNext() && !c.isNull(c.getColumnIndex("disponibility_id")))
				id = c.getLong(c.getColumnIndex("disponibility_id"));
			c.close();
			return id;
		}
	}

	/**
	 * Sauvegarde l'identifiant de la disponibilité sélectionnée 
	 * par l'utilisateur connecté
	 */
	public void saveCurrentDisponibilityId(long id) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("disponibility_id", id);
			// With no where clause this updates every row of HUMAN_RESOURCE, not one resource by
			// id.
			db.update(ProgressionDbHelper.HUMAN_RESOURCE, values, null, null);
		}
	}

	/**
	 * Stores the profile across the company, config, module, role, permission, mobile
	 * configuration and human resource tables. The company, its modules, the role and its
	 * permissions are dereferenced without checks and must be present. Company config, entity
	 * permissions, mobile configuration and human resource may be null.
	 */
	private void saveProfile(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("language", profile.getLanguage());

		// Infos cie
		values.put("cie_id", profile.getCie().getId());

		// Infos role
		values.put("role_id", profile.getRole().getId());

		// Infos utilisateur
		if (profile.getHumanResource() != null)
			values.put("hr_id", profile.getHumanResource().getId());
		if (profile.getUserRef() != null) {
			values.put("user_id", profile.getUserRef().getId());
			values.put("user", profile.getUserRef().getLabel());
		}
		db.insert(ProgressionDbHelper.PROFILE, null, values);

		// Cie
		ContentValues cieValues = new ContentValues();
		cieValues.put("name", profile.getCie().getName());
		cieValues.put("description", profile.getCie().getDescription());
		cieValues.put("domain", profile.getCie().getDomain());
		cieValues.put("push_url", profile.getCie().getPushUrl());
		cieValues.put("billing_address", profile.getCie().getBillingAddress());
		cieValues.put("use_specific_fields", profile.getCie().isUseSpecificField());
		cieValues.put("_id", profile.getCie().getId());
		String defaultLang = profile.getCie().getDefaultLang();
		// A blank or null company language falls back to "fr".
		cieValues.put("default_lang", (GenericValidator.isBlankOrNull(defaultLang) ? "fr" : defaultLang));

		// Logo de la cie
		CieConfig config = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_mobile_print_offline);
		// Only the exact string "true" enables offline printing. A missing key or any other value
		// leaves logo_filename unset.
		boolean isPrintOffline = config != null && "true".equals(config.getValue());
		if (isPrintOffline) {
			if (profile.getCie().getLogo() != null && profile.getCie().getLogo().length > 0) {
				// The logo always goes to the same name in the temp directory, so each save
				// overwrites the previous company logo.
				String filename = String.format("%s/cie_logo.png", Utils.getTempDirectory(ctx).getAbsolutePath());
				try {
					FileOutputStream fos = new FileOutputStream(new File(filename));
					fos.write(profile.getCie().getLogo());
					fos.close();
					cieValues.put("logo_filename", filename);
				} catch (Exception e) {
					// When writing fails, the company row is still inserted, with a null logo
					// path.
					cieValues.putNull("logo_filename");
				}
			}
		}

		db.insert(ProgressionDbHelper.CIE, null, cieValues);

		// Configuration de la Cie
		if (profile.getCie().getConfig() != null) {
			for (CieConfig c : profile.getCie().getConfig().getCieConfig()) {
				cieValues = new ContentValues();
				cieValues.put("cie_id", profile.getCie().getId());
				cieValues.put("key", c.getName());
				cieValues.put("value", c.getValue());
				cieValues.put("default_value", c.getCieConfigKey().getDefaultValue());
				cieValues.put("widget", c.getCieConfigKey().getWidget());

				db.insert(ProgressionDbHelper.CIE_CONFIG, null, cieValues);
			}
		}

		// Modules CIE
		for (String m : profile.getCie().getModules().getValue()) {
			cieValues = new ContentValues();
			cieValues.put("cie_id", profile.getCie().getId());
			cieValues.put("name", m);

			db.insert(ProgressionDbHelper.MODULE, null, cieValues);
		}

		// Role
		cieValues = new ContentValues();
		cieValues.put("label", profile.getRole().getLabel());
		cieValues.put("_id", profile.getRole().getId());
		db.insert(ProgressionDbHelper.ROLE, null, cieValues);

		// Permissions du role
		for (String p : profile.getRole().getPermissions().getValue()) {
			cieValues = new ContentValues();
			cieValues.put("role_id", profile.getRole().getId());
			cieValues.put("name", p);

			db.insert(ProgressionDbHelper.PERMISSION, null, cieValues);
		}

		// Permissions par entité
		if (profile.getRole().getEntityPermissions() != null) {
			for (EntityPermission p : profile.getRole().getEntityPermissions()) {
				cieValues = new ContentValues();
				cieValues.put("role_id", profile.getRole().getId());
				cieValues.put("name", p.getEntityName());
				cieValues.put("createPerm", p.isCreate());
				cieValues.put("updatePerm", p.isUpdate());
				cieValues.put("deletePerm", p.isDelete());
				cieValues.put("readPerm", p.isRead());

				db.insert(ProgressionDbHelper.ENTITY_PERMISSION, null, cieValues);
			}
		}

		// Paramètres propres à la configuration mobile
		if (profile.getMobileConf() != null) {
			cieValues = new ContentValues();
			cieValues.put("label", profile.getMobileConf().getLabel());
			// The row id of the new configuration links each setting inserted below.
			long mobileConfId = db.insert(ProgressionDbHelper.MOBILE_CONF, null, cieValues);

			for (Property prop : profile.getMobileConf().getMobileSettings().getProperty()) {
				cieValues = new ContentValues();
				cieValues.put("mobile_conf_id", mobileConfId);
				cieValues.put("name", prop.getName());
				// The cast requires a String value, while human resource properties use
				// String.valueOf, which accepts any type and turns null into "null".
				cieValues.put("value", (String) prop.getValue());

				db.insert(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, cieValues);
			}
		}

		// The human resource is written last. When it is null, no HUMAN_RESOURCE row exists and
		// getCurrentDisponiblityId returns 0.
		saveHumanResource(profile.getHumanResource());

		// The static profile is shared by all instances and only replaced after every insert above
		// has run.
		ProgressionDao.profile = profile;
	}

	private void saveHumanResource(HumanResource humanResource) {
		if (humanResource == null) return;

		synchronized (this) {
			// 3 is only the initial capacity. More keys can be added.
			ContentValues values = new ContentValues(3);
			values.put("label", humanResource.getLabel());
			values.put("_id", humanResource.getId());
			// disponibility_id is left out rather than set to null when there is no reference, so
			// the column takes its table default. type_id and the signature columns are written as
			// null explicitly.
			if (humanResource.getDisponibilityRef() != null)
				values.put("disponibility_id", humanResource.getDisponibilityRef().getId());
			if (humanResource.getTypeRef() != null)
				values.put("type_id", humanResource.getTypeRef().getId());
			else
				values.putNull("type_id");
			if (humanResource.getSignatureRef() != null) {
				values.put("signature_uid", humanResource.getSignatureRef().getUID());
				values.put("signature_id", humanResource.getSignatureRef().getId());
			} else {
				values.putNull("signature_uid");
				values.putNull("signature_id");
			}

			db.insert(ProgressionDbHelper.HUMAN_RESOURCE, null, values);

			// Propriétés
			if (humanResource.getProperties() != null) {
				for (Property prop : humanResource.getProperties().getProperty()) {
					values = new ContentValues(3);
					values.put("hr_id", humanResource.getId());
					values.put("name", prop.getName());
					values.put("value", String.valueOf(prop.getValue()));

					db.insert(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, values);
				}
			}

		}

	}


	/**
	 * Supprime un type de tâches
	 * @param taskType
	 */
	private void deleteTaskType(TaskType taskType) {
		synchronized (this) {
			try {
				// Property definitions are deleted before TASK_TYPE_PROP_GROUP because the
				// subquery finds them through the group rows of this task type. Once the groups
				// are gone they could no longer be matched.
				String sql =
						"delete from " + ProgressionDbHelper.TASK_TYPE_PROP_DEF + " where property_group_id in \n" +
						"(select _id from " + ProgressionDbHelper.TASK_TYPE_PROP_GROUP + " where task_type_id = ?)";
				db.rawQuery(sql, new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.PROP_CONF, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.TASK_PRIORITY, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.TASK_TYPE, "_id = ?", new String[]{String.valueOf(taskType.getId())});
			} catch (Exception e) {
				log.error("Error delete : " + (taskType != null ? taskType.getLabel() : ""));
			}
		}
	}

	/**
	 * The workflow reference, the priorities and the property groups are dereferenced without
	 * checks and must be present.
	 */
	private void saveTaskType(TaskType taskType) {

		// On supprime les données si le type existe déjà
		if (get(taskType.getRecordType(), taskType.getId()) != null) {
			deleteTaskType(taskType);
		}

		// Type de tâche
		ContentValues values = new ContentValues();
		values.put("label", taskType.getLabel());
		if (taskType.getIcon() != null) values.put("icon", taskType.getIcon());
		values.put("code_prefix", taskType.getCodePrefix());

		// Workflow
		values.put("workflow_id", taskType.getWorkflowRef().getId());
		values.put("mobile_allow_create", taskType.isMobileAllowCreate());
		values.put("quantity_confirm", taskType.isQuantityConfirm());
		values.put("product_billing", taskType.isProductBilling());
		values.put("default_type", taskType.isDefaultType());
		// Without an item type reference, 0 is stored instead of null.
		values.put("default_item_type_id", taskType.getTaskItemTypeRef() != null ? taskType.getTaskItemTypeRef().getId() : 0L);
		values.put("properties_display_order", taskType.getPropertiesDisplayOrder());
		values.put("offline_template", taskType.getOfflineTemplate());
		values.put("offline_template_css", taskType.getOfflineTemplateCss());
		values.put("offline_template_preprocessor", taskType.getOfflineTemplatePreprocessor());
		values.put("show_priority", taskType.isShowPriority());
		values.put("show_group", taskType.isShowGroup());
		values.put("show_primary_tag", taskType.isShowPrimaryTag());
		values.put("show_secondary_tags", taskType.isShowSecondaryTags());
		values.put("show_summary", taskType.isShowSummary());
		values.put("show_description", taskType.isShowDescription());
		// A removal date is stored as its getTime() number. A type that is not removed gets null.
		if (taskType.getRemoved() != null)
			values.put("removed", taskType.getRemoved().getTime());
		else
			values.putNull("removed");

		values.put("_id", taskType.getId());
		db.insert(ProgressionDbHelper.TASK_TYPE, null, values);

		// Priorités
		for (Record r : taskType.getPriorities().getRecord()) {
			TaskPriority priority = (TaskPriority) r;
			values = new ContentValues(3);
			values.put("_id", priority.getId());
			values.put("task_type_id", taskType.getId());
			values.put("idx", priority.getIndex());
			values.put("label", priority.getLabel());
			values.put("color", priority.getColor());
			values.put("alert", priority.isAlert());
			db.insert(ProgressionDbHelper.TASK_PRIORITY, null, values);
		}

		// Groupes et propriétés
		int idx = 0;

		for (Record r : taskType.getPropertyGroups().getRecord()) {
			PropertyGroup group = (PropertyGroup) r;
			values = new ContentValues();
			values.put("idx", idx++);
			values.put("name", group.getName());
			values.put("label", group.getLabel());
			values.put("task_type_id", taskType.getId());

			values.put("entity_name", group.getEntityName());
			values.put("entity_type_id", group.getEntityTypeId());
			values.put("entity_prop_group_name", group.getEntityPropGroupName());

			// Visibility is stored as the enum ordinal, so reordering the enum constants changes
			// the meaning of rows already saved.
			values.put("visibility", group.getVisibility().ordinal());
			// The row id returned by the insert becomes the group key passed to every definition
			// of this group.
			long groupId = db.insert(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, values);

			int idx2 = 0;
			for (Record r2 : group.getPropertyDefinitions().getRecord()) {
				idx2++;
				savePropertyDefinition(idx2, (PropertyDefinition) r2, groupId, RecordType.TASK_TYPE, taskType);
			}
		}

		// Configuration des propriétés
		if (taskType.getContextPropertyConfigurations() != null) {
			for (Property prop : taskType.getContextPropertyConfigurations().getProperty()) {
				// Only the "mobile" context configuration is stored. Other contexts are ignored.
				if (prop.getName().equals("mobile")) {
					PropertyConfigurations propertyConfigurations = (PropertyConfigurations) prop.getValue();
					if (propertyConfigurations.getPropertyConfigurations() != null
							&& !propertyConfigurations.getPropertyConfigurations().getProperty().isEmpty()) {
						for (Property property : propertyConfigurations.getPropertyConfigurations().getProperty()) {
							ContentValues contentValues = new ContentValues();
							contentValues.put("task_type_id", taskType.getId());
							contentValues.put("property_name", property.getName());
							// Each configuration value must be a PropertyConfiguration, otherwise
							// the cast throws and the remaining configurations are not saved.
							contentValues.put("mandatory", ((PropertyConfiguration) property.getValue()).isMandatory());
							contentValues.put("default_value", ((PropertyConfiguration) property.getValue()).getDefaultValue());
							contentValues.put("default_value_entity_id", ((PropertyConfiguration) property.getValue()).getDefaultValueEntityId());
							contentValues.put("visible", ((PropertyConfiguration) property.getValue()).isVisible());
							db.insert(ProgressionDbHelper.PROP_CONF, null, contentValues);

							if (((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds() != null) {
								for (Integer id : ((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds().getValue()) {
									contentValues = new ContentValues();
									contentValues.put("task_type_id", taskType.getId());
									contentValues.put("property_name", property.getName());
									contentValues.put("logic_id", id);
									db.insert(ProgressionDbHelper.PROP_CONF_MANDATORY, null, contentValues);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Replaces a workflow with its steps and transitions. The start transition reference must be
	 * present.
	 */
	private void saveWorkflow(Workflow workflow) {

		// Transitions go first, while the steps still exist, because both subqueries find the
		// workflow's step ids in WORKFLOW_STEP. This removes transitions leaving or entering any
		// of those steps. Steps and then the workflow row follow.
		db.execSQL(
				"DELETE FROM WORKFLOW_TRANSITION WHERE from_step_id IN (SELECT _id FROM WORKFLOW_STEP WHERE workflow_id = ?) OR to_step_id IN (SELECT _id FROM WORKFLOW_STEP WHERE workflow_id = ?);",
				new String[]{String.valueOf(workflow.getId()), String.valueOf(workflow.getId())});
		db.execSQL("DELETE FROM WORKFLOW_STEP WHERE workflow_id = ? ", new String[]{String.valueOf(workflow.getId())});
		db.execSQL("DELETE FROM WORKFLOW WHERE _id = ? ", new String[]{String.valueOf(workflow.getId())});

		ContentValues values = new ContentValues();
		values.put("label", workflow.getLabel());
		values.put("start_transition_id", workflow.getStartTransitionRef().getId());
		values.put("_id", workflow.getId());
		db.insert(ProgressionDbHelper.WORKFLOW, null, values);

		// Etapes du workflow
		for (Record s : workflow.getSteps().getRecord()) {
			WorkflowStep step = (WorkflowStep) s;
			// The same ContentValues is reused, so clear() keeps keys from the previous step or
			// transition out of the next row. Transitions carry no workflow_id and are linked only
			// through their step ids.
			values.clear();
			values.put("_id", step.getId());
			values.put("workflow_id", workflow.getId());
			values.put("action_label", step.getActionLabel());
			values.put("status_label", step.getStatusLabel());
			values.put("logic_id", step.getLogicId());
			values.put("synchronous", step.isSynchronous());
			values.put("auto_progress_on_scan", step.isAutoProgressOnScan());
			values.put("color", step.getColor());
			values.put("hidding_step_property_name", step.getHiddingStepPropertyName());
			db.insert(ProgressionDbHelper.WORKFLOW_STEP, null, values);

			// Transitions
			for (Record t : step.getTransitions().getRecord()) {
				WorkflowTransition trans = (WorkflowTransition) t;
				values.clear();
				values.put("_id", trans.getId());
				values.put("from_step_id", trans.getFromStepRef().getId());
				values.put("to_step_id", trans.getToStepRef().getId());
				values.put("user_can_transition", trans.isUserCanTransition());
				db.insert(ProgressionDbHelper.WORKFLOW_TRANSITION, null, values);
			}
		}
	}

	/**
	 * Table and column names come from the record type name. For a type named FOO, rows go to FOO,
	 * the groups to FOO_ followed by the PROPERTY_GROUP name, and the key column is foo_id.
	 */
	private void saveType(Type type) {
		RecordType rt = type.getRecordType();
		ContentValues values = new ContentValues();
		values.put("label", type.getLabel());
		values.put("_id", type.getId());
		values.put("name", type.getName());
		values.put("mobile_allow_create", type.isMobileAllowCreate());
		db.insert(rt.toString(), null, values);

		// Groupes et propriétés
		int idx = 0;
		for (Record r : type.getPropertyGroups().getRecord()) {
			PropertyGroup group = (PropertyGroup) r;
			values = new ContentValues();
			values.put("idx", idx++);
			values.put("name", group.getName());
			values.put("label", group.getLabel());
			// A fixed locale keeps the lower-casing of the column name independent of the device
			// locale.
			values.put(type.getRecordType().toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
			values.put("entity_name", group.getEntityName());
			values.put("entity_type_id", group.getEntityTypeId());
			values.put("entity_prop_group_name", group.getEntityPropGroupName());
			values.put("visibility", group.getVisibility().ordinal());
			long groupId = db.insert(rt.toString() + "_" + RecordType.PROPERTY_GROUP.toString(), null, values);

			int idx2 = 0;
			for (Record r2 : group.getPropertyDefinitions().getRecord()) {
				idx2++;
				savePropertyDefinition(idx2, (PropertyDefinition) r2, groupId, rt, type);
			}

		}

		// Configuration des propriétés
		if (type.getContextPropertyConfigurations() != null) {
			for (Property prop : type.getContextPropertyConfigurations().getProperty()) {
				if (prop.getName().equals("mobile")) {
					PropertyConfigurations propertyConfigurations = (PropertyConfigurations) prop.getValue();
					if (propertyConfigurations.getPropertyConfigurations() != null) {
						for (Property property : propertyConfigurations.getPropertyConfigurations().getProperty()) {
							ContentValues contentValues = new ContentValues();
							contentValues.put(rt.toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
							contentValues.put("property_name", property.getName());
							contentValues.put("mandatory", ((PropertyConfiguration) property.getValue()).isMandatory());
							contentValues.put("default_value", ((PropertyConfiguration) property.getValue()).getDefaultValue());
							contentValues.put("default_value_entity_id", ((PropertyConfiguration) property.getValue()).getDefaultValueEntityId());
							contentValues.put("visible", ((PropertyConfiguration) property.getValue()).isVisible());
							db.insert(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(), null, contentValues);

							if (((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds() != null) {
								for (Integer id : ((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds().getValue()) {
									contentValues = new ContentValues();
									contentValues.put(rt.toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
									contentValues.put("property_name", property.getName());
									contentValues.put("logic_id", id);
									db.insert(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, contentValues);
								}
							}
						}
					}
				}
			}
		}
	}

    private void savePropertyDefinition(int index, PropertyDefinition propDef, long recordId, RecordType recordType, Type t) {
        ContentValues values;
        values = new ContentValues();
        values.put("idx", index);
        values.put("name", propDef.getName());
        values.put("label", propDef.getLabel());
        values.put("property_group_id", recordId);
        values.put("widget", propDef.getWidget());
        // Stored as the enum ordinal, so reordering the visibility constants changes the meaning
        // of rows already saved.
        values.put("visibility", propDef.getVisibility().ordinal());
        if (propDef.getOptionsListRef() != null) {
            values.put("property_options_list_id", propDef.getOptionsListRef().getId());
        }
        if (propDef.getLocalizableOptionsListRef() != null) {
            values.put("localizable_property_options_list_id", propDef.getLocalizableOptionsListRef().getId());
        }
        values.put("historable", propDef.getHistorable());
        values.put("entityName", propDef.getEntityName());
        // The foreign key column is named after the record type, e.g. TASK_TYPE gives
        // "task_type_id". A fixed locale keeps lower-casing stable on devices whose language maps
        // "I" differently.
        values.put(String.format("%s_id", recordType.toString()).toLowerCase(Locale.FRENCH), t.getId());
        // TASK_TYPE has its own table constant. Every other type writes to
        // "<type>_<PROPERTY_DEFINITION>", built from toString().
        if (recordType == RecordType.TASK_TYPE) {
            db.insert(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, values);
        } else {
            db.insert(recordType.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString(), null, values);
        }
    }

    /**
     * Inserts the config row, then each tax and its link row. A link is added only when the pair
     * is not already there, so saving the same config twice does not duplicate links.
     */
    private void saveTaxConfig(TaxConfig taxConfig) {
        ContentValues values = new ContentValues();
        values.put("label", taxConfig.getLabel());
        values.put("is_default", taxConfig.isDefaultConfig());

        if (taxConfig.getRemoved() != null) {
            // removed is kept as epoch milliseconds. NULL means active, and the active-config
            // queries filter on "removed is null".
            values.put("removed", taxConfig.getRemoved().getTime());
        } else {
            values.putNull("removed");
        }
        values.put("_id", taxConfig.getId());
        values.put("exception", taxConfig.isException());
        values.put("externalId", taxConfig.getExternalId());
        db.insert(ProgressionDbHelper.TAX_CONFIG, null, values);

        if (taxConfig.getTaxes() != null) {
            for (Record record : taxConfig.getTaxes().getRecord()) {
                // Every record in the taxes list must be a Tax, or this cast throws
                // ClassCastException.
                Tax tax = (Tax) record;
                saveTax(tax);
                Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG_TAXES, null, "tax_config_id = ? and tax_id = ?",
                        new String[]{String.valueOf(taxConfig.getId()), String.valueOf(tax.getId())}, null, null, null);
                boolean exists = cursor.getCount() > 0;
                cursor.close();
                if (!exists) {
                    ContentValues rel = new ContentValues(2);
                    rel.put("tax_config_id", taxConfig.getId());
                    rel.put("tax_id", tax.getId());
                    db.insert(ProgressionDbHelper.TAX_CONFIG_TAXES, null, rel);
                }
            }
        }
    }

    private void saveTax(Tax tax) {
        // An existing tax is left unchanged, not updated; the new values are only logged and
        // dropped.
        if (!isRecordExists(RecordType.TAX, tax.getId())) {
            ContentValues values = new ContentValues();
            values.put("label", tax.getLabel());
            values.put("percent", tax.getPercent());
            values.put("taxable", tax.getTaxable());
            values.put("taxNumber", tax.getTaxNumber());
            values.put("externalId", tax.getExternalId());
            if (tax.getRemoved() != null) {
                values.put("removed", tax.getRemoved().getTime());
            } else {
                values.putNull("removed");
            }
            values.put("_id", tax.getId());


            db.insert(ProgressionDbHelper.TAX, null, values);
        } else {
            log.warn("Tax #" + tax.getId() + " already exists");
        }
    }

    /**
     * Returns null when no row has this id. Only the first row is read.
     */
    public Tax getTax(long taxId) {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX, null, "_id=?", new String[]{String.valueOf(taxId)}, null, null, null);
            Tax tax = null;
            if (cursor.getCount() > 0) {
                tax = new Tax();
                cursor.moveToNext();
                tax.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                tax.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                tax.setPercent(cursor.getFloat(cursor.getColumnIndex("percent")));
                // taxable is stored as an integer, and only 1 reads as true.
                tax.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
                tax.setTaxNumber(cursor.getString(cursor.getColumnIndex("taxNumber")));
                tax.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
                // A NULL removed column reads as 0 here, so only a positive value becomes a
                // removal date.
                long removed = cursor.getLong(cursor.getColumnIndex("removed"));
                if (removed > 0) tax.setRemoved(new Date(removed));
            }
            cursor.close();
            return tax;
        }
    }

    public TaxConfig getTaxConfig(long id) {
        return getTaxConfig("_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the first match ordered by label, or null. The finally block closes the cursor even
     * when mapping throws.
     */
    public TaxConfig getTaxConfig(String selection, String[] selArg) {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG, null, selection, selArg, null, null, "label");
            try {
                if (cursor.moveToNext()) {
                    return transformCursorToTaxConfig(cursor);
                }
            } finally {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Always excludes removed configs and sorts by label. A non-empty where is appended after "
     * AND " without parentheses, so a caller's OR condition should be wrapped in parentheses. With
     * a null or empty where, args must be null or empty, since the selection then has no
     * placeholders.
     */
    public List<TaxConfig> getTaxConfigs(String where, String[] args) {
        synchronized (this) {
            List<TaxConfig> configs = new ArrayList<>();
            StringBuilder selection = new StringBuilder();
            selection.append("removed is null");
            if (where != null && StringUtils.isNotEmpty(where)) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append(where);
            }
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG, null, selection.toString(), args, null, null, "label");
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    configs.add(transformCursorToTaxConfig(cursor));
                }
                cursor.close();
            } else {
                cursor.close();
                return configs;
            }
            return configs;
        }
    }

    /**
     * No ordering is given, so when several active configs have is_default = 1, which one is
     * returned is not fixed.
     */
    public TaxConfig getDefaultTaxConfig() {
        synchronized (this) {
            Cursor cursor = db.query(ProgressionDbHelper.TAX_CONFIG, null, "removed is null and is_default = 1", null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return transformCursorToTaxConfig(cursor);
                }
            } finally {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Runs one extra query per row, plus one getTax per linked tax. taxes stays null when the
     * config has no links. A link to a tax absent from TAX adds a null entry.
     */
    private TaxConfig transformCursorToTaxConfig(Cursor cursor) {
        TaxConfig taxConfig = new TaxConfig();
        taxConfig.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        taxConfig.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        taxConfig.setDefaultConfig(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
        taxConfig.setException(cursor.getInt(cursor.getColumnIndex("exception")) == 1);
        taxConfig.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
        long removed = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removed > 0) taxConfig.setRemoved(new Date(removed));
        Cursor taxCursor = db.query(ProgressionDbHelper.TAX_CONFIG_TAXES, null, "tax_config_id=?",
                new String[]{String.valueOf(taxConfig.getId())}, null, null, null);
        while (taxCursor.moveToNext()) {
            if (taxConfig.getTaxes() == null) {
                taxConfig.setTaxes(new ArrayOfRecord());
            }
            // getTax locks this again, which Java monitors allow because they are reentrant.
            taxConfig.getTaxes().getRecord().add(getTax(taxCursor.getLong(taxCursor.getColumnIndex("tax_id"))));
        }
        taxCursor.close();
        return taxConfig;
    }

    /**
     * Returns the first element of getProducts(productId, 1), or null when the list is empty.
     */
    public Product getProduct(long productId) {
        List<Product> products = getProducts(productId, 1);
        if (!products.isEmpty()) {
            return products.get(0);
        }
        return null;
    }

    public List<Product> getProducts() {
        synchronized (this) {
            return getProducts(0, 0);
        }
    }

    /**
     * Finds a product id by scanned code and returns 0 when nothing matches. The code is
     * lower-cased with a fixed locale so the result does not depend on the device language. SQLite
     * lower() folds only ASCII letters, so accented input matches only if it is stored with the
     * same case. The lookup tries code, then label or description, then any product property
     * value, and the first hit wins.
     */
    public long getProductIdFromBarcode(String code, RecordRef priceListRef) {
        synchronized (this) {
            Cursor cursor;
            code = code.toLowerCase(Locale.FRENCH);
            ProductPriceList priceList = null;
            long productId = 0;
            // A null ref, an id of 0 or less, or an unresolved price list all fall back to the
            // search without a price list.
            if (priceListRef != null && priceListRef.getId() > 0)
                priceList = (ProductPriceList) get(priceListRef);
            if (priceList == null) { // no price list sent: search for basic product
                cursor = db.rawQuery("SELECT p._id FROM PRODUCT p WHERE p.removed IS NULL AND lower(p.code) = ? LIMIT 1;", new String[]{code});
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cursor = db.rawQuery("SELECT p._id from product p WHERE p.removed IS NULL AND (lower(p.label) = ? OR lower(p.description) = ?) LIMIT 1;", new String[]{code, code});
                }
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cursor = db.rawQuery("SELECT p._id FROM product AS p LEFT JOIN product_properties AS props ON p._id = props.product_id WHERE p.removed IS NULL AND lower(props.value) = ? LIMIT 1;", new String[]{code});
                }
            } else { // a price list was sent: search in prices of this price list
                // For a non-exclusive list the LEFT JOIN still matches products that have no price
                // in it. An exclusive list uses an inner join, so only products priced in that
                // list are found.
                cursor = db.rawQuery("select p._id from " + ProgressionDbHelper.PRODUCT
                        + " as p " + (!priceList.isExclusive() ? "left " : "") + "join " + ProgressionDbHelper.PRICE
                        + " as pp on p._id = pp.product_id and pp.product_price_list_id = ? WHERE p.removed IS NULL AND lower(p.code) = ? LIMIT 1;", new String[]{String.valueOf(priceListRef.getId()), code});
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cursor = db.rawQuery("select p._id from " + ProgressionDbHelper.PRODUCT
                            + " as p " + (!priceList.isExclusive() ? "left " : "") + "join " + ProgressionDbHelper.PRICE
                            + " as pp on p._id = pp.product_id and pp.product_price_list_id = ? WHERE p.removed IS NULL AND (lower(p.label) = ? or lower(p.description) = ?) LIMIT 1;", new String[]{String.valueOf(priceListRef.getId()), code, code});
                }
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cursor = db.rawQuery("select p._id from " + ProgressionDbHelper.PRODUCT
                            + " as p " + (!priceList.isExclusive() ? "left " : "") + "join " + ProgressionDbHelper.PRICE
                            + " as pp on p._id = pp.product_id and pp.product_price_list_id = ? LEFT JOIN product_properties as props ON p._id = props.product_id WHERE p.removed IS NULL AND lower(props.value) = ? LIMIT 1;", new String[]{String.valueOf(priceListRef.getId()), code});
                }
            }

            // Every branch above assigns a cursor, so this check never fails here.
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    productId = cursor.getLong(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
            return productId;
        }
    }

    /**
     * Each getMissing method lists ids that local rows reference but that are absent from their
     * own table. Id 0 counts as no reference. This query has no DISTINCT, so an id can appear more
     * than once.
     */
    public List<RecordRef> getMissingRelatedProducts() {
        synchronized (this) {
            List<RecordRef> missingProducts = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT product_id FROM " + ProgressionDbHelper.PRODUCT_RELATED
                    + " WHERE product_id > 0 AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT + ");", null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getInt(cursor.getColumnIndex("product_id")), null);
                missingProducts.add(ref);
            }
            cursor.close();
            return missingProducts;
        }
    }

    public List<RecordRef> getMissingProductTypes() {
        synchronized (this) {
            List<RecordRef> missingProducts = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT distinct product_type_id FROM " + ProgressionDbHelper.PRODUCT
                    + " WHERE product_type_id > 0 AND product_type_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT_TYPE + ");", null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getInt(cursor.getColumnIndex("product_type_id")), null);
                missingProducts.add(ref);
            }
            cursor.close();
            return missingProducts;
        }
    }

    public List<RecordRef> getMissingProducts() {
        synchronized (this) {
            List<RecordRef> missingProducts = new ArrayList<>();
            // The table name is built from RecordType.TASK.toString() plus "_ITEMS".
            Cursor cursor = db.rawQuery("SELECT distinct product_id FROM " + RecordType.TASK.toString() + "_ITEMS WHERE product_id > 0 AND product_id IS NOT NULL AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT + ");", null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getInt(cursor.getColumnIndex("product_id")), null);
                missingProducts.add(ref);
            }
            cursor.close();
            return missingProducts;
        }
    }

    public List<RecordRef> getMissingProductPriceLists() {
        synchronized (this) {
            List<RecordRef> missingPriceLists = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT distinct product_price_list_id FROM " + RecordType.TASK.toString() + " WHERE product_price_list_id  != 0  AND product_price_list_id IS NOT NULL AND product_price_list_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT_PRICE_LIST + ");", null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST, cursor.getInt(cursor.getColumnIndex("product_price_list_id")), null);
                missingPriceLists.add(ref);
            }
            cursor.close();
            return missingPriceLists;
        }
    }

    public List<RecordRef> getMissingProductsForActivities() {
        synchronized (this) {
            List<RecordRef> missingProducts = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT distinct product_id FROM " + RecordType.ACTIVITY.toString() + " WHERE product_id > 0 AND product_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.PRODUCT + ");", null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getInt(cursor.getColumnIndex("product_id")), null);
                missingProducts.add(ref);
            }
            cursor.close();
            return missingProducts;
        }
    }

    /**
     * UNION merges the four sources and removes duplicate ids.
     */
    public List<RecordRef> getMissingTaxConfig() {
        List<RecordRef> missingTaxConfigs = new ArrayList<>();
        synchronized (this) {
            Cursor cursor = db.rawQuery("SELECT DISTINCT tax_config_id FROM " + ProgressionDbHelper.PRODUCT_CATEGORY
                    + " WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.TAX_CONFIG + ") "
                    + "UNION SELECT DISTINCT tax_config_id FROM " + ProgressionDbHelper.PRODUCT
                    + " WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.TAX_CONFIG + ") "
                    + "UNION SELECT DISTINCT tax_config_id FROM TASK_ITEMS WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.TAX_CONFIG + ") "
                    + "UNION SELECT DISTINCT tax_config_id FROM TASK WHERE tax_config_id IS NOT NULL AND tax_config_id > 0 AND tax_config_id NOT IN (SELECT _id FROM " + ProgressionDbHelper.TAX_CONFIG + ") "
                    , null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.TAX_CONFIG, cursor.getInt(cursor.getColumnIndex("tax_config_id")), null);
                missingTaxConfigs.add(ref);
            }
            cursor.close();
            return missingTaxConfigs;
        }
    }

    /**
     * Without DISTINCT, a tax used on several amount rows is listed once per row.
     */
    public List<RecordRef> getMissingTaxes() {
        List<RecordRef> missingTaxes = new ArrayList<>();
        synchronized (this) {
            Cursor cursor = db.rawQuery("select tax_id from task_item_list_tax_amount where tax_id is not null and tax_id > 0 and tax_id not in ( select _id from tax);", null);
            while (cursor.moveToNext()) {
                RecordRef ref = RecordsUtils.createRecordRef(RecordType.TAX, cursor.getInt(cursor.getColumnIndex("tax_id")), null);
                missingTaxes.add(ref);
            }
            cursor.close();
            return missingTaxes;
        }
    }

    /**
     * Only parents that are themselves absent are listed. The categories found by this call may in
     * turn reference further missing parents.
     */
    public List<RecordRef> getMissingProductCategoriesInProductCategories() {
        synchronized (this) {
            List<RecordRef> missingCategories = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT DISTINCT parent_product_category_id FROM PRODUCT_CATEGORY WHERE parent_product_category_id IS NOT NULL AND parent_product_category_id > 0 AND parent_product_category_id NOT IN (SELECT _id FROM PRODUCT_CATEGORY)", null);
            while (cursor.moveToNext()) {
                RecordRef ref = new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursor.getLong(cursor.getColumnIndex("parent_product_category_id")));
                missingCategories.add(ref);
            }
            cursor.close();
            return missingCategories;
        }
    }

    public List<RecordRef> getMissingProductCategoriesInProducts() {
        synchronized (this) {
            List<RecordRef> missingCategories = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT DISTINCT p.product_category_id FROM product as p WHERE product_category_id  != 0  AND product_category_id IS NOT NULL and product_category_id NOT IN (SELECT _id FROM PRODUCT_CATEGORY)", null);
            while (cursor.moveToNext()) {
                RecordRef ref = new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursor.getLong(cursor.getColumnIndex("product_category_id")));
                missingCategories.add(ref);
            }
            cursor.close();
            return missingCategories;
        }
    }

    /**
     * Takes no lock itself and returns null when no category has this id.
     */
    private ProductCategory getProductCategory(long id) {
        ProductCategory category = null;
        Cursor cursor = db.query(ProgressionDbHelper.PRODUCT_CATEGORY, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToNext()) {
            category = transformCursorToProductCategory(cursor);
        }
        cursor.close();
        return category;
    }

    public List<RecordRef> getMissingProductImages() {
        synchronized (this) {
            List<RecordRef> missingImages = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT DISTINCT image_id FROM product WHERE image_id != 0 " +
                    " AND image_id IS NOT NULL AND image_id NOT IN (SELECT _id FROM PRODUCT_IMAGE)", null);
            while (cursor.moveToNext()) {
                RecordRef ref = new RecordRef(RecordType.PRODUCT_IMAGE, null, cursor.getLong(cursor.getColumnIndex("image_id")));
                missingImages.add(ref);
            }
            cursor.close();
            return missingImages;
        }
    }

    /**
     * Every entry is saved before the sync is woken. This batch form always wakes the sync when a
     * connection is given, unlike queueCommand, which needs forceSync.
     */
    public void queueCommands(Context context, ProgressionServiceConnection serviceConnection,
                              List<CommandEntry> commandEntries) {
        for (CommandEntry commandEntry : commandEntries) {
            log.info("queueCommandEntry " + commandEntry.getCommand().getClass().getSimpleName());

            this.saveCommandEntry(commandEntry);
        }

        // wake up synchro
        if (serviceConnection != null) {
            serviceConnection.wakeUpSync(context);
        }
    }

    public void queueCommand(Context context, ProgressionServiceConnection serviceConnection, ICommand command, String tempObjectFile, boolean forceSync) {
        // With no temp file the entry gets a null list, not an empty one.
        List<String> tempObjects = null;
        if (tempObjectFile != null) {
            tempObjects = Collections.singletonList(tempObjectFile);
        }

        CommandEntry commandEntry = new CommandEntry(new Date(System.currentTimeMillis()), command, tempObjects);

        queueCommand(context, serviceConnection, commandEntry, forceSync);
    }

    public void queueCommand(Context context, ProgressionServiceConnection serviceConnection, ICommand command, List<String> tempObjectFiles, boolean forceSync) {
        CommandEntry commandEntry = new CommandEntry(new Date(System.currentTimeMillis()), command, tempObjectFiles);

        queueCommand(context, serviceConnection, commandEntry, forceSync);
    }

    /**
     * The entry is persisted even when serviceConnection is null or forceSync is false; it then
     * waits for the next sync run.
     */
    public void queueCommand(Context context, ProgressionServiceConnection serviceConnection, CommandEntry commandEntry, boolean forceSync) {
        log.info("queueCommand " + commandEntry.getCommand().getClass().getSimpleName());

        this.saveCommandEntry(commandEntry);

        if (serviceConnection != null && forceSync) {
            serviceConnection.wakeUpSync(context);
        }
    }

    public void saveProductCategory(final ProductCategory productCategory) {
        synchronized (this) {
            ContentValues productCategoryValues = new ContentValues(3);
            productCategoryValues.put("_id", productCategory.getId());
            productCategoryValues.put("label", productCategory.getLabel());

            if (productCategory.getProductCategoryParentRef() != null) {
                productCategoryValues.put("parent_product_category_id", productCategory.getProductCategoryParentRef().getId());
            } else {
                productCategoryValues.putNull("parent_product_category_id");
            }

            if (productCategory.getRemoved() != null) {
                // Removal dates are stored as epoch milliseconds; null means the category is
                // active.
                productCategoryValues.put("removed", productCategory.getRemoved().getTime());
            } else {
                productCategoryValues.putNull("removed");
            }

            if (productCategory.getTaxConfigRef() != null) {
                productCategoryValues.put("tax_config_id", productCategory.getTaxConfigRef().getId());
                productCategoryValues.put("tax_config_label", productCategory.getTaxConfigRef().getLabel());
            } else {
                productCategoryValues.putNull("tax_config_id");
                productCategoryValues.putNull("tax_config_label");
            }

            // delete avant d'enregistrer pour s'assurer que l'objet n'existe qu'en un seul exemplaire
            db.delete(ProgressionDbHelper.PRODUCT_CATEGORY, "_id = ?", new String[]{String.valueOf(productCategory.getId())});

            // insert
            db.insert(ProgressionDbHelper.PRODUCT_CATEGORY, null, productCategoryValues);
        }
    }

    /**
     * Returns null, not an empty list, when no category matches. Children are ordered
     * case-insensitively by label.
     */
    public List<ProductCategory> getProductCategories(boolean archived, ProductCategory parentProductCategory) {
        synchronized (this) {
            List<ProductCategory> productCategories = null;

            StringBuilder whereClause = new StringBuilder();
            if (!archived) {
                whereClause.append("removed is null ");
            }

            String[] whereArgs;

            // dans le cas où la catégorie parente est précisée, on liste ses catégories filles
            // sinon, on liste les catégories de plus haut niveau (sans parent)
            if (parentProductCategory != null) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }

                whereClause.append("parent_product_category_id = ?");

                whereArgs = new String[1];

                whereArgs[0] = String.valueOf(parentProductCategory.getId());
            } else {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }

                whereClause.append("parent_product_category_id is null");

                whereArgs = null;
            }

            Cursor c = db.query(ProgressionDbHelper.PRODUCT_CATEGORY, null, whereClause.toString(), whereArgs, null, null, "lower(label)");

            while (c.moveToNext()) {
                if (productCategories == null) {
                    productCategories = new ArrayList<ProductCategory>(c.getCount());
                }

                ProductCategory productCategory = transformCursorToProductCategory(c);

                productCategories.add(productCategory);
            }
            c.close();

            return productCategories;
        }
    }

    /**
     * Adds every descendant of the given category, depth first. The contains check stops the
     * recursion on a cycle in the parent links. Because the caller adds the root first, the root
     * is never added twice.
     */
    public void fillProductCategoryIds(List<Long> productCategoryIds, long parentProductCategoryIds) {
        synchronized (this) {
            // boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy
            Cursor c = db.query(true, ProgressionDbHelper.PRODUCT_CATEGORY, null,
                    "parent_product_category_id = ?", new String[]{String.valueOf(parentProductCategoryIds)},
                    null, null, null, null);

            while (c.moveToNext()) {
                long productCategoryId = c.getLong(c.getColumnIndex("_id"));

                if (!productCategoryIds.contains(productCategoryId)) {
                    productCategoryIds.add(productCategoryId);

                    fillProductCategoryIds(productCategoryIds, productCategoryId);
                }
            }
            c.close();
        }
    }

    /**
     * Searches non-removed products in a category and its descendants. When productPriceListRef is
     * set, it also resolves each product's price from that list.
     */
    public List<Product> searchProducts(String text, RecordRef productPriceListRef, ProductCategory productCategory, SearchLimit searchLimit) {
        log.info("searchProducts : text = \"" + text + "\", productPriceListRef = " + (productPriceListRef != null ? productPriceListRef.toString() : "null") + ", productCategory = " + (productCategory != null ? productCategory.getLabel() : "null"));
        synchronized (this) {
            List<Long> productCategoryIds = new ArrayList<Long>();

            if (productCategory != null) {
                productCategoryIds.add(productCategory.getId());
                fillProductCategoryIds(productCategoryIds, productCategory.getId());
            }

            // Builds the full-text MATCH string, with each word quoted and given a prefix star.
            // Double quotes are removed so they cannot break the quoting, and hyphens become
            // spaces. For example, "vis-a bois" becomes "\"vis a*\" \"bois*\" ".
            List<String> textList = Utils.split(Utils.replaceAccents(text), ' ');
            StringBuilder result = new StringBuilder();
            for (String t : textList) {
                result.append('"');
                result.append(t.replaceAll("\"", "").replaceAll("-", " "));
                result.append("*\" ");
            }

            // "%%" is an escaped percent in String.format, so "bois" becomes "%bois%" for the LIKE
            // fallback.
            String textSearch = String.format("%%%s%%", Utils.replaceAccents(text));
            String matchSearch = result.toString();
            List<Product> lResult = new ArrayList<Product>();
            Cursor c;

            ProductPriceList productPriceList = null;
            if (productPriceListRef != null) {
                // The id lookup includes archived lists, so an archived list still applies its
                // prices here.
                productPriceList = this.getProductPriceList(productPriceListRef.getId());
            }

            String strSearchLimit = searchLimit.toSQLString();

            if (productPriceList == null) {
                StringBuilder select = new StringBuilder();
                select.append("select ");
                select.append(" p.* ");

                select.append("from PRODUCT p ");
                select.append("where p.removed is null ");

                // matchSearch is bound twice. When it comes out empty, the "? = ''" term lets
                // every non-removed product through.
                select.append(" AND (p._id in (SELECT docid FROM product_fts WHERE product_fts MATCH ?) OR ? = '' ");
                select.append("OR legacy_search like ? ) ");

                if (productCategory != null) {
                    select.append(" AND product_category_id in (");
                    // One placeholder per collected category id. The category ids are appended to
                    // the arguments after the three search values, in the same order.
                    select.append(makePlaceholders(productCategoryIds.size()));
                    select.append(") ");
                }

                select.append("order by lower(label) ").append(strSearchLimit).append(';');

                List<String> argList = new ArrayList<String>();

                // Ne retourner que les produits au prix global
                argList.addAll(Arrays.asList(new String[]{matchSearch, matchSearch, textSearch}));

                for (Long productCategoryId : productCategoryIds) {
                    argList.add(String.valueOf(productCategoryId));
                }

                String[] args = new String[argList.size()];
                args = argList.toArray(args);

                c = db.rawQuery(select.toString(), args);
            } else {
                List<String> argList = new ArrayList<String>();
                // The bind order must follow the placeholders: the price list id in the join
                // condition comes first, then the MATCH, the empty check, the LIKE and the
                // category ids.
                argList.addAll(Arrays.asList(new String[]{String.valueOf(productPriceListRef.getId()), matchSearch, matchSearch, textSearch}));

                for (Long productCategoryId : productCategoryIds) {
                    argList.add(String.valueOf(productCategoryId));
                }

                String[] args = new String[argList.size()];
                args = argList.toArray(args);

                StringBuilder select = new StringBuilder();
                select.append("select p.*, ifnull(pp.price, p.price) as realPrice ");

                select.append("from ");
                select.append(ProgressionDbHelper.PRODUCT);
                select.append(" as p ");
                // A non-exclusive list left joins, so products without a price row stay and fall
                // back to p.price. An exclusive list inner joins, so only products priced in that
                // list are returned.
                select.append(!productPriceList.isExclusive() ? "left " : "");
                select.append("join ");
                select.append(ProgressionDbHelper.PRICE);
                select.append(" as pp on p._id = pp.product_id and pp.product_price_list_id = ? ");

                // Les produits qui ne sont pas supprimés et leurs description contient le texte demandé par l'utilisateur
                // et les produits de produits de la famille demandé par l'utlisateur (si il le demande)
                select.append("WHERE p.removed IS NULL and  ");
                select.append("(p._id in (SELECT docid FROM product_fts WHERE product_fts MATCH ?) OR ? = ''");
                select.append("OR legacy_search like ? ) ");

                if (productCategory != null) {
                    select.append(" AND product_category_id in (");
                    select.append(makePlaceholders(productCategoryIds.size()));
                    select.append(") ");
                }

                select.append("order by lower(label) ").append(strSearchLimit).append(";");

                c = db.rawQuery(select.toString(), args);
            }


            if (c != null) {
                if (c.getCount() == 0) {
                    c.close();
                    return lResult;
                }

                while (c.moveToNext()) {
                    Product p = transformCursorToProduct(c);

                    if (productPriceList != null) {
                        // The double goes through String.valueOf, so the BigDecimal keeps its
                        // short decimal form. For example, 19.99 stays 19.99 rather than its exact
                        // binary expansion.
                        p.setActualPrice(new BigDecimal(String.valueOf(c.getDouble(c.getColumnIndex("realPrice")))));
                    } else {
                        p.setActualPrice(p.getPrice());
                    }

                    lResult.add(p);
                }

                c.close();
            }

            return lResult;
        }
    }

    /**
     * additionalWhere must hold exactly as many placeholders as values bound below. With text,
     * that is 2, plus LOCAL_ADDRESS_FIELDS.length for CLIENT and NODE. Without text, nothing is
     * bound, so it must hold none. Only RESOURCE, CLIENT and NODE rows are turned into results;
     * other types give an empty list.
     */
    public List<Record> searchRecords(String text, String additionalWhere, RecordType type, LocalizedSearch localizedSearch, int maxResults) {
        if (StringUtils.isNotEmpty(text)) {
            text = "%" + Utils.replaceAccents(text) + "%";
        }

        StringBuilder query = new StringBuilder();
        String typeStr = type.toString().toUpperCase();
        query.append("SELECT DISTINCT ").append(typeStr).append(".* ");
        query.append("FROM ").append(type.toString());

        // searching additional columns
        if (StringUtils.isNotEmpty(text)) {
            // The properties join can produce one row per property, which is why the select is
            // DISTINCT. For CLIENT this reads "CLIENT_PROPERTIES as prop ON CLIENT._id =
            // prop.internal_client_id".
            query.append(" LEFT JOIN ").append(typeStr).append("_PROPERTIES as prop");
            query.append(" ON ").append(typeStr).append("._id")
                    .append(" = ").append(" prop").append(".internal_")
                    .append(typeStr.toLowerCase(Locale.FRENCH)).append("_id ");
        }

        // adding where params
        String[] queryParams = null;
        String wherePositionClause = null;
        if (localizedSearch != null) {
            wherePositionClause = localizedSearch.getPositionWhereClause();
        }
        if (StringUtils.isNotEmpty(additionalWhere)) {
            query.append(" WHERE ").append(additionalWhere);

            if (StringUtils.isNotEmpty(wherePositionClause)) {
                query.append(" AND ").append(wherePositionClause);
            }
        } else if (StringUtils.isNotEmpty(wherePositionClause)) {
            query.append(" WHERE ").append(wherePositionClause);
        }
        // maxResults is concatenated directly into the SQL.
        query.append(" order by lower(label_search) limit " + maxResults + ';');

        List<Record> results = new ArrayList<Record>();

        if (StringUtils.isNotEmpty(text)) {
            List<String> queryParamsList = new ArrayList<>();
            int nbField = 2;

            // ajout des valeurs de champs locaux à la recherche
            if (type == RecordType.CLIENT || type == RecordType.NODE) {
                nbField += EntitySearchActivity.LOCAL_ADDRESS_FIELDS.length;
            }

            // The same "%text%" value fills every placeholder.
            for (int i = 0; i < nbField; i++) {
                queryParamsList.add(text);
            }

            queryParams = new String[nbField];
            queryParams = queryParamsList.toArray(queryParams);
        }

        log.info("searchRecords : " + query.toString());

        Cursor cursor = db.rawQuery(query.toString(), queryParams);

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                return results;
            }

            while (cursor.moveToNext()) {
                switch (type) {
                    case RESOURCE:
                        results.add(transformCursorToResource(cursor));
                        break;

                    case CLIENT:
                        results.add(transformCursorToClient(cursor));
                        break;

                    case NODE:
                        results.add(transformCursorToNode(cursor));
                        break;
                }
            }
            cursor.close();
        }

        return results;
    }

    /**
     * The price list table is consulted only when the company has the price_list module and a list
     * is given. Otherwise, or when the list has no row for the product, the product's own price is
     * returned.
     */
    public BigDecimal getProductPrice(Product product, RecordRef productPriceListRef) {
        synchronized (this) {
            BigDecimal productPrice;

            if (isCieHasModule("price_list") && productPriceListRef != null) {
                Cursor c = db.query(ProgressionDbHelper.PRICE, new String[]{"price"}, "product_id =? and product_price_list_id = ?", new String[]{String.valueOf(product.getId()), String.valueOf(productPriceListRef.getId())}, null, null, null);

                if (c.moveToNext()) {
                    productPrice = Utils.newBigDecimal(c.getDouble(c.getColumnIndex("price")));
                    c.close();
                    return productPrice;
                } else {
                    c.close();
                }
            }

            return product.getPrice();
        }
    }

    /**
     * An id of 0 lists all products. A count of 0 or less means no limit.
     */
    public List<Product> getProducts(long id, int count) {
        synchronized (this) {
            List<Product> products = new ArrayList<Product>();

            Cursor c = db.query(ProgressionDbHelper.PRODUCT, null, id != 0 ? "_id=?" : null, id != 0 ? new String[]{String.valueOf(id)} : null, null, null, null);

            if (c.getCount() == 0) {
                c.close();
                return products;
            }

            int i = 0;
            while (c.moveToNext()) {
                i++;

                products.add(transformCursorToProduct(c));

                if (count > 0 && i == count) {
                    break;
                }
            }
            c.close();

            return products;
        }
    }

    /**
     * Ordering by _id keeps pages stable between successive calls with different limits.
     */
    public ArrayOfLong listProductIds(SearchLimit searchLimit) {
        ArrayOfLong productIds = new ArrayOfLong(new ArrayList<Long>(searchLimit.getCount()));

        Cursor c = db.rawQuery("SELECT _id FROM " + ProgressionDbHelper.PRODUCT + " ORDER BY _id " + searchLimit.toSQLString(), null);

        while (c.moveToNext()) {
            productIds.getValue().add(c.getLong(c.getColumnIndex("_id")));
        }
        c.close();

        return productIds;
    }

    /**
     * Matches any part of the label and returns the first match in label order, or null when none
     * matches.
     */
    private ProductPriceList getProductPriceList(String name, boolean includeArchived) {
        String whereClause = null;
        String[] whereArgs = null;

        if (!GenericValidator.isBlankOrNull(name)) {
            whereClause = "label like ?";
            whereArgs = new String[]{"%" + name + "%"};
        }

        if (!includeArchived) {
            if (whereClause == null) {
                whereClause = "removed is null";
            } else {
                whereClause += " and removed is null";
            }
        }

        Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, whereClause, whereArgs, null, null, "label");

        try {
            List<ProductPriceList> productPriceLists = transformCursorToProductPriceList(c, 0);

            if (productPriceLists.isEmpty()) {
                return null;
            }

            return productPriceLists.get(0);
        } finally {
            c.close();
        }
    }

    private ProductPriceList getProductPriceList(long id) {
        // Archived lists are included; at most one row is read.
        List<ProductPriceList> productPriceLists = getProductPriceLists(id, 1, true);

        if (!productPriceLists.isEmpty()) {
            return productPriceLists.get(0);
        } else {
            return null;
        }
    }

    public List<ProductPriceList> getProductPriceLists() {
        synchronized (this) {
            // An id of 0 means every list; a count of 0 means no limit. Archived lists are
            // excluded.
            return getProductPriceLists(0, 0, false);
        }
    }

    public List<ProductPriceList> getProductPriceLists(long id, int count, boolean includeArchived) {
        synchronized (this) {
            String whereClause = null;
            if (id != 0) {
                whereClause = "_id=?";
            }

            if (!includeArchived) {
                if (whereClause == null) {
                    whereClause = "removed is null";
                } else {
                    whereClause += " and removed is null";
                }
            }

            Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, null, whereClause, id != 0 ? new String[]{String.valueOf(id)} : null, null, null, "label");

            return transformCursorToProductPriceList(c, count);
        }
    }

    public ProductImage getProductImage(Long id) {
        synchronized (this) {
            if (id == null) {
                return null;
            }

            Cursor c = db.query(ProgressionDbHelper.PRODUCT_IMAGE, null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);

            try {
                if (!c.moveToNext()) {
                    return null;
                }

                return transformCursorToProductImage(c);
            } finally {
                c.close();
            }
        }
    }

    public List<ProductPriceList> getProductPriceListsForSpinner() {
        // The empty selection includes archived lists. Rows with an id of 0 or below are skipped.
        Cursor c = db.query(ProgressionDbHelper.PRODUCT_PRICE_LIST, new String[]{"_id", "label"}, "", null, null, null, "label");

        List<ProductPriceList> productPriceLists = new ArrayList<>();

        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));

            if (id > 0) {
                String label = c.getString(c.getColumnIndex("label"));

                ProductPriceList productPriceList = new ProductPriceList();

                productPriceList.setId(id);
                productPriceList.setLabel(label);

                productPriceLists.add(productPriceList);
            }
        }
        c.close();

        return productPriceLists;
    }

    public RecordRef getCurrentUserRef() {
        Profile profileCommercial = getProfile(false);

        if (profileCommercial != null && profileCommercial.getUserRef() != null) {
            return profileCommercial.getUserRef();
        } else {
            return null;
        }
    }

    public long getCurrentUserId() {
        RecordRef userRef = getCurrentUserRef();

        if (userRef != null) {
            return userRef.getId();
        }

        // 0 stands for no current user.
        return 0;
    }

    public boolean hasPermission(Permission p) {
        Profile profile = getProfile(false);

        if (profile == null) {
            return false;
        }

        if (profile.getRole() != null && profile.getRole().getPermissions() != null) {
            List<String> permissions = profile.getRole().getPermissions().getValue();

            // Permissions are matched by exact string equality with the enum's toString.
            if (permissions != null && permissions.contains(p.toString())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasEntityPermission(String recordType, CRUDPermission permission) {
        Profile profile = getProfile(false);

        if (null == profile) {
            return false;
        }

        List<EntityPermission> entityPermissions = profile.getRole().getEntityPermissions();

        if (entityPermissions != null) {
            for (EntityPermission ep : entityPermissions) {
                // Entity names and CRUD operation names are compared without regard to case. An
                // unknown operation on the first matching entity gives false.
                if (ep.getEntityName().equalsIgnoreCase(recordType)) {
                    if (permission.toString().equalsIgnoreCase("create")) {
                        return ep.isCreate();
                    } else if (permission.toString().equalsIgnoreCase("read")) {
                        return ep.isRead();
                    } else if (permission.toString().equalsIgnoreCase("update")) {
                        return ep.isUpdate();
                    } else if (permission.toString().equalsIgnoreCase("delete")) {
                        return ep.isDelete();
                    }
                    // only the first entry matching the entity is considered
                    break;
                }
            }
        }

        return false;
    }

    public boolean isCieHasModule(String module) {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            List<String> modules = profile.getCie().getModules().getValue();

            for (int i = 0, size = modules.size(); i < size; i++) {
                String m = modules.get(i);

                // Module names are compared without regard to case here. The hasModule* methods
                // below use exact, case-sensitive matches.
                if (m.equalsIgnoreCase(module)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Installed in the company, and not switched off by a stored module configuration of that name.
     */
    public boolean isCieHasModuleEnabled(String module) {
        if (!isCieHasModule(module)) {
            return false;
        }
        ModuleConfig config = getModuleConfig(module);
        return config == null || config.isEnabled();
    }

    public boolean hasModuleAcomba() {
        List<String> acombaModules = Arrays.asList(new String[]{"acomba", "acombax", "acombaAsync"});
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            List<String> modules = profile.getCie().getModules().getValue();

            for (String module : modules) {
                if (acombaModules.contains(module)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasModuleSage50() {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            return profile.getCie().getModules().getValue().contains("simplyacc");
        }

        return false;
    }

    public boolean hasModuleQbo() {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            return profile.getCie().getModules().getValue().contains("qbo");
        }

        return false;
    }

    public boolean hasModuleAvantage() {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null && profile.getCie().getModules() != null) {
            return profile.getCie().getModules().getValue().contains("avantage");
        }

        return false;
    }

    public boolean isCieUseSpecificField() {
        Profile profile = getProfile(false);

        if (profile != null && profile.getCie() != null) {
            return profile.getCie().isUseSpecificField();
        }

        return false;
    }

    /**
     * Also true when the task has no items at all, since only items confirmed below their quantity
     * count against it.
     */
    public boolean isAllItemsConfirmed(RecordRef taskRef) {
        synchronized (this) {
            long taskId = getInternalId(taskRef);
            long taskItemListId = getInternalTaskItemListId("internal_task_id=?", new String[]{String.valueOf(taskId)});

            Cursor c = db.query(RecordType.TASK.toString() + "_ITEMS", null, "internal_task_item_list_id=? AND quantity_confirmed < quantity", new String[]{String.valueOf(taskItemListId)}, null, null, null);

            boolean result = c.getCount() == 0;

            c.close();

            return result;
        }
    }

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
            final String receiptHtml = cursor.getString(cursor.getColumnIndex("receipt_html"));
            cursor.close();
            return receiptHtml;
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

	public void savePaymentMode(PaymentMode paymentMode) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			
			values.put("_id", paymentMode.getId());
			values.put("name", paymentMode.getName());
			values.put("payment_type", paymentMode.getPaymentType());
			values.put("label", paymentMode.getLabel());
			values.put("active", paymentMode.isActive());
			
			
			// This is an upsert keyed on _id: an insert happens only when the update touched no
			// row.
			int count = db.update(ProgressionDbHelper.PAYMENT_MODE, values, "_id=?", new String[] {
					String.valueOf(paymentMode.getId())
			});
			
			if (count == 0)
				db.insert(ProgressionDbHelper.PAYMENT_MODE, null, values);
		}
	}
	
	public PaymentMode getPaymentMode(Long id) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, "_id=?", new String[] {
					String.valueOf(id)
			}, null, null, null);
			
			// Returns null when no row matches; the cursor is closed on both paths.
			if (!cursor.moveToNext()) {
				cursor.close();
				return null;
			}
			
			PaymentMode res = transformCursorToPaymentMode(cursor);
			cursor.close();
			return res;
		}
	}
	
	public PaymentMode getPaymentModeByName(String paymentTypeName) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, "name=?", new String[] {
					paymentTypeName
			}, null, null, null);
			
			if (!cursor.moveToNext()) {
				cursor.close();
				return null;
			}
			
			PaymentMode res = transformCursorToPaymentMode(cursor);
			cursor.close();
			return res;
		}
	}
	
	public List< PaymentMode > getPaymentModes() {
		synchronized (this) {
			
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, null, null, null, null, null);
			
			// The result stays null when the table is empty, unlike getActivePaymentModes, which
			// returns an empty list.
			List< PaymentMode > list = null;
			
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList< PaymentMode >();
				
				list.add(transformCursorToPaymentMode(cursor));
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	public void flagActivePaymentMode() {
		ModuleConfig mc = getModuleConfig("payment");
		if (mc != null) {
			// comma separated list of the active payment mode ids
			String paymentModeId = (String) RecordsUtils.getPropertyValue(mc, "paymentMode");
			if (StringUtils.isNotEmpty(paymentModeId)) {
				// Every payment mode is cleared to inactive first, so only the ids listed in the
				// property end up active. When the module config or the property is missing or
				// empty, the flags are left untouched.
				db.execSQL("UPDATE " + ProgressionDbHelper.PAYMENT_MODE + " SET active = 0");
				// StringUtils.split drops empty tokens, so "3,,5" gives ["3","5"]. Each id is then
				// trimmed and gets one placeholder: "3, 5" gives "_id in ( ?,?)" with args
				// ["3","5"].
				String[] ids = StringUtils.split(paymentModeId, ',');
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < ids.length; i++) {
					ids[i] = ids[i].trim();
					placeholders.append(i == 0 ? "?" : ",?");
				}
				// A value made only of commas, such as ",", splits to no ids; every mode then
				// stays inactive.
				if (ids.length > 0) {
					ContentValues activeValue = new ContentValues(1);
					activeValue.put("active", 1);
					db.update(ProgressionDbHelper.PAYMENT_MODE, activeValue, "_id in ( " + placeholders + ")", ids);
				}
				Cursor c = db.query(ProgressionDbHelper.PAYMENT_MODE, null, "active = 1", null, null, null, null);
				c.getCount();
				c.close();
			}
		}
	}
	
	public List< PaymentMode > getActivePaymentModes(RecordRef currentPayment) {
		synchronized (this) {
			StringBuilder where = new StringBuilder();
			where.append("active = 1");
			
			String args[] = null;
			if (currentPayment != null) {
				where.append(" OR _id = ?");
				args = new String[] {
					String.valueOf(currentPayment.getId())
				};
			}
			
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, where.toString(), args, null, null, "_id");
			
			List< PaymentMode > list = new ArrayList< PaymentMode >();
			
			while (cursor.moveToNext()) {
				list.add(transformCursorToPaymentMode(cursor));
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	public void saveModuleConfig(ModuleConfig config) {
		synchronized (this) {
			ContentValues values = new ContentValues(3);
			values.put("_id", config.getId());
			values.put("module_name", config.getModuleName());
			values.put("enabled", config.isEnabled());
			
			// Check if moduleName already in db
			ModuleConfig rModuleconfig = getModuleConfig(config.getModuleName());
			// A row with the same module_name but a different id is deleted first, because
			// getModuleConfig reads only the first row for a name.
			if (rModuleconfig != null && !rModuleconfig.getId().equals(config.getId())) {
				db.delete(ProgressionDbHelper.MODULE_CONFIG, "module_name = ?", new String[] {
					config.getModuleName()
				});
			}
			
			int count = db.update(ProgressionDbHelper.MODULE_CONFIG, values, "_id = ?", new String[] {
					String.valueOf(config.getId())
			});
			
			if (count == 0)
				db.insert(ProgressionDbHelper.MODULE_CONFIG, null, values);
			
			// remove old references
			db.delete(ProgressionDbHelper.MODULE_CONFIG_META, "module_config_id = ?", new String[] {
					String.valueOf(config.getId())
			});
			db.delete(ProgressionDbHelper.MODULE_CONFIG_PROP, "module_config_id = ?", new String[] {
					String.valueOf(config.getId())
			});
			
			if (config.getMetas() != null) {
				for (Property meta : config.getMetas().getProperty()) {
					ContentValues metaValue = new ContentValues(3);
					metaValue.put("module_config_id", config.getId());
					metaValue.put("name", meta.getName());
					// Values are stored as text and read back with getString, so non-string values
					// come back as String.
					metaValue.put("value", String.valueOf(meta.getValue()));
					
					db.insert(ProgressionDbHelper.MODULE_CONFIG_META, null, metaValue);
				}
			}
			
			if (config.getProperties() != null) {
				for (Property prop : config.getProperties().getProperty()) {
					ContentValues propValue = new ContentValues(3);
					propValue.put("module_config_id", config.getId());
					propValue.put("name", prop.getName());
					propValue.put("value", String.valueOf(prop.getValue()));
					
					db.insert(ProgressionDbHelper.MODULE_CONFIG_PROP, null, propValue);
				}
			}
		}
	}
	
	public ModuleConfig getModuleConfig(String moduleName) {
		synchronized (this) {
			ModuleConfig config = null;
			
			Cursor cursor = db.query(ProgressionDbHelper.MODULE_CONFIG, null, "module_name = ?", new String[] {
					moduleName
			}, null, null, null);
			
			if (cursor.moveToNext()) {
				config = new ModuleConfig();
				config.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				config.setModuleName(cursor.getString(cursor.getColumnIndex("module_name")));
				// Booleans are read back as true only for the stored value 1.
				config.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
				
				
				Cursor metaCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_META, null, "module_config_id = ?", new String[] {
						String.valueOf(config.getId())
				}, null, null, null);
				
				while (metaCursor.moveToNext()) {
					// Metas and properties stay null when there are no rows, rather than becoming
					// empty lists.
					if (config.getMetas() == null)
						config.setMetas(new ArrayOfProperty());
					
					config.getMetas().getProperty().add(new Property(metaCursor.getString(metaCursor.getColumnIndex("name")), metaCursor.getString(metaCursor.getColumnIndex("value"))));
				}
				metaCursor.close();
				
				
				Cursor propCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_PROP, null, "module_config_id = ?", new String[] {
						String.valueOf(config.getId())
				}, null, null, null);
				
				while (propCursor.moveToNext()) {
					if (config.getProperties() == null)
						config.setProperties(new ArrayOfProperty());
					
					config.getProperties().getProperty().add(new Property(propCursor.getString(propCursor.getColumnIndex("name")), propCursor.getString(propCursor.getColumnIndex("value"))));
				}
				propCursor.close();
				
				
			}
			
			cursor.close();
			
			return config;
		}
	}
	
	public void saveActivity(Activity activity) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("_id", activity.getId());
			values.put("logic_id", activity.getLogicId());
			values.put("billable", activity.isBillable());
			if (activity.getProductRef() != null)
				values.put("product_id", Long.valueOf(activity.getProductRef().getId()));
			else
				values.putNull("product_id");
			if (activity.getRemoved() != null)
				values.put("removed", Long.valueOf(activity.getRemoved().getTime()));
			else
				values.putNull("removed");
			values.put("label", activity.getLabel());
			values.put("color", activity.getColor());
			// This is an insert only. Unlike the payment mode and module config saves, there is no
			// update of an existing _id.
			db.insert(ProgressionDbHelper.ACTIVITY, null, values);
		}
	}
	
	public Activity getActivityForLogicId(int activityId) {
		synchronized (this) {
			Activity retour = null;
			
			// A lookup by logic id skips removed activities, while getActivity by _id returns them
			// too.
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "removed is null AND logic_id = ?", new String[] {
					String.valueOf(activityId)
			}, null, null, null);
			
			if (cursor.moveToNext()) {
				retour = transformCursorToActivity(cursor);
			}
			cursor.close();
			return retour;
		}
	}
	
	public Activity getActivity(long activityId) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "_id=?", new String[] {
					String.valueOf(activityId)
			}, null, null, null);
			
			Activity activity = null;
			
			if (cursor.moveToNext()) {
				activity = transformCursorToActivity(cursor);
			}
			
			cursor.close();
			
			return activity;
		}
	}
	
	public List< Activity > getActivities(boolean active) {
		synchronized (this) {
			// With active false there is no filter, so removed activities are included. The result
			// is null when no rows match.
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, (active ? "removed is null" : null), null, null, null, null);
			
			List< Activity > list = null;
			
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList< Activity >();
				
				list.add(transformCursorToActivity(cursor));
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	private PaymentMode transformCursorToPaymentMode(Cursor c) {
		PaymentMode paymentMode = new PaymentMode();
		
		paymentMode.setId(c.getLong(c.getColumnIndex("_id")));
		paymentMode.setName(c.getString(c.getColumnIndex("name")));
		paymentMode.setPaymentType(c.getString(c.getColumnIndex("payment_type")));
		paymentMode.setLabel(c.getString(c.getColumnIndex("label")));
		paymentMode.setActive(c.getInt(c.getColumnIndex("active")) == 1);
		
		return paymentMode;
	}
	
	private Address transformCursorToAddress(Cursor cursor, String prefix) {
		// With prefix "task", the columns read are "task_address", "task_city", "task_latitude"
		// and so on.
		boolean withPrefix = StringUtils.isNotEmpty(prefix);
		// column name prefix, empty when the address columns are not prefixed
		String table = "";
		if (withPrefix) {
			table = prefix + "_";
		}
		Address address = null;
		
		for (String field : ADDRESS_FIELDS) {
			String columnName = table + field;
			
			// Address columns absent from the cursor are skipped, and empty values are ignored.
			// The result is null when nothing was set.
			if (cursor.getColumnIndex(columnName) != -1) {
				String value = cursor.getString(cursor.getColumnIndex(columnName));
				
				if (StringUtils.isNotEmpty(value)) {
					if (address == null)
						address = new Address();
					
					address.setPropertyValue(field, value);
				}
			}
		}
		
		// Unlike the fields above, the latitude and longitude columns are expected to be present.
		// A position is set only when both are non-null.
		if (!cursor.isNull(cursor.getColumnIndex(table + "latitude")) && !cursor.isNull(cursor.getColumnIndex(table + "longitude"))) {
			if (address == null)
				address = new Address();
			
			address.setPosition(new Position());
			address.getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex(table + "latitude")));
			address.getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex(table + "longitude")));
		}
		
		return address;
	}
	
	private Resource transformCursorToResource(Cursor cursor) {
		Resource res = new Resource();
		// _id is the local row id, used to find the property rows, while resource_id is the record
		// id.
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
		res.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		res.setId(cursor.getLong(cursor.getColumnIndex("resource_id")));
		res.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		
		if (!cursor.isNull(cursor.getColumnIndex("removed")))
			res.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		
		res.setTypeRef(RecordsUtils.createRecordRef(RecordType.RESOURCE_TYPE, cursor.getLong(cursor.getColumnIndex("resource_type_id")), null));
		// The type label is filled in only when the resource type is found locally.
		ResourceType type = (ResourceType) get(res.getTypeRef());
		if (type != null)
			res.getTypeRef().setLabel(type.getLabel());
		
		// Client, node and human resource refs are created only when their label column is
		// non-null, whatever the id column holds.
		if (!cursor.isNull(cursor.getColumnIndex("client_label")))
			res.setClientRef(RecordsUtils.createRecordRef(RecordType.CLIENT, cursor.getLong(cursor.getColumnIndex("client_id")), null, cursor.getString(cursor.getColumnIndex("client_label"))));
		
		if (!cursor.isNull(cursor.getColumnIndex("node_label")))
			res.setNodeRef(RecordsUtils.createRecordRef(RecordType.NODE, cursor.getLong(cursor.getColumnIndex("node_id")), null, cursor.getString(cursor.getColumnIndex("node_label"))));
		
		if (!cursor.isNull(cursor.getColumnIndex("hr_label")))
			res.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, cursor.getLong(cursor.getColumnIndex("hr_id")), null, cursor.getString(cursor.getColumnIndex("hr_label"))));
		
		// Properties are always set, empty when there are no rows. The table name depends on the
		// text of RecordType.RESOURCE.
		res.setProperties(new ArrayOfProperty());
		Cursor propCursor = db.query(RecordType.RESOURCE + "_PROPERTIES", null, "internal_resource_id=?", new String[] {
				String.valueOf(internalId)
		}, null, null, null);
		while (propCursor.moveToNext()) {
			Property prop = new Property();
			prop.setName(propCursor.getString(propCursor.getColumnIndex("name")));
			prop.setValue(propCursor.getString(propCursor.getColumnIndex("value")));
			res.getProperties().getProperty().add(prop);
		}
		propCursor.close();
		
		return res;
	}
	
	private Client transformCursorToClient(Cursor cursor) {
		Client client = new Client();
		// _id is the local row id that keys the property and meta rows; client_id is the record
		// id.
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
		client.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		client.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
		client.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		client.setTypeRef(RecordsUtils.createRecordRef(RecordType.CLIENT_TYPE, cursor.getLong(cursor.getColumnIndex("client_type_id")), null));
		// The price list and tax config refs are built from the records loaded locally by id.
		if (!cursor.isNull(cursor.getColumnIndex("product_price_list_id"))) {
			client.setProductPriceListRef(RecordsUtils.createRecordRef((ProductPriceList) get(RecordType.PRODUCT_PRICE_LIST, Long.valueOf(cursor.getLong(cursor.getColumnIndex("product_price_list_id"))))));
		}
		
		if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
			client.setTaxConfigRef(RecordsUtils.createRecordRef((TaxConfig) get(RecordType.TAX_CONFIG, Long.valueOf(cursor.getLong(cursor.getColumnIndex("tax_config_id"))))));
		}

		if (!cursor.isNull(cursor.getColumnIndex("lang"))) {
			client.setLang(cursor.getString(cursor.getColumnIndex("lang")));
		}
		
		if (!cursor.isNull(cursor.getColumnIndex("removed")))
			client.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		
		if (!cursor.isNull(cursor.getColumnIndex("rebate")))
			client.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));
		// The client address is always created, even when every column is null, unlike
		// transformCursorToAddress, which may return null.
		client.setAddress(new Address());
		client.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
		client.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
		client.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
		client.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		client.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
		client.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		client.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		client.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
		client.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));
		
		client.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);
		
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			
			client.getAddress().setPosition(new Position(latitude, longitude));
		}
		
		if (!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))) {
			
			// The contact ref is created from the id alone; the label is added only when present.
			client.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));
			
			if (!cursor.isNull(cursor.getColumnIndex("primary_contact_label")))
				client.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
		}
		
		client.setProperties(new ArrayOfProperty());
		Cursor propCursor = db.query(RecordType.CLIENT + "_PROPERTIES", null, "internal_client_id=?", new String[] {
				String.valueOf(internalId)
		}, null, null, null);
		while (propCursor.moveToNext()) {
			Property prop = new Property();
			prop.setName(propCursor.getString(propCursor.getColumnIndex("name")));
			prop.setValue(propCursor.getString(propCursor.getColumnIndex("value")));
			client.getProperties().getProperty().add(prop);
		}
		propCursor.close();
		
		// Metas stay null when there are no rows, while properties above are always an empty list
		// at least.
		Cursor metaCursor = db.query(RecordType.CLIENT.toString() + "_METAS", null, "internal_client_id=?", new String[] {
				String.valueOf(internalId)
		}, null, null, null);
		while (metaCursor.moveToNext()) {
			Property prop = new Property();
			prop.setName(metaCursor.getString(metaCursor.getColumnIndex("name")));
			prop.setValue(metaCursor.getString(metaCursor.getColumnIndex("value")));
			if (client.getMetas() == null)
				client.setMetas(new ArrayOfProperty());
			client.getMetas().getProperty().add(prop);
		}
		metaCursor.close();
		
		return client;
	}

	/**
	 * Maps the cursor's current row to a Node without moving the cursor, then loads properties and
	 * metas from the child tables keyed by the row's _id.
	 */
	private Node transformCursorToNode(Cursor c) {
		Node entity = new Node();
		
		long node_internal_id = c.getLong(c.getColumnIndex("_id"));

		entity.setUID(c.getString(c.getColumnIndex("uid")));
		entity.setId(c.getLong(c.getColumnIndex("node_id")));
		entity.setLabel(c.getString(c.getColumnIndex("label")));
		entity.setTypeRef(RecordsUtils.createRecordRef(RecordType.NODE_TYPE, c.getLong(c.getColumnIndex("node_type_id")), null));
		
		RecordRef clientRef = null;
		// The client ref is created by whichever of id, UID or label is present first. Only the id
		// branch sets the CLIENT type.
		if (c.isNull(c.getColumnIndex("client_id")) == false) {
			clientRef = new RecordRef();
			clientRef.setType(RecordType.CLIENT);
			clientRef.setId(c.getLong(c.getColumnIndex("client_id")));
		}
		if (c.isNull(c.getColumnIndex("client_uid")) == false) {
			if (clientRef == null) {
				clientRef = new RecordRef();
			}
			clientRef.setUID(c.getString(c.getColumnIndex("client_uid")));
		}

		if (c.isNull(c.getColumnIndex("client_label")) == false) {
			if (clientRef == null) {
				clientRef = new RecordRef();
			}
			clientRef.setLabel(c.getString(c.getColumnIndex("client_label")));
		}
		// Only the value 1 counts as true; any other stored value reads as false.
		entity.setOverrideMandatorySignature(c.getInt(c.getColumnIndex("override_mandatory_signature")) == 1);
		
		if (c.isNull(c.getColumnIndex("removed")) == false) {
			entity.setRemoved(new Date(c.getLong(c.getColumnIndex("removed"))));
		}
		
		entity.setClientRef(clientRef);

		Address ad = new Address();
		ad.setAddress(c.getString(c.getColumnIndex("address")));
		ad.setApp(c.getString(c.getColumnIndex("app")));
		ad.setCity(c.getString(c.getColumnIndex("city")));
		ad.setProvince(c.getString(c.getColumnIndex("province")));
		ad.setCountry(c.getString(c.getColumnIndex("country")));
		ad.setPostalCode(c.getString(c.getColumnIndex("postal_code")));
		ad.setPhone(c.getString(c.getColumnIndex("phone")));
		ad.setFax(c.getString(c.getColumnIndex("fax")));
		ad.setEmail(c.getString(c.getColumnIndex("email")));
		// A position is attached only when both coordinates are present, so a half-filled pair
		// yields no position.
		if (c.isNull(c.getColumnIndex("latitude")) == false && c.isNull(c.getColumnIndex("longitude")) == false) {
			double latitude = c.getDouble(c.getColumnIndex("latitude"));
			double longitude = c.getDouble(c.getColumnIndex("longitude"));
			ad.setPosition(new Position(latitude, longitude));
		}	
		entity.setAddress(ad);
		
		if (c.isNull(c.getColumnIndex("primary_contact_id")) == false) {
			entity.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, c.getLong(c.getColumnIndex("primary_contact_id"))));
			if (c.isNull(c.getColumnIndex("primary_contact_label")) == false) {
				entity.getPrimaryContactRef().setLabel(c.getString(c.getColumnIndex("primary_contact_label")));
			}
		}

		// Properties are always non-null, even when empty. Metas, by contrast, stay null unless at
		// least one meta row exists.
		entity.setProperties(new ArrayOfProperty());
		Property property;
		// The table name is the record type's string form plus a suffix, so renaming the enum
		// constant renames the table queried.
		Cursor c2 = db.query(RecordType.NODE + "_PROPERTIES", null, "internal_node_id=?", new String[]{String.valueOf(node_internal_id)}, null, null, null);
		while (c2.moveToNext()) {
			property = new Property();
			property.setName(c2.getString(c2.getColumnIndex("name")));
			property.setValue(c2.getString(c2.getColumnIndex("value")));
			
			entity.getProperties().getProperty().add(property);
		}
		c2.close();
		
		Cursor c3 = db.query(RecordType.NODE.toString() + "_METAS", null, "internal_node_id=?", new String[]{String.valueOf(node_internal_id)}, null, null, null);
		while (c3.moveToNext()) {
			Property meta = new Property();
			meta.setName(c3.getString(c3.getColumnIndex("name")));
			meta.setValue(c3.getString(c3.getColumnIndex("value")));
			
			if (entity.getMetas() == null) {
				entity.setMetas(new ArrayOfProperty());
			}
			entity.getMetas().getProperty().add(meta);
		}
		c3.close();
		
		return entity;

	}

	/**
	 * Defaults to the full mapping, including metas and related records.
	 */
	private Task transformCursorToTask(Cursor c) {
		return transformCursorToTask(c, true);
	}

	/**
	 * Reads the next row of c and maps only that one row; the loop body always returns, so it
	 * never runs twice. The caller must leave c positioned before the wanted row. When a row is
	 * found, c is returned still open; it is closed here only when no row remains, and then null
	 * is returned.
	 */
	private Task transformCursorToTask(Cursor c, boolean withDetails) {

		Cursor c2;
		while (c.moveToNext()) {
			Task entity = new Task();
			
			// The local row id keys the PROPERTIES and METAS child tables and the resource lookup;
			// it is distinct from the server task_id.
			long task_internal_id = c.getLong(c.getColumnIndex("_id"));
	
			entity.setId(c.getLong(c.getColumnIndex("task_id")));
			entity.setCode(c.getString(c.getColumnIndex("code")));
			entity.setExternalOrderNumber(c.getString(c.getColumnIndex("external_order_number")));
			entity.setExternalInvoiceNumber(c.getString(c.getColumnIndex("external_invoice_number")));
			entity.setSummary(c.getString(c.getColumnIndex("summary")));
			entity.setDescription(c.getString(c.getColumnIndex("description")));
			
			entity.setDuration(c.getLong(c.getColumnIndex("duration")));
			
			entity.setOverrideMandatorySignature(c.getInt(c.getColumnIndex("override_mandatory_signature")) == 1);
	
			// opened date
			long openedTs = c.getLong(c.getColumnIndex("opened"));
			// A stored value of zero or less means no opened date, and opened is left unset.
			if (openedTs > 0) {
				entity.setOpened(new Date(openedTs));
			}
			
			entity.setLang(c.getString(c.getColumnIndex("lang")));
			
			entity.setPriorityRef(RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY, c.getLong(c.getColumnIndex("priority_id")), null));
			if (!c.isNull(c.getColumnIndex("priority_label"))) {
				entity.getPriorityRef().setLabel(c.getString(c.getColumnIndex("priority_label")));
			}
	
			entity.setTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_TYPE, c.getLong(c.getColumnIndex("task_type_id")), null));
			entity.getTypeRef().setLabel(c.getString(c.getColumnIndex("task_type_label")));
			
			entity.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, c.getLong(c.getColumnIndex("hr_id")), null));
			if (!c.isNull(c.getColumnIndex("hr_label"))) {
				entity.getHumanResourceRef().setLabel(c.getString(c.getColumnIndex("hr_label")));
			}
			
			if (!c.isNull(c.getColumnIndex("idx"))) {
				// idx is narrowed to int, so values outside the int range wrap. For example,
				// 4294967301 (2^32 + 5) becomes 5.
				entity.setIndex((int)c.getLong(c.getColumnIndex("idx")));
			}
			
			if (!c.isNull(c.getColumnIndex("primary_tag_id"))) {
				entity.setPrimaryTagRef(RecordsUtils.createRecordRef(RecordType.TAG, c.getLong(c.getColumnIndex("primary_tag_id")), null));
				if (!c.isNull(c.getColumnIndex("primary_tag_label"))) {
					entity.getPrimaryTagRef().setLabel(c.getString(c.getColumnIndex("primary_tag_label")));
				}
			}
				
			// The client ref and client address are built only when the id or UID is present; a
			// label alone is not enough.
			if (c.isNull(c.getColumnIndex("client_id")) == false || c.isNull(c.getColumnIndex("client_uid")) == false) {
				RecordRef clientRef = new RecordRef();
				clientRef.setType(RecordType.CLIENT);
				if (c.isNull(c.getColumnIndex("client_uid")) == false) {
					clientRef.setUID(c.getString(c.getColumnIndex("client_uid")));
				}
				if (c.isNull(c.getColumnIndex("client_id")) == false) {
					clientRef.setId(c.getLong(c.getColumnIndex("client_id")));
				}
				if (c.isNull(c.getColumnIndex("client")) == false) {
					clientRef.setLabel(c.getString(c.getColumnIndex("client")));
				}
				entity.setClientRef(clientRef);
	
				Address ad = new Address();
				ad.setAddress(c.getString(c.getColumnIndex("client_address")));
				ad.setApp(c.getString(c.getColumnIndex("client_app")));
				ad.setCity(c.getString(c.getColumnIndex("client_city")));
				ad.setProvince(c.getString(c.getColumnIndex("client_province")));
				ad.setCountry(c.getString(c.getColumnIndex("client_country")));
				ad.setPostalCode(c.getString(c.getColumnIndex("client_postal_code")));
				ad.setPhone(c.getString(c.getColumnIndex("client_phone")));
				ad.setFax(c.getString(c.getColumnIndex("client_fax")));
				ad.setEmail(c.getString(c.getColumnIndex("client_email")));
				if (c.isNull(c.getColumnIndex("client_latitude")) == false) {
					ad.setPosition(new Position());
					ad.getPosition()
							.setLatitude(c.getDouble(c.getColumnIndex("client_latitude")));
					ad.getPosition().setLongitude(
							c.getDouble(c.getColumnIndex("client_longitude")));
				}
				entity.setClientAddress(ad);
			}
	
			// The node ref and node address follow the same rule as the client: an id or UID is
			// required.
			if (c.isNull(c.getColumnIndex("node_id")) == false || c.isNull(c.getColumnIndex("node_uid")) == false) {			
				RecordRef nodeRef = new RecordRef();
				nodeRef.setType(RecordType.NODE);
				if (c.isNull(c.getColumnIndex("node_uid")) == false) {
					nodeRef.setUID(c.getString(c.getColumnIndex("node_uid")));
				}
				if (c.isNull(c.getColumnIndex("node_id")) == false) {
					nodeRef.setId(c.getLong(c.getColumnIndex("node_id")));
				}
				if (c.isNull(c.getColumnIndex("node")) == false) {
					nodeRef.setLabel(c.getString(c.getColumnIndex("node")));
				}
				entity.setNodeRef(nodeRef);
				
				Address ad = new Address();
				ad.setAddress(c.getString(c.getColumnIndex("node_address")));
				ad.setApp(c.getString(c.getColumnIndex("node_app")));
				ad.setCity(c.getString(c.getColumnIndex("node_city")));
				ad.setProvince(c.getString(c.getColumnIndex("node_province")));
				ad.setCountry(c.getString(c.getColumnIndex("node_country")));
				ad.setPostalCode(c.getString(c.getColumnIndex("node_postal_code")));
				ad.setPhone(c.getString(c.getColumnIndex("node_phone")));
				ad.setFax(c.getString(c.getColumnIndex("node_fax")));
				ad.setEmail(c.getString(c.getColumnIndex("node_email")));
				if (c.isNull(c.getColumnIndex("node_latitude")) == false) {
					ad.setPosition(new Position());
					ad.getPosition().setLatitude(
							c.getDouble(c.getColumnIndex("node_latitude")));
					ad.getPosition().setLongitude(
							c.getDouble(c.getColumnIndex("node_longitude")));
				}
				entity.setNodeAddress(ad);
			}
	
			if (c.isNull(c.getColumnIndex("tax_config_id")) == false) {
				entity.setTaxConfigRef(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG, c.getLong(c.getColumnIndex("tax_config_id")), null));
				entity.getTaxConfigRef().setLabel(c.getString(c.getColumnIndex("tax_config_label")));
			}
			
			if (c.isNull(c.getColumnIndex("product_price_list_id")) == false) {
				entity.setProductPriceListRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST, c.getLong(c.getColumnIndex("product_price_list_id")), null));
				entity.getProductPriceListRef().setLabel(c.getString(c.getColumnIndex("product_price_list_label")));
			}
	
			// The UID takes precedence in creating the signature ref. A later id is added to the
			// same ref, and an id alone creates one.
			if (c.isNull(c.getColumnIndex("signature_uid")) == false) {
				entity.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, c.getString(c.getColumnIndex("signature_uid"))));
			}
			if (c.isNull(c.getColumnIndex("signature_id")) == false) {
				if (entity.getSignatureRef() == null) {
					entity.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, c.getLong(c.getColumnIndex("signature_id")), null));
				} else {
					entity.getSignatureRef().setId(c.getLong(c.getColumnIndex("signature_id")));
				}
			}
	
			// The HR and other-party signature refs carry only a UID, and both are typed as task
			// signatures.
			if (c.isNull(c.getColumnIndex("signature_hr_uid")) == false) {
				entity.setSignatureHRRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, c.getString(c.getColumnIndex("signature_hr_uid"))));
			}
			if (c.isNull(c.getColumnIndex("signature_other_uid")) == false) {
				entity.setSignatureOtherRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, c.getString(c.getColumnIndex("signature_other_uid"))));
			}
			entity.setSignatureText(c.getString(c.getColumnIndex("signature_text")));
			entity.setSignatureOtherText(c.getString(c.getColumnIndex("signature_other_text")));
	
			// rv
			if (c.isNull(c.getColumnIndex("rv")) == false) {
				// rv is stored as epoch milliseconds and restored as a Date.
				entity.setRv(new Date(c.getLong(c.getColumnIndex("rv"))));
			}
			
			// current_state
			entity.setCurrentState(new TaskState());
			entity.getCurrentState().setId(c.getLong(c.getColumnIndex("current_state_id")));
	
			long stepId = c.getLong(c.getColumnIndex("current_state_step_id"));
			// Uses the locally stored workflow step for its status label. If the step is not
			// found, the ref carries only the id and has no label.
			WorkflowStep step = getWorkflowStep(Long.valueOf(stepId));
			if (step != null) {
				entity.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(step));
				entity.getCurrentState().getWorkflowStepRef().setLabel(step.getStatusLabel());
			} else {
				entity.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(RecordType.WORKFLOW_STEP, stepId, null));
			}
			
			// The state datetime is always set, even when no timestamp was stored.
			entity.getCurrentState().setDatetime(new Date(c.getLong(c.getColumnIndex("current_state_timestamp"))));
			
			// The UID must be set before the detail section below, because attachments, comments,
			// time entries and helpers are all looked up by task UID.
			entity.setUID(c.getString(c.getColumnIndex("uid")));
			
			entity.setProperties(new ArrayOfProperty());
			Property property;
			c2 = db.query(RecordType.TASK.toString() + "_PROPERTIES", null, "internal_task_id=?", new String[]{String.valueOf(task_internal_id)}, null, null, null);
			while (c2.moveToNext()) {
				property = new Property();
				property.setName(c2.getString(c2.getColumnIndex("name")));
				property.setValue(c2.getString(c2.getColumnIndex("value")));
				
				entity.getProperties().getProperty().add(property);
			}
			c2.close();
			
			// Without details, metas, attachments, comments, resources, time entries and helpers
			// all stay null. Properties are loaded either way.
			if (withDetails) {
				// metas
				entity.setMetas(new ArrayOfProperty());
				c2 = db.query(RecordType.TASK.toString() + "_METAS", null, "internal_task_id=?", new String[]{String.valueOf(task_internal_id)}, null, null, null);
				while (c2.moveToNext()) {
					Property meta = new Property();
					meta.setName(c2.getString(c2.getColumnIndex("name")));
					meta.setValue(c2.getString(c2.getColumnIndex("value")));
		
					entity.getMetas().getProperty().add(meta);
				}
				c2.close();
			}
			
			if (withDetails) {
				List<TaskAttachment> attachments = getTaskAttachments(entity.getUID());
				if (attachments != null) {
					for (TaskAttachment attachment : attachments) {
						if (entity.getAttachmentRefs() == null) {
							entity.setAttachmentRefs(new ArrayOfRecordRef());
						}
						entity.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(attachment));
					}
				}
				List<TaskComment> comments = getTaskComments(entity.getUID());
				if (comments != null) {
					for (TaskComment comment : comments) {
						if (entity.getTaskCommentRefs() == null) {
							entity.setTaskCommentRefs(new ArrayOfRecordRef());
						}
						entity.getTaskCommentRefs().getRecordRef().add(RecordsUtils.createRecordRef(comment));
					}
				}
				
				List<RecordRef> taskResources = new ArrayList<RecordRef>(getTaskResourcesRefs(task_internal_id).values());
				ArrayOfRecordRef taskResourcesRefs = new ArrayOfRecordRef(taskResources);
				// An empty resource list leaves resourceRefs null rather than setting an empty
				// array. Time entries below follow the same rule.
				if (!taskResourcesRefs.getRecordRef().isEmpty()) {
					entity.setResourceRefs(taskResourcesRefs);
				}
				
				List<TimeEntry> timeEntries = getTimeEntriesForTask(entity.getUID());
				if ( (timeEntries != null) && (!timeEntries.isEmpty()) ) {
					entity.setTimeEntries(new ArrayOfRecord());
					entity.getTimeEntries().setRecord(timeEntries);
				}
			}
			
			if (withDetails) {
				// Helpers are keyed by task UID, not by the local row id.
				c2 = db.query(ProgressionDbHelper.TASK_HELPERS, null, "task_uid=?", new String[]{entity.getUID()}, null, null, null);
				while (c2.moveToNext()) {
					if (entity.getHelpersRefs() == null) {
						// The first helper row sizes the list from the cursor's row count.
						entity.setHelpersRefs(new ArrayOfRecordRef(c2.getCount()));
					}
					entity.getHelpersRefs().getRecordRef().add(
							new RecordRef(RecordType.HUMAN_RESOURCE, null,
									c2.getLong(c2.getColumnIndex("hr_id")),
									c2.getString(c2.getColumnIndex("hr_label"))));					
				}
				c2.close();			
			}

			return entity;
		}
		c.close();	
		return null;
	}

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
            // Utils.newBigDecimal keeps the printed decimal (86.23), as for task item amounts.
            payment.setAmount(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("amount"))));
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

	/**
	 * Transformation du résultat d'une requête en object CommandEntry
	 */
	private CommandEntry transformCursorToCommandEntry(Cursor cursor) throws ParseException, IOException, ClassNotFoundException{		
		CommandEntry commandEntry = new CommandEntry();		
		commandEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		commandEntry.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
		// A blank command name returns null before any JSON is parsed, so callers must expect a
		// null entry.
		if (GenericValidator.isBlankOrNull(cursor.getString(cursor.getColumnIndex("name"))))
			return null;
		// The stored name must be a simple class name in the command package. An unknown name
		// throws ClassNotFoundException out of this method.
		Class<?> classCommand = Class.forName(String.format("cc.diffusion.progression.android.command.mobile.%s", cursor.getString(cursor.getColumnIndex("name"))));
				
		// Custom adapters let Gson rebuild the polymorphic properties, record fields and records
		// held inside commands.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
		gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
		gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
		gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
		
		// Dates are tried first in 12-hour form with an AM/PM marker, then in 24-hour form. If
		// both fail, a JsonParseException wrapping the second ParseException ends the whole parse.
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>(){
			@Override
			public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
					JsonDeserializationContext context)
					throws JsonParseException {
				try {
					return JSON_DATE_FORMAT.parse(json.getAsString());
				} catch (ParseException e) {
					try {
						return JSON_FALLBACK_DATE_FORMAT.parse(json.getAsString());
					} catch (ParseException e1) {
						throw new JsonParseException(e1);
					}
				}
			}
		});
		
		Gson gson = gsonBuilder.create();		
		// The class found from the stored name must implement ICommand, or the cast throws
		// ClassCastException.
		commandEntry.setCommand((ICommand)gson.fromJson(cursor.getString(cursor.getColumnIndex("command_json")).trim().trim(), classCommand));
		commandEntry.setError(cursor.getString(cursor.getColumnIndex("error")));
		
		// Task uids stay null, not an empty list, when the command has no linked task rows.
		Cursor cursorTasks = db.query(true, "COMMAND_TASKS", null, "cmd_id = ?", new String[] { String.valueOf(commandEntry.getId())}, null, null, null, null);
		while(cursorTasks.moveToNext()) {
			if (commandEntry.getTasksUid() == null) commandEntry.setTasksUid(new ArrayList<String>());
			commandEntry.getTasksUid().add(cursorTasks.getString(cursorTasks.getColumnIndex("task_uid")));
		}
		cursorTasks.close();
		
		return commandEntry;
	}
	
	/**
	 * Reads at most one row, advancing the cursor itself with moveToNext, so the caller passes a
	 * cursor positioned before the wanted row. Returns null when no row is left, even with details
	 * requested.
	 */
	private TaskType transformCursorToTaskType(Cursor cursor, boolean details){		
		TaskType taskType = null;
		
		if (cursor.moveToNext()){
			taskType = new TaskType();
			taskType.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			if (!cursor.isNull(cursor.getColumnIndex("icon")))
				taskType.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
			taskType.setCodePrefix(cursor.getString(cursor.getColumnIndex("code_prefix")));
			taskType.setLabel(cursor.getString(cursor.getColumnIndex("label")));			
			taskType.setWorkflowRef(new RecordRef());
			taskType.getWorkflowRef().setType(RecordType.WORKFLOW);
			taskType.getWorkflowRef().setId(cursor.getLong(cursor.getColumnIndex("workflow_id")));			
			// Flag columns are true only when exactly 1; any other value, including null, reads as
			// false.
			taskType.setMobileAllowCreate(cursor.getInt(cursor.getColumnIndex("mobile_allow_create")) == 1);
			taskType.setQuantityConfirm(cursor.getInt(cursor.getColumnIndex("quantity_confirm")) == 1);
			taskType.setProductBilling(cursor.getInt(cursor.getColumnIndex("product_billing")) == 1);
			taskType.setDefaultType(cursor.getInt(cursor.getColumnIndex("default_type")) == 1);
			// The default item type id is read as an int, unlike the long ids elsewhere.
			taskType.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getInt(cursor.getColumnIndex("default_item_type_id")), null));
			// A null display order falls back to "vertical".
			if (!cursor.isNull(cursor.getColumnIndex("properties_display_order")))
				taskType.setPropertiesDisplayOrder(cursor.getString(cursor.getColumnIndex("properties_display_order")));
			else
				taskType.setPropertiesDisplayOrder("vertical");
			taskType.setOfflineTemplate(cursor.getString(cursor.getColumnIndex("offline_template")));
			taskType.setOfflineTemplateCss(cursor.getString(cursor.getColumnIndex("offline_template_css")));
			taskType.setOfflineTemplatePreprocessor(cursor.getString(cursor.getColumnIndex("offline_template_preprocessor")));

            // A removed value of zero or less leaves removed unset, so a null column is read as
            // not removed.
            long removedDate = cursor.getLong(cursor.getColumnIndex("removed"));
            if (removedDate > 0) {
                taskType.setRemoved(new Date(removedDate));
            }
            taskType.setShowPriority(cursor.getInt(cursor.getColumnIndex("show_priority")) == 1);
            taskType.setShowGroup(cursor.getInt(cursor.getColumnIndex("show_group")) == 1);
            taskType.setShowPrimaryTag(cursor.getInt(cursor.getColumnIndex("show_primary_tag")) == 1);
            taskType.setShowSecondaryTags(cursor.getInt(cursor.getColumnIndex("show_secondary_tags")) == 1);
            taskType.setShowSummary(cursor.getInt(cursor.getColumnIndex("show_summary")) == 1);
            taskType.setShowDescription(cursor.getInt(cursor.getColumnIndex("show_description")) == 1);
        }
	
		// Without details only the row's own columns are filled. Priorities, property groups and
		// configurations are skipped.
		if (!details)
			return taskType;
		
		if (taskType != null){
			taskType.setPriorities(new ArrayOfRecord());
			List<TaskPriority> taskPriorities = getTaskPriorityQuery("task_type_id=?", new String[]{String.valueOf(taskType.getId())});
			taskType.getPriorities().setRecord(taskPriorities);
			
			taskType.setPropertyGroups(new ArrayOfRecord());
			
			// Ordering by idx keeps groups in display order. Definitions below are ordered the
			// same way.
			Cursor cursorPropertyGroups = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, "task_type_id=?", new String[]{String.valueOf(taskType.getId())}, null, null, "idx");				
			while (cursorPropertyGroups.moveToNext()){
				PropertyGroup propertyGroup = new PropertyGroup();
				propertyGroup.setId(cursorPropertyGroups.getLong(cursorPropertyGroups.getColumnIndex("_id")));
				propertyGroup.setLabel(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("label")));
				propertyGroup.setName(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("name")));
				propertyGroup.setEntityName(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("entity_name")));
				propertyGroup.setEntityTypeId(cursorPropertyGroups.getLong(cursorPropertyGroups.getColumnIndex("entity_type_id")));
				propertyGroup.setEntityPropGroupName(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("entity_prop_group_name")));
				// Visibility is stored as the enum ordinal, so reordering or inserting Visibility
				// constants changes the meaning of stored rows. A value outside the enum range
				// throws ArrayIndexOutOfBoundsException.
				propertyGroup.setVisibility(Visibility.values()[cursorPropertyGroups.getInt(cursorPropertyGroups.getColumnIndex("visibility"))]);
				
				taskType.getPropertyGroups().getRecord().add(propertyGroup);
			}			
			cursorPropertyGroups.close();
			
		
			// Definitions are loaded in a second pass after the group cursor is closed, with one
			// query per group.
			for (Record rec : taskType.getPropertyGroups().getRecord()){
				PropertyGroup propertyGroup = (PropertyGroup)rec; 
				propertyGroup.setPropertyDefinitions(new ArrayOfRecord());
				Cursor cursorProps = db.query(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, "property_group_id=?", new String[]{String.valueOf(propertyGroup.getId())}, null, null, "idx");
				
				while (cursorProps.moveToNext()){
					PropertyDefinition propDef = transformCursorToPropertyDefinition(cursorProps);
				
					// References are set only for ids above zero. This overrides the localizable
					// reference that transformCursorToPropertyDefinition already set from the same
					// column whenever it was not null.
					if (cursorProps.getLong(cursorProps.getColumnIndex("property_options_list_id")) > 0)
						propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, cursorProps.getLong(cursorProps.getColumnIndex("property_options_list_id")), null));				
					if (cursorProps.getLong(cursorProps.getColumnIndex("localizable_property_options_list_id")) > 0)
						propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, cursorProps.getLong(cursorProps.getColumnIndex("localizable_property_options_list_id")), null));
					
					propertyGroup.getPropertyDefinitions().getRecord().add(propDef);
				}
				
				cursorProps.close();
			}
			
			//Property Configuration
			Cursor cursorPropConfigs = db.query(ProgressionDbHelper.PROP_CONF, null, "task_type_id=?", new String[] {String.valueOf(taskType.getId())}, null, null, "property_name");
			// Configurations are grouped under one Property named "mobile", whose value is a
			// PropertyConfigurations holding one Property per property_name, in property_name
			// order. With no rows, contextPropertyConfigurations stays unset.
			if (cursorPropConfigs.getCount() > 0) {
				taskType.setContextPropertyConfigurations(new ArrayOfProperty());
				Property property = new Property();
				property.setName("mobile");
				taskType.getContextPropertyConfigurations().getProperty().add(property);
				PropertyConfigurations propertyConfigurations = new PropertyConfigurations();
				property.setValue(propertyConfigurations);
				propertyConfigurations.setPropertyConfigurations(new ArrayOfProperty());
				
				while (cursorPropConfigs.moveToNext()){
					Property propertyConfig = new Property();
					propertyConfig.setName(cursorPropConfigs.getString(cursorPropConfigs.getColumnIndex("property_name")));					
					PropertyConfiguration pcc = new PropertyConfiguration();
					pcc.setDefaultValue(cursorPropConfigs.getString(cursorPropConfigs.getColumnIndex("default_value")));
					pcc.setDefaultValueEntityId(cursorPropConfigs.getLong(cursorPropConfigs.getColumnIndex("default_value_entity_id")));
					pcc.setMandatory(cursorPropConfigs.getInt(cursorPropConfigs.getColumnIndex("mandatory")) == 1);
					pcc.setVisible(cursorPropConfigs.getInt(cursorPropConfigs.getColumnIndex("visible")) == 1);					
					// One query per configured property. mandatoryInLogicIds stays null when the
					// property has no logic rows.
					Cursor cursorMlogic = db.query(ProgressionDbHelper.PROP_CONF_MANDATORY, null, "task_type_id=? and property_name=?", new String[]{String.valueOf(taskType.getId()), propertyConfig.getName()}, null, null, null);
					if (cursorMlogic.getCount() > 0){
						pcc.setMandatoryInLogicIds(new ArrayOfInt());
						while(cursorMlogic.moveToNext()){
							pcc.getMandatoryInLogicIds().getValue().add(cursorMlogic.getInt(cursorMlogic.getColumnIndex("logic_id")));
						}
					}
					cursorMlogic.close();
					propertyConfig.setValue(pcc);
					propertyConfigurations.getPropertyConfigurations().getProperty().add(propertyConfig);
				}				
			}
			cursorPropConfigs.close();
		}
		return taskType;
	}
	
	/**
	 * Builds a type with its property groups and definitions for the supported record types. Any
	 * other record type throws UnsupportedOperationException before the cursor is read.
	 */
	private Type transformCursorToType(Cursor cursor, RecordType recordType){
		Type type = null;
		
		if (recordType == RecordType.TASK_ITEM_TYPE)
			type = new TaskItemType();
		else if (recordType == RecordType.RESOURCE_TYPE)
			type = new ResourceType();
		else if (recordType == RecordType.CLIENT_TYPE)
			type = new ClientType();
		else if (recordType == RecordType.NODE_TYPE)
			type = new NodeType();
		else if (recordType == RecordType.PRODUCT_TYPE)
			type = new ProductType();
		else if (recordType == RecordType.HUMAN_RESOURCE_TYPE)
			type = new HumanResourceType();
		else{
			throw new UnsupportedOperationException("Type non supporté " + recordType.toString());
		}
		
		type.setId(cursor.getLong(cursor.getColumnIndex("_id")));				
		type.setName(cursor.getString(cursor.getColumnIndex("name")));
		type.setLabel(cursor.getString(cursor.getColumnIndex("label")));		
		type.setMobileAllowCreate(cursor.getInt(cursor.getColumnIndex("mobile_allow_create")) == 1);
		type.setPropertyGroups(new ArrayOfRecord());
		
		// The table name is built as "<recordType>_<PROPERTY_GROUP>" and the key column as the
		// lowercased record type plus "_id". If toString gives the constant name, TASK_ITEM_TYPE
		// reads TASK_ITEM_TYPE_PROPERTY_GROUP filtered on task_item_type_id. Lowercasing with a
		// fixed locale keeps the column name independent of the device locale.
		Cursor cursorPg = db.query(recordType.toString() + "_" + RecordType.PROPERTY_GROUP.toString(), null, recordType.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] {String.valueOf(type.getId())}, null, null, "idx");
		while (cursorPg.moveToNext()){
			PropertyGroup propertyGroup = new PropertyGroup();			
			propertyGroup.setId(cursorPg.getLong(cursorPg.getColumnIndex("_id")));	
			propertyGroup.setLabel(cursorPg.getString(cursorPg.getColumnIndex("label")));
			propertyGroup.setName(cursorPg.getString(cursorPg.getColumnIndex("name")));						
			propertyGroup.setEntityName(cursorPg.getString(cursorPg.getColumnIndex("entity_name")));
			propertyGroup.setEntityTypeId(cursorPg.getLong(cursorPg.getColumnIndex("entity_type_id")));
			propertyGroup.setEntityPropGroupName(cursorPg.getString(cursorPg.getColumnIndex("entity_prop_group_name")));
			propertyGroup.setVisibility(Visibility.values()[cursorPg.getInt(cursorPg.getColumnIndex("visibility"))]);

			type.getPropertyGroups().getRecord().add(propertyGroup);				
		}
		cursorPg.close();
		
		for (Record r : type.getPropertyGroups().getRecord()){
			PropertyGroup propertyGroup = (PropertyGroup)r;
			propertyGroup.setPropertyDefinitions(new ArrayOfRecord());
			Cursor cursorPropertyDefinition = db.query(recordType.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString(), null, "property_group_id=?" , new String[] {String.valueOf(propertyGroup.getId())}, null, null, "idx");
			while (cursorPropertyDefinition.moveToNext()){
				PropertyDefinition propDef = transformCursorToPropertyDefinition(cursorPropertyDefinition);
				
				// Unlike the task type path, both option list references are always set here, even
				// when the stored id is zero.
				propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("property_options_list_id")), null));
				propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("localizable_property_options_list_id")), null));
							
				propertyGroup.getPropertyDefinitions().getRecord().add(propDef);				
			}
			cursorPropertyDefinition.close();
		}
		
		// Only task item types carry property configurations. Their mandatory logic ids come from
		// the matching "_LOGIC_ID" table.
		if (recordType == RecordType.TASK_ITEM_TYPE){						
			cursorPg = db.query(recordType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(), null, recordType.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] {String.valueOf(type.getId())}, null, null, "property_name");
			if (cursorPg.getCount() > 0) {
				type.setContextPropertyConfigurations(new ArrayOfProperty());
				Property property = new Property();
				property.setName("mobile");
				type.getContextPropertyConfigurations().getProperty().add(property);
				PropertyConfigurations propertyConfigurations = new PropertyConfigurations();
				property.setValue(propertyConfigurations);
				propertyConfigurations.setPropertyConfigurations(new ArrayOfProperty());
				
				while (cursorPg.moveToNext()){
					Property propertyConfig = new Property();
					propertyConfig.setName(cursorPg.getString(cursorPg.getColumnIndex("property_name")));
					
					PropertyConfiguration pcc = new PropertyConfiguration();
					pcc.setDefaultValue(cursorPg.getString(cursorPg.getColumnIndex("default_value")));
					pcc.setDefaultValueEntityId(cursorPg.getLong(cursorPg.getColumnIndex("default_value_entity_id")));
					pcc.setMandatory(cursorPg.getInt(cursorPg.getColumnIndex("mandatory")) == 1);
					pcc.setVisible(cursorPg.getInt(cursorPg.getColumnIndex("visible")) == 1);
					
					Cursor cursorMlogic = db.query(recordType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, recordType.toString().toLowerCase(Locale.FRENCH) + "_id=? and property_name=?", new String[]{String.valueOf(type.getId()), propertyConfig.getName()}, null, null, null);
					if (cursorMlogic.getCount() > 0){
						pcc.setMandatoryInLogicIds(new ArrayOfInt());
						while(cursorMlogic.moveToNext()){
							pcc.getMandatoryInLogicIds().getValue().add(cursorMlogic.getInt(cursorMlogic.getColumnIndex("logic_id")));
						}
					}
					cursorMlogic.close();
					
					
					propertyConfig.setValue(pcc);
					propertyConfigurations.getPropertyConfigurations().getProperty().add(propertyConfig);
				}				
			}						
		}
		
		// Closes whichever cursor cursorPg last held: the configuration cursor for TASK_ITEM_TYPE,
		// otherwise the property group cursor already closed above.
		cursorPg.close();
		
		return type;
	}
	
	/**
	 * Reads the columns shared by every property definition table. historable is left unset when
	 * the column is null, so absent stays distinct from false. The entity column is named
	 * "entityName", unlike the snake_case columns around it.
	 */
	private PropertyDefinition transformCursorToPropertyDefinition(Cursor cursorPropertyDefinition){
		PropertyDefinition propDef = new PropertyDefinition();
		
		propDef.setId(cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("_id")));	
		propDef.setLabel(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("label")));
		propDef.setName(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("name")));
		propDef.setIndex(cursorPropertyDefinition.getInt(cursorPropertyDefinition.getColumnIndex("idx")));
		propDef.setWidget(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("widget")));
		propDef.setEntityName(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("entityName")));
		if (!cursorPropertyDefinition.isNull(cursorPropertyDefinition.getColumnIndex("historable")))
			propDef.setHistorable(cursorPropertyDefinition.getInt(cursorPropertyDefinition.getColumnIndex("historable")) == 1);
		propDef.setVisibility(Visibility.values()[cursorPropertyDefinition.getInt(cursorPropertyDefinition.getColumnIndex("visibility"))]);
		// The localizable list reference is set only when the column is not null. Callers may
		// replace it afterwards.
		if (!cursorPropertyDefinition.isNull(cursorPropertyDefinition.getColumnIndex("localizable_property_options_list_id")))
			propDef.setLocalizableOptionsListRef(new RecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, null, cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("localizable_property_options_list_id"))));
		return propDef;
	}
	
	/**
	 * Nullable columns leave the parent reference, removed date and tax config reference unset.
	 * The tax reference also carries the label from tax_config_label.
	 */
	private ProductCategory transformCursorToProductCategory(Cursor cursorPcTop){
		ProductCategory pc = new ProductCategory();
		pc.setId(cursorPcTop.getLong(cursorPcTop.getColumnIndex("_id")));
		pc.setLabel(cursorPcTop.getString(cursorPcTop.getColumnIndex("label")));
		if (!cursorPcTop.isNull(cursorPcTop.getColumnIndex("parent_product_category_id")))
			pc.setProductCategoryParentRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursorPcTop.getLong(cursorPcTop.getColumnIndex("parent_product_category_id"))));
		if (!cursorPcTop.isNull(cursorPcTop.getColumnIndex("removed")))
			pc.setRemoved(new Date(cursorPcTop.getLong(cursorPcTop.getColumnIndex("removed"))));
		if (!cursorPcTop.isNull(cursorPcTop.getColumnIndex("tax_config_id"))){
			pc.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursorPcTop.getLong(cursorPcTop.getColumnIndex("tax_config_id")), cursorPcTop.getString(cursorPcTop.getColumnIndex("tax_config_label"))));
		}
		return pc;
	}

	private Contact transformCursorToContact(Cursor cursor) {
		Contact contact = new Contact();
		contact.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		contact.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		contact.setCell(cursor.getString(cursor.getColumnIndex("cell")));
		contact.setContactFunction(cursor.getString(cursor.getColumnIndex("function")));
		contact.setAddress(new Address());
		contact.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
		contact.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
		contact.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
		contact.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		contact.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
		contact.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
		contact.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
		contact.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		contact.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));
		contact.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
		// A position is set only when both coordinates are present. A single coordinate leaves the
		// address without a position.
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			contact.getAddress().setPosition(new Position(cursor.getDouble(cursor.getColumnIndex("latitude")),
					cursor.getDouble(cursor.getColumnIndex("longitude"))));
		}
		// The removed column holds epoch milliseconds, as the Date constructor expects.
		if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
			contact.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		}

		return contact;
	}

	private Product transformCursorToProduct(Cursor cursor) {
		Product product = new Product();
		product.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		product
				.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getLong(cursor
						.getColumnIndex("task_item_type_id")), null));
		if (!cursor.isNull(cursor.getColumnIndex("product_type_id")))
			product.setTypeRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_TYPE,
					cursor.getLong(cursor.getColumnIndex("product_type_id")), null));
		product.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		product.setCode(cursor.getString(cursor.getColumnIndex("code")));
		product.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		// The price is read as a double before conversion, so it carries only double precision.
		product.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
		// Taxable is stored as an integer; only the value 1 counts as true.
		product.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
		if (!cursor.isNull(cursor.getColumnIndex("image_id")))
			product.setProductImageRef(new RecordRef(RecordType.PRODUCT_IMAGE, null, cursor.getLong(cursor
					.getColumnIndex("image_id"))));
		if (!cursor.isNull(cursor.getColumnIndex("product_category_id")))
			product.setProductCategoryRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursor.getLong(cursor
					.getColumnIndex("product_category_id"))));
		// Only a positive timestamp marks the product as removed. Zero or less leaves removed
		// unset.
		long removed = cursor.getLong(cursor.getColumnIndex("removed"));
		if (removed > 0)
			product.setRemoved(new Date(removed));
		if (!cursor.isNull(cursor.getColumnIndex("tax_config_id")))
			product.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(cursor
					.getColumnIndex("tax_config_id")), cursor.getString(cursor.getColumnIndex("tax_config_label"))));

		// Each product built here runs two more queries (related products, then properties), so
		// converting N rows costs 2N extra queries.
		Cursor c = db.query(ProgressionDbHelper.PRODUCT_RELATED, null, "parent_product_id=?", new String[] { String.valueOf(product.getId()) }, null, null,
				null);
		// Related products always end up as a list, empty when there are none. Properties below
		// stay null when the product has none.
		product.setRelatedProducts(new ArrayOfRecord());
		while (c.moveToNext()) {
			RelatedProduct rp = new RelatedProduct();
			rp.setRelatedProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT, c.getLong(c.getColumnIndex("product_id")), null));
			rp.setQuantity(c.getFloat(c.getColumnIndex("quantity")));
			product.getRelatedProducts().getRecord().add(rp);
		}
		c.close();

		// The table name comes from the record type's string form plus a suffix, so renaming the
		// enum constant changes which table is read.
		Cursor propCursor = db.query(RecordType.PRODUCT + "_PROPERTIES", null, "product_id=?", new String[] { String.valueOf(product.getId()) }, null,
				null, null);
		while (propCursor.moveToNext()) {
			if (product.getProperties() == null)
				product.setProperties(new ArrayOfProperty());
			product.getProperties().getProperty()
					.add(new Property(propCursor.getString(propCursor.getColumnIndex("name")), propCursor.getString(propCursor.getColumnIndex("value"))));
		}
		propCursor.close();

		return product;
	}

	private ProductImage transformCursorToProductImage(Cursor cursor) {
		ProductImage productImage = new ProductImage();

		productImage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		productImage.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
		productImage.setName(cursor.getString(cursor.getColumnIndex("name")));
		productImage.setSize(cursor.getLong(cursor.getColumnIndex("size")));
		productImage.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));

		return productImage;
	}

	/**
	 * Removes product images that no product points to. The left join leaves product._id null
	 * exactly for those images. Ids are collected first and the rows deleted only after the cursor
	 * is closed, so the table is not changed while it is being read.
	 */
	public void deleteProductImageFilesOrphans() {
		Cursor cursor = db.rawQuery("select product_image._id, filename from product_image "
				+ "left join product on product.image_id = product_image._id "
				+ "where product._id is null", null);
		List<Long> list = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			String filepath = cursor.getString(cursor.getColumnIndex("filename"));
			File file = new File(filepath);
			log.info("delete file "+filepath);
			file.delete();
			list.add(cursor.getLong(cursor.getColumnIndex("_id")));
		}
		cursor.close();
		for (Long id : list) {
			db.delete(ProgressionDbHelper.PRODUCT_IMAGE, "_id=?", new String[] { String.valueOf(id) });
		}
	}

	public void removeHumanResourceSignatureFile() {
		// Fixed file name inside the temp directory. Nothing happens if the file does not exist.
		String file = String.format("%s/my_signature", getFilePathTemp());
		File f = new File(file);
		if (f.exists()) {
			f.delete();
		}
	}

	public String getFilePathTemp() {
		return Utils.getTempDirectory(this.ctx).getAbsolutePath();
	}

	public float getClientRebate(Task task) {

		// on va chercher le taux de rabais du client lié à la tache
		// si on a aucun client lié à la tache on ne peut pas avoir de taux donc on retourne 0
		if (task.getClientRef() == null) {
			return 0;
		}
		else {
			// A client reference can still yield no client or no rebate; both cases also return 0.
			Client client = (Client) get(task.getClientRef());
			if (client != null && client.getRebate() != null) {
				return client.getRebate();
			}
			else {
				return 0;
			}
		}
	}
}
