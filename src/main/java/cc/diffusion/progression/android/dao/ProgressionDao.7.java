package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import cc.diffusion.progression.android.activity.EntitySearchActivity;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;
import cc.diffusion.progression.ws.mobile.disponibility.Disponibility;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * Local database access for synced records. Public methods lock on this instance, so reads and
 * multi-step saves from different threads do not interleave.
 */
public class ProgressionDao {

	private ProgressionDbWrapper db;
	
	/**
	 * Reads rows of the table named after the record type and converts them to Type objects.
	 */
	public List<Type> getTypes(RecordType type, long id, int limit) {
		synchronized (ProgressionDao.this) {
			
			List<Type> types = new ArrayList<Type>();
			
			// An id of 0 means no filter, so every row of the table is read.
			Cursor c = db.query(type.toString(), null, 
					(id != 0 ? "_id=?" : null), 
					(id != 0 ? new String[] {String.valueOf(id)} : null), 
					null, null, null);
			
			if (c.getCount() == 0) {
				c.close();
				return types;
			}
			
			// The counter grows before the null check, so rows that transform to null still count
			// toward the limit. With limit 3 and one null among the first three rows, only 2 types
			// come back.
			int count=0;
			while (c.moveToNext()) {
				count++;
				Type t = transformCursorToType(c, type);
				if (t != null)
					types.add(t);
				// A limit of 0 or less means no limit.
				if (limit > 0) {
					if (count==limit) {
						break;
					}
				}
			}
			
			c.close();
			return types;
		}
	}
	
	/**
	 * Takes no lock itself. saveDisponibility calls it while holding the DAO lock.
	 */
	private boolean isRecordExists(RecordType type, Long recordId) {
		Cursor c = null;
		
		try {
			c = db.query(type.toString(), new String[] {"_id"}, 
					"_id=?", new String[] {String.valueOf(recordId)}, 
					null, null, null);
			
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		} finally {
			// Covers an exception thrown after the query but before the explicit close.
			if (c != null && !c.isClosed())
				c.close();
		}
	}
	
	public boolean isRecordExists(RecordRef recordRef) {
		Cursor c = null;
		synchronized (ProgressionDao.this) {
			switch(recordRef.getType()) {
				// Tasks are matched on uid; the other types are matched on their numeric id.
				case TASK:
					try {
						c = db.query(RecordType.TASK.toString(), new String[] { "uid" }, "uid=?", new String[] { recordRef.getUID() }, null, null, null);
						return c.getCount() > 0;
					} finally {
						if (c != null)
							c.close();
					}
				default:
					String col = "_id";
					try {
						// Option-list tables are matched on the list id column instead of _id.
						if (recordRef.getType() == RecordType.PROPERTY_OPTIONS_LIST) {
							col = "property_options_list_id";
						} else if (recordRef.getType() == RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST) {
							col = "localizable_property_options_list_id";
						}
						c = db.query(recordRef.getType().toString(), new String[] { col }, col + "=?", new String[] { String.valueOf(recordRef.getId()) }, null, null, null);
						return c.getCount() > 0;
					} finally {
						if (c != null)
							c.close();
					}
			}
		}
	}

	/**
	 * The record's own id is used as the local _id. That is why _id goes into the values only when
	 * inserting.
	 */
	private void saveDisponibility(Disponibility dispo) {
		synchronized (ProgressionDao.this) {
			boolean exists = isRecordExists(RecordType.DISPONIBILITY, dispo.getId());
			ContentValues value = new ContentValues();
			value.put("label", dispo.getLabel());
			value.put("icon", dispo.getIcon());
			if (exists) {
				db.update(RecordType.DISPONIBILITY.toString(), value, "_id=?", new String[] { String.valueOf(dispo.getId()) });
			} else {
				value.put("_id", dispo.getId());
				db.insert(RecordType.DISPONIBILITY.toString(), null, value);
			}
		}
	}
	
	/**
	 * A null record gives -1, unlike the 0 that means "not found" in the RecordRef overload.
	 */
	public long getInternalId(Record record) {
		if (record == null)
			return -1;
		RecordRef recordRef = RecordsUtils.createRecordRef(record);
		return getInternalId(recordRef);
	}
	
	/**
	 * Returns the local _id of the first matching row, or 0 when no row matches. The lookup takes
	 * the lock again on the same object, which Java allows, so the save methods can call it while
	 * already holding the lock.
	 */
	public long getInternalId(RecordRef recordRef) {
		long id = 0;
		synchronized (ProgressionDao.this) {
			String tableName = recordRef.getType().toString();
			// TASK_ITEM records live in the TASK_ITEMS table. Only the table name is remapped.
			if ("TASK_ITEM".equalsIgnoreCase(tableName))
				tableName = "TASK_ITEMS";
			String[] args = null;
			String where = null;
			
			// A non-empty UID wins. Otherwise the column is the lower-cased type name plus "_id",
			// so CLIENT with id 42 looks up "client_id = 42". The type name is used here, not the
			// table name, so TASK_ITEM still looks for task_item_id. A fixed locale keeps the
			// lower-casing the same on every device, for example under Turkish dotted and dotless
			// i rules.
			if (StringUtils.isNotEmpty(recordRef.getUID())) {
				where = "uid = ?";
				args = new String[] { recordRef.getUID() };
			} else {
				where = recordRef.getType().toString().toLowerCase(Locale.FRENCH) + "_id = ?";
				args = new String[] { String.valueOf(recordRef.getId()) };
			}
			
			Cursor c = db.query(tableName, null, where, args, null, null, null);
			
			if (c.getCount() > 0) {
				c.moveToNext();
				id = c.getLong(c.getColumnIndex("_id"));
			}
			
			c.close();
		}
		return id;
	}
	
	/**
	 * Returns the _id of the first TASK_ITEM_LIST row matching the given clause, or 0. Takes no
	 * lock itself.
	 */
	private long getInternalTaskItemListId(String where, String[] args) {
		Cursor c = db.query(RecordType.TASK.toString() + "_ITEM_LIST", null, where, args, null, null, null);
		long id = 0;
		if (c.getCount() > 0) {
			c.moveToNext();
			id = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		return id;
	}
	
	/**
	 * Returns the list id stored on the TASK_ITEMS row with the given _id, or 0 when there is no
	 * such row.
	 */
	private long getInternalTaskItemListIdFromItem(long internalId) {
		Cursor c = db.query(RecordType.TASK.toString() + "_ITEMS", null, "_id=?", new String[] { String.valueOf(internalId) }, null, null, null);
		long id = 0;
		if (c.getCount() > 0) {
			c.moveToNext();
			id = c.getLong(c.getColumnIndex("internal_task_item_list_id"));
		}
		c.close();
		return id;
	}
	
	private void savePropertyOptionsList(PropertyOptionsList list) {
		ContentValues value = new ContentValues();
		// One row per option. The ContentValues object is reused, and each pass overwrites the
		// same keys. An empty list inserts nothing.
		for (String option : list.getOptions().getValue()) {
			// save option to database
			value.put("property_options_list_id", list.getId());
			value.put("option", option);
			db.insert(ProgressionDbHelper.PROP_OPTIONS, null, value);
		}
	}
	
	private void saveLocalizablePropertyOptionsList(LocalizablePropertyOptionsList list) {
		ContentValues value = new ContentValues();
		// The options come back as a generic record list and are cast through a raw List. Any
		// element that is not a LocalizablePropertyOption fails with ClassCastException inside the
		// loop.
		for (LocalizablePropertyOption option : (List<LocalizablePropertyOption>) (List) list.getOptions().getRecord()) {
			// save option to database
			String optionValue = option.getValue();
			String optionLabel = option.getLabel();
			value.put("localizable_property_options_list_id", list.getId());
			value.put("value", optionValue);
			value.put("label", optionLabel);
			db.insert(ProgressionDbHelper.LOCALIZABLE_PROP_OPTIONS, null, value);
		}
	}
	
	/**
	 * Inserts or updates a resource, rebuilds its property rows, and returns the local _id.
	 */
	public long saveResource(Resource resource) {
		long internalResourceId;
		synchronized (ProgressionDao.this) {
			internalResourceId = getInternalId(resource);
			// Must be read before the insert below. That insert replaces internalResourceId with
			// the new row id, which makes it positive even for a new record.
			boolean exists = internalResourceId > 0;
			
			ContentValues value = new ContentValues();
			value.put("uid", resource.getUID());
			// resource_id is written only when positive. When it is left out, an update keeps the
			// stored value and an insert gets the column default.
			if (resource.getId() != null && resource.getId() > 0)
				value.put("resource_id", resource.getId());
			value.put("label", resource.getLabel());
			value.put("label_search", Utils.replaceAccents(resource.getLabel()));
			// getTypeRef() must not be null. The same rule holds for saveClient and saveNode.
			value.put("resource_type_id", resource.getTypeRef().getId());
			// The optional columns get explicit nulls so that an update clears values left from an
			// earlier save.
			if (resource.getRemoved() != null)
				value.put("removed", resource.getRemoved().getTime());
			else
				value.putNull("removed");
			
			if (resource.getClientRef() != null) {
				value.put("client_label", resource.getClientRef().getLabel());
				value.put("client_id", resource.getClientRef().getId());
			} else {
				value.putNull("client_label");
				value.putNull("client_id");
			}
			
			if (resource.getNodeRef() != null) {
				value.put("node_label", resource.getNodeRef().getLabel());
				value.put("node_id", resource.getNodeRef().getId());
			} else {
				value.putNull("node_label");
				value.putNull("node_id");
			}
			
		if (resource.getHumanResourceRef() != null) {
				value.put("hr_label", resource.getHumanResourceRef().getLabel());
				value.put("hr_id", resource.getHumanResourceRef().getId());
			} else {
				value.putNull("hr_label");
				value.putNull("hr_id");
			}
		
			/*
			 * Here we save it to the local database
			 */
		
			// insert or update in db
			if (internalResourceId > 0) {
				db.update(RecordType.RESOURCE.toString(), value, "_id=?", new String[] { String.valueOf(internalResourceId) } );
			} else {
				internalResourceId = db.insert(RecordType.RESOURCE.toString(), null, value);
			}
			
			// Child rows are rebuilt on every save. They are deleted only when the parent existed
			// before, so a new row never triggers a pointless delete.
			if (exists) {
				// if the resource already exist, we need to delete then insert properties to avoid duplicate
				db.delete(RecordType.RESOURCE.toString() + "_PROPERTIES", "internal_resource_id=?", new String[] { String.valueOf(internalResourceId) });
			}
	
			// getProperties() must not be null here. Unlike saveClient and saveNode, this method
			// does not check for it.
			for (Property property : resource.getProperties().getProperty()) {
				// insert properties
				if (property != null) {
					if (GenericValidator.isBlankOrNull(property.getName())) {
						// TODO: manage invalid property name
					} else {
						// A property is stored only when both its name and its text form are
						// non-blank. Everything else is dropped without notice.
						if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
							// TODO: manage invalid property value
						} else {
							ContentValues propertyValue = new ContentValues(3);
							propertyValue.put("internal_resource_id", internalResourceId);
							propertyValue.put("name", property.getName());
							propertyValue.put("value", property.getValue().toString());
							propertyValue.put("value_search", Utils.replaceAccents(property.getValue().toString()));
							db.insert(RecordType.RESOURCE.toString() + "_PROPERTIES", null, propertyValue);
						}
					}
				}
			}
		}
		
		return internalResourceId;
	}
	
	/**
	 * Same insert-or-update pattern as saveResource. It also rebuilds the metas, and a null
	 * properties or metas list is skipped.
	 */
	public long saveClient(Client client) {
		long internalClientId;
		synchronized (ProgressionDao.this) {
			internalClientId = getInternalId(client);
			boolean exists = internalClientId > 0;
			
			ContentValues value = new ContentValues();
			value.put("uid", client.getUID());
			// As in saveResource, client_id is written only when positive.
			if (client.getId() != null && client.getId() > 0)
				value.put("client_id", client.getId());
			value.put("label", client.getLabel());
			value.put("label_search", Utils.replaceAccents(client.getLabel()));
			if (client.getTaxConfigRef() != null) {
				value.put("tax_config_id", client.getTaxConfigRef().getId());
			} else {
				value.putNull("tax_config_id");
			}
			if (client.getProductPriceListRef() != null) {
				value.put("product_price_list_id", client.getProductPriceListRef().getId());
			} else {
				value.putNull("product_price_list_id");
			}
			if (client.getRemoved() != null) {
				value.put("removed", client.getRemoved().getTime());
			} else {
				value.putNull("removed");
			}
			if (StringUtils.isNotEmpty(client.getLang())) {
				value.put("lang", client.getLang());
			} else {
				value.putNull("lang");
			}
			if (client.getRebate() == null) {
				value.putNull("rebate");
			} else {
				value.put("rebate", client.getRebate());
			}
			value.put("client_type_id", Long.valueOf(client.getTypeRef().getId()));
			if (client.getAddress() != null) {
				value.put("address", client.getAddress().getAddress());
				value.put("address_search", Utils.replaceAccents(client.getAddress().getAddress()));
				value.put("app", client.getAddress().getApp());
				value.put("city", client.getAddress().getCity());
				value.put("city_search", Utils.replaceAccents(client.getAddress().getCity()));
				value.put("province", client.getAddress().getProvince());
				value.put("province_search", Utils.replaceAccents(client.getAddress().getProvince()));
				value.put("postal_code", client.getAddress().getPostalCode());
				value.put("postal_code_search", Utils.replaceAccents(client.getAddress().getPostalCode()));
				value.put("country", client.getAddress().getCountry());
				value.put("country_search", Utils.replaceAccents(client.getAddress().getCountry()));
				value.put("phone", client.getAddress().getPhone());
				value.put("phone_search", Utils.replaceAccents(client.getAddress().getPhone()));
				value.put("fax", client.getAddress().getFax());
				value.put("fax_search", Utils.replaceAccents(client.getAddress().getFax()));
				value.put("email", client.getAddress().getEmail());
				value.put("email_search", Utils.replaceAccents(client.getAddress().getEmail()));
				if (client.getAddress().getPosition() != null) {
					value.put("latitude", client.getAddress().getPosition().getLatitude());
					value.put("longitude", client.getAddress().getPosition().getLongitude());
				} else {
					value.putNull("latitude");
					value.putNull("longitude");
				}
			} else {
				// A missing address clears both the raw columns and the fields listed in
				// EntitySearchActivity.LOCAL_ADDRESS_FIELDS. Then no old address stays searchable
				// after an update.
				String[] addressFields = { 
						"address", "app", "city", "province", "postal_code",
						"country", "latitude", "longitude", "phone", "fax", "email" 
				};
				for (String field : addressFields)
					value.putNull(field);
				for (String field : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
					value.putNull(field);
			}
			if (client.getPrimaryContactRef() != null) {
				value.put("primary_contact_id", client.getPrimaryContactRef().getId());
				value.put("primary_contact_label", client.getPrimaryContactRef().getLabel());
			} else {
				value.putNull("primary_contact_id");
				value.putNull("primary_contact_label");
			}
			value.put("override_mandatory_signature", client.isOverrideMandatorySignature());
		
			/*
			 * Here we save it to the local database
			 */
		
			// insert or update in db
			if (internalClientId > 0) {
				db.update(RecordType.CLIENT.toString(), value, "_id=?", new String[] { String.valueOf(internalClientId) } );
			} else {
				internalClientId = db.insert(RecordType.CLIENT.toString(), null, value);
			}
			
			if (exists) {
				// if the client already exist, we need to delete then insert properties to avoid duplicate
				db.delete(RecordType.CLIENT.toString() + "_PROPERTIES", "internal_client_id=?", new String[] { String.valueOf(internalClientId) });
			}
	
			if (client.getProperties() != null) {
				for (Property property : client.getProperties().getProperty()) {
					// insert properties
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_client_id", internalClientId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								propertyValue.put("value_search", Utils.replaceAccents(property.getValue().toString()));
								db.insert(RecordType.CLIENT.toString() + "_PROPERTIES", null, propertyValue);
							}
						}
					}
				}
			}
			
			// Metas follow the same delete-then-insert rule as properties. Unlike properties, they
			// carry no value_search column.
			if (exists) {
				// if the client already exist, we need to delete then insert metas to avoid duplicate
				db.delete(RecordType.CLIENT.toString() + "_METAS", "internal_client_id=?", new String[] { String.valueOf(internalClientId) });
			}
	
			if (client.getMetas() != null) {
				for (Property property : client.getMetas().getProperty()) {
					// insert metas
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_client_id", internalClientId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								db.insert(RecordType.CLIENT.toString() + "_METAS", null, propertyValue);
							}
						}
					}
				}
			}
		}
		
		return internalClientId;
	}
	
	/**
	 * Same pattern as saveClient, for nodes. A null client reference clears all three client
	 * columns.
	 */
	public long saveNode(Node node) {
		long internalNodeId;
		synchronized (ProgressionDao.this) {
			internalNodeId = getInternalId(node);
			boolean exists = internalNodeId > 0;
			
			ContentValues value = new ContentValues();
			value.put("uid", node.getUID());
			if (node.getId() != null && node.getId() > 0)
				value.put("node_id", node.getId());
			if (node.getClientRef() != null) {
				// An empty UID or label is stored as null rather than as an empty string.
				if (StringUtils.isNotEmpty(node.getClientRef().getUID()))
					value.put("client_uid", node.getClientRef().getUID());
				else
					value.putNull("client_uid");
				if (StringUtils.isNotEmpty(node.getClientRef().getLabel()))
					value.put("client_label", node.getClientRef().getLabel());
				else
					value.putNull("client_label");
				value.put("client_id", node.getClientRef().getId());
			}
			else {
				value.putNull("client_id");
				value.putNull("client_uid");
				value.putNull("client_label");
			}
			value.put("label", node.getLabel());
			value.put("label_search", Utils.replaceAccents(node.getLabel()));
			if (node.getRemoved() != null) {
				value.put("removed", node.getRemoved().getTime());
			} else {
				value.putNull("removed");
			}
			value.put("node_type_id", Long.valueOf(node.getTypeRef().getId()));
			if (node.getAddress() != null) {
				value.put("address", node.getAddress().getAddress());
				value.put("address_search", Utils.replaceAccents(node.getAddress().getAddress()));
				value.put("app", node.getAddress().getApp());
				value.put("city", node.getAddress().getCity());
				value.put("city_search", Utils.replaceAccents(node.getAddress().getCity()));
				value.put("province", node.getAddress().getProvince());
				value.put("province_search", Utils.replaceAccents(node.getAddress().getProvince()));
				value.put("postal_code", node.getAddress().getPostalCode());
				value.put("postal_code_search", Utils.replaceAccents(node.getAddress().getPostalCode()));
				value.put("country", node.getAddress().getCountry());
				value.put("country_search", Utils.replaceAccents(node.getAddress().getCountry()));
				value.put("phone", node.getAddress().getPhone());
				value.put("phone_search", Utils.replaceAccents(node.getAddress().getPhone()));
				value.put("fax", node.getAddress().getFax());
				value.put("fax_search", Utils.replaceAccents(node.getAddress().getFax()));
				value.put("email", node.getAddress().getEmail());
				value.put("email_search", Utils.replaceAccents(node.getAddress().getEmail()));
				if (node.getAddress().getPosition() != null) {
					value.put("latitude", node.getAddress().getPosition().getLatitude());
					value.put("longitude", node.getAddress().getPosition().getLongitude());
				} else {
					value.putNull("latitude");
					value.putNull("longitude");
				}
			} else {
				String[] addressFields = { 
						"address", "app", "city", "province", "postal_code",
						"country", "latitude", "longitude", "phone", "fax", "email" 
				};
				for (String field : addressFields)
					value.putNull(field);
				for (String field : EntitySearchActivity.LOCAL_ADDRESS_FIELDS)
					value.putNull(field);
			}
			if (node.getPrimaryContactRef() != null) {
				value.put("primary_contact_id", node.getPrimaryContactRef().getId());
				value.put("primary_contact_label", node.getPrimaryContactRef().getLabel());
			} else {
				value.putNull("primary_contact_id");
				value.putNull("primary_contact_label");
			}
			value.put("override_mandatory_signature", node.isOverrideMandatorySignature());
		
			/*
			 * Here we save it to the local database
			 */
		
			// insert or update in db
			if (internalNodeId > 0) {
				db.update(RecordType.NODE.toString(), value, "_id=?", new String[] { String.valueOf(internalNodeId) } );
			} else {
				internalNodeId = db.insert(RecordType.NODE.toString(), null, value);
			}
			
			if (exists) {
				// if the node already exist, we need to delete then insert properties to avoid duplicate
				db.delete(RecordType.NODE.toString() + "_PROPERTIES", "internal_node_id=?", new String[] { String.valueOf(internalNodeId) });
			}
	
			if (node.getProperties() != null) {
				for (Property property : node.getProperties().getProperty()) {
					// insert properties
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_node_id", internalNodeId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								// Node properties are stored without value_search, unlike resource
								// and client properties.
								db.insert(RecordType.NODE.toString() + "_PROPERTIES", null, propertyValue);
							}
						}
					}
				}
			}
	
			if (exists) {
				// if the node already exist, we need to delete then insert metas to avoid duplicate
				db.delete(RecordType.NODE.toString() + "_METAS", "internal_node_id=?", new String[] { String.valueOf(internalNodeId) });
			}

			if (node.getMetas() != null) {
				for (Property property : node.getMetas().getProperty()) {
					// insert metas
					if (property != null) {
						if (GenericValidator.isBlankOrNull(property.getName())) {
							// TODO: manage invalid property name
						} else {
							if (property.getValue() == null || GenericValidator.isBlankOrNull(String.valueOf(property.getValue()))) {
								// TODO: manage invalid property value
							} else {
								ContentValues propertyValue = new ContentValues(3);
								propertyValue.put("internal_node_id", internalNodeId);
								propertyValue.put("name", property.getName());
								propertyValue.put("value", property.getValue().toString());
								db.insert(RecordType.NODE.toString() + "_METAS", null, propertyValue);
							}
						}
					}
				}
			}
		}
		
		return internalNodeId;
	}

}
