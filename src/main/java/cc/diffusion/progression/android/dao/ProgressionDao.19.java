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
import cc.diffusion.progression.ws.mobile.base.ArrayOfInt;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.Visibility;
import cc.diffusion.progression.ws.mobile.client.ClientType;
import cc.diffusion.progression.ws.mobile.client.NodeType;
import cc.diffusion.progression.ws.mobile.product.ProductCategory;
import cc.diffusion.progression.ws.mobile.product.ProductType;
import cc.diffusion.progression.ws.mobile.resource.HumanResourceType;
import cc.diffusion.progression.ws.mobile.resource.ResourceType;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;

/**
 * Maps rows of the local database into web service model objects. It uses db for the child queries
 * that fill nested groups, definitions and configurations.
 */
public class ProgressionDao {
	/**
	 * Locale.US keeps month names and the AM/PM marker in English whatever the device locale, e.g.
	 * "Jan 5, 2015 03:04:05 PM". The fallback accepts "Jan 5, 2015 15:04:05".
	 */
	final DateFormat JSON_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a", Locale.US);
	final DateFormat JSON_FALLBACK_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US);
	private ProgressionDbWrapper db;

	/**
	 * Transformation du résultat d'une requête en object CommandEntry
	 */
	private CommandEntry transformCursorToCommandEntry(Cursor cursor) throws ParseException, IOException, ClassNotFoundException{		
		CommandEntry commandEntry = new CommandEntry();		
		commandEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		commandEntry.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
		// A blank command name returns null before any JSON is parsed, so callers must expect a
		// null entry.
		if (GenericValidator.isBlankOrNull(cursor.getString(cursor.getColumnIndex("name"))))
			return null;
		// The stored name must be a simple class name in the command package. An unknown name
		// throws ClassNotFoundException out of this method.
		Class<?> classCommand = Class.forName(String.format("cc.diffusion.progression.android.command.mobile.%s", cursor.getString(cursor.getColumnIndex("name"))));
				
		// Custom adapters let Gson rebuild the polymorphic properties, record fields and records
		// held inside commands.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Property.class, new PropertyAdapter());
		gsonBuilder.registerTypeAdapter(RecordField.class, new RecordFieldAdapter());
		gsonBuilder.registerTypeAdapter(Record.class, new RecordAdapter<Record>());
		gsonBuilder.registerTypeAdapter(UpdateRecordFieldCommand.class, new UpdateRecordFieldCommandAdapter());
		
		// Dates are tried first in 12-hour form with an AM/PM marker, then in 24-hour form. If
		// both fail, a JsonParseException wrapping the second ParseException ends the whole parse.
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>(){
			@Override
			public Date deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
					JsonDeserializationContext context)
					throws JsonParseException {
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
		
		Gson gson = gsonBuilder.create();		
		// The class found from the stored name must implement ICommand, or the cast throws
		// ClassCastException.
		commandEntry.setCommand((ICommand)gson.fromJson(cursor.getString(cursor.getColumnIndex("command_json")).trim().trim(), classCommand));
		commandEntry.setError(cursor.getString(cursor.getColumnIndex("error")));
		
		// Task uids stay null, not an empty list, when the command has no linked task rows.
		Cursor cursorTasks = db.query(true, "COMMAND_TASKS", null, "cmd_id = ?", new String[] { String.valueOf(commandEntry.getId())}, null, null, null, null);
		while(cursorTasks.moveToNext()) {
			if (commandEntry.getTasksUid() == null) commandEntry.setTasksUid(new ArrayList<String>());
			commandEntry.getTasksUid().add(cursorTasks.getString(cursorTasks.getColumnIndex("task_uid")));
		}
		cursorTasks.close();
		
		return commandEntry;
	}
	
	/**
	 * Reads at most one row, advancing the cursor itself with moveToNext, so the caller passes a
	 * cursor positioned before the wanted row. Returns null when no row is left, even with details
	 * requested.
	 */
	private TaskType transformCursorToTaskType(Cursor cursor, boolean details){		
		TaskType taskType = null;
		
		if (cursor.moveToNext()){
			taskType = new TaskType();
			taskType.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			if (!cursor.isNull(cursor.getColumnIndex("icon")))
				taskType.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
			taskType.setCodePrefix(cursor.getString(cursor.getColumnIndex("code_prefix")));
			taskType.setLabel(cursor.getString(cursor.getColumnIndex("label")));			
			taskType.setWorkflowRef(new RecordRef());
			taskType.getWorkflowRef().setType(RecordType.WORKFLOW);
			taskType.getWorkflowRef().setId(cursor.getLong(cursor.getColumnIndex("workflow_id")));			
			// Flag columns are true only when exactly 1; any other value, including null, reads as
			// false.
			taskType.setMobileAllowCreate(cursor.getInt(cursor.getColumnIndex("mobile_allow_create")) == 1);
			taskType.setQuantityConfirm(cursor.getInt(cursor.getColumnIndex("quantity_confirm")) == 1);
			taskType.setProductBilling(cursor.getInt(cursor.getColumnIndex("product_billing")) == 1);
			taskType.setDefaultType(cursor.getInt(cursor.getColumnIndex("default_type")) == 1);
			// The default item type id is read as an int, unlike the long ids elsewhere.
			taskType.setTaskItemTypeRef(RecordsUtils.createRecordRef(RecordType.TASK_ITEM_TYPE, cursor.getInt(cursor.getColumnIndex("default_item_type_id")), null));
			// A null display order falls back to "vertical".
			if (!cursor.isNull(cursor.getColumnIndex("properties_display_order")))
				taskType.setPropertiesDisplayOrder(cursor.getString(cursor.getColumnIndex("properties_display_order")));
			else
				taskType.setPropertiesDisplayOrder("vertical");
			taskType.setOfflineTemplate(cursor.getString(cursor.getColumnIndex("offline_template")));
			taskType.setOfflineTemplateCss(cursor.getString(cursor.getColumnIndex("offline_template_css")));
			taskType.setOfflineTemplatePreprocessor(cursor.getString(cursor.getColumnIndex("offline_template_preprocessor")));

            // A removed value of zero or less leaves removed unset, so a null column is read as
            // not removed.
            long removedDate = cursor.getLong(cursor.getColumnIndex("removed"));
            if (removedDate > 0) {
                taskType.setRemoved(new Date(removedDate));
            }
            taskType.setShowPriority(cursor.getInt(cursor.getColumnIndex("show_priority")) == 1);
            taskType.setShowGroup(cursor.getInt(cursor.getColumnIndex("show_group")) == 1);
            taskType.setShowPrimaryTag(cursor.getInt(cursor.getColumnIndex("show_primary_tag")) == 1);
            taskType.setShowSecondaryTags(cursor.getInt(cursor.getColumnIndex("show_secondary_tags")) == 1);
            taskType.setShowSummary(cursor.getInt(cursor.getColumnIndex("show_summary")) == 1);
            taskType.setShowDescription(cursor.getInt(cursor.getColumnIndex("show_description")) == 1);
        }
	
		// Without details only the row's own columns are filled. Priorities, property groups and
		// configurations are skipped.
		if (!details)
			return taskType;
		
		if (taskType != null){
			taskType.setPriorities(new ArrayOfRecord());
			List<TaskPriority> taskPriorities = getTaskPriorityQuery("task_type_id=?", new String[]{String.valueOf(taskType.getId())});
			taskType.getPriorities().setRecord(taskPriorities);
			
			taskType.setPropertyGroups(new ArrayOfRecord());
			
			// Ordering by idx keeps groups in display order. Definitions below are ordered the
			// same way.
			Cursor cursorPropertyGroups = db.query(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, "task_type_id=?", new String[]{String.valueOf(taskType.getId())}, null, null, "idx");				
			while (cursorPropertyGroups.moveToNext()){
				PropertyGroup propertyGroup = new PropertyGroup();
				propertyGroup.setId(cursorPropertyGroups.getLong(cursorPropertyGroups.getColumnIndex("_id")));
				propertyGroup.setLabel(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("label")));
				propertyGroup.setName(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("name")));
				propertyGroup.setEntityName(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("entity_name")));
				propertyGroup.setEntityTypeId(cursorPropertyGroups.getLong(cursorPropertyGroups.getColumnIndex("entity_type_id")));
				propertyGroup.setEntityPropGroupName(cursorPropertyGroups.getString(cursorPropertyGroups.getColumnIndex("entity_prop_group_name")));
				// Visibility is stored as the enum ordinal, so reordering or inserting Visibility
				// constants changes the meaning of stored rows. A value outside the enum range
				// throws ArrayIndexOutOfBoundsException.
				propertyGroup.setVisibility(Visibility.values()[cursorPropertyGroups.getInt(cursorPropertyGroups.getColumnIndex("visibility"))]);
				
				taskType.getPropertyGroups().getRecord().add(propertyGroup);
			}			
			cursorPropertyGroups.close();
			
		
			// Definitions are loaded in a second pass after the group cursor is closed, with one
			// query per group.
			for (Record rec : taskType.getPropertyGroups().getRecord()){
				PropertyGroup propertyGroup = (PropertyGroup)rec; 
				propertyGroup.setPropertyDefinitions(new ArrayOfRecord());
				Cursor cursorProps = db.query(ProgressionDbHelper.TASK_TYPE_PROP_DEF, null, "property_group_id=?", new String[]{String.valueOf(propertyGroup.getId())}, null, null, "idx");
				
				while (cursorProps.moveToNext()){
					PropertyDefinition propDef = transformCursorToPropertyDefinition(cursorProps);
				
					// References are set only for ids above zero. This overrides the localizable
					// reference that transformCursorToPropertyDefinition already set from the same
					// column whenever it was not null.
					if (cursorProps.getLong(cursorProps.getColumnIndex("property_options_list_id")) > 0)
						propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, cursorProps.getLong(cursorProps.getColumnIndex("property_options_list_id")), null));				
					if (cursorProps.getLong(cursorProps.getColumnIndex("localizable_property_options_list_id")) > 0)
						propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, cursorProps.getLong(cursorProps.getColumnIndex("localizable_property_options_list_id")), null));
					
					propertyGroup.getPropertyDefinitions().getRecord().add(propDef);
				}
				
				cursorProps.close();
			}
			
			//Property Configuration
			Cursor cursorPropConfigs = db.query(ProgressionDbHelper.PROP_CONF, null, "task_type_id=?", new String[] {String.valueOf(taskType.getId())}, null, null, "property_name");
			// Configurations are grouped under one Property named "mobile", whose value is a
			// PropertyConfigurations holding one Property per property_name, in property_name
			// order. With no rows, contextPropertyConfigurations stays unset.
			if (cursorPropConfigs.getCount() > 0) {
				taskType.setContextPropertyConfigurations(new ArrayOfProperty());
				Property property = new Property();
				property.setName("mobile");
				taskType.getContextPropertyConfigurations().getProperty().add(property);
				PropertyConfigurations propertyConfigurations = new PropertyConfigurations();
				property.setValue(propertyConfigurations);
				propertyConfigurations.setPropertyConfigurations(new ArrayOfProperty());
				
				while (cursorPropConfigs.moveToNext()){
					Property propertyConfig = new Property();
					propertyConfig.setName(cursorPropConfigs.getString(cursorPropConfigs.getColumnIndex("property_name")));					
					PropertyConfiguration pcc = new PropertyConfiguration();
					pcc.setDefaultValue(cursorPropConfigs.getString(cursorPropConfigs.getColumnIndex("default_value")));
					pcc.setDefaultValueEntityId(cursorPropConfigs.getLong(cursorPropConfigs.getColumnIndex("default_value_entity_id")));
					pcc.setMandatory(cursorPropConfigs.getInt(cursorPropConfigs.getColumnIndex("mandatory")) == 1);
					pcc.setVisible(cursorPropConfigs.getInt(cursorPropConfigs.getColumnIndex("visible")) == 1);					
					// One query per configured property. mandatoryInLogicIds stays null when the
					// property has no logic rows.
					Cursor cursorMlogic = db.query(ProgressionDbHelper.PROP_CONF_MANDATORY, null, "task_type_id=? and property_name=?", new String[]{String.valueOf(taskType.getId()), propertyConfig.getName()}, null, null, null);
					if (cursorMlogic.getCount() > 0){
						pcc.setMandatoryInLogicIds(new ArrayOfInt());
						while(cursorMlogic.moveToNext()){
							pcc.getMandatoryInLogicIds().getValue().add(cursorMlogic.getInt(cursorMlogic.getColumnIndex("logic_id")));
						}
					}
					cursorMlogic.close();
					propertyConfig.setValue(pcc);
					propertyConfigurations.getPropertyConfigurations().getProperty().add(propertyConfig);
				}				
			}
			cursorPropConfigs.close();
		}
		return taskType;
	}
	
	/**
	 * Builds a type with its property groups and definitions for the supported record types. Any
	 * other record type throws UnsupportedOperationException before the cursor is read.
	 */
	private Type transformCursorToType(Cursor cursor, RecordType recordType){
		Type type = null;
		
		if (recordType == RecordType.TASK_ITEM_TYPE)
			type = new TaskItemType();
		else if (recordType == RecordType.RESOURCE_TYPE)
			type = new ResourceType();
		else if (recordType == RecordType.CLIENT_TYPE)
			type = new ClientType();
		else if (recordType == RecordType.NODE_TYPE)
			type = new NodeType();
		else if (recordType == RecordType.PRODUCT_TYPE)
			type = new ProductType();
		else if (recordType == RecordType.HUMAN_RESOURCE_TYPE)
			type = new HumanResourceType();
		else{
			throw new UnsupportedOperationException("Type non supporté " + recordType.toString());
		}
		
		type.setId(cursor.getLong(cursor.getColumnIndex("_id")));				
		type.setName(cursor.getString(cursor.getColumnIndex("name")));
		type.setLabel(cursor.getString(cursor.getColumnIndex("label")));		
		type.setMobileAllowCreate(cursor.getInt(cursor.getColumnIndex("mobile_allow_create")) == 1);
		type.setPropertyGroups(new ArrayOfRecord());
		
		// The table name is built as "<recordType>_<PROPERTY_GROUP>" and the key column as the
		// lowercased record type plus "_id". If toString gives the constant name, TASK_ITEM_TYPE
		// reads TASK_ITEM_TYPE_PROPERTY_GROUP filtered on task_item_type_id. Lowercasing with a
		// fixed locale keeps the column name independent of the device locale.
		Cursor cursorPg = db.query(recordType.toString() + "_" + RecordType.PROPERTY_GROUP.toString(), null, recordType.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] {String.valueOf(type.getId())}, null, null, "idx");
		while (cursorPg.moveToNext()){
			PropertyGroup propertyGroup = new PropertyGroup();			
			propertyGroup.setId(cursorPg.getLong(cursorPg.getColumnIndex("_id")));	
			propertyGroup.setLabel(cursorPg.getString(cursorPg.getColumnIndex("label")));
			propertyGroup.setName(cursorPg.getString(cursorPg.getColumnIndex("name")));						
			propertyGroup.setEntityName(cursorPg.getString(cursorPg.getColumnIndex("entity_name")));
			propertyGroup.setEntityTypeId(cursorPg.getLong(cursorPg.getColumnIndex("entity_type_id")));
			propertyGroup.setEntityPropGroupName(cursorPg.getString(cursorPg.getColumnIndex("entity_prop_group_name")));
			propertyGroup.setVisibility(Visibility.values()[cursorPg.getInt(cursorPg.getColumnIndex("visibility"))]);

			type.getPropertyGroups().getRecord().add(propertyGroup);				
		}
		cursorPg.close();
		
		for (Record r : type.getPropertyGroups().getRecord()){
			PropertyGroup propertyGroup = (PropertyGroup)r;
			propertyGroup.setPropertyDefinitions(new ArrayOfRecord());
			Cursor cursorPropertyDefinition = db.query(recordType.toString() + "_" + RecordType.PROPERTY_DEFINITION.toString(), null, "property_group_id=?" , new String[] {String.valueOf(propertyGroup.getId())}, null, null, "idx");
			while (cursorPropertyDefinition.moveToNext()){
				PropertyDefinition propDef = transformCursorToPropertyDefinition(cursorPropertyDefinition);
				
				// Unlike the task type path, both option list references are always set here, even
				// when the stored id is zero.
				propDef.setOptionsListRef(RecordsUtils.createRecordRef(RecordType.PROPERTY_OPTIONS_LIST, cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("property_options_list_id")), null));
				propDef.setLocalizableOptionsListRef(RecordsUtils.createRecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("localizable_property_options_list_id")), null));
							
				propertyGroup.getPropertyDefinitions().getRecord().add(propDef);				
			}
			cursorPropertyDefinition.close();
		}
		
		// Only task item types carry property configurations. Their mandatory logic ids come from
		// the matching "_LOGIC_ID" table.
		if (recordType == RecordType.TASK_ITEM_TYPE){						
			cursorPg = db.query(recordType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(), null, recordType.toString().toLowerCase(Locale.FRENCH) + "_id=?", new String[] {String.valueOf(type.getId())}, null, null, "property_name");
			if (cursorPg.getCount() > 0) {
				type.setContextPropertyConfigurations(new ArrayOfProperty());
				Property property = new Property();
				property.setName("mobile");
				type.getContextPropertyConfigurations().getProperty().add(property);
				PropertyConfigurations propertyConfigurations = new PropertyConfigurations();
				property.setValue(propertyConfigurations);
				propertyConfigurations.setPropertyConfigurations(new ArrayOfProperty());
				
				while (cursorPg.moveToNext()){
					Property propertyConfig = new Property();
					propertyConfig.setName(cursorPg.getString(cursorPg.getColumnIndex("property_name")));
					
					PropertyConfiguration pcc = new PropertyConfiguration();
					pcc.setDefaultValue(cursorPg.getString(cursorPg.getColumnIndex("default_value")));
					pcc.setDefaultValueEntityId(cursorPg.getLong(cursorPg.getColumnIndex("default_value_entity_id")));
					pcc.setMandatory(cursorPg.getInt(cursorPg.getColumnIndex("mandatory")) == 1);
					pcc.setVisible(cursorPg.getInt(cursorPg.getColumnIndex("visible")) == 1);
					
					Cursor cursorMlogic = db.query(recordType.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, recordType.toString().toLowerCase(Locale.FRENCH) + "_id=? and property_name=?", new String[]{String.valueOf(type.getId()), propertyConfig.getName()}, null, null, null);
					if (cursorMlogic.getCount() > 0){
						pcc.setMandatoryInLogicIds(new ArrayOfInt());
						while(cursorMlogic.moveToNext()){
							pcc.getMandatoryInLogicIds().getValue().add(cursorMlogic.getInt(cursorMlogic.getColumnIndex("logic_id")));
						}
					}
					cursorMlogic.close();
					
					
					propertyConfig.setValue(pcc);
					propertyConfigurations.getPropertyConfigurations().getProperty().add(propertyConfig);
				}				
			}						
		}
		
		// Closes whichever cursor cursorPg last held: the configuration cursor for TASK_ITEM_TYPE,
		// otherwise the property group cursor already closed above.
		cursorPg.close();
		
		return type;
	}
	
	/**
	 * Reads the columns shared by every property definition table. historable is left unset when
	 * the column is null, so absent stays distinct from false. The entity column is named
	 * "entityName", unlike the snake_case columns around it.
	 */
	private PropertyDefinition transformCursorToPropertyDefinition(Cursor cursorPropertyDefinition){
		PropertyDefinition propDef = new PropertyDefinition();
		
		propDef.setId(cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("_id")));	
		propDef.setLabel(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("label")));
		propDef.setName(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("name")));
		propDef.setIndex(cursorPropertyDefinition.getInt(cursorPropertyDefinition.getColumnIndex("idx")));
		propDef.setWidget(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("widget")));
		propDef.setEntityName(cursorPropertyDefinition.getString(cursorPropertyDefinition.getColumnIndex("entityName")));
		if (!cursorPropertyDefinition.isNull(cursorPropertyDefinition.getColumnIndex("historable")))
			propDef.setHistorable(cursorPropertyDefinition.getInt(cursorPropertyDefinition.getColumnIndex("historable")) == 1);
		propDef.setVisibility(Visibility.values()[cursorPropertyDefinition.getInt(cursorPropertyDefinition.getColumnIndex("visibility"))]);
		// The localizable list reference is set only when the column is not null. Callers may
		// replace it afterwards.
		if (!cursorPropertyDefinition.isNull(cursorPropertyDefinition.getColumnIndex("localizable_property_options_list_id")))
			propDef.setLocalizableOptionsListRef(new RecordRef(RecordType.LOCALIZABLE_PROPERTY_OPTIONS_LIST, null, cursorPropertyDefinition.getLong(cursorPropertyDefinition.getColumnIndex("localizable_property_options_list_id"))));
		return propDef;
	}
	
	/**
	 * Nullable columns leave the parent reference, removed date and tax config reference unset.
	 * The tax reference also carries the label from tax_config_label.
	 */
	private ProductCategory transformCursorToProductCategory(Cursor cursorPcTop){
		ProductCategory pc = new ProductCategory();
		pc.setId(cursorPcTop.getLong(cursorPcTop.getColumnIndex("_id")));
		pc.setLabel(cursorPcTop.getString(cursorPcTop.getColumnIndex("label")));
		if (!cursorPcTop.isNull(cursorPcTop.getColumnIndex("parent_product_category_id")))
			pc.setProductCategoryParentRef(new RecordRef(RecordType.PRODUCT_CATEGORY, null, cursorPcTop.getLong(cursorPcTop.getColumnIndex("parent_product_category_id"))));
		if (!cursorPcTop.isNull(cursorPcTop.getColumnIndex("removed")))
			pc.setRemoved(new Date(cursorPcTop.getLong(cursorPcTop.getColumnIndex("removed"))));
		if (!cursorPcTop.isNull(cursorPcTop.getColumnIndex("tax_config_id"))){
			pc.setTaxConfigRef(new RecordRef(RecordType.TAX_CONFIG, null, cursorPcTop.getLong(cursorPcTop.getColumnIndex("tax_config_id")), cursorPcTop.getString(cursorPcTop.getColumnIndex("tax_config_label"))));
		}
		return pc;
	}
	
}
