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

/*
 * Stores and removes progression records in the local database. The generic
 * save entry points dispatch each record type to its own save method.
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
}
