package cc.diffusion.progression.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local SQLite schema. Table names follow the record type names; columns are the ones the DAOs
 * read and write. Every table but the full-text index has an _id integer key.
 */
public class ProgressionDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "progression.db";
    public static final int DATABASE_VERSION = 1;

    public static final String ACTIVITY = "ACTIVITY";
    public static final String CIE = "CIE";
    public static final String CIE_CONFIG = "CIE_CONFIG";
    public static final String CLIENT = "CLIENT";
    public static final String CLIENT_TYPE = "CLIENT_TYPE";
    public static final String CLIENT_TYPE_PROP_CONF = "CLIENT_TYPE_PROPERTY_CONFIGURATION";
    public static final String CLIENT_TYPE_PROP_CONF_MANDATORY = "CLIENT_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID";
    public static final String CLIENT_TYPE_PROP_DEF = "CLIENT_TYPE_PROPERTY_DEFINITION";
    public static final String CLIENT_TYPE_PROP_GROUP = "CLIENT_TYPE_PROPERTY_GROUP";
    public static final String CONTACT = "CONTACT";
    public static final String ENTITY_PERMISSION = "ENTITY_PERMISSION";
    public static final String HUMAN_RESOURCE = "HUMAN_RESOURCE";
    public static final String HUMAN_RESOURCE_ATTACHMENT = "HUMAN_RESOURCE_ATTACHMENT";
    public static final String HUMAN_RESOURCE_PROP = "HUMAN_RESOURCE_PROPERTIES";
    public static final String HUMAN_RESOURCE_SIGNATURE = "HUMAN_RESOURCE_SIGNATURE";
    public static final String HUMAN_RESOURCE_TYPE = "HUMAN_RESOURCE_TYPE";
    public static final String HUMAN_RESOURCE_TYPE_PROP_DEF = "HUMAN_RESOURCE_TYPE_PROPERTY_DEFINITION";
    public static final String HUMAN_RESOURCE_TYPE_PROP_GROUP = "HUMAN_RESOURCE_TYPE_PROPERTY_GROUP";
    public static final String LOCALIZABLE_PROP_OPTIONS = "LOCALIZABLE_PROPERTY_OPTIONS";
    public static final String MOBILE_CONF = "MOBILECONF";
    public static final String MOBILE_CONF_SETTINGS = "MOBILE_CONF_SETTINGS";
    public static final String MODULE = "MODULE";
    public static final String MODULE_CONFIG = "MODULECONFIG";
    public static final String MODULE_CONFIG_META = "MODULECONFIG_METAS";
    public static final String MODULE_CONFIG_PROP = "MODULECONFIG_PROPERTIES";
    public static final String NODE_TYPE = "NODE_TYPE";
    public static final String NODE_TYPE_PROP_CONF = "NODE_TYPE_PROPERTY_CONFIGURATION";
    public static final String NODE_TYPE_PROP_CONF_MANDATORY = "NODE_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID";
    public static final String NODE_TYPE_PROP_DEF = "NODE_TYPE_PROPERTY_DEFINITION";
    public static final String NODE_TYPE_PROP_GROUP = "NODE_TYPE_PROPERTY_GROUP";
    public static final String PAYMENT = "PAYMENT";
    public static final String PAYMENT_MODE = "PAYMENT_MODE";
    public static final String PERMISSION = "PERMISSION";
    public static final String PRICE = "PRODUCT_PRICE";
    public static final String PRODUCT = "PRODUCT";
    public static final String PRODUCT_CATEGORY = "PRODUCT_CATEGORY";
    public static final String PRODUCT_FTS = "PRODUCT_FTS";
    public static final String PRODUCT_IMAGE = "PRODUCT_IMAGE";
    public static final String PRODUCT_PRICE_LIST = "PRODUCT_PRICE_LIST";
    public static final String PRODUCT_PROPERTIES = "PRODUCT_PROPERTIES";
    public static final String PRODUCT_RELATED = "PRODUCT_RELATED";
    public static final String PRODUCT_TYPE = "PRODUCT_TYPE";
    public static final String PRODUCT_TYPE_PROP_DEF = "PRODUCT_TYPE_PROPERTY_DEFINITION";
    public static final String PRODUCT_TYPE_PROP_GROUP = "PRODUCT_TYPE_PROPERTY_GROUP";
    public static final String PROFILE = "PROFILE";
    public static final String PROJECT = "PROJECT";
    public static final String PROJECT_HR = "PROJECT_HR";
    public static final String PROP_CONF = "PROPERTY_CONFIGURATION";
    public static final String PROP_CONF_MANDATORY = "PROPERTY_CONFIGURATION_LOGIC_ID";
    public static final String PROP_OPTIONS = "PROPERTY_OPTIONS";
    public static final String RESOURCE_TYPE = "RESOURCE_TYPE";
    public static final String RESOURCE_TYPE_PROP_CONF = "RESOURCE_TYPE_PROPERTY_CONFIGURATION";
    public static final String RESOURCE_TYPE_PROP_CONF_MANDATORY = "RESOURCE_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID";
    public static final String RESOURCE_TYPE_PROP_DEF = "RESOURCE_TYPE_PROPERTY_DEFINITION";
    public static final String RESOURCE_TYPE_PROP_GROUP = "RESOURCE_TYPE_PROPERTY_GROUP";
    public static final String ROLE = "ROLE";
    public static final String TASK_ATTACHMENT = "TASK_ATTACHMENT";
    public static final String TASK_COMMENT = "TASK_COMMENT";
    public static final String TASK_HELPERS = "TASK_HELPERS";
    public static final String TASK_ITEM_TYPE = "TASK_ITEM_TYPE";
    public static final String TASK_ITEM_TYPE_PROP_CONF = "TASK_ITEM_TYPE_PROPERTY_CONFIGURATION";
    public static final String TASK_ITEM_TYPE_PROP_CONF_MANDATORY = "TASK_ITEM_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID";
    public static final String TASK_ITEM_TYPE_PROP_DEF = "TASK_ITEM_TYPE_PROPERTY_DEFINITION";
    public static final String TASK_ITEM_TYPE_PROP_GROUP = "TASK_ITEM_TYPE_PROPERTY_GROUP";
    public static final String TASK_PRIORITY = "TASK_PRIORITY";
    public static final String TASK_SIGNATURE = "TASK_SIGNATURE";
    public static final String TASK_TYPE = "TASK_TYPE";
    public static final String TASK_TYPE_PROP_DEF = "TASK_TYPE_PROPERTY_DEFINITION";
    public static final String TASK_TYPE_PROP_GROUP = "TASK_TYPE_PROPERTY_GROUP";
    public static final String TAX = "TAX";
    public static final String TAX_CONFIG = "TAX_CONFIG";
    public static final String TAX_CONFIG_TAXES = "TAX_CONFIG_TAXES";
    public static final String TIME_ENTRY = "TIME_ENTRY";
    public static final String WORKFLOW = "WORKFLOW";
    public static final String WORKFLOW_STEP = "WORKFLOW_STEP";
    public static final String WORKFLOW_TRANSITION = "WORKFLOW_TRANSITION";
    public static final String WORK_PROFILE = "WORK_PROFILE";

    /** Preferences table; kept by deleteAllTables so reset() can keep the logout-proof keys. */
    private static final String APP_META = "APP_META";

    private static final String[][] TABLES = {
            {"ACTIVITY", "_id INTEGER PRIMARY KEY, logic_id INTEGER, billable INTEGER, product_id INTEGER, removed INTEGER, label TEXT, color TEXT"},
            {"APP_META", "_id INTEGER PRIMARY KEY, name TEXT, value TEXT"},
            {"CIE", "_id INTEGER PRIMARY KEY, name TEXT, description TEXT, domain TEXT, push_url TEXT, billing_address TEXT, use_specific_fields INTEGER, default_lang TEXT, logo_filename TEXT"},
            {"CIE_CONFIG", "_id INTEGER PRIMARY KEY, \"key\" TEXT, value TEXT, default_value TEXT, widget TEXT, cie_id INTEGER"},
            {"CLIENT", "_id INTEGER PRIMARY KEY, client_id INTEGER, uid TEXT, label TEXT, label_search TEXT, tax_config_id INTEGER, product_price_list_id INTEGER, removed INTEGER, lang TEXT, rebate REAL, client_type_id INTEGER, address TEXT, address_search TEXT, app TEXT, city TEXT, city_search TEXT, province TEXT, province_search TEXT, postal_code TEXT, postal_code_search TEXT, country TEXT, country_search TEXT, phone TEXT, phone_search TEXT, fax TEXT, fax_search TEXT, email TEXT, email_search TEXT, latitude REAL, longitude REAL, primary_contact_id INTEGER, primary_contact_label TEXT, override_mandatory_signature INTEGER"},
            {"CLIENT_METAS", "_id INTEGER PRIMARY KEY, internal_client_id INTEGER, name TEXT, value TEXT"},
            {"CLIENT_PROPERTIES", "_id INTEGER PRIMARY KEY, internal_client_id INTEGER, name TEXT, value TEXT, value_search TEXT"},
            {"CLIENT_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, name TEXT, mobile_allow_create INTEGER"},
            {"CLIENT_TYPE_PROPERTY_CONFIGURATION", "_id INTEGER PRIMARY KEY, client_type_id INTEGER, property_name TEXT, mandatory INTEGER, default_value TEXT, default_value_entity_id INTEGER, visible INTEGER"},
            {"CLIENT_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID", "_id INTEGER PRIMARY KEY, client_type_id INTEGER, property_name TEXT, logic_id INTEGER"},
            {"CLIENT_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, property_group_id INTEGER, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT, client_type_id INTEGER"},
            {"CLIENT_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, client_type_id INTEGER, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"COMMAND", "_id INTEGER PRIMARY KEY, timestamp INTEGER, command_json TEXT, name TEXT, error TEXT"},
            {"COMMAND_TASKS", "_id INTEGER PRIMARY KEY, cmd_id INTEGER, task_uid TEXT"},
            {"CONTACT", "_id INTEGER PRIMARY KEY, id INTEGER, uid TEXT, label TEXT, address TEXT, app TEXT, city TEXT, province TEXT, country TEXT, postal_code TEXT, phone TEXT, email TEXT, fax TEXT, latitude REAL, longitude REAL, removed INTEGER, cell TEXT, function TEXT"},
            {"DISPONIBILITY", "_id INTEGER PRIMARY KEY, label TEXT, icon TEXT"},
            {"ENTITY_PERMISSION", "_id INTEGER PRIMARY KEY, role_id INTEGER, name TEXT, createPerm INTEGER, readPerm INTEGER, updatePerm INTEGER, deletePerm INTEGER"},
            {"HUMAN_RESOURCE", "_id INTEGER PRIMARY KEY, signature_id INTEGER, label TEXT, disponibility_id INTEGER, signature_uid TEXT, type_id INTEGER"},
            {"HUMAN_RESOURCE_ATTACHMENT", "_id INTEGER PRIMARY KEY, id INTEGER, fileName TEXT, uid TEXT, name TEXT, content_type TEXT, size INTEGER"},
            {"HUMAN_RESOURCE_PROPERTIES", "_id INTEGER PRIMARY KEY, hr_id INTEGER, name TEXT, value TEXT"},
            {"HUMAN_RESOURCE_SIGNATURE", "_id INTEGER PRIMARY KEY, uid TEXT, id INTEGER, signature BLOB, filename TEXT"},
            {"HUMAN_RESOURCE_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, name TEXT, mobile_allow_create INTEGER"},
            {"HUMAN_RESOURCE_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, property_group_id INTEGER, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT, human_resource_type_id INTEGER"},
            {"HUMAN_RESOURCE_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, human_resource_type_id INTEGER, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"LOCALIZABLE_PROPERTY_OPTIONS", "_id INTEGER PRIMARY KEY, localizable_property_options_list_id INTEGER, value TEXT, label TEXT"},
            {"MOBILECONF", "_id INTEGER PRIMARY KEY, label TEXT"},
            {"MOBILE_CONF_SETTINGS", "_id INTEGER PRIMARY KEY, mobile_conf_id INTEGER, name TEXT, value TEXT"},
            {"MODULE", "_id INTEGER PRIMARY KEY, cie_id INTEGER, name TEXT"},
            {"MODULECONFIG", "_id INTEGER PRIMARY KEY, module_name TEXT, enabled INTEGER"},
            {"MODULECONFIG_METAS", "_id INTEGER PRIMARY KEY, module_config_id INTEGER, name TEXT, value TEXT"},
            {"MODULECONFIG_PROPERTIES", "_id INTEGER PRIMARY KEY, module_config_id INTEGER, name TEXT, value TEXT"},
            {"NODE", "_id INTEGER PRIMARY KEY, node_id INTEGER, uid TEXT, client_uid TEXT, client_label TEXT, client_id INTEGER, label TEXT, label_search TEXT, removed INTEGER, node_type_id INTEGER, address TEXT, address_search TEXT, app TEXT, city TEXT, city_search TEXT, province TEXT, province_search TEXT, postal_code TEXT, postal_code_search TEXT, country TEXT, country_search TEXT, phone TEXT, phone_search TEXT, fax TEXT, fax_search TEXT, email TEXT, email_search TEXT, latitude REAL, longitude REAL, primary_contact_id INTEGER, primary_contact_label TEXT, override_mandatory_signature INTEGER"},
            {"NODE_METAS", "_id INTEGER PRIMARY KEY, internal_node_id INTEGER, name TEXT, value TEXT"},
            {"NODE_PROPERTIES", "_id INTEGER PRIMARY KEY, internal_node_id INTEGER, name TEXT, value TEXT"},
            {"NODE_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, name TEXT, mobile_allow_create INTEGER"},
            {"NODE_TYPE_PROPERTY_CONFIGURATION", "_id INTEGER PRIMARY KEY, node_type_id INTEGER, property_name TEXT, mandatory INTEGER, default_value TEXT, default_value_entity_id INTEGER, visible INTEGER"},
            {"NODE_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID", "_id INTEGER PRIMARY KEY, node_type_id INTEGER, property_name TEXT, logic_id INTEGER"},
            {"NODE_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, property_group_id INTEGER, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT, node_type_id INTEGER"},
            {"NODE_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, node_type_id INTEGER, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"PAYMENT", "_id INTEGER PRIMARY KEY, uid TEXT, task_uid TEXT, payment_mode_id INTEGER, datetime INTEGER, transaction_number TEXT, amount REAL, note TEXT, creator_user_id INTEGER, created INTEGER, updated INTEGER, payment_system TEXT, receipt_filename TEXT, payment_receipt_content_type TEXT, receipt_html TEXT"},
            {"PAYMENT_MODE", "_id INTEGER PRIMARY KEY, id INTEGER, name TEXT, payment_type TEXT, label TEXT, active INTEGER"},
            {"PERMISSION", "_id INTEGER PRIMARY KEY, role_id INTEGER, name TEXT"},
            {"PRODUCT", "_id INTEGER PRIMARY KEY, removed INTEGER, product_type_id INTEGER, task_item_type_id INTEGER, label TEXT, code TEXT, description TEXT, price REAL, taxable INTEGER, legacy_search TEXT, product_category_id INTEGER, tax_config_id INTEGER, tax_config_label TEXT, image_id INTEGER"},
            {"PRODUCT_CATEGORY", "_id INTEGER PRIMARY KEY, label TEXT, parent_product_category_id INTEGER, removed INTEGER, tax_config_id INTEGER, tax_config_label TEXT"},
            {"PRODUCT_IMAGE", "_id INTEGER PRIMARY KEY, filename TEXT, name TEXT, size INTEGER, content_type TEXT"},
            {"PRODUCT_PRICE", "_id INTEGER PRIMARY KEY, product_id INTEGER, updated INTEGER, price REAL, product_price_list_id INTEGER"},
            {"PRODUCT_PRICE_LIST", "_id INTEGER PRIMARY KEY, label TEXT, exclusive INTEGER, removed INTEGER"},
            {"PRODUCT_PROPERTIES", "_id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, value TEXT"},
            {"PRODUCT_RELATED", "_id INTEGER PRIMARY KEY, parent_product_id INTEGER, product_id INTEGER, quantity REAL"},
            {"PRODUCT_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, name TEXT, mobile_allow_create INTEGER"},
            {"PRODUCT_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, property_group_id INTEGER, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT, product_type_id INTEGER"},
            {"PRODUCT_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, product_type_id INTEGER, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"PROFILE", "_id INTEGER PRIMARY KEY, language TEXT, cie_id INTEGER, role_id INTEGER, hr_id INTEGER, user_id INTEGER, \"user\" TEXT"},
            {"PROJECT", "_id INTEGER PRIMARY KEY, project_number TEXT, summary TEXT, client_id INTEGER, client_label TEXT, node_id INTEGER, node_label TEXT"},
            {"PROJECT_HR", "_id INTEGER PRIMARY KEY, project_id INTEGER, human_resource_id INTEGER"},
            {"PROPERTY_CONFIGURATION", "_id INTEGER PRIMARY KEY, task_type_id INTEGER, property_name TEXT, mandatory INTEGER, default_value TEXT, default_value_entity_id INTEGER, visible INTEGER"},
            {"PROPERTY_CONFIGURATION_LOGIC_ID", "_id INTEGER PRIMARY KEY, task_type_id INTEGER, property_name TEXT, logic_id INTEGER"},
            {"PROPERTY_OPTIONS", "_id INTEGER PRIMARY KEY, property_options_list_id INTEGER, \"option\" TEXT"},
            {"RESOURCE", "_id INTEGER PRIMARY KEY, label TEXT, uid TEXT, resource_id INTEGER, label_search TEXT, resource_type_id INTEGER, removed INTEGER, client_label TEXT, client_id INTEGER, node_label TEXT, node_id INTEGER, hr_label TEXT, hr_id INTEGER"},
            {"RESOURCE_PROPERTIES", "_id INTEGER PRIMARY KEY, internal_resource_id INTEGER, name TEXT, value TEXT, value_search TEXT"},
            {"RESOURCE_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, name TEXT, mobile_allow_create INTEGER"},
            {"RESOURCE_TYPE_PROPERTY_CONFIGURATION", "_id INTEGER PRIMARY KEY, resource_type_id INTEGER, property_name TEXT, mandatory INTEGER, default_value TEXT, default_value_entity_id INTEGER, visible INTEGER"},
            {"RESOURCE_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID", "_id INTEGER PRIMARY KEY, resource_type_id INTEGER, property_name TEXT, logic_id INTEGER"},
            {"RESOURCE_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, property_group_id INTEGER, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT, resource_type_id INTEGER"},
            {"RESOURCE_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, resource_type_id INTEGER, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"ROLE", "_id INTEGER PRIMARY KEY, label TEXT"},
            {"TASK", "_id INTEGER PRIMARY KEY, uid TEXT, current_state_id INTEGER, current_state_step_id INTEGER, current_state_timestamp INTEGER, task_id INTEGER, code TEXT, external_invoice_number TEXT, external_order_number TEXT, summary TEXT, description TEXT, duration INTEGER, rv INTEGER, task_type_id INTEGER, task_type_label TEXT, idx INTEGER, priority_id INTEGER, priority_label TEXT, hr_id INTEGER, hr_label TEXT, override_mandatory_signature INTEGER, primary_tag_id INTEGER, primary_tag_label TEXT, client TEXT, client_id INTEGER, client_uid TEXT, client_address TEXT, client_app TEXT, client_city TEXT, client_province TEXT, client_country TEXT, client_postal_code TEXT, client_phone TEXT, client_fax TEXT, client_email TEXT, client_latitude REAL, client_longitude REAL, node TEXT, node_id INTEGER, node_uid TEXT, node_address TEXT, node_app TEXT, node_city TEXT, node_province TEXT, node_country TEXT, node_postal_code TEXT, node_latitude REAL, node_longitude REAL, node_phone TEXT, node_fax TEXT, node_email TEXT, tax_config_id INTEGER, tax_config_label TEXT, product_price_list_id INTEGER, product_price_list_label TEXT, signature_text TEXT, signature_uid TEXT, signature_id INTEGER, signature_other_text TEXT, signature_other_uid TEXT, signature_hr_uid TEXT, opened INTEGER, lang TEXT"},
            {"TASK_ATTACHMENT", "_id INTEGER PRIMARY KEY, task_uid TEXT, uid TEXT, id INTEGER, name TEXT, filename TEXT, size INTEGER, content_type TEXT"},
            {"TASK_COMMENT", "_id INTEGER PRIMARY KEY, task_uid TEXT, created INTEGER, read_time INTEGER, high_priority INTEGER, uid TEXT, id INTEGER, comment TEXT"},
            {"TASK_HELPERS", "_id INTEGER PRIMARY KEY, task_uid TEXT, hr_id INTEGER, hr_label TEXT, name TEXT, value TEXT"},
            {"TASK_ITEMS", "_id INTEGER PRIMARY KEY, uid TEXT, internal_task_item_list_id INTEGER, task_item_id INTEGER, task_item_type_id INTEGER, product_id INTEGER, label TEXT, description TEXT, price REAL, rebate REAL, quantity REAL, quantity_confirmed REAL, creator_user_id INTEGER, creator_user TEXT, tax_config_id INTEGER, tax_config_label TEXT, total REAL, created INTEGER, updated INTEGER, taxable INTEGER"},
            {"TASK_ITEMS_METAS", "_id INTEGER PRIMARY KEY, internal_task_item_list_id INTEGER, internal_task_item_id INTEGER, name TEXT, value TEXT"},
            {"TASK_ITEMS_PROPERTIES", "_id INTEGER PRIMARY KEY, internal_task_item_list_id INTEGER, internal_task_item_id INTEGER, name TEXT, value TEXT"},
            {"TASK_ITEMS_RELATED", "_id INTEGER PRIMARY KEY, uid TEXT, parent_item_uid TEXT, internal_task_item_list_id INTEGER"},
            {"TASK_ITEM_LIST", "_id INTEGER PRIMARY KEY, internal_task_id INTEGER, task_item_list_id INTEGER, sub_total REAL, total REAL, amount_due REAL, total_payments REAL"},
            {"TASK_ITEM_LIST_TAX_AMOUNT", "_id INTEGER PRIMARY KEY, internal_task_item_list_id INTEGER, tax_id INTEGER, amount REAL"},
            {"TASK_ITEM_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, name TEXT, mobile_allow_create INTEGER"},
            {"TASK_ITEM_TYPE_PROPERTY_CONFIGURATION", "_id INTEGER PRIMARY KEY, task_item_type_id INTEGER, property_name TEXT, mandatory INTEGER, default_value TEXT, default_value_entity_id INTEGER, visible INTEGER"},
            {"TASK_ITEM_TYPE_PROPERTY_CONFIGURATION_LOGIC_ID", "_id INTEGER PRIMARY KEY, task_item_type_id INTEGER, property_name TEXT, logic_id INTEGER"},
            {"TASK_ITEM_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, property_group_id INTEGER, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT, task_item_type_id INTEGER"},
            {"TASK_ITEM_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, idx INTEGER, name TEXT, label TEXT, task_item_type_id INTEGER, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"TASK_METAS", "_id INTEGER PRIMARY KEY, internal_task_id INTEGER, name TEXT, value TEXT"},
            {"TASK_PRIORITY", "_id INTEGER PRIMARY KEY, task_type_id INTEGER, idx INTEGER, color TEXT, label TEXT, alert INTEGER"},
            {"TASK_PROPERTIES", "_id INTEGER PRIMARY KEY, internal_task_id INTEGER, name TEXT, value TEXT"},
            {"TASK_RESOURCES", "_id INTEGER PRIMARY KEY, internal_task_id INTEGER, internal_resource_id INTEGER"},
            {"TASK_SIGNATURE", "_id INTEGER PRIMARY KEY, id INTEGER, uid TEXT, signature BLOB"},
            {"TASK_TYPE", "_id INTEGER PRIMARY KEY, label TEXT, icon TEXT, code_prefix TEXT, workflow_id INTEGER, mobile_allow_create INTEGER, quantity_confirm INTEGER, product_billing INTEGER, default_type INTEGER, default_item_type_id INTEGER, properties_display_order TEXT, offline_template TEXT, offline_template_css TEXT, offline_template_preprocessor TEXT, show_priority INTEGER, show_group INTEGER, show_primary_tag INTEGER, show_secondary_tags INTEGER, show_summary INTEGER, show_description INTEGER, removed INTEGER"},
            {"TASK_TYPE_PROPERTY_DEFINITION", "_id INTEGER PRIMARY KEY, property_group_id INTEGER, task_type_id INTEGER, name TEXT, idx INTEGER, label TEXT, widget TEXT, visibility INTEGER, property_options_list_id INTEGER, localizable_property_options_list_id INTEGER, historable INTEGER, entityName TEXT"},
            {"TASK_TYPE_PROPERTY_GROUP", "_id INTEGER PRIMARY KEY, task_type_id INTEGER, idx INTEGER, name TEXT, label TEXT, entity_name TEXT, entity_type_id INTEGER, entity_prop_group_name TEXT, visibility INTEGER"},
            {"TAX", "_id INTEGER PRIMARY KEY, label TEXT, percent REAL, taxable INTEGER, externalId TEXT, removed INTEGER, taxNumber TEXT"},
            {"TAX_CONFIG", "_id INTEGER PRIMARY KEY, label TEXT, is_default INTEGER, removed INTEGER, exception INTEGER, externalId TEXT"},
            {"TAX_CONFIG_TAXES", "_id INTEGER PRIMARY KEY, tax_config_id INTEGER, tax_id INTEGER"},
            {"TIME_ENTRY", "_id INTEGER PRIMARY KEY, uid TEXT, task_uid TEXT, created INTEGER, activity_id INTEGER, human_resource_id INTEGER, human_resource_label TEXT, task_state_uid TEXT, task_state_id INTEGER, duration INTEGER, source_start INTEGER, source_end INTEGER, start INTEGER, \"end\" INTEGER, item_uid TEXT, creator_user_id INTEGER, comment TEXT, approval_date INTEGER, approver_user_id INTEGER, approver_user_description TEXT"},
            {"WORKFLOW", "_id INTEGER PRIMARY KEY, start_transition_id INTEGER, label TEXT"},
            {"WORKFLOW_STEP", "_id INTEGER PRIMARY KEY, workflow_id INTEGER, logic_id INTEGER, action_label TEXT, status_label TEXT, synchronous INTEGER, auto_progress_on_scan INTEGER, color TEXT, hidding_step_property_name TEXT"},
            {"WORKFLOW_TRANSITION", "_id INTEGER PRIMARY KEY, from_step_id INTEGER, to_step_id INTEGER, user_can_transition INTEGER"},
            {"WORK_PROFILE", "_id INTEGER PRIMARY KEY, name TEXT, job TEXT, skill_level TEXT, sector TEXT, hourly_rate REAL, job_identification_number TEXT, accounting_system_code TEXT, normal_day_duration INTEGER, hourly_cost REAL, hourly_revenue REAL, removed INTEGER"},
            {"WORK_PROFILE_HR", "_id INTEGER PRIMARY KEY, work_profile_id INTEGER, human_resource_id INTEGER"},
            {"WORK_PROFILE_HR_PRIMARY", "_id INTEGER PRIMARY KEY, work_profile_id INTEGER, human_resource_id INTEGER"},
    };

    public ProgressionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table[0] + " (" + table[1] + ")");
        }
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + PRODUCT_FTS + " USING fts4(label, code, description)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String[] table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        db.execSQL("DROP TABLE IF EXISTS " + PRODUCT_FTS);
        onCreate(db);
    }

    /**
     * Empties every table except APP_META, whose rows the caller has already filtered.
     */
    public void deleteAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String[] table : TABLES) {
                if (!APP_META.equals(table[0])) {
                    db.delete(table[0], null, null);
                }
            }
            db.delete(PRODUCT_FTS, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
