package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);
	
	private ProgressionDbWrapper db;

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
	
}
