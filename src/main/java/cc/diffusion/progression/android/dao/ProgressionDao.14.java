package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.command.mobile.CommandEntry;
import cc.diffusion.progression.android.command.mobile.ICommand;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.LocalizedSearch;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfLong;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.message.SearchLimit;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Local data access for commands, products, price lists, records and the current profile. Most
 * methods lock on this instance so reads and writes through the shared db wrapper do not
 * interleave; the lock is reentrant, so locked methods may call each other.
 */
public class ProgressionDao {

    private static final Logger log = Logger.getLogger(ProgressionDao.class);

    private ProgressionDbWrapper db;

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


}
