package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.android.utils.ProgressionSignatureDecoder;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.product.Product;
import cc.diffusion.progression.ws.mobile.product.ProductPrice;
import cc.diffusion.progression.ws.mobile.product.RelatedProduct;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceAttachment;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceSignature;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;
import cc.diffusion.progression.ws.mobile.task.TaskItemList;
import cc.diffusion.progression.ws.mobile.task.TaskSignature;
import cc.diffusion.progression.ws.mobile.task.TaxAmount;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);
	/**
	 * This is shared by all instances and read when a human resource signature is saved.
	 */
	private static Profile profile;
	private ProgressionDbWrapper db;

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
	
}
