package cc.diffusion.progression.android.dao;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskAttachment;
import cc.diffusion.progression.ws.mobile.task.TaskComment;
import cc.diffusion.progression.ws.mobile.task.TaskState;
import cc.diffusion.progression.ws.mobile.timesheet.TimeEntry;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProgressionDao {

	/**
	 * Every child-table lookup goes through db. It starts null and must be assigned before any
	 * transform method runs.
	 */
	private ProgressionDbWrapper db = null;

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
}
