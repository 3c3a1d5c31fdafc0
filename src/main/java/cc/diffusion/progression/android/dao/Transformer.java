/*
 * Maps rows read through Android Cursor objects into the web-service model objects used on the
 * mobile side, such as clients, nodes, tasks, products, types and workflow steps. Each to* method
 * reads columns by name. Several then run follow-up queries through the shared dao's database
 * handle to attach properties, metas, related records, property groups or transitions, and they
 * close every secondary cursor they open. toTask, toTaskType and toWorkflowStep advance the passed
 * cursor themselves, and toProductPriceList walks the whole cursor and closes it; the other
 * methods expect the cursor to be positioned on a row already. Stored times are millisecond longs
 * turned into Date objects, and integer flags count as true only when they equal 1.
 */
package cc.diffusion.progression.android.dao;

import android.database.Cursor;

import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.gson.ws.mobile.PropertyAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.RecordFieldAdapter;
import cc.diffusion.progression.android.gson.ws.mobile.UpdateRecordFieldCommandAdapter;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.ClientType;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.client.NodeType;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.product.ProductType;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * One shared instance, obtained through getInstance, that holds the dao used for nested lookups
 * and secondary queries. The conversion methods are package-private, so only classes in this
 * package call them.
 */
public class Transformer {
    /**
     * Logger used only by toHumanResourceAttachment to report read failures. It is registered
     * under the dao's class rather than this one, so log configuration for that class governs its
     * output.
     */
    private static final Logger LOG = Logger.getLogger(ProgressionDao.class);

    /**
     * Primary pattern for dates inside stored command JSON: abbreviated month, day, year and a
     * 12-hour clock with an AM/PM marker. It is fixed to the US locale so month names and markers
     * parse the same on any device. Both formats are shared statics used by the Date deserializer
     * in toCommandEntry.
     */
    private static final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US);
    /**
     * Fallback tried only after the primary pattern fails. It has the same layout but uses a
     * 24-hour clock and no AM/PM marker.
     */
    private static final DateFormat JSON_FALLBACK_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);

    /**
     * Address columns copied by toAddress. Each name is both the column suffix after the optional
     * prefix and the key passed to Address.setPropertyValue, so a new entry needs a matching
     * column and an Address property of that name.
     */
    private static final String[] ADDRESS_FIELDS = {"address", "app", "city", "province", "country", "postal_code"};

    /**
     * Source of the database handle and of the lookups (get, getWorkflowStep, getTax,
     * getTaskAttachments and others) that the nested conversions rely on.
     */
    private final ProgressionDao dao;

    /**
     * Created on the first getInstance call and kept afterwards in a static field.
     */
    private static Transformer instance;

    private Transformer(ProgressionDao dao) {
        this.dao = dao;
    }

    /**
     * Creates the instance on the first call only. Later calls return that same instance and
     * ignore their argument, so the dao passed first is the one every conversion uses.
     */
    public static Transformer getInstance(ProgressionDao dao) {
        if (instance == null) {
            instance = new Transformer(dao);
        }

        return instance;
    }

    /**
     * Reads one activity from the current row. billable is true only when the column holds 1. The
     * product reference and removal date are set only when their columns are non-null, and the
     * product reference carries just an id.
     */
    Activity toActivity(Cursor cursor) {
        Activity activity = new Activity();
        activity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // logic_id is copied as a long with no null check.
        activity.setLogicId(cursor.getLong(cursor.getColumnIndex("logic_id")));
        activity.setBillable(cursor.getInt(cursor.getColumnIndex("billable")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("product_id"))) {
            activity.setProductRef(new RecordRef(RecordType.PRODUCT, null, cursor.getLong(cursor.getColumnIndex("product_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            activity.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }
        activity.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        activity.setColor(cursor.getString(cursor.getColumnIndex("color")));
        return activity;
    }

    /**
     * Builds an Address from optional, possibly prefixed columns, and returns null when nothing
     * usable is found. With disambiguation "client" the prefix is "client_", so the loop reads
     * client_address, client_app and so on; with null or an empty string there is no prefix. An
     * Address is allocated only once a non-empty text value or a full coordinate pair turns up.
     */
    Address toAddress(Cursor cursor, String disambiguation) {
        Address address = null;

        String fieldPrefix = StringUtils.isNotEmpty(disambiguation) ? disambiguation + "_" : "";

        // Columns missing from the projection are tolerated here because getColumnIndex gives -1,
        // so one query can carry only some of the six fields. Empty strings are skipped like
        // nulls.
        for (String field : ADDRESS_FIELDS) {
            if (cursor.getColumnIndex(fieldPrefix + field) != -1) {
                String value = cursor.getString(cursor.getColumnIndex(fieldPrefix + field));
                if (StringUtils.isNotEmpty(value)) {
                    if (address == null) {
                        address = new Address();
                    }
                    address.setPropertyValue(field, value);
                }
            }
        }

        // Coordinates are added only when both latitude and longitude are non-null. Unlike the
        // text fields, these two columns get no presence check before isNull is called.
        if (!cursor.isNull(cursor.getColumnIndex(fieldPrefix + "latitude"))
                && !cursor.isNull(cursor.getColumnIndex(fieldPrefix + "longitude"))) {
            if (address == null) {
                address = new Address();
            }

            address.setPosition(new Position());
            address.getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex(fieldPrefix + "latitude")));
            address.getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex(fieldPrefix + "longitude")));
        }

        return address;
    }

    /**
     * Converts a client row and gathers its properties and metas from two side tables keyed by the
     * row's internal _id, not by client_id. properties is always set, possibly to an empty list,
     * while metas stays null unless at least one meta row exists.
     */
    Client toClient(Cursor cursor) {
        Client client = new Client();
        // Internal row id kept for the side-table lookups below; the public id comes from
        // client_id.
        final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
        client.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        client.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
        client.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        // Unlike the optional references that follow, the type reference is always created from
        // client_type_id.
        client.setTypeRef(RecordsUtils.createRecordRef(RecordType.CLIENT_TYPE, cursor.getLong(cursor.getColumnIndex("client_type_id")), null));
        // The price list and the tax config are loaded as full records through dao.get and turned
        // into references from those records. Each one costs an extra lookup per client, whereas
        // the contact reference below is built straight from the row.
        if (!cursor.isNull(cursor.getColumnIndex("product_price_list_id"))) {
            client.setProductPriceListRef(RecordsUtils.createRecordRef((ProductPriceList) dao.get(RecordType.PRODUCT_PRICE_LIST, cursor.getLong(cursor.getColumnIndex("product_price_list_id")))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            client.setTaxConfigRef(RecordsUtils.createRecordRef((TaxConfig) dao.get(RecordType.TAX_CONFIG, cursor.getLong(cursor.getColumnIndex("tax_config_id")))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("lang"))) {
            client.setLang(cursor.getString(cursor.getColumnIndex("lang")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            client.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }
        // rebate is read only when non-null; otherwise its setter is never called and the model
        // keeps whatever default it has.
        if (!cursor.isNull(cursor.getColumnIndex("rebate"))) {
            client.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));
        }

        // The address is always created, even when every address column is null, so a client
        // returned here never has a null address.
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

        // True only for a stored 1; any other value gives false.
        client.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

        // A position is attached only when both coordinates are present, so a lone latitude or
        // longitude is dropped.
        if (!cursor.isNull(cursor.getColumnIndex("latitude"))
                && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
            final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            client.getAddress().setPosition(new Position(latitude, longitude));
        }

        // The contact reference exists whenever primary_contact_id is set. Its label is added only
        // when the joined primary_contact_label column is non-null.
        if (!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))) {
            client.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));
            if (!cursor.isNull(cursor.getColumnIndex("primary_contact_label"))) {
                client.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
            }
        }

        client.setProperties(new ArrayOfProperty());
        // Properties come from a side table named after the client record type plus the
        // _PROPERTIES suffix, filtered on internal_client_id. Each row becomes a name/value
        // Property appended in cursor order.
        Cursor c2 = dao.getDb().query(RecordType.CLIENT + "_PROPERTIES",
                null,
                "internal_client_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            client.getProperties().getProperty().add(property);
        }
        // Closed before the variable is reused for the metas query, so neither secondary cursor is
        // left open.
        c2.close();

        // The metas table uses the same key. Its list is created lazily inside the loop, which is
        // why metas can be null on return.
        c2 = dao.getDb().query(RecordType.CLIENT.toString() + "_METAS",
                null,
                "internal_client_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            if (client.getMetas() == null) {
                client.setMetas(new ArrayOfProperty());
            }
            client.getMetas().getProperty().add(property);
        }
        c2.close();

        return client;
    }

    /**
     * Rebuilds a queued command from its stored row. The name column picks the command class,
     * command_json is deserialized into it with Gson, and the linked task UIDs are loaded last.
     * Returns null when the name is null or blank, discarding the id and timestamp already set.
     * Throws ClassNotFoundException when no class of that simple name exists in the command
     * package. Gson's unchecked JsonParseException escapes for malformed JSON or an unparseable
     * date.
     */
    CommandEntry toCommandEntry(Cursor cursor) throws ParseException, IOException, ClassNotFoundException {
        CommandEntry commandEntry = new CommandEntry();
        commandEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        commandEntry.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));

        if (GenericValidator.isBlankOrNull(cursor.getString(cursor.getColumnIndex("name")))) {
            return null;
        }

        // The stored name is a simple class name: the value UpdateRecordFieldCommand resolves to
        // cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand. The resulting
        // object is cast to ICommand, so a class that does not implement it fails with
        // ClassCastException.
        Class<?> clazz = Class.forName(String.format("cc.diffusion.progression.android.command.mobile.%s", cursor.getString(cursor.getColumnIndex("name"))));
        // A new builder is assembled on every call. The registered adapters give custom handling
        // to properties, record fields, records and the update-field command during
        // deserialization.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
        gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
        gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<>());
        gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
        // Dates in the JSON are strings. The primary 12-hour format is tried first, then the
        // 24-hour fallback, and only when both fail is a JsonParseException thrown, wrapping the
        // fallback's ParseException.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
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
        // Leading and trailing whitespace is trimmed from the JSON text before parsing, and the
        // deserialized object becomes the entry's command.
        commandEntry.setCommand((ICommand) gsonBuilder.create()
                .fromJson(cursor.getString(cursor.getColumnIndex("command_json")).trim().trim(), clazz));

        commandEntry.setError(cursor.getString(cursor.getColumnIndex("error")));

        // Distinct query over COMMAND_TASKS for this command id, where each row adds one task_uid.
        // tasksUid stays null when no task is linked, so callers see null rather than an empty
        // list.
        Cursor c1 = dao.getDb().query(true, "COMMAND_TASKS",
                null,
                "cmd_id = ?",
                new String[]{String.valueOf(commandEntry.getId())},
                null,
                null,
                null,
                null
        );
        while (c1.moveToNext()) {
            if (commandEntry.getTasksUid() == null) {
                commandEntry.setTasksUid(new ArrayList<String>());
            }
            commandEntry.getTasksUid().add(c1.getString(c1.getColumnIndex("task_uid")));
        }
        c1.close();

        return commandEntry;
    }

    /**
     * Reads a contact from the current row. Unlike toClient, it sets no numeric id and makes no
     * side-table queries. The Address is always created, a Position is added only when both
     * coordinates are present, and removed is set only when non-null.
     */
    Contact toContact(Cursor cursor) {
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

        if (!cursor.isNull(cursor.getColumnIndex("latitude"))
                && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
            contact.getAddress().setPosition(new Position(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            contact.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }
        return contact;
    }

    /**
     * Reads a human resource attachment row and catches any exception raised while reading
     * columns. On failure the error is logged and the partly filled object is still returned, not
     * null, because it is created before the first column is read. The id comes from the id
     * column, not from the internal _id.
     */
    HumanResourceAttachment toHumanResourceAttachment(Cursor cursor) {
        HumanResourceAttachment hrAttachment = null;
        try {
            hrAttachment = new HumanResourceAttachment();

            hrAttachment.setId(cursor.getLong(cursor.getColumnIndex("id")));
            hrAttachment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
            hrAttachment.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            hrAttachment.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
            hrAttachment.setName(cursor.getString(cursor.getColumnIndex("name")));
            hrAttachment.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));

        } catch (Exception e) {
            LOG.error("Unable to load hrAttachment from DB with id ", e);
        }
        return hrAttachment;
    }

    /**
     * Converts a node row the way toClient converts a client, plus a client reference assembled
     * from up to three optional columns. Properties and metas come from side tables keyed by
     * internal_node_id with the row's _id. properties is always set, and metas only when rows
     * exist.
     */
    Node toNode(Cursor cursor) {
        Node node = new Node();
        final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
        node.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        node.setId(cursor.getLong(cursor.getColumnIndex("node_id")));
        node.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        node.setTypeRef(RecordsUtils.createRecordRef(RecordType.NODE_TYPE, cursor.getLong(cursor.getColumnIndex("node_type_id")), null));
        // clientRef starts null and is created by whichever of client_id, client_uid or
        // client_label is non-null first; later columns add to the same object. With only
        // client_label set, the reference has a type and label but no id or UID. With all three
        // null, the node's client reference is null.
        RecordRef clientRef = null;
        if (!cursor.isNull(cursor.getColumnIndex("client_id"))) {
            clientRef = new RecordRef();
            clientRef.setType(RecordType.CLIENT);
            clientRef.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("client_uid"))) {
            if (clientRef == null) {
                clientRef = new RecordRef();
                clientRef.setType(RecordType.CLIENT);
            }
            clientRef.setUID(cursor.getString(cursor.getColumnIndex("client_uid")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("client_label"))) {
            if (clientRef == null) {
                clientRef = new RecordRef();
                clientRef.setType(RecordType.CLIENT);
            }
            clientRef.setLabel(cursor.getString(cursor.getColumnIndex("client_label")));
        }

        node.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            node.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }

        // Assigned after the merging above, so the node receives the finished reference or null.
        node.setClientRef(clientRef);
        // The address is always created, as in toClient. A Position is added only when both
        // coordinates are non-null.
        node.setAddress(new Address());
        node.getAddress().setAddress(cursor.getString(cursor.getColumnIndex("address")));
        node.getAddress().setApp(cursor.getString(cursor.getColumnIndex("app")));
        node.getAddress().setCity(cursor.getString(cursor.getColumnIndex("city")));
        node.getAddress().setProvince(cursor.getString(cursor.getColumnIndex("province")));
        node.getAddress().setCountry(cursor.getString(cursor.getColumnIndex("country")));
        node.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        node.getAddress().setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        node.getAddress().setFax(cursor.getString(cursor.getColumnIndex("fax")));
        node.getAddress().setEmail(cursor.getString(cursor.getColumnIndex("email")));
        if (!cursor.isNull(cursor.getColumnIndex("latitude"))
                && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
            final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            node.getAddress().setPosition(new Position(latitude, longitude));
        }
        // Same rule as for clients: the reference comes from primary_contact_id, and the label is
        // added only when present.
        if (!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))) {
            node.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));
            if (!cursor.isNull(cursor.getColumnIndex("primary_contact_label"))) {
                node.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
            }
        }

        // Always non-null, so a node without property rows carries an empty list.
        node.setProperties(new ArrayOfProperty());
        Cursor c2 = dao.getDb().query(RecordType.NODE + "_PROPERTIES",
                null,
                "internal_node_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            node.getProperties().getProperty().add(property);
        }
        c2.close();

        // Metas use the same internal key. Their list is created on the first row only, so metas
        // may be null on return.
        c2 = dao.getDb().query(RecordType.NODE.toString() + "_METAS",
                null,
                "internal_node_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            if (node.getMetas() == null) {
                node.setMetas(new ArrayOfProperty());
            }
            node.getMetas().getProperty().add(property);
        }
        c2.close();

        return node;
    }

    /**
     * Reads a payment. Each optional column is checked for null, so a missing value leaves its
     * field unset instead of producing a zero date or empty reference. The payment mode reference
     * is the only one built unconditionally, and it carries just payment_mode_id.
     */
    Payment toPayment(Cursor cursor) {
        Payment payment = new Payment();
        payment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        payment.setPaymentModeRef(new RecordRef(RecordType.PAYMENT_MODE, null, cursor.getLong(cursor.getColumnIndex("payment_mode_id"))));
        if (!cursor.isNull(cursor.getColumnIndex("created"))) {
            payment.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("creator_user_id"))) {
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
            // The amount is read as a double and converted through Utils.newBigDecimal, so it
            // passes through floating point before becoming a BigDecimal.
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

    /**
     * Plain copy of the row; active is true only for a stored 1.
     */
    PaymentMode toPaymentMode(Cursor cursor) {
        PaymentMode paymentMode = new PaymentMode();
        paymentMode.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        paymentMode.setName(cursor.getString(cursor.getColumnIndex("name")));
        paymentMode.setPaymentType(cursor.getString(cursor.getColumnIndex("payment_type")));
        paymentMode.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        paymentMode.setActive(cursor.getInt(cursor.getColumnIndex("active")) == 1);
        return paymentMode;
    }

    /**
     * Converts a product row, then loads its related products and its properties with two more
     * queries keyed by the product's _id. relatedProducts is always non-null and may be empty,
     * while properties stays null when the product has none.
     */
    Product toProduct(Cursor cursor) {
        Product product = new Product();
        product.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // The task item type reference is always built, whereas the product type reference below
        // is built only when product_type_id is non-null.
        product.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getLong(cursor.getColumnIndex("task_item_type_id")), null));
        if (!cursor.isNull(cursor.getColumnIndex("product_type_id"))) {
            product.setTypeRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_TYPE, cursor.getLong(cursor.getColumnIndex("product_type_id")), null));
        }
        product.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        product.setCode(cursor.getString(cursor.getColumnIndex("code")));
        product.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        // The price is read as a double with no null check and converted with Utils.newBigDecimal.
        product.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
        product.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("image_id"))) {
            product.setProductImageRef(new RecordRef(RecordType.PRODUCT_IMAGE, null, cursor.getLong(cursor.getColumnIndex("image_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("product_category_id"))) {
            product.setProductCategoryRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursor.getLong(cursor.getColumnIndex("product_category_id"))));
        }
        // Removal uses a value test instead of isNull: only a positive stored value sets removed,
        // so 0 and negative values count as not removed.
        long removed = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removed > 0) {
            product.setRemoved(new Date(removed));
        }
        // The tax config reference carries both the id and the joined tax_config_label, so the
        // product query must project that label column.
        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            product.setTaxConfigRef(
                    new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(cursor.getColumnIndex("tax_config_id")), cursor.getString(cursor.getColumnIndex("tax_config_label"))));
        }

        // Each PRODUCT_RELATED row whose parent_product_id equals this product adds a
        // RelatedProduct that points at product_id and carries its float quantity.
        Cursor c1 = dao.getDb().query(ProgressionDbHelper.PRODUCT_RELATED,
                null,
                "parent_product_id=?",
                new String[]{String.valueOf(product.getId())},
                null, null, null
        );

        product.setRelatedProducts(new ArrayOfRecord());
        while (c1.moveToNext()) {
            RelatedProduct relatedProduct = new RelatedProduct();
            relatedProduct.setRelatedProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT, c1.getLong(c1.getColumnIndex("product_id")), null));
            relatedProduct.setQuantity(c1.getFloat(c1.getColumnIndex("quantity")));
            product.getRelatedProducts().getRecord().add(relatedProduct);
        }
        c1.close();

        // Property rows are matched on product_id using the product's _id value. Other entities in
        // this class key their properties on an internal_* column instead.
        c1 = dao.getDb().query(RecordType.PRODUCT + "_PROPERTIES",
                null,
                "product_id=?",
                new String[]{String.valueOf(product.getId())},
                null, null, null
        );

        while (c1.moveToNext()) {
            if (product.getProperties() == null) {
                product.setProperties(new ArrayOfProperty());
            }
            product.getProperties().getProperty().add(
                    new Property(c1.getString(c1.getColumnIndex("name")),
                            c1.getString(c1.getColumnIndex("value"))));
        }
        c1.close();

        return product;
    }

    /**
     * Reads a category with an optional parent reference, removal date and tax config. The tax
     * reference also reads tax_config_label.
     */
    ProductCategory toProductCategory(Cursor cursor) {
        ProductCategory productCategory = new ProductCategory();
        productCategory.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        productCategory.setLabel(cursor.getString(cursor.getColumnIndex("label")));

        if (!cursor.isNull(cursor.getColumnIndex("parent_product_category_id"))) {
            productCategory
                    .setProductCategoryParentRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursor.getLong(cursor.getColumnIndex("parent_product_category_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            productCategory.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            productCategory.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(cursor.getColumnIndex("tax_config_id")),
                    cursor.getString(cursor.getColumnIndex("tax_config_label"))));
        }

        return productCategory;
    }

    /**
     * Copies the image metadata columns of the current row with no null checks and no further
     * queries.
     */
    ProductImage toProductImage(Cursor cursor) {
        ProductImage productImage = new ProductImage();
        productImage.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        productImage.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        productImage.setName(cursor.getString(cursor.getColumnIndex("name")));
        productImage.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        productImage.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));
        return productImage;
    }

    /**
     * Unlike the single-row converters, this walks the cursor from its current position and always
     * closes it. limit caps the result: with limit 2 and five rows, i becomes 1 and then 2, the
     * second list is added and the loop breaks, giving two entries. A limit of 0 or less returns
     * every remaining row.
     */
    List<ProductPriceList> toProductPriceList(Cursor cursor, int limit) {
        List<ProductPriceList> productPriceLists = new ArrayList<ProductPriceList>();

        // The early exit for an empty cursor still closes it, so callers never close this cursor
        // themselves.
        if (cursor.getCount() == 0) {
            cursor.close();
            return productPriceLists;
        }

        int i = 0;
        while (cursor.moveToNext()) {
            i++;
            ProductPriceList productPriceList = new ProductPriceList();
            productPriceList.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            productPriceList.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            productPriceList.setExclusive(cursor.getInt(cursor.getColumnIndex("exclusive")) == 1);
            // Only a positive removed value sets the date.
            long removed = cursor.getLong(cursor.getColumnIndex("removed"));
            if (removed > 0) {
                productPriceList.setRemoved(new Date(removed));
            }

            productPriceLists.add(productPriceList);

            // Checked after adding, so the row that reaches the limit is included.
            if ((limit > 0) && (i == limit)) {
                break;
            }
        }
        cursor.close();

        return productPriceLists;
    }

    /**
     * Reads one property definition from the current row. It is shared by toTaskType and toType,
     * which then set or overwrite the options list references themselves.
     */
    PropertyDefinition toPropertyDefinition(Cursor cursor) {
        PropertyDefinition propertyDefinition = new PropertyDefinition();
        propertyDefinition.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        propertyDefinition.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        propertyDefinition.setName(cursor.getString(cursor.getColumnIndex("name")));
        // The index comes from the idx column, which the group and definition queries also sort
        // on.
        propertyDefinition.setIndex(cursor.getInt(cursor.getColumnIndex("idx")));
        propertyDefinition.setWidget(cursor.getString(cursor.getColumnIndex("widget")));
        propertyDefinition.setEntityName(cursor.getString(cursor.getColumnIndex("entityName")));
        // historable is set only when the column is non-null; otherwise the model's default is
        // kept.
        if (!cursor.isNull(cursor.getColumnIndex("historable"))) {
            propertyDefinition.setHistorable(cursor.getInt(cursor.getColumnIndex("historable")) == 1);
        }
        // The visibility column holds an ordinal into Visibility.values(). Reordering the enum
        // constants changes how stored rows map, and a value outside the range throws
        // ArrayIndexOutOfBoundsException.
        propertyDefinition.setVisibility(Visibility.values()[cursor.getInt(cursor.getColumnIndex("visibility"))]);

        // Set here when the column is non-null; callers may replace it afterwards.
        if (!cursor.isNull(cursor.getColumnIndex("localizable_property_options_list_id"))) {
            propertyDefinition.setLocalizableOptionsListRef(new RecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, null,
                    cursor.getLong(cursor.getColumnIndex("localizable_property_options_list_id"))));
        }
        return propertyDefinition;
    }

    /**
     * Converts a resource row. The type label is fetched through dao.get on the type reference.
     * The client, node and human resource references are created only when their label columns are
     * non-null, and each takes its id from the matching id column. Properties come from a side
     * table keyed by the internal _id and are always non-null.
     */
    Resource toResource(Cursor cursor) {
        Resource resource = new Resource();
        final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
        resource.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        resource.setId(cursor.getLong(cursor.getColumnIndex("resource_id")));
        resource.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        if (!cursor.isNull(cursor.getColumnIndex("removed"))) {
            resource.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
        }
        resource.setTypeRef(RecordsUtils.createRecordRef(RecordType.RESOURCE_TYPE, cursor.getLong(cursor.getColumnIndex("resource_type_id")), null));
        // Extra lookup per resource; when the type is not found, the reference keeps no label.
        ResourceType resourceType = (ResourceType) dao.get(resource.getTypeRef());
        if (resourceType != null) {
            resource.getTypeRef().setLabel(resourceType.getLabel());
        }
        // This check is on the label rather than the id column, so an id without a joined label
        // yields no reference.
        if (!cursor.isNull(cursor.getColumnIndex("client_label"))) {
            resource.setClientRef(RecordsUtils.createRecordRef(RecordType.CLIENT, cursor.getLong(cursor.getColumnIndex("client_id")), null,
                    cursor.getString(cursor.getColumnIndex("client_label"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("node_label"))) {
            resource.setNodeRef(RecordsUtils.createRecordRef(RecordType.NODE, cursor.getLong(cursor.getColumnIndex("node_id")), null,
                    cursor.getString(cursor.getColumnIndex("node_label"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("hr_label"))) {
            resource.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, cursor.getLong(cursor.getColumnIndex("hr_id")), null,
                    cursor.getString(cursor.getColumnIndex("hr_label"))));
        }

        resource.setProperties(new ArrayOfProperty());
        Cursor c2 = dao.getDb().query(RecordType.RESOURCE + "_PROPERTIES",
                null,
                "internal_resource_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            resource.getProperties().getProperty().add(property);
        }
        c2.close();

        return resource;
    }

    /**
     * Full conversion, the same as calling toTask(cursor, true).
     */
    Task toTask(Cursor cursor) {
        return toTask(cursor, true);
    }

    /**
     * Advances the cursor by one row itself and converts that row, so a caller that already called
     * moveToNext skips a row. When no row remains, it closes the cursor and returns null; after a
     * successful read the cursor stays open for the caller. With completeResult false, only the
     * row columns and properties are loaded, and metas, attachments, comments, resources, time
     * entries and helpers are skipped, each of which would cost extra queries or dao calls.
     */
    Task toTask(Cursor cursor, boolean completeResult) {
        if (cursor.moveToNext()) {
            Task task = new Task();
            // The internal _id keys the property, meta and resource lookups; attachments,
            // comments, time entries and helpers are keyed by the task UID instead.
            final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
            task.setId(cursor.getLong(cursor.getColumnIndex("task_id")));
            task.setCode(cursor.getString(cursor.getColumnIndex("code")));
            task.setExternalOrderNumber(cursor.getString(cursor.getColumnIndex("external_order_number")));
            task.setExternalInvoiceNumber(cursor.getString(cursor.getColumnIndex("external_invoice_number")));
            task.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
            task.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            task.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));

            task.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);

            // Only a positive opened value sets the date, so 0 means not opened.
            long opened = cursor.getLong(cursor.getColumnIndex("opened"));
            if (opened > 0) {
                task.setOpened(new Date(opened));
            }
            task.setLang(cursor.getString(cursor.getColumnIndex("lang")));

            // The priority, type and human resource references are always created from their id
            // columns. Their labels come from joined columns, and the type label is copied even
            // when it is null.
            task.setPriorityRef(RecordsUtils.createRecordRef(RecordType.TASK_PRIORITY, cursor.getLong(cursor.getColumnIndex("priority_id")), null));
            if (!cursor.isNull(cursor.getColumnIndex("priority_label"))) {
                task.getPriorityRef().setLabel(cursor.getString(cursor.getColumnIndex("priority_label")));
            }
            task.setTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_TYPE, cursor.getLong(cursor.getColumnIndex("task_type_id")), null));
            task.getTypeRef().setLabel(cursor.getString(cursor.getColumnIndex("task_type_label")));

            task.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, cursor.getLong(cursor.getColumnIndex("hr_id")), null));
            if (!cursor.isNull(cursor.getColumnIndex("hr_label"))) {
                task.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("hr_label")));
            }

            // idx is read as a long and narrowed to int, so for values outside the int range only
            // the low 32 bits are kept.
            if (!cursor.isNull(cursor.getColumnIndex("idx"))) {
                task.setIndex((int) cursor.getLong(cursor.getColumnIndex("idx")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("primary_tag_id"))) {
                task.setPrimaryTagRef(RecordsUtils.createRecordRef(RecordType.TAG, cursor.getLong(cursor.getColumnIndex("primary_tag_id")), null));
                if (!cursor.isNull(cursor.getColumnIndex("primary_tag_label"))) {
                    task.getPrimaryTagRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_tag_label")));
                }
            }

            // A client block is built when either client_id or client_uid is present, and its
            // label comes from the column named client. The client address is filled from
            // client_-prefixed columns only inside this block, so a task without a client has no
            // client address.
            if (!cursor.isNull(cursor.getColumnIndex("client_id")) || !cursor.isNull(cursor.getColumnIndex("client_uid"))) {
                RecordRef clientRef = new RecordRef();
                clientRef.setType(RecordType.CLIENT);
                if (!cursor.isNull(cursor.getColumnIndex("client_uid"))) {
                    clientRef.setUID(cursor.getString(cursor.getColumnIndex("client_uid")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("client_id"))) {
                    clientRef.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("client"))) {
                    clientRef.setLabel(cursor.getString(cursor.getColumnIndex("client")));
                }
                task.setClientRef(clientRef);
                task.setClientAddress(new Address());
                task.getClientAddress().setAddress(cursor.getString(cursor.getColumnIndex("client_address")));
                task.getClientAddress().setApp(cursor.getString(cursor.getColumnIndex("client_app")));
                task.getClientAddress().setCity(cursor.getString(cursor.getColumnIndex("client_city")));
                task.getClientAddress().setProvince(cursor.getString(cursor.getColumnIndex("client_province")));
                task.getClientAddress().setCountry(cursor.getString(cursor.getColumnIndex("client_country")));
                task.getClientAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("client_postal_code")));
                task.getClientAddress().setPhone(cursor.getString(cursor.getColumnIndex("client_phone")));
                task.getClientAddress().setFax(cursor.getString(cursor.getColumnIndex("client_fax")));
                task.getClientAddress().setEmail(cursor.getString(cursor.getColumnIndex("client_email")));

                // The position is added when client_latitude is non-null; the longitude is read
                // with it and has no check of its own.
                if (!cursor.isNull(cursor.getColumnIndex("client_latitude"))) {
                    task.getClientAddress().setPosition(new Position());
                    task.getClientAddress().getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex("client_latitude")));
                    task.getClientAddress().getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex("client_longitude")));
                }
            }

            // Same pattern as the client block, using node_-prefixed columns and taking the label
            // from the node column.
            if (!cursor.isNull(cursor.getColumnIndex("node_id")) || !cursor.isNull(cursor.getColumnIndex("node_uid"))) {
                RecordRef nodeRef = new RecordRef();
                nodeRef.setType(RecordType.NODE);
                if (!cursor.isNull(cursor.getColumnIndex("node_uid"))) {
                    nodeRef.setUID(cursor.getString(cursor.getColumnIndex("node_uid")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("node_id"))) {
                    nodeRef.setId(cursor.getLong(cursor.getColumnIndex("node_id")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("node"))) {
                    nodeRef.setLabel(cursor.getString(cursor.getColumnIndex("node")));
                }
                task.setNodeRef(nodeRef);
                task.setNodeAddress(new Address());
                task.getNodeAddress().setAddress(cursor.getString(cursor.getColumnIndex("node_address")));
                task.getNodeAddress().setApp(cursor.getString(cursor.getColumnIndex("node_app")));
                task.getNodeAddress().setCity(cursor.getString(cursor.getColumnIndex("node_city")));
                task.getNodeAddress().setProvince(cursor.getString(cursor.getColumnIndex("node_province")));
                task.getNodeAddress().setCountry(cursor.getString(cursor.getColumnIndex("node_country")));
                task.getNodeAddress().setPostalCode(cursor.getString(cursor.getColumnIndex("node_postal_code")));
                task.getNodeAddress().setPhone(cursor.getString(cursor.getColumnIndex("node_phone")));
                task.getNodeAddress().setFax(cursor.getString(cursor.getColumnIndex("node_fax")));
                task.getNodeAddress().setEmail(cursor.getString(cursor.getColumnIndex("node_email")));

                if (!cursor.isNull(cursor.getColumnIndex("node_latitude"))) {
                    task.getNodeAddress().setPosition(new Position());
                    task.getNodeAddress().getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex("node_latitude")));
                    task.getNodeAddress().getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex("node_longitude")));
                }
            }

            // The tax config and price list references take their labels from joined label
            // columns, which are copied even when null.
            if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
                task.setTaxConfigRef(RecordsUtils.createRecordRef(RecordType.TAX_CONFIG, cursor.getLong(cursor.getColumnIndex("tax_config_id")), null));
                task.getTaxConfigRef().setLabel(cursor.getString(cursor.getColumnIndex("tax_config_label")));
            }

            if (!cursor.isNull(cursor.getColumnIndex("product_price_list_id"))) {
                task.setProductPriceListRef(RecordsUtils.createRecordRef(RecordType.PRODUCT_PRICE_LIST, cursor.getLong(cursor.getColumnIndex("product_price_list_id")), null));
                task.getProductPriceListRef().setLabel(cursor.getString(cursor.getColumnIndex("product_price_list_label")));
            }

            // The signature reference is built from signature_uid first. If signature_id is also
            // present, it fills in the id of that same reference; if only the id exists, a
            // reference is created from it. With both null, there is no signature reference.
            if (!cursor.isNull(cursor.getColumnIndex("signature_uid"))) {
                task.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_uid"))));
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_id"))) {
                if (task.getSignatureRef() == null) {
                    task.setSignatureRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, cursor.getLong(cursor.getColumnIndex("signature_id")), null));
                } else {
                    task.getSignatureRef().setId(cursor.getLong(cursor.getColumnIndex("signature_id")));
                }
            }

            // The human resource and other-party signature references use only their UID columns.
            if (!cursor.isNull(cursor.getColumnIndex("signature_hr_uid"))) {
                task.setSignatureHRRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_hr_uid"))));
            }

            if (!cursor.isNull(cursor.getColumnIndex("signature_other_uid"))) {
                task.setSignatureOtherRef(RecordsUtils.createRecordRef(RecordType.TASK_SIGNATURE, null, cursor.getString(cursor.getColumnIndex("signature_other_uid"))));
            }
            task.setSignatureText(cursor.getString(cursor.getColumnIndex("signature_text")));
            task.setSignatureOtherText(cursor.getString(cursor.getColumnIndex("signature_other_text")));

            // rv becomes a Date only when the column is non-null.
            if (!cursor.isNull(cursor.getColumnIndex("rv"))) {
                task.setRv(new Date(cursor.getLong(cursor.getColumnIndex("rv"))));
            }

            // The current state is rebuilt from its id and step. When dao.getWorkflowStep finds
            // the step, the reference is made from it and labelled with its status label;
            // otherwise a bare workflow step reference holds just the id. The state timestamp is
            // converted with no null check.
            task.setCurrentState(new TaskState());
            task.getCurrentState().setId(cursor.getLong(cursor.getColumnIndex("current_state_id")));

            long currentStateStepId = cursor.getLong(cursor.getColumnIndex("current_state_step_id"));
            WorkflowStep currentStateStep = dao.getWorkflowStep(currentStateStepId);

            if (currentStateStep != null) {
                task.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(currentStateStep));
                task.getCurrentState().getWorkflowStepRef().setLabel(currentStateStep.getStatusLabel());
            } else {
                task.getCurrentState().setWorkflowStepRef(RecordsUtils.createRecordRef(RecordType.WORKFLOW_STEP, currentStateStepId, null));
            }
            task.getCurrentState().setDatetime(new Date(cursor.getLong(cursor.getColumnIndex("current_state_timestamp"))));

            task.setUID(cursor.getString(cursor.getColumnIndex("uid")));

            task.setProperties(new ArrayOfProperty());
            // Properties are loaded in both modes and the list is always non-null.
            Cursor c2 = dao.getDb().query(RecordType.TASK.toString() + "_PROPERTIES",
                    null,
                    "internal_task_id=?",
                    new String[]{String.valueOf(internalId)},
                    null, null, null
            );
            while (c2.moveToNext()) {
                Property property = new Property();
                property.setName(c2.getString(c2.getColumnIndex("name")));
                property.setValue(c2.getString(c2.getColumnIndex("value")));
                task.getProperties().getProperty().add(property);
            }
            c2.close();

            // Metas are loaded only in full mode, where the list is created even when no rows
            // match.
            if (completeResult) {
                task.setMetas(new ArrayOfProperty());
                c2 = dao.getDb().query(RecordType.TASK.toString() + "_METAS",
                        null,
                        "internal_task_id=?",
                        new String[]{String.valueOf(internalId)},
                        null, null, null
                );
                while (c2.moveToNext()) {
                    Property property = new Property();
                    property.setName(c2.getString(c2.getColumnIndex("name")));
                    property.setValue(c2.getString(c2.getColumnIndex("value")));
                    task.getMetas().getProperty().add(property);
                }
                c2.close();
            }

            if (completeResult) {
                // Attachment and comment reference lists are created lazily, so they stay null
                // when the dao returns null or an empty list.
                List<TaskAttachment> taskAttachments = dao.getTaskAttachments(task.getUID());
                if (taskAttachments != null) {
                    for (TaskAttachment taskAttachment : taskAttachments) {
                        if (task.getAttachmentRefs() == null) {
                            task.setAttachmentRefs(new ArrayOfRecordRef());
                        }
                        task.getAttachmentRefs().getRecordRef().add(RecordsUtils.createRecordRef(taskAttachment));
                    }
                }

                List<TaskComment> taskComments = dao.getTaskComments(task.getUID());
                if (taskComments != null) {
                    for (TaskComment taskComment : taskComments) {
                        if (task.getTaskCommentRefs() == null) {
                            task.setTaskCommentRefs(new ArrayOfRecordRef());
                        }
                        task.getTaskCommentRefs().getRecordRef().add(RecordsUtils.createRecordRef(taskComment));
                    }
                }

                // Only the values of the map returned by the dao are kept, in that map's iteration
                // order. The list is attached only when it is non-empty.
                ArrayOfRecordRef arrayOfRecordRef = new ArrayOfRecordRef(new ArrayList(dao.getTaskResourcesRefs(internalId).values()));
                if (!arrayOfRecordRef.getRecordRef().isEmpty()) {
                    task.setResourceRefs(arrayOfRecordRef);
                }

                // Time entries are attached only when at least one exists.
                List<TimeEntry> timeEntries = dao.getTimeEntriesForTask(task.getUID());
                if (timeEntries != null && !timeEntries.isEmpty()) {
                    task.setTimeEntries(new ArrayOfRecord());
                    task.getTimeEntries().setRecord(timeEntries);
                }
            }

            if (completeResult) {
                // Helpers are the human resources listed in TASK_HELPERS for this task UID, each
                // with its id and label. The list is created on the first row, so a task with no
                // helpers keeps a null list.
                c2 = dao.getDb().query(ProgressionDbHelper.TASK_HELPERS,
                        null,
                        "task_uid=?",
                        new String[]{task.getUID()},
                        null, null, null
                );
                while (c2.moveToNext()) {
                    if (task.getHelpersRefs() == null) {
                        task.setHelpersRefs(new ArrayOfRecordRef(c2.getCount()));
                    }
                    task.getHelpersRefs().getRecordRef().add(new RecordRef(RecordType.HUMAN_RESOURCE, null,
                            c2.getLong(c2.getColumnIndex("hr_id")),
                            c2.getString(c2.getColumnIndex("hr_label"))));
                }
                c2.close();
            }

            return task;
        }
        // Reached only when moveToNext found no row.
        cursor.close();
        return null;
    }

    /**
     * Reads a task attachment. The UID is set only when the column is non-null.
     */
    TaskAttachment toTaskAttachment(Cursor cursor) {
        TaskAttachment taskAttachment = new TaskAttachment();
        if (!cursor.isNull(cursor.getColumnIndex("uid"))) {
            taskAttachment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("id"))) {
            taskAttachment.setId(new Long(cursor.getLong(cursor.getColumnIndex("id"))));
        } else {
            // 0 indicate that this attachment does not exists in the Progression DB. This case happen when the TaskAttachment is just
            // locally created from the application.
            taskAttachment.setId(new Long(0));
        }
        taskAttachment.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        taskAttachment.setName(cursor.getString(cursor.getColumnIndex("name")));
        taskAttachment.setSize(cursor.getLong(cursor.getColumnIndex("size")));
        taskAttachment.setContentType(cursor.getString(cursor.getColumnIndex("content_type")));

        return taskAttachment;
    }

    /**
     * The parent reference carries only the task UID and a zero id. created is converted with no
     * null check, while read_time is optional, and highPriority is true only for a stored 1.
     */
    TaskComment toTaskComment(Cursor cursor) {
        TaskComment taskComment = new TaskComment();
        if (!cursor.isNull(cursor.getColumnIndex("uid"))) {
            taskComment.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        }

        if (!cursor.isNull(cursor.getColumnIndex("id"))) {
            taskComment.setId(new Long(cursor.getLong(cursor.getColumnIndex("id"))));
        } else {
            // 0 indicate that this comment does not exists in the Progression DB.
            // This case happen when the TaskComment is just
            // locally created from the application.
            taskComment.setId(new Long(0));
        }
        taskComment.setParentRecordRef(new RecordRef(RecordType.TASK, cursor.getString(cursor.getColumnIndex("task_uid")), 0L));
        taskComment.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        taskComment.setHighPriority((cursor.getInt(cursor.getColumnIndex("high_priority")) == 1));

        if (!cursor.isNull(cursor.getColumnIndex("read_time"))) {
            taskComment.setReadTime(new Date(cursor.getLong(cursor.getColumnIndex("read_time"))));
        }

        taskComment.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));

        return taskComment;
    }

    /**
     * Converts a task item, then loads related items, properties and metas in up to three more
     * queries. Related items are looked up by the item's UID and skipped entirely when the UID is
     * null. Properties and metas use the internal _id and stay null when no rows match.
     */
    TaskItem toTaskItem(Cursor cursor) {
        final long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
        TaskItem taskItem = new TaskItem();
        if (!cursor.isNull(cursor.getColumnIndex("uid"))) {
            taskItem.setUID(cursor.getString(cursor.getColumnIndex("uid")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("task_item_id"))) {
            taskItem.setId(cursor.getLong(cursor.getColumnIndex("task_item_id")));
        } else {
            // 0 indicate that this item does not exists in the Progression DB. This case happen when the TaskItem is just
            // locally created from the application.
            taskItem.setId(0L);
        }
        taskItem.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        taskItem.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        if (!cursor.isNull(cursor.getColumnIndex("task_item_type_id"))) {
            taskItem.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getLong(cursor.getColumnIndex("task_item_type_id")), null));
        }

        if (!cursor.isNull(cursor.getColumnIndex("product_id"))) {
            taskItem.setProductRef(RecordsUtils.createRecordRef(RecordType.PRODUCT, cursor.getLong(cursor.getColumnIndex("product_id")), null));
        }
        if (!cursor.isNull(cursor.getColumnIndex("created"))) {
            taskItem.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("updated"))) {
            taskItem.setUpdated(new Date(cursor.getLong(cursor.getColumnIndex("updated"))));
        }
        // The price is always converted from a double, while total is converted only when its
        // column is non-null. Quantity, confirmed quantity and rebate are read as floats with no
        // null checks.
        taskItem.setPrice(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("price"))));
        taskItem.setQuantity(cursor.getFloat(cursor.getColumnIndex("quantity")));
        taskItem.setQuantityConfirmed(cursor.getFloat(cursor.getColumnIndex("quantity_confirmed")));
        taskItem.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));
        taskItem.setTaxable(cursor.getInt(cursor.getColumnIndex("taxable")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
            taskItem.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursor.getLong(cursor.getColumnIndex("tax_config_id")),
                    cursor.getString(cursor.getColumnIndex("tax_config_label"))));
        }

        if (!cursor.isNull(cursor.getColumnIndex("total"))) {
            taskItem.setTotal(Utils.newBigDecimal(cursor.getDouble(cursor.getColumnIndex("total"))));
        }

        // The creator reference takes its label from the creator_user column.
        if (!cursor.isNull(cursor.getColumnIndex("creator_user_id"))) {
            taskItem.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(cursor.getColumnIndex("creator_user_id"))));
            taskItem.getCreatorRef().setLabel(cursor.getString(cursor.getColumnIndex("creator_user")));
        }

        if (taskItem.getUID() != null) {
            Cursor c2 = dao.getDb().query(RecordType.TASK.toString() + "_ITEMS_RELATED",
                    null,
                    "parent_item_uid=?",
                    new String[]{taskItem.getUID()},
                    null, null, null
            );

            // Each related row adds a task item reference holding only a UID; the list is created
            // on the first row.
            while (c2.moveToNext()) {
                if (taskItem.getRelatedItems() == null) {
                    taskItem.setRelatedItems(new ArrayOfRecordRef());
                }
                taskItem.getRelatedItems().getRecordRef().add(RecordsUtils.createRecordRef(RecordType.TASK_ITEM, null, c2.getString(c2.getColumnIndex("uid"))));
            }
            c2.close();
        }

        Cursor c2 = dao.getDb().query(RecordType.TASK.toString() + "_ITEMS_PROPERTIES",
                null,
                "internal_task_item_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            if (taskItem.getProperties() == null) {
                taskItem.setProperties(new ArrayOfProperty());
            }
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            taskItem.getProperties().getProperty().add(property);
        }
        c2.close();

        c2 = dao.getDb().query(RecordType.TASK.toString() + "_ITEMS_METAS",
                null,
                "internal_task_item_id=?",
                new String[]{String.valueOf(internalId)},
                null, null, null
        );
        while (c2.moveToNext()) {
            if (taskItem.getMetas() == null) {
                taskItem.setMetas(new ArrayOfProperty());
            }
            Property property = new Property();
            property.setName(c2.getString(c2.getColumnIndex("name")));
            property.setValue(c2.getString(c2.getColumnIndex("value")));
            taskItem.getMetas().getProperty().add(property);
        }
        c2.close();

        return taskItem;
    }

    /**
     * Advances the cursor itself and converts the next row, returning null when none remains, and
     * never closes the passed cursor. With withDetails false it stops after the row columns.
     * Otherwise, for a non-null result, it loads the priorities, the property groups ordered by
     * idx with their definitions, and the mobile property configurations.
     */
    TaskType toTaskType(Cursor cursor, boolean withDetails) {
        TaskType taskType = null;
        if (cursor.moveToNext()) {
            taskType = new TaskType();
            taskType.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            if (!cursor.isNull(cursor.getColumnIndex("icon"))) {
                taskType.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            }
            taskType.setCodePrefix(cursor.getString(cursor.getColumnIndex("code_prefix")));
            taskType.setLabel(cursor.getString(cursor.getColumnIndex("label")));
            taskType.setWorkflowRef(new RecordRef());
            taskType.getWorkflowRef().setType(RecordType.WORKFLOW);
            taskType.getWorkflowRef().setId(cursor.getLong(cursor.getColumnIndex("workflow_id")));
            taskType.setMobileAllowCreate(cursor.getInt(cursor.getColumnIndex("mobile_allow_create")) == 1);
            taskType.setQuantityConfirm(cursor.getInt(cursor.getColumnIndex("quantity_confirm")) == 1);
            taskType.setProductBilling(cursor.getInt(cursor.getColumnIndex("product_billing")) == 1);

            taskType.setDefaultType(cursor.getInt(cursor.getColumnIndex("default_type")) == 1);
            taskType.setTaskItemTypeRef(
                    RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getInt(cursor.getColumnIndex("default_item_type_id")), null));

            // A null properties_display_order falls back to vertical, so this field is never null
            // on return.
            if (!cursor.isNull(cursor.getColumnIndex("properties_display_order"))) {
                taskType.setPropertiesDisplayOrder(cursor.getString(cursor.getColumnIndex("properties_display_order")));
            } else {
                taskType.setPropertiesDisplayOrder("vertical");
            }

            taskType.setOfflineTemplate(cursor.getString(cursor.getColumnIndex("offline_template")));
            taskType.setOfflineTemplateCss(cursor.getString(cursor.getColumnIndex("offline_template_css")));
            taskType.setOfflineTemplatePreprocessor(cursor.getString(cursor.getColumnIndex("offline_template_preprocessor")));

            // removed is set only for a positive value.
            long removed = cursor.getLong(cursor.getColumnIndex("removed"));
            if (removed > 0) {
                taskType.setRemoved(new Date(removed));
            }

            taskType.setShowPriority(cursor.getInt(cursor.getColumnIndex("show_priority")) == 1);
            taskType.setShowGroup(cursor.getInt(cursor.getColumnIndex("show_group")) == 1);
            taskType.setShowPrimaryTag(cursor.getInt(cursor.getColumnIndex("show_primary_tag")) == 1);
            taskType.setShowSecondaryTags(cursor.getInt(cursor.getColumnIndex("show_secondary_tags")) == 1);
            taskType.setShowSummary(cursor.getInt(cursor.getColumnIndex("show_summary")) == 1);
            taskType.setShowDescription(cursor.getInt(cursor.getColumnIndex("show_description")) == 1);
        }

        if (!withDetails) {
            return taskType;
        }

        if (taskType != null) {
            // Priorities come from dao.getTaskPriorityQuery filtered by this type's id, and the
            // resulting list is stored directly.
            taskType.setPriorities(new ArrayOfRecord());
            List<TaskPriority> priorities = dao.getTaskPriorityQuery("task_type_id=?", new String[]{String.valueOf(taskType.getId())});
            taskType.getPriorities().setRecord(priorities);

            taskType.setPropertyGroups(new ArrayOfRecord());
            // All groups are read and their cursor is closed before each group's definitions are
            // fetched in a separate query, so only one secondary cursor is open at a time.
            Cursor c2 = dao.getDb().query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP,
                    null,
                    "task_type_id=?",
                    new String[]{String.valueOf(taskType.getId())},
                    null, null, "idx"
            );
            while (c2.moveToNext()) {
                PropertyGroup propertyGroup = new PropertyGroup();
                propertyGroup.setId(c2.getLong(c2.getColumnIndex("_id")));
                propertyGroup.setLabel(c2.getString(c2.getColumnIndex("label")));
                propertyGroup.setName(c2.getString(c2.getColumnIndex("name")));
                propertyGroup.setEntityName(c2.getString(c2.getColumnIndex("entity_name")));
                propertyGroup.setEntityTypeId(c2.getLong(c2.getColumnIndex("entity_type_id")));
                propertyGroup.setEntityPropGroupName(c2.getString(c2.getColumnIndex("entity_prop_group_name")));

                // Same ordinal mapping as in toPropertyDefinition.
                Visibility visibility = Visibility.values()[c2.getInt(c2.getColumnIndex("visibility"))];
                propertyGroup.setVisibility(visibility);
                taskType.getPropertyGroups().getRecord().add(propertyGroup);
            }
            c2.close();

            for (Record record : taskType.getPropertyGroups().getRecord()) {
                PropertyGroup propertyGroup = (PropertyGroup) record;
                propertyGroup.setPropertyDefinitions(new ArrayOfRecord());
                c2 = dao.getDb().query(ProgressionDbHelper.TASK_TYPE_PROP_DEF,
                        null,
                        "property_group_id=?",
                        new String[]{String.valueOf(propertyGroup.getId())},
                        null, null, "idx"
                );
                while (c2.moveToNext()) {
                    PropertyDefinition propertyDefinition = toPropertyDefinition(c2);
                    // An options list id of 0 or less leaves the reference set by
                    // toPropertyDefinition untouched, and a positive id replaces it. The
                    // localizable list reference follows the same rule and overrides what
                    // toPropertyDefinition set when its id is positive.
                    long optionsListId = c2.getLong(c2.getColumnIndex("property_options_list_id"));
                    if (optionsListId > 0) {
                        propertyDefinition.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, c2.getLong(c2.getColumnIndex("property_options_list_id")), null));
                    }
                    optionsListId = c2.getLong(c2.getColumnIndex("localizable_property_options_list_id"));
                    if (optionsListId > 0) {
                        propertyDefinition.setLocalizableOptionsListRef(
                                RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST,
                                        c2.getLong(c2.getColumnIndex("localizable_property_options_list_id")),
                                        null));
                    }
                    propertyGroup.getPropertyDefinitions().getRecord().add(propertyDefinition);
                }
                c2.close();
            }

            // Property configurations, sorted by property_name, are wrapped in one context
            // property named mobile whose value is a PropertyConfigurations object. When no rows
            // exist, contextPropertyConfigurations stays unset.
            c2 = dao.getDb().query(ProgressionDbHelper.PROP_CONF,
                    null,
                    "task_type_id=?",
                    new String[]{String.valueOf(taskType.getId())},
                    null, null, "property_name"
            );
            if (c2.getCount() > 0) {
                taskType.setContextPropertyConfigurations(new ArrayOfProperty());
                Property prop = new Property();
                prop.setName("mobile");
                taskType.getContextPropertyConfigurations().getProperty().add(prop);

                PropertyConfigurations value = new PropertyConfigurations();
                prop.setValue(value);

                value.setPropertyConfigurations(new ArrayOfProperty());
                while (c2.moveToNext()) {
                    Property property = new Property();
                    property.setName(c2.getString(c2.getColumnIndex("property_name")));
                    PropertyConfiguration propertyConfiguration = new PropertyConfiguration();
                    propertyConfiguration.setDefaultValue(c2.getString(c2.getColumnIndex("default_value")));
                    propertyConfiguration.setDefaultValueEntityId(c2.getLong(c2.getColumnIndex("default_value_entity_id")));
                    propertyConfiguration.setMandatory(c2.getInt(c2.getColumnIndex("mandatory")) == 1);
                    propertyConfiguration.setVisible(c2.getInt(c2.getColumnIndex("visible")) == 1);

                    // For each configured property, a further query lists the logic ids in which
                    // that property is mandatory; mandatoryInLogicIds stays null when none exist.
                    // The inner cursor is closed on every iteration.
                    Cursor c3 = dao.getDb().query(ProgressionDbHelper.PROP_CONF_MANDATORY,
                            null,
                            "task_type_id=? and property_name=?",
                            new String[]{String.valueOf(taskType.getId()), property.getName()},
                            null, null, null
                    );
                    if (c3.getCount() > 0) {
                        propertyConfiguration.setMandatoryInLogicIds(new ArrayOfInt());
                        while (c3.moveToNext()) {
                            propertyConfiguration.getMandatoryInLogicIds().getValue().add(c3.getInt(c3.getColumnIndex("logic_id")));
                        }
                    }
                    c3.close();

                    property.setValue(propertyConfiguration);
                    value.getPropertyConfigurations().getProperty().add(property);
                }
            }
            // Closed on both branches because it was opened before the count check.
            c2.close();
        }

        return taskType;
    }

    /**
     * Reads a tax config and attaches each tax linked in TAX_CONFIG_TAXES, fetched one at a time
     * through dao.getTax. taxes stays null when there are no links, and removed is set only for a
     * positive value.
     */
    TaxConfig toTaxConfig(Cursor cursor) {
        TaxConfig taxConfig = new TaxConfig();
        taxConfig.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        taxConfig.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        taxConfig.setDefaultConfig(cursor.getInt(cursor.getColumnIndex("is_default")) == 1);
        taxConfig.setException(cursor.getInt(cursor.getColumnIndex("exception")) == 1);
        taxConfig.setExternalId(cursor.getString(cursor.getColumnIndex("externalId")));
        long removed = cursor.getLong(cursor.getColumnIndex("removed"));
        if (removed > 0) {
            taxConfig.setRemoved(new Date(removed));
        }

        Cursor c2 = dao.getDb().query(ProgressionDbHelper.TAX_CONFIG_TAXES,
                null,
                "tax_config_id=?",
                new String[]{String.valueOf(taxConfig.getId())},
                null, null, null
        );
        while (c2.moveToNext()) {
            if (taxConfig.getTaxes() == null) {
                taxConfig.setTaxes(new ArrayOfRecord());
            }
            taxConfig.getTaxes().getRecord().add(dao.getTax(c2.getLong(c2.getColumnIndex("tax_id"))));
        }
        c2.close();

        return taxConfig;
    }

    /**
     * Reads a time entry. Most columns are optional and leave their field unset when null; uid and
     * duration are always copied.
     */
    TimeEntry toTimeEntry(Cursor cursor) {
        TimeEntry timeEntry = new TimeEntry();
        timeEntry.setUID(cursor.getString(cursor.getColumnIndex("uid")));

        if (!cursor.isNull(cursor.getColumnIndex("created"))) {
            timeEntry.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("creator_user_id"))) {
            timeEntry.setCreatorRef(new RecordRef(RecordType.USER, null, cursor.getLong(cursor.getColumnIndex("creator_user_id"))));
        }
        // The activity label is fetched through dao.get; if the activity is not found, the
        // reference holds only the id.
        if (!cursor.isNull(cursor.getColumnIndex("activity_id"))) {
            timeEntry.setActivityRef(new RecordRef(RecordType.ACTIVITY, null, cursor.getLong(cursor.getColumnIndex("activity_id"))));
            Activity activity = (Activity) dao.get(timeEntry.getActivityRef());
            if (activity != null) {
                timeEntry.getActivityRef().setLabel(activity.getLabel());
            }
        }
        if (!cursor.isNull(cursor.getColumnIndex("human_resource_id"))) {
            timeEntry.setHumanResourceRef(new RecordRef(RecordType.HUMAN_RESOURCE, null, cursor.getLong(cursor.getColumnIndex("human_resource_id"))));
            if (!cursor.isNull(cursor.getColumnIndex("human_resource_label"))) {
                timeEntry.getHumanResourceRef().setLabel(cursor.getString(cursor.getColumnIndex("human_resource_label")));
            }
        }
        // The task and item references are keyed by UID with a zero id.
        if (!cursor.isNull(cursor.getColumnIndex("task_uid"))) {
            timeEntry.setTaskRef(new RecordRef(RecordType.TASK, cursor.getString(cursor.getColumnIndex("task_uid")), 0L));
        }
        // The task state reference merges id and UID. The id creates the reference and the UID
        // then fills it in; with only a UID, a reference is created from it with a zero id.
        if (!cursor.isNull(cursor.getColumnIndex("task_state_id"))) {
            timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, null, cursor.getLong(cursor.getColumnIndex("task_state_id"))));
        }
        if (!cursor.isNull(cursor.getColumnIndex("task_state_uid"))) {
            if (timeEntry.getTaskStateRef() == null) {
                timeEntry.setTaskStateRef(new RecordRef(RecordType.TASK_STATE, cursor.getString(cursor.getColumnIndex("task_state_uid")), 0L));
            } else {
                timeEntry.getTaskStateRef().setUID(cursor.getString(cursor.getColumnIndex("task_state_uid")));
            }
        }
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
        if (!cursor.isNull(cursor.getColumnIndex("approver_user_id"))) {
            timeEntry.setApproverRef(new RecordRef(RecordType.USER, null, cursor.getLong(cursor.getColumnIndex("approver_user_id")),
                    cursor.getString(cursor.getColumnIndex("approver_user_description"))));
        }

        // The punch-in and punch-out positions need both coordinates. Their timestamps are
        // optional and are added only to a position that exists.
        if (!cursor.isNull(cursor.getColumnIndex("punch_in_latitude"))
                && !cursor.isNull(cursor.getColumnIndex("punch_in_longitude"))) {
            timeEntry.setPunchInLocation(new Position(cursor.getDouble(cursor.getColumnIndex("punch_in_latitude")), cursor.getDouble(cursor.getColumnIndex("punch_in_longitude"))));
            if (!cursor.isNull(cursor.getColumnIndex("punch_in_timestamp"))) {
                timeEntry.getPunchInLocation().setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("punch_in_timestamp"))));
            }
        }

        if (!cursor.isNull(cursor.getColumnIndex("punch_out_latitude"))
                && !cursor.isNull(cursor.getColumnIndex("punch_out_longitude"))) {
            timeEntry.setPunchOutLocation(new Position(cursor.getDouble(cursor.getColumnIndex("punch_out_latitude")), cursor.getDouble(cursor.getColumnIndex("punch_out_longitude"))));
            if (!cursor.isNull(cursor.getColumnIndex("punch_out_timestamp"))) {
                timeEntry.getPunchOutLocation().setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("punch_out_timestamp"))));
            }
        }

        return timeEntry;
    }

    /**
     * Creates the model subclass matching typeType, then loads its property groups, their
     * definitions and, for task item types only, the mobile property configurations. Table and
     * column names are derived from typeType's string form, so each supported type needs its own
     * tables: if the string form were NODE_TYPE, the group query would filter on node_type_id.
     */
    cc.diffusion.progression.ws.mobile.base.Type toType(Cursor cursor, RecordType typeType) {
        cc.diffusion.progression.ws.mobile.base.Type type = null;

        if (typeType == RecordType.TASK_ITEM_TYPE) {
            type = new TaskItemType();
        } else if (typeType == RecordType.RESOURCE_TYPE) {
            type = new ResourceType();
        } else if (typeType == RecordType.CLIENT_TYPE) {
            type = new ClientType();
        } else if (typeType == RecordType.NODE_TYPE) {
            type = new NodeType();
        } else if (typeType == RecordType.PRODUCT_TYPE) {
            type = new ProductType();
        } else if (typeType == RecordType.HUMAN_RESOURCE_TYPE) {
            type = new HumanResourceType();
        } else {
            // Any other record type is rejected before a column is read or a query runs.
            throw new UnsupportedOperationException("Type non supporté " + typeType.toString());
        }

        type.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        type.setName(cursor.getString(cursor.getColumnIndex("name")));
        type.setLabel(cursor.getString(cursor.getColumnIndex("label")));
        type.setMobileAllowCreate(cursor.getInt(cursor.getColumnIndex("mobile_allow_create")) == 1);

        type.setPropertyGroups(new ArrayOfRecord());
        // Lowercasing with a fixed locale produces the same column name on every device, whatever
        // the default locale's casing rules.
        Cursor c2 = dao.getDb().query(typeType.toString() + "_" + RecordType.PROPERTY_GROUP.toString(),
                null,
                typeType.toString().toLowerCase(Locale.FRENCH) + "_id=?",
                new String[]{String.valueOf(type.getId())},
                null, null, "idx"
        );
        while (c2.moveToNext()) {
            PropertyGroup propertyGroup = new PropertyGroup();
            propertyGroup.setId(c2.getLong(c2.getColumnIndex("_id")));
            propertyGroup.setLabel(c2.getString(c2.getColumnIndex("label")));
            propertyGroup.setName(c2.getString(c2.getColumnIndex("name")));
            propertyGroup.setEntityName(c2.getString(c2.getColumnIndex("entity_name")));
            propertyGroup.setEntityTypeId(c2.getLong(c2.getColumnIndex("entity_type_id")));
            propertyGroup.setEntityPropGroupName(c2.getString(c2.getColumnIndex("entity_prop_group_name")));

            Visibility visibility = Visibility.values()[c2.getInt(c2.getColumnIndex("visibility"))];
            propertyGroup.setVisibility(visibility);
            type.getPropertyGroups().getRecord().add(propertyGroup);
        }
        c2.close();

        // Groups are all read first; each group's definitions then come from a per-type
        // definitions table ordered by idx.
        for (Record record : type.getPropertyGroups().getRecord()) {
            PropertyGroup propertyGroup = (PropertyGroup) record;
            propertyGroup.setPropertyDefinitions(new ArrayOfRecord());
            c2 = dao.getDb().query(typeType.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString(),
                    null,
                    "property_group_id=?",
                    new String[]{String.valueOf(propertyGroup.getId())},
                    null, null, "idx"
            );
            while (c2.moveToNext()) {
                PropertyDefinition propertyDefinition = toPropertyDefinition(c2);
                // Here both options list references are always replaced from their id columns,
                // including when an id is 0; toTaskType, by contrast, applies only positive ids.
                propertyDefinition.setOptionsListRef(
                        RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, c2.getLong(c2.getColumnIndex("property_options_list_id")), null));
                propertyDefinition.setLocalizableOptionsListRef(
                        RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, c2.getLong(c2.getColumnIndex("localizable_property_options_list_id")), null));
                propertyGroup.getPropertyDefinitions().getRecord().add(propertyDefinition);
            }
            c2.close();
        }

        // Only task item types have property configurations. The configuration and logic id tables
        // follow the same naming scheme, and the logic id table adds the _LOGIC_ID suffix.
        if (typeType == RecordType.TASK_ITEM_TYPE) {
            c2 = dao.getDb().query(typeType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(),
                    null,
                    typeType.toString().toLowerCase(Locale.FRENCH) + "_id=?",
                    new String[]{String.valueOf(type.getId())},
                    null, null, "property_name"
            );
            if (c2.getCount() > 0) {
                type.setContextPropertyConfigurations(new ArrayOfProperty());
                Property prop = new Property();
                prop.setName("mobile");
                type.getContextPropertyConfigurations().getProperty().add(prop);

                PropertyConfigurations value = new PropertyConfigurations();
                prop.setValue(value);

                value.setPropertyConfigurations(new ArrayOfProperty());
                while (c2.moveToNext()) {
                    Property property = new Property();
                    property.setName(c2.getString(c2.getColumnIndex("property_name")));
                    PropertyConfiguration propertyConfiguration = new PropertyConfiguration();
                    propertyConfiguration.setDefaultValue(c2.getString(c2.getColumnIndex("default_value")));
                    propertyConfiguration.setDefaultValueEntityId(c2.getLong(c2.getColumnIndex("default_value_entity_id")));
                    propertyConfiguration.setMandatory(c2.getInt(c2.getColumnIndex("mandatory")) == 1);
                    propertyConfiguration.setVisible(c2.getInt(c2.getColumnIndex("visible")) == 1);

                    Cursor c3 = dao.getDb().query(typeType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID",
                            null,
                            typeType.toString().toLowerCase(Locale.FRENCH) + "_id=? and property_name=?",
                            new String[]{String.valueOf(type.getId()), property.getName()},
                            null, null, null
                    );
                    if (c3.getCount() > 0) {
                        propertyConfiguration.setMandatoryInLogicIds(new ArrayOfInt());
                        while (c3.moveToNext()) {
                            propertyConfiguration.getMandatoryInLogicIds().getValue().add(c3.getInt(c3.getColumnIndex("logic_id")));
                        }
                    }
                    c3.close();

                    property.setValue(propertyConfiguration);
                    value.getPropertyConfigurations().getProperty().add(property);
                }
            }
        }
        c2.close();

        return type;
    }

    /**
     * Advances the cursor itself and converts the next row, returning null when none remains, and
     * leaves the passed cursor open. For a step that is found, its outgoing transitions are loaded
     * with a raw query.
     */
    WorkflowStep toWorkflowStep(Cursor cursor) {
        WorkflowStep workflowStep = null;
        if (cursor.moveToNext()) {
            workflowStep = new WorkflowStep();
            workflowStep.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            workflowStep.setActionLabel(cursor.getString(cursor.getColumnIndex("action_label")));
            workflowStep.setStatusLabel(cursor.getString(cursor.getColumnIndex("status_label")));
            workflowStep.setHiddingStepPropertyName(cursor.getString(cursor.getColumnIndex("hidding_step_property_name")));
            workflowStep.setLogicId(cursor.getInt(cursor.getColumnIndex("logic_id")));
            workflowStep.setColor(cursor.getString(cursor.getColumnIndex("color")));
            workflowStep.setSynchronous(cursor.getInt(cursor.getColumnIndex("synchronous")) == 1);
            workflowStep.setAutoProgressOnScan(cursor.getInt(cursor.getColumnIndex("auto_progress_on_scan")) == 1);
        }

        if (workflowStep != null) {
            workflowStep.setTransitions(new ArrayOfRecord());
            // Selects only the transitions leaving this step that have user_can_transition = 1,
            // left-joined to their target steps and ordered by logic_id. Only the transition
            // table's columns are returned, and those are what toWorkflowTransition reads.
            Cursor c2 = dao.getDb().rawQuery("select wt.* from " + ProgressionDbHelper.WORKFLOW_TRANSITION + " wt left join " + ProgressionDbHelper.WORKFLOW_STEP
                            + " ws on ws._id = wt.to_step_id where wt.from_step_id = ? and wt.user_can_transition = 1 order by logic_id;",
                    new String[]{String.valueOf(workflowStep.getId())});

            while (c2.moveToNext()) {
                WorkflowTransition workflowTransition = toWorkflowTransition(c2);
                workflowStep.getTransitions().getRecord().add(workflowTransition);
            }
            c2.close();
        }
        return workflowStep;
    }

    /**
     * Reads one transition from the current row. The from and to references carry only a type and
     * an id, with no labels.
     */
    WorkflowTransition toWorkflowTransition(Cursor cursor) {
        WorkflowTransition workflowTransition = new WorkflowTransition();
        workflowTransition.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        workflowTransition.setFromStepRef(new RecordRef());
        workflowTransition.getFromStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getFromStepRef().setId(cursor.getLong(cursor.getColumnIndex("from_step_id")));
        workflowTransition.setToStepRef(new RecordRef());
        workflowTransition.getToStepRef().setType(RecordType.WORKFLOW_STEP);
        workflowTransition.getToStepRef().setId(cursor.getLong(cursor.getColumnIndex("to_step_id")));
        workflowTransition.setUserCanTransition(cursor.getInt(cursor.getColumnIndex("user_can_transition")) == 1);

        return workflowTransition;
    }
}
