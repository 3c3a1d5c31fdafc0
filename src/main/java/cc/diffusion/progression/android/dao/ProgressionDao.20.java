package cc.diffusion.progression.android.dao;

import android.content.Context;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductImage;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.task.Task;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;

public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);

	private Context ctx;
	private ProgressionDbWrapper db;

	enum SORT_TYPE {
		STRING,
		DOUBLE,
		BOOL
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
