package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Contact;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * Reads and writes records in the local database. Every method except setAllRemoved runs its
 * database work while holding this object's lock.
 */
public class ProgressionDao {

	/**
	 * Access to the local database
	 */
	private ProgressionDbWrapper db;
	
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

}
