package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.ModuleConfig;
import cc.diffusion.progression.ws.mobile.product.ProductPriceList;
import cc.diffusion.progression.ws.mobile.resource.Resource;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.timesheet.Activity;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang.StringUtils;

public class ProgressionDao {
	private static final String[] ADDRESS_FIELDS = new String[] { "address", "app", "city", "province", "country", "postal_code" };
	
	private ProgressionDbWrapper db;
	
	public void savePaymentMode(PaymentMode paymentMode) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			
			values.put("_id", paymentMode.getId());
			values.put("name", paymentMode.getName());
			values.put("payment_type", paymentMode.getPaymentType());
			values.put("label", paymentMode.getLabel());
			values.put("active", paymentMode.isActive());
			
			
			// This is an upsert keyed on _id: an insert happens only when the update touched no
			// row.
			int count = db.update(ProgressionDbHelper.PAYMENT_MODE, values, "_id=?", new String[] {
					String.valueOf(paymentMode.getId())
			});
			
			if (count == 0)
				db.insert(ProgressionDbHelper.PAYMENT_MODE, null, values);
		}
	}
	
	public PaymentMode getPaymentMode(Long id) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, "_id=?", new String[] {
					String.valueOf(id)
			}, null, null, null);
			
			// Returns null when no row matches; the cursor is closed on both paths.
			if (!cursor.moveToNext()) {
				cursor.close();
				return null;
			}
			
			PaymentMode res = transformCursorToPaymentMode(cursor);
			cursor.close();
			return res;
		}
	}
	
	public PaymentMode getPaymentModeByName(String paymentTypeName) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, "name=?", new String[] {
					paymentTypeName
			}, null, null, null);
			
			if (!cursor.moveToNext()) {
				cursor.close();
				return null;
			}
			
			PaymentMode res = transformCursorToPaymentMode(cursor);
			cursor.close();
			return res;
		}
	}
	
	public List< PaymentMode > getPaymentModes() {
		synchronized (this) {
			
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, null, null, null, null, null);
			
			// The result stays null when the table is empty, unlike getActivePaymentModes, which
			// returns an empty list.
			List< PaymentMode > list = null;
			
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList< PaymentMode >();
				
				list.add(transformCursorToPaymentMode(cursor));
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	public void flagActivePaymentMode() {
		ModuleConfig mc = getModuleConfig("payment");
		if (mc != null) {
			// comma separated list of the active payment mode ids
			String paymentModeId = (String) RecordsUtils.getPropertyValue(mc, "paymentMode");
			if (StringUtils.isNotEmpty(paymentModeId)) {
				// Every payment mode is cleared to inactive first, so only the ids listed in the
				// property end up active. When the module config or the property is missing or
				// empty, the flags are left untouched.
				db.execSQL("UPDATE " + ProgressionDbHelper.PAYMENT_MODE + " SET active = 0");
				// StringUtils.split drops empty tokens, so "3,,5" gives ["3","5"]. Each id is then
				// trimmed and gets one placeholder: "3, 5" gives "_id in ( ?,?)" with args
				// ["3","5"].
				String[] ids = StringUtils.split(paymentModeId, ',');
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < ids.length; i++) {
					ids[i] = ids[i].trim();
					placeholders.append(i == 0 ? "?" : ",?");
				}
				// A value made only of commas, such as ",", splits to no ids; every mode then
				// stays inactive.
				if (ids.length > 0) {
					ContentValues activeValue = new ContentValues(1);
					activeValue.put("active", 1);
					db.update(ProgressionDbHelper.PAYMENT_MODE, activeValue, "_id in ( " + placeholders + ")", ids);
				}
				Cursor c = db.query(ProgressionDbHelper.PAYMENT_MODE, null, "active = 1", null, null, null, null);
				c.getCount();
				c.close();
			}
		}
	}
	
	public List< PaymentMode > getActivePaymentModes(RecordRef currentPayment) {
		synchronized (this) {
			StringBuilder where = new StringBuilder();
			where.append("active = 1");
			
			String args[] = null;
			if (currentPayment != null) {
				where.append(" OR _id = ?");
				args = new String[] {
					String.valueOf(currentPayment.getId())
				};
			}
			
			Cursor cursor = db.query(ProgressionDbHelper.PAYMENT_MODE, null, where.toString(), args, null, null, "_id");
			
			List< PaymentMode > list = new ArrayList< PaymentMode >();
			
			while (cursor.moveToNext()) {
				list.add(transformCursorToPaymentMode(cursor));
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	public void saveModuleConfig(ModuleConfig config) {
		synchronized (this) {
			ContentValues values = new ContentValues(3);
			values.put("_id", config.getId());
			values.put("module_name", config.getModuleName());
			values.put("enabled", config.isEnabled());
			
			// Check if moduleName already in db
			ModuleConfig rModuleconfig = getModuleConfig(config.getModuleName());
			// A row with the same module_name but a different id is deleted first, because
			// getModuleConfig reads only the first row for a name.
			if (rModuleconfig != null && !rModuleconfig.getId().equals(config.getId())) {
				db.delete(ProgressionDbHelper.MODULE_CONFIG, "module_name = ?", new String[] {
					config.getModuleName()
				});
			}
			
			int count = db.update(ProgressionDbHelper.MODULE_CONFIG, values, "_id = ?", new String[] {
					String.valueOf(config.getId())
			});
			
			if (count == 0)
				db.insert(ProgressionDbHelper.MODULE_CONFIG, null, values);
			
			// remove old references
			db.delete(ProgressionDbHelper.MODULE_CONFIG_META, "module_config_id = ?", new String[] {
					String.valueOf(config.getId())
			});
			db.delete(ProgressionDbHelper.MODULE_CONFIG_PROP, "module_config_id = ?", new String[] {
					String.valueOf(config.getId())
			});
			
			if (config.getMetas() != null) {
				for (Property meta : config.getMetas().getProperty()) {
					ContentValues metaValue = new ContentValues(3);
					metaValue.put("module_config_id", config.getId());
					metaValue.put("name", meta.getName());
					// Values are stored as text and read back with getString, so non-string values
					// come back as String.
					metaValue.put("value", String.valueOf(meta.getValue()));
					
					db.insert(ProgressionDbHelper.MODULE_CONFIG_META, null, metaValue);
				}
			}
			
			if (config.getProperties() != null) {
				for (Property prop : config.getProperties().getProperty()) {
					ContentValues propValue = new ContentValues(3);
					propValue.put("module_config_id", config.getId());
					propValue.put("name", prop.getName());
					propValue.put("value", String.valueOf(prop.getValue()));
					
					db.insert(ProgressionDbHelper.MODULE_CONFIG_PROP, null, propValue);
				}
			}
		}
	}
	
	public ModuleConfig getModuleConfig(String moduleName) {
		synchronized (this) {
			ModuleConfig config = null;
			
			Cursor cursor = db.query(ProgressionDbHelper.MODULE_CONFIG, null, "module_name = ?", new String[] {
					moduleName
			}, null, null, null);
			
			if (cursor.moveToNext()) {
				config = new ModuleConfig();
				config.setId(cursor.getLong(cursor.getColumnIndex("_id")));
				config.setModuleName(cursor.getString(cursor.getColumnIndex("module_name")));
				// Booleans are read back as true only for the stored value 1.
				config.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
				
				
				Cursor metaCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_META, null, "module_config_id = ?", new String[] {
						String.valueOf(config.getId())
				}, null, null, null);
				
				while (metaCursor.moveToNext()) {
					// Metas and properties stay null when there are no rows, rather than becoming
					// empty lists.
					if (config.getMetas() == null)
						config.setMetas(new ArrayOfProperty());
					
					config.getMetas().getProperty().add(new Property(metaCursor.getString(metaCursor.getColumnIndex("name")), metaCursor.getString(metaCursor.getColumnIndex("value"))));
				}
				metaCursor.close();
				
				
				Cursor propCursor = db.query(ProgressionDbHelper.MODULE_CONFIG_PROP, null, "module_config_id = ?", new String[] {
						String.valueOf(config.getId())
				}, null, null, null);
				
				while (propCursor.moveToNext()) {
					if (config.getProperties() == null)
						config.setProperties(new ArrayOfProperty());
					
					config.getProperties().getProperty().add(new Property(propCursor.getString(propCursor.getColumnIndex("name")), propCursor.getString(propCursor.getColumnIndex("value"))));
				}
				propCursor.close();
				
				
			}
			
			cursor.close();
			
			return config;
		}
	}
	
	public void saveActivity(Activity activity) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("_id", activity.getId());
			values.put("logic_id", activity.getLogicId());
			values.put("billable", activity.isBillable());
			if (activity.getProductRef() != null)
				values.put("product_id", Long.valueOf(activity.getProductRef().getId()));
			else
				values.putNull("product_id");
			if (activity.getRemoved() != null)
				values.put("removed", Long.valueOf(activity.getRemoved().getTime()));
			else
				values.putNull("removed");
			values.put("label", activity.getLabel());
			values.put("color", activity.getColor());
			// This is an insert only. Unlike the payment mode and module config saves, there is no
			// update of an existing _id.
			db.insert(ProgressionDbHelper.ACTIVITY, null, values);
		}
	}
	
	public Activity getActivityForLogicId(int activityId) {
		synchronized (this) {
			Activity retour = null;
			
			// A lookup by logic id skips removed activities, while getActivity by _id returns them
			// too.
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "removed is null AND logic_id = ?", new String[] {
					String.valueOf(activityId)
			}, null, null, null);
			
			if (cursor.moveToNext()) {
				retour = transformCursorToActivity(cursor);
			}
			cursor.close();
			return retour;
		}
	}
	
	public Activity getActivity(long activityId) {
		synchronized (this) {
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, "_id=?", new String[] {
					String.valueOf(activityId)
			}, null, null, null);
			
			Activity activity = null;
			
			if (cursor.moveToNext()) {
				activity = transformCursorToActivity(cursor);
			}
			
			cursor.close();
			
			return activity;
		}
	}
	
	public List< Activity > getActivities(boolean active) {
		synchronized (this) {
			// With active false there is no filter, so removed activities are included. The result
			// is null when no rows match.
			Cursor cursor = db.query(ProgressionDbHelper.ACTIVITY, null, (active ? "removed is null" : null), null, null, null, null);
			
			List< Activity > list = null;
			
			while (cursor.moveToNext()) {
				if (list == null)
					list = new ArrayList< Activity >();
				
				list.add(transformCursorToActivity(cursor));
			}
			
			cursor.close();
			
			return list;
		}
	}
	
	private PaymentMode transformCursorToPaymentMode(Cursor c) {
		PaymentMode paymentMode = new PaymentMode();
		
		paymentMode.setId(c.getLong(c.getColumnIndex("_id")));
		paymentMode.setName(c.getString(c.getColumnIndex("name")));
		paymentMode.setPaymentType(c.getString(c.getColumnIndex("payment_type")));
		paymentMode.setLabel(c.getString(c.getColumnIndex("label")));
		paymentMode.setActive(c.getInt(c.getColumnIndex("active")) == 1);
		
		return paymentMode;
	}
	
	private Address transformCursorToAddress(Cursor cursor, String prefix) {
		// With prefix "task", the columns read are "task_address", "task_city", "task_latitude"
		// and so on.
		boolean withPrefix = StringUtils.isNotEmpty(prefix);
		// column name prefix, empty when the address columns are not prefixed
		String table = "";
		if (withPrefix) {
			table = prefix + "_";
		}
		Address address = null;
		
		for (String field : ADDRESS_FIELDS) {
			String columnName = table + field;
			
			// Address columns absent from the cursor are skipped, and empty values are ignored.
			// The result is null when nothing was set.
			if (cursor.getColumnIndex(columnName) != -1) {
				String value = cursor.getString(cursor.getColumnIndex(columnName));
				
				if (StringUtils.isNotEmpty(value)) {
					if (address == null)
						address = new Address();
					
					address.setPropertyValue(field, value);
				}
			}
		}
		
		// Unlike the fields above, the latitude and longitude columns are expected to be present.
		// A position is set only when both are non-null.
		if (!cursor.isNull(cursor.getColumnIndex(table + "latitude")) && !cursor.isNull(cursor.getColumnIndex(table + "longitude"))) {
			if (address == null)
				address = new Address();
			
			address.setPosition(new Position());
			address.getPosition().setLatitude(cursor.getDouble(cursor.getColumnIndex(table + "latitude")));
			address.getPosition().setLongitude(cursor.getDouble(cursor.getColumnIndex(table + "longitude")));
		}
		
		return address;
	}
	
	private Resource transformCursorToResource(Cursor cursor) {
		Resource res = new Resource();
		// _id is the local row id, used to find the property rows, while resource_id is the record
		// id.
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
		res.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		res.setId(cursor.getLong(cursor.getColumnIndex("resource_id")));
		res.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		
		if (!cursor.isNull(cursor.getColumnIndex("removed")))
			res.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		
		res.setTypeRef(RecordsUtils.createRecordRef(RecordType.RESOURCE_TYPE, cursor.getLong(cursor.getColumnIndex("resource_type_id")), null));
		// The type label is filled in only when the resource type is found locally.
		ResourceType type = (ResourceType) get(res.getTypeRef());
		if (type != null)
			res.getTypeRef().setLabel(type.getLabel());
		
		// Client, node and human resource refs are created only when their label column is
		// non-null, whatever the id column holds.
		if (!cursor.isNull(cursor.getColumnIndex("client_label")))
			res.setClientRef(RecordsUtils.createRecordRef(RecordType.CLIENT, cursor.getLong(cursor.getColumnIndex("client_id")), null, cursor.getString(cursor.getColumnIndex("client_label"))));
		
		if (!cursor.isNull(cursor.getColumnIndex("node_label")))
			res.setNodeRef(RecordsUtils.createRecordRef(RecordType.NODE, cursor.getLong(cursor.getColumnIndex("node_id")), null, cursor.getString(cursor.getColumnIndex("node_label"))));
		
		if (!cursor.isNull(cursor.getColumnIndex("hr_label")))
			res.setHumanResourceRef(RecordsUtils.createRecordRef(RecordType.HUMAN_RESOURCE, cursor.getLong(cursor.getColumnIndex("hr_id")), null, cursor.getString(cursor.getColumnIndex("hr_label"))));
		
		// Properties are always set, empty when there are no rows. The table name depends on the
		// text of RecordType.RESOURCE.
		res.setProperties(new ArrayOfProperty());
		Cursor propCursor = db.query(RecordType.RESOURCE + "_PROPERTIES", null, "internal_resource_id=?", new String[] {
				String.valueOf(internalId)
		}, null, null, null);
		while (propCursor.moveToNext()) {
			Property prop = new Property();
			prop.setName(propCursor.getString(propCursor.getColumnIndex("name")));
			prop.setValue(propCursor.getString(propCursor.getColumnIndex("value")));
			res.getProperties().getProperty().add(prop);
		}
		propCursor.close();
		
		return res;
	}
	
	private Client transformCursorToClient(Cursor cursor) {
		Client client = new Client();
		// _id is the local row id that keys the property and meta rows; client_id is the record
		// id.
		long internalId = cursor.getLong(cursor.getColumnIndex("_id"));
		client.setUID(cursor.getString(cursor.getColumnIndex("uid")));
		client.setId(cursor.getLong(cursor.getColumnIndex("client_id")));
		client.setLabel(cursor.getString(cursor.getColumnIndex("label")));
		client.setTypeRef(RecordsUtils.createRecordRef(RecordType.CLIENT_TYPE, cursor.getLong(cursor.getColumnIndex("client_type_id")), null));
		// The price list and tax config refs are built from the records loaded locally by id.
		if (!cursor.isNull(cursor.getColumnIndex("product_price_list_id"))) {
			client.setProductPriceListRef(RecordsUtils.createRecordRef((ProductPriceList) get(RecordType.PRODUCT_PRICE_LIST, Long.valueOf(cursor.getLong(cursor.getColumnIndex("product_price_list_id"))))));
		}
		
		if (!cursor.isNull(cursor.getColumnIndex("tax_config_id"))) {
			client.setTaxConfigRef(RecordsUtils.createRecordRef((TaxConfig) get(RecordType.TAX_CONFIG, Long.valueOf(cursor.getLong(cursor.getColumnIndex("tax_config_id"))))));
		}

		if (!cursor.isNull(cursor.getColumnIndex("lang"))) {
			client.setLang(cursor.getString(cursor.getColumnIndex("lang")));
		}
		
		if (!cursor.isNull(cursor.getColumnIndex("removed")))
			client.setRemoved(new Date(cursor.getLong(cursor.getColumnIndex("removed"))));
		
		if (!cursor.isNull(cursor.getColumnIndex("rebate")))
			client.setRebate(cursor.getFloat(cursor.getColumnIndex("rebate")));
		// The client address is always created, even when every column is null, unlike
		// transformCursorToAddress, which may return null.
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
		
		client.setOverrideMandatorySignature(cursor.getInt(cursor.getColumnIndex("override_mandatory_signature")) == 1);
		
		if (!cursor.isNull(cursor.getColumnIndex("latitude")) && !cursor.isNull(cursor.getColumnIndex("longitude"))) {
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			
			client.getAddress().setPosition(new Position(latitude, longitude));
		}
		
		if (!cursor.isNull(cursor.getColumnIndex("primary_contact_id"))) {
			
			// The contact ref is created from the id alone; the label is added only when present.
			client.setPrimaryContactRef(new RecordRef(RecordType.CONTACT, null, cursor.getLong(cursor.getColumnIndex("primary_contact_id"))));
			
			if (!cursor.isNull(cursor.getColumnIndex("primary_contact_label")))
				client.getPrimaryContactRef().setLabel(cursor.getString(cursor.getColumnIndex("primary_contact_label")));
		}
		
		client.setProperties(new ArrayOfProperty());
		Cursor propCursor = db.query(RecordType.CLIENT + "_PROPERTIES", null, "internal_client_id=?", new String[] {
				String.valueOf(internalId)
		}, null, null, null);
		while (propCursor.moveToNext()) {
			Property prop = new Property();
			prop.setName(propCursor.getString(propCursor.getColumnIndex("name")));
			prop.setValue(propCursor.getString(propCursor.getColumnIndex("value")));
			client.getProperties().getProperty().add(prop);
		}
		propCursor.close();
		
		// Metas stay null when there are no rows, while properties above are always an empty list
		// at least.
		Cursor metaCursor = db.query(RecordType.CLIENT.toString() + "_METAS", null, "internal_client_id=?", new String[] {
				String.valueOf(internalId)
		}, null, null, null);
		while (metaCursor.moveToNext()) {
			Property prop = new Property();
			prop.setName(metaCursor.getString(metaCursor.getColumnIndex("name")));
			prop.setValue(metaCursor.getString(metaCursor.getColumnIndex("value")));
			if (client.getMetas() == null)
				client.setMetas(new ArrayOfProperty());
			client.getMetas().getProperty().add(prop);
		}
		metaCursor.close();
		
		return client;
	}
	
}
