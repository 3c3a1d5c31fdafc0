package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class to manage database.
 */
public class ProgressionDao {
    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    private ProgressionDbWrapper db;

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

}
