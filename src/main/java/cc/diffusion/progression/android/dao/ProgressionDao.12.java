package cc.diffusion.progression.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.EntityPermission;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;
import cc.diffusion.progression.ws.mobile.task.TaskPriority;
import cc.diffusion.progression.ws.mobile.task.TaskType;
import cc.diffusion.progression.ws.mobile.workflow.Workflow;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;
import cc.diffusion.progression.ws.mobile.workflow.WorkflowTransition;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Writes the profile and reference data received from the server into the local tables through
 * ProgressionDbWrapper. The methods that use synchronized (this) lock on this instance only.
 */
public class ProgressionDao {

	private static final Logger log = Logger.getLogger(ProgressionDao.class);
	
	private ProgressionDbWrapper db;
	private static Profile profile;
	private Context ctx;

	/**
	 * Retourne l'identifiant de la disponibilité de la ressource humaine, 0 si aucune
	 */
	public long getCurrentDisponiblityId() {
		synchronized (this) {
			long id = 0;
			// Only the first row is read. The result is 0 when the table is empty or when
			// disponibility_id is null in that row.
			Cursor c = db.query(ProgressionDbHelper.HUMAN_RESOURCE, new String[]{"disponibility_id"}, null, null, null, null, null);
			if (c.moveToNext() && !c.isNull(c.getColumnIndex("disponibility_id")))
				id = c.getLong(c.getColumnIndex("disponibility_id"));
			c.close();
			return id;
		}
	}

	/**
	 * Sauvegarde l'identifiant de la disponibilité sélectionnée 
	 * par l'utilisateur connecté
	 */
	public void saveCurrentDisponibilityId(long id) {
		synchronized (this) {
			ContentValues values = new ContentValues();
			values.put("disponibility_id", id);
			// With no where clause this updates every row of HUMAN_RESOURCE, not one resource by
			// id.
			db.update(ProgressionDbHelper.HUMAN_RESOURCE, values, null, null);
		}
	}

	/**
	 * Stores the profile across the company, config, module, role, permission, mobile
	 * configuration and human resource tables. The company, its modules, the role and its
	 * permissions are dereferenced without checks and must be present. Company config, entity
	 * permissions, mobile configuration and human resource may be null.
	 */
	private void saveProfile(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("language", profile.getLanguage());

		// Infos cie
		values.put("cie_id", profile.getCie().getId());

		// Infos role
		values.put("role_id", profile.getRole().getId());

		// Infos utilisateur
		if (profile.getHumanResource() != null)
			values.put("hr_id", profile.getHumanResource().getId());
		if (profile.getUserRef() != null) {
			values.put("user_id", profile.getUserRef().getId());
			values.put("user", profile.getUserRef().getLabel());
		}
		db.insert(ProgressionDbHelper.PROFILE, null, values);

		// Cie
		ContentValues cieValues = new ContentValues();
		cieValues.put("name", profile.getCie().getName());
		cieValues.put("description", profile.getCie().getDescription());
		cieValues.put("domain", profile.getCie().getDomain());
		cieValues.put("push_url", profile.getCie().getPushUrl());
		cieValues.put("billing_address", profile.getCie().getBillingAddress());
		cieValues.put("use_specific_fields", profile.getCie().isUseSpecificField());
		cieValues.put("_id", profile.getCie().getId());
		String defaultLang = profile.getCie().getDefaultLang();
		// A blank or null company language falls back to "fr".
		cieValues.put("default_lang", (GenericValidator.isBlankOrNull(defaultLang) ? "fr" : defaultLang));

		// Logo de la cie
		CieConfig config = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.tx_mobile_print_offline);
		// Only the exact string "true" enables offline printing. A missing key or any other value
		// leaves logo_filename unset.
		boolean isPrintOffline = config != null && "true".equals(config.getValue());
		if (isPrintOffline) {
			if (profile.getCie().getLogo() != null && profile.getCie().getLogo().length > 0) {
				// The logo always goes to the same name in the temp directory, so each save
				// overwrites the previous company logo.
				String filename = String.format("%s/cie_logo.png", Utils.getTempDirectory(ctx).getAbsolutePath());
				try {
					FileOutputStream fos = new FileOutputStream(new File(filename));
					fos.write(profile.getCie().getLogo());
					fos.close();
					cieValues.put("logo_filename", filename);
				} catch (Exception e) {
					// When writing fails, the company row is still inserted, with a null logo
					// path.
					cieValues.putNull("logo_filename");
				}
			}
		}

		db.insert(ProgressionDbHelper.CIE, null, cieValues);

		// Configuration de la Cie
		if (profile.getCie().getConfig() != null) {
			for (CieConfig c : profile.getCie().getConfig().getCieConfig()) {
				cieValues = new ContentValues();
				cieValues.put("cie_id", profile.getCie().getId());
				cieValues.put("key", c.getName());
				cieValues.put("value", c.getValue());
				cieValues.put("default_value", c.getCieConfigKey().getDefaultValue());
				cieValues.put("widget", c.getCieConfigKey().getWidget());

				db.insert(ProgressionDbHelper.CIE_CONFIG, null, cieValues);
			}
		}

		// Modules CIE
		for (String m : profile.getCie().getModules().getValue()) {
			cieValues = new ContentValues();
			cieValues.put("cie_id", profile.getCie().getId());
			cieValues.put("name", m);

			db.insert(ProgressionDbHelper.MODULE, null, cieValues);
		}

		// Role
		cieValues = new ContentValues();
		cieValues.put("label", profile.getRole().getLabel());
		cieValues.put("_id", profile.getRole().getId());
		db.insert(ProgressionDbHelper.ROLE, null, cieValues);

		// Permissions du role
		for (String p : profile.getRole().getPermissions().getValue()) {
			cieValues = new ContentValues();
			cieValues.put("role_id", profile.getRole().getId());
			cieValues.put("name", p);

			db.insert(ProgressionDbHelper.PERMISSION, null, cieValues);
		}

		// Permissions par entité
		if (profile.getRole().getEntityPermissions() != null) {
			for (EntityPermission p : profile.getRole().getEntityPermissions()) {
				cieValues = new ContentValues();
				cieValues.put("role_id", profile.getRole().getId());
				cieValues.put("name", p.getEntityName());
				cieValues.put("createPerm", p.isCreate());
				cieValues.put("updatePerm", p.isUpdate());
				cieValues.put("deletePerm", p.isDelete());
				cieValues.put("readPerm", p.isRead());

				db.insert(ProgressionDbHelper.ENTITY_PERMISSION, null, cieValues);
			}
		}

		// Paramètres propres à la configuration mobile
		if (profile.getMobileConf() != null) {
			cieValues = new ContentValues();
			cieValues.put("label", profile.getMobileConf().getLabel());
			// The row id of the new configuration links each setting inserted below.
			long mobileConfId = db.insert(ProgressionDbHelper.MOBILE_CONF, null, cieValues);

			for (Property prop : profile.getMobileConf().getMobileSettings().getProperty()) {
				cieValues = new ContentValues();
				cieValues.put("mobile_conf_id", mobileConfId);
				cieValues.put("name", prop.getName());
				// The cast requires a String value, while human resource properties use
				// String.valueOf, which accepts any type and turns null into "null".
				cieValues.put("value", (String) prop.getValue());

				db.insert(ProgressionDbHelper.MOBILE_CONF_SETTINGS, null, cieValues);
			}
		}

		// The human resource is written last. When it is null, no HUMAN_RESOURCE row exists and
		// getCurrentDisponiblityId returns 0.
		saveHumanResource(profile.getHumanResource());

		// The static profile is shared by all instances and only replaced after every insert above
		// has run.
		ProgressionDao.profile = profile;
	}

	private void saveHumanResource(HumanResource humanResource) {
		if (humanResource == null) return;

		synchronized (this) {
			// 3 is only the initial capacity. More keys can be added.
			ContentValues values = new ContentValues(3);
			values.put("label", humanResource.getLabel());
			values.put("_id", humanResource.getId());
			// disponibility_id is left out rather than set to null when there is no reference, so
			// the column takes its table default. type_id and the signature columns are written as
			// null explicitly.
			if (humanResource.getDisponibilityRef() != null)
				values.put("disponibility_id", humanResource.getDisponibilityRef().getId());
			if (humanResource.getTypeRef() != null)
				values.put("type_id", humanResource.getTypeRef().getId());
			else
				values.putNull("type_id");
			if (humanResource.getSignatureRef() != null) {
				values.put("signature_uid", humanResource.getSignatureRef().getUID());
				values.put("signature_id", humanResource.getSignatureRef().getId());
			} else {
				values.putNull("signature_uid");
				values.putNull("signature_id");
			}

			db.insert(ProgressionDbHelper.HUMAN_RESOURCE, null, values);

			// Propriétés
			if (humanResource.getProperties() != null) {
				for (Property prop : humanResource.getProperties().getProperty()) {
					values = new ContentValues(3);
					values.put("hr_id", humanResource.getId());
					values.put("name", prop.getName());
					values.put("value", String.valueOf(prop.getValue()));

					db.insert(ProgressionDbHelper.HUMAN_RESOURCE_PROP, null, values);
				}
			}

		}

	}


	/**
	 * Supprime un type de tâches
	 * @param taskType
	 */
	private void deleteTaskType(TaskType taskType) {
		synchronized (this) {
			try {
				// Property definitions are deleted before TASK_TYPE_PROP_GROUP because the
				// subquery finds them through the group rows of this task type. Once the groups
				// are gone they could no longer be matched.
				String sql =
						"delete from " + ProgressionDbHelper.TASK_TYPE_PROP_DEF + " where property_group_id in \n" +
						"(select _id from " + ProgressionDbHelper.TASK_TYPE_PROP_GROUP + " where task_type_id = ?)";
				db.rawQuery(sql, new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.PROP_CONF, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.PROP_CONF_MANDATORY, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.TASK_PRIORITY, "task_type_id = ?", new String[]{String.valueOf(taskType.getId())});
				db.delete(ProgressionDbHelper.TASK_TYPE, "_id = ?", new String[]{String.valueOf(taskType.getId())});
			} catch (Exception e) {
				log.error("Error delete : " + (taskType != null ? taskType.getLabel() : ""));
			}
		}
	}

	/**
	 * The workflow reference, the priorities and the property groups are dereferenced without
	 * checks and must be present.
	 */
	private void saveTaskType(TaskType taskType) {

		// On supprime les données si le type existe déjà
		if (get(taskType.getRecordType(), taskType.getId()) != null) {
			deleteTaskType(taskType);
		}

		// Type de tâche
		ContentValues values = new ContentValues();
		values.put("label", taskType.getLabel());
		if (taskType.getIcon() != null) values.put("icon", taskType.getIcon());
		values.put("code_prefix", taskType.getCodePrefix());

		// Workflow
		values.put("workflow_id", taskType.getWorkflowRef().getId());
		values.put("mobile_allow_create", taskType.isMobileAllowCreate());
		values.put("quantity_confirm", taskType.isQuantityConfirm());
		values.put("product_billing", taskType.isProductBilling());
		values.put("default_type", taskType.isDefaultType());
		// Without an item type reference, 0 is stored instead of null.
		values.put("default_item_type_id", taskType.getTaskItemTypeRef() != null ? taskType.getTaskItemTypeRef().getId() : 0L);
		values.put("properties_display_order", taskType.getPropertiesDisplayOrder());
		values.put("offline_template", taskType.getOfflineTemplate());
		values.put("offline_template_css", taskType.getOfflineTemplateCss());
		values.put("offline_template_preprocessor", taskType.getOfflineTemplatePreprocessor());
		values.put("show_priority", taskType.isShowPriority());
		values.put("show_group", taskType.isShowGroup());
		values.put("show_primary_tag", taskType.isShowPrimaryTag());
		values.put("show_secondary_tags", taskType.isShowSecondaryTags());
		values.put("show_summary", taskType.isShowSummary());
		values.put("show_description", taskType.isShowDescription());
		// A removal date is stored as its getTime() number. A type that is not removed gets null.
		if (taskType.getRemoved() != null)
			values.put("removed", taskType.getRemoved().getTime());
		else
			values.putNull("removed");

		values.put("_id", taskType.getId());
		db.insert(ProgressionDbHelper.TASK_TYPE, null, values);

		// Priorités
		for (Record r : taskType.getPriorities().getRecord()) {
			TaskPriority priority = (TaskPriority) r;
			values = new ContentValues(3);
			values.put("_id", priority.getId());
			values.put("task_type_id", taskType.getId());
			values.put("idx", priority.getIndex());
			values.put("label", priority.getLabel());
			values.put("color", priority.getColor());
			values.put("alert", priority.isAlert());
			db.insert(ProgressionDbHelper.TASK_PRIORITY, null, values);
		}

		// Groupes et propriétés
		int idx = 0;

		for (Record r : taskType.getPropertyGroups().getRecord()) {
			PropertyGroup group = (PropertyGroup) r;
			values = new ContentValues();
			values.put("idx", idx++);
			values.put("name", group.getName());
			values.put("label", group.getLabel());
			values.put("task_type_id", taskType.getId());

			values.put("entity_name", group.getEntityName());
			values.put("entity_type_id", group.getEntityTypeId());
			values.put("entity_prop_group_name", group.getEntityPropGroupName());

			// Visibility is stored as the enum ordinal, so reordering the enum constants changes
			// the meaning of rows already saved.
			values.put("visibility", group.getVisibility().ordinal());
			// The row id returned by the insert becomes the group key passed to every definition
			// of this group.
			long groupId = db.insert(ProgressionDbHelper.TASK_TYPE_PROP_GROUP, null, values);

			int idx2 = 0;
			for (Record r2 : group.getPropertyDefinitions().getRecord()) {
				idx2++;
				savePropertyDefinition(idx2, (PropertyDefinition) r2, groupId, RecordType.TASK_TYPE, taskType);
			}
		}

		// Configuration des propriétés
		if (taskType.getContextPropertyConfigurations() != null) {
			for (Property prop : taskType.getContextPropertyConfigurations().getProperty()) {
				// Only the "mobile" context configuration is stored. Other contexts are ignored.
				if (prop.getName().equals("mobile")) {
					PropertyConfigurations propertyConfigurations = (PropertyConfigurations) prop.getValue();
					if (propertyConfigurations.getPropertyConfigurations() != null
							&& !propertyConfigurations.getPropertyConfigurations().getProperty().isEmpty()) {
						for (Property property : propertyConfigurations.getPropertyConfigurations().getProperty()) {
							ContentValues contentValues = new ContentValues();
							contentValues.put("task_type_id", taskType.getId());
							contentValues.put("property_name", property.getName());
							// Each configuration value must be a PropertyConfiguration, otherwise
							// the cast throws and the remaining configurations are not saved.
							contentValues.put("mandatory", ((PropertyConfiguration) property.getValue()).isMandatory());
							contentValues.put("default_value", ((PropertyConfiguration) property.getValue()).getDefaultValue());
							contentValues.put("default_value_entity_id", ((PropertyConfiguration) property.getValue()).getDefaultValueEntityId());
							contentValues.put("visible", ((PropertyConfiguration) property.getValue()).isVisible());
							db.insert(ProgressionDbHelper.PROP_CONF, null, contentValues);

							if (((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds() != null) {
								for (Integer id : ((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds().getValue()) {
									contentValues = new ContentValues();
									contentValues.put("task_type_id", taskType.getId());
									contentValues.put("property_name", property.getName());
									contentValues.put("logic_id", id);
									db.insert(ProgressionDbHelper.PROP_CONF_MANDATORY, null, contentValues);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Replaces a workflow with its steps and transitions. The start transition reference must be
	 * present.
	 */
	private void saveWorkflow(Workflow workflow) {

		// Transitions go first, while the steps still exist, because both subqueries find the
		// workflow's step ids in WORKFLOW_STEP. This removes transitions leaving or entering any
		// of those steps. Steps and then the workflow row follow.
		db.execSQL(
				"DELETE FROM WORKFLOW_TRANSITION WHERE from_step_id IN (SELECT _id FROM WORKFLOW_STEP WHERE workflow_id = ?) OR to_step_id IN (SELECT _id FROM WORKFLOW_STEP WHERE workflow_id = ?);",
				new String[]{String.valueOf(workflow.getId()), String.valueOf(workflow.getId())});
		db.execSQL("DELETE FROM WORKFLOW_STEP WHERE workflow_id = ? ", new String[]{String.valueOf(workflow.getId())});
		db.execSQL("DELETE FROM WORKFLOW WHERE _id = ? ", new String[]{String.valueOf(workflow.getId())});

		ContentValues values = new ContentValues();
		values.put("label", workflow.getLabel());
		values.put("start_transition_id", workflow.getStartTransitionRef().getId());
		values.put("_id", workflow.getId());
		db.insert(ProgressionDbHelper.WORKFLOW, null, values);

		// Etapes du workflow
		for (Record s : workflow.getSteps().getRecord()) {
			WorkflowStep step = (WorkflowStep) s;
			// The same ContentValues is reused, so clear() keeps keys from the previous step or
			// transition out of the next row. Transitions carry no workflow_id and are linked only
			// through their step ids.
			values.clear();
			values.put("_id", step.getId());
			values.put("workflow_id", workflow.getId());
			values.put("action_label", step.getActionLabel());
			values.put("status_label", step.getStatusLabel());
			values.put("logic_id", step.getLogicId());
			values.put("synchronous", step.isSynchronous());
			values.put("auto_progress_on_scan", step.isAutoProgressOnScan());
			values.put("color", step.getColor());
			values.put("hidding_step_property_name", step.getHiddingStepPropertyName());
			db.insert(ProgressionDbHelper.WORKFLOW_STEP, null, values);

			// Transitions
			for (Record t : step.getTransitions().getRecord()) {
				WorkflowTransition trans = (WorkflowTransition) t;
				values.clear();
				values.put("_id", trans.getId());
				values.put("from_step_id", trans.getFromStepRef().getId());
				values.put("to_step_id", trans.getToStepRef().getId());
				values.put("user_can_transition", trans.isUserCanTransition());
				db.insert(ProgressionDbHelper.WORKFLOW_TRANSITION, null, values);
			}
		}
	}

	/**
	 * Table and column names come from the record type name. For a type named FOO, rows go to FOO,
	 * the groups to FOO_ followed by the PROPERTY_GROUP name, and the key column is foo_id.
	 */
	private void saveType(Type type) {
		RecordType rt = type.getRecordType();
		ContentValues values = new ContentValues();
		values.put("label", type.getLabel());
		values.put("_id", type.getId());
		values.put("name", type.getName());
		values.put("mobile_allow_create", type.isMobileAllowCreate());
		db.insert(rt.toString(), null, values);

		// Groupes et propriétés
		int idx = 0;
		for (Record r : type.getPropertyGroups().getRecord()) {
			PropertyGroup group = (PropertyGroup) r;
			values = new ContentValues();
			values.put("idx", idx++);
			values.put("name", group.getName());
			values.put("label", group.getLabel());
			// A fixed locale keeps the lower-casing of the column name independent of the device
			// locale.
			values.put(type.getRecordType().toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
			values.put("entity_name", group.getEntityName());
			values.put("entity_type_id", group.getEntityTypeId());
			values.put("entity_prop_group_name", group.getEntityPropGroupName());
			values.put("visibility", group.getVisibility().ordinal());
			long groupId = db.insert(rt.toString() + "_" + RecordType.PROPERTY_GROUP.toString(), null, values);

			int idx2 = 0;
			for (Record r2 : group.getPropertyDefinitions().getRecord()) {
				idx2++;
				savePropertyDefinition(idx2, (PropertyDefinition) r2, groupId, rt, type);
			}

		}

		// Configuration des propriétés
		if (type.getContextPropertyConfigurations() != null) {
			for (Property prop : type.getContextPropertyConfigurations().getProperty()) {
				if (prop.getName().equals("mobile")) {
					PropertyConfigurations propertyConfigurations = (PropertyConfigurations) prop.getValue();
					if (propertyConfigurations.getPropertyConfigurations() != null) {
						for (Property property : propertyConfigurations.getPropertyConfigurations().getProperty()) {
							ContentValues contentValues = new ContentValues();
							contentValues.put(rt.toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
							contentValues.put("property_name", property.getName());
							contentValues.put("mandatory", ((PropertyConfiguration) property.getValue()).isMandatory());
							contentValues.put("default_value", ((PropertyConfiguration) property.getValue()).getDefaultValue());
							contentValues.put("default_value_entity_id", ((PropertyConfiguration) property.getValue()).getDefaultValueEntityId());
							contentValues.put("visible", ((PropertyConfiguration) property.getValue()).isVisible());
							db.insert(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString(), null, contentValues);

							if (((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds() != null) {
								for (Integer id : ((PropertyConfiguration) property.getValue()).getMandatoryInLogicIds().getValue()) {
									contentValues = new ContentValues();
									contentValues.put(rt.toString().toLowerCase(Locale.FRENCH) + "_id", type.getId());
									contentValues.put("property_name", property.getName());
									contentValues.put("logic_id", id);
									db.insert(rt.toString() + "_" + RecordType.PROPERTY_CONFIGURATION.toString() + "_LOGIC_ID", null, contentValues);
								}
							}
						}
					}
				}
			}
		}
	}
}
