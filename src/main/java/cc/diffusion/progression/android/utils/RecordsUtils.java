/*
 * Static helpers over the web-service record model. They read, write and delete named properties
 * and metas on records, and walk dotted property paths across referenced records through the DAO.
 * They also build RecordRefs and find mobile property configurations, definitions and groups on
 * types. Other helpers turn properties and metas into Gson arrays for display, normalize field
 * names to server entity names, and decide the task calendar mode. Some lookups match names
 * exactly and others ignore case. The first match wins everywhere except the property-array step
 * of getPropertyPathValue, where the last match wins.
 */
package cc.diffusion.progression.android.utils;

import android.app.Activity;
import android.content.Context;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordField;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyConfigurations;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyGroup;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordField;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItemType;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public final class RecordsUtils {
  /**
   * Used only for the debug trace of field-name conversions below.
   */
  private final static Logger log = Logger.getLogger(UpdateRecordFieldCommand.class);

  public static Object getPropertyValue(Record record, String propName) {
    if (record == null)
      return null;

    ArrayOfProperty properties = record.getProperties();
    return getPropertyValue(properties, propName);
  }

  /**
   * Case-sensitive name match; null list, empty list, empty name and no match all give null, the
   * same result as a property whose value is null.
   */
  public static Object getPropertyValue(ArrayOfProperty properties, String propName) {
    if (properties == null || properties.getProperty().isEmpty() || StringUtils.isEmpty(propName))
      return null;

    for (Property propertyFromRecord: properties.getProperty()) {
      if (propertyFromRecord.getName().equals(propName)) {
        return propertyFromRecord.getValue();
      }
    }

    return null;
  }

  /**
   * Reverse lookup comparing the value to each property's value as a string, ignoring case; "42"
   * matches an Integer 42, and a null property value compares as "null". The value argument must
   * be non-null.
   */
  public static String getPropertyNameFromValue(Record record, String value) {
    if (record.getProperties() == null || record.getProperties().getProperty().isEmpty())
      return null;
    for (Property property:record.getProperties().getProperty()) {
      if (value.equalsIgnoreCase(String.valueOf(property.getValue()))) {
        return property.getName();
      }
    }
    return null;
  }

  /**
   * Metas are searched with an exact, case-sensitive name; a missing or empty metas list gives
   * null.
   */
  public static Property getMeta(Record record, String propName) {
    if (record.getMetas() == null || record.getMetas().getProperty().isEmpty()) {
      return null;
    }

    for (Property property:record.getMetas().getProperty()) {
      if (property.getName().equals(propName)) {
        return property;
      }
    }
    return null;
  }

  public static Object getMetaValue(Record record, String propName) {
    Property prop = getMeta(record, propName);
    if (prop != null) {
      return prop.getValue();
    }

    return null;
  }

  /**
   * Creates the metas list if needed, then overwrites the value of an existing meta with the same
   * exact name, or appends a new one.
   */
  public static void setMetaValue(Record record, String name, String value) {
    if (record.getMetas() == null) {
      record.setMetas(new ArrayOfProperty());
    }
    Property meta = getMeta(record, name);
    if (meta != null) {
      meta.setValue(value);
    } else {
      record.getMetas().getProperty().add(new Property(name, value));
    }
  }

  /**
   * Cette fonction retourne la valeur d'un chemin de propriété
   * Ex : userRef.officeRef.label ou userRef.officeRef.departementRef.label.
   */
  public static Object getPropertyPathValue(ProgressionDao
      progressionDao, Record startObject, String fullPropertyPath) {
    // Each dot-separated segment is resolved against the current object according to its type.
    String[] propPath = fullPropertyPath.split("\\.");

    Object result = startObject;
    // A null at any step, such as an unset reference, ends the walk with null.
    for (int i=0; i<propPath.length; i++) {
      if (result == null)
        return null;
      String propertyName = propPath[i];

      // Objects implementing PropertyValueReadable resolve one segment themselves.
      if (result instanceof PropertyValueReadable) {
        PropertyValueReadable valueReadable = (PropertyValueReadable) result;
        result = valueReadable.getPropertyValue(propertyName);
        continue;
      }

      // A property array takes the rest of the path as one dotted key. For "a.b.c" reaching an
      // array at "b", the key is "b.c". Matching ignores case, the last match wins, and no match
      // returns "" rather than null.
      if (result instanceof ArrayOfProperty) {
        ArrayOfProperty arrayOfProperty = (ArrayOfProperty) result;
        Iterator<Property> it = arrayOfProperty.getProperty().iterator();

        // le reste du chemin forme le nom de la propriété
        for (; i<propPath.length-1; i++) {
          propertyName = propertyName + "." + propPath[i + 1];
        }

        Object mapResult = "";
        while (it.hasNext()) {
          Property prop = it.next();
          if (prop.getName().equalsIgnoreCase(propertyName)) {
            mapResult = prop.getValue();
          }
        }
        return mapResult;
      }


      // For a reference, "label" is read from the ref itself without the DAO; any other name loads
      // the referenced record. A runtime failure during that load is rethrown as
      // IllegalArgumentException naming the whole path and the segment.
      if (result instanceof RecordRef) {
        if (propertyName.equalsIgnoreCase("label")) {
          result = ((RecordRef) result).getLabel();
        } else {
          try {
            Record foreign = progressionDao.get((RecordRef) result);
            result = foreign == null ? null : foreign.getPropertyValue(propertyName);
          } catch (RuntimeException e) {
            throw new IllegalArgumentException("Unsupported property path: " + fullPropertyPath + " ("+propertyName+")");
          }
        }
        continue;
      }


      // Any other type reached before the path ends, for example a String after "label", is
      // rejected.
      throw new IllegalArgumentException("Unsupported property path: " + fullPropertyPath + " ("+propertyName+")");
    }

    return result;
  }

  /**
   * Removes only the first property whose name matches ignoring case; later duplicates remain.
   */
  public static void deleteProperty(Record record, String propName) {
    if (record.getProperties() == null) {
      return;
    }

    if (record.getProperties().getProperty().isEmpty()) {
      return;
    }

    Iterator<Property> it = record.getProperties().getProperty().iterator();
    while (it.hasNext()) {
      Property prop = it.next();
      if (prop.getName().equalsIgnoreCase(propName)) {
        it.remove();
        return;
      }
    }
  }

  /**
   * A RecordRef is stored as two properties: its label under the name and its id under name +
   * ".id". For example "client" gets the label and "client.id" gets 12. getClientForTask reads
   * that id key back.
   */
  public static void updatePropertyValue(Record record, String propName, Object value)
  {
    if (value instanceof RecordRef) {
      RecordRef ref = (RecordRef)value ;
      doUpdatePropertyValue(record, propName, ref.getLabel());
      doUpdatePropertyValue(record, propName+".id", ref.getId());
    }else {
      doUpdatePropertyValue(record, propName, value) ;
    }
  }

  /**
   * Case-insensitive upsert; creates the property list when the record has none, and appends when
   * no name matches.
   */
  private static void  doUpdatePropertyValue(Record record, String propName, Object value)
  {
    if (record.getProperties() == null)
      record.setProperties(new ArrayOfProperty()) ;

    if (!record.getProperties().getProperty().isEmpty()) {
      for (Property prop : record.getProperties().getProperty()) {
        if (prop.getName().equalsIgnoreCase(propName)) {
          prop.setValue(value);
          return;
        }
      }
    }
    Property prop = new Property() ;
    prop.setName(propName);
    prop.setValue(value);
    record.getProperties().getProperty().add(prop) ;
  }

  public static RecordRef createRecordRef(RecordType type, long id, String uid) {
    return createRecordRef(type, id, uid, null);
  }

  /**
   * All four arguments are copied onto a new ref; the label may be null.
   */
  public static RecordRef createRecordRef(RecordType type, long id, String uid, String label) {
    RecordRef ref = new RecordRef();
    ref.setType(type);
    ref.setId(id);
    ref.setUID(uid);
    ref.setLabel(label);
    return ref;
  }

  public static RecordRef createRecordRef(RecordType type, Long id, String uid) {
    return createRecordRef(type, id, uid, null);
  }

  /**
   * A null boxed id becomes 0.
   */
  public static RecordRef createRecordRef(RecordType type, Long id, String uid, String label) {
    return createRecordRef(type, id == null ? 0L : id, uid, label);
  }

  /**
   * Cette fonction créé un record ref pour un record donné
   */
  public static RecordRef createRecordRef(Record record) {
    // The label comes from the record's "label" property; any runtime failure, including a value
    // that is not a String, leaves it null.
    if (record == null)
      return null;

    String label = null;
    try {
      label = (String) record.getPropertyValue("label");
    } catch (RuntimeException ignored) {}

    return createRecordRef(record.getRecordType(), record.getId(), record.getUID(), label);
  }

  /**
   * Returns the configurations stored under the "mobile" context key. The type must be non-null
   * here, unlike the TaskItemType overload.
   */
  public static PropertyConfigurations getPropertyConfigurations(Type type) {
    if (type.getContextPropertyConfigurations() != null) {
      for (Property prop : type.getContextPropertyConfigurations().getProperty()) {
        if (prop.getName().equals("mobile")) {
          return (PropertyConfigurations)prop.getValue();
        }
      }
    }
    return null;
  }

  public static PropertyConfigurations getPropertyConfigurations(TaskItemType type) {
    if (type == null) {
      return null;
    }

    if (type.getContextPropertyConfigurations() != null) {
      for (Property prop : type.getContextPropertyConfigurations().getProperty()) {
        if (prop.getName().equals("mobile")) {
          return (PropertyConfigurations)prop.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Gives null for a null container, a missing or empty list, or no exact name match.
   */
  public static PropertyConfiguration getPropertyConfiguration(PropertyConfigurations propertyConfigurations, String propertyName) {
    if (propertyConfigurations != null && propertyConfigurations.getPropertyConfigurations() != null && !propertyConfigurations.getPropertyConfigurations().getProperty().isEmpty()) {
      for (Property config : propertyConfigurations.getPropertyConfigurations().getProperty()) {
        if (config.getName().equals(propertyName)) {
          return (PropertyConfiguration) config.getValue();
        }
      }
    }
    return null;
  }

  /**
   * Groups are searched in order and the first definition with an exact name match is returned.
   */
  public static PropertyDefinition getPropertyDefinitionByName(Type type, String name) {
    if (type.getPropertyGroups() != null && !type.getPropertyGroups().getRecord().isEmpty()) {
      for (Record recordGroup : type.getPropertyGroups().getRecord()) {
        PropertyGroup group = (PropertyGroup)recordGroup;
        if (group.getPropertyDefinitions() != null && !group.getPropertyDefinitions().getRecord().isEmpty()) {
          for (Record recordProp : group.getPropertyDefinitions().getRecord()) {
            PropertyDefinition prop = (PropertyDefinition) recordProp;
            if (prop.getName().equals(name)) {
              return prop;
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Only the text before the first dot is compared with group names, so "client.id" looks up the
   * group "client".
   */
  public static PropertyGroup getPropertyGroupByPropName(Type type, String name) {
    if (type.getPropertyGroups() != null && !type.getPropertyGroups().getRecord().isEmpty()) {
      if (name.indexOf(".") > -1) {
        name = name.substring(0, name.indexOf("."));
      }
      for (Record r : type.getPropertyGroups().getRecord()) {
        PropertyGroup group = (PropertyGroup) r;
        if (group.getName().equals(name)) {
          return group;
        }
      }
    }

    return null;
  }

  /**
   * Loads the task type through the DAO and scans its groups whose entity name is "Client",
   * ignoring case. Each group's id is read from the task property group name + ".id". Ids that do
   * not parse or are not positive are skipped, and the first client the DAO returns is the result.
   */
  public static Client getClientForTask(ProgressionDao dao, Task task) {
    final TaskType type = (TaskType) dao.get(task.getTypeRef());
    if (type.getPropertyGroups() == null || (type.getPropertyGroups().getRecord() != null && type.getPropertyGroups().getRecord().size() == 0)) {
      return null;
    }

    for (Record r : type.getPropertyGroups().getRecord()) {
      PropertyGroup group = (PropertyGroup) r;
      if (group.getEntityName() != null && group.getEntityName().equalsIgnoreCase("Client")) {
        // ObjectUtils.toString with a null default keeps a missing property as null instead of
        // "null".
        String id = ObjectUtils.toString(task.getPropertyValue(group.getName()+".id"), null);
        if (id != null) {
          long  cid = -1;
          try {
            cid = Long.parseLong(id);
          } catch (Exception e) {}
          if (cid > 0) {
            Client c = (Client) dao.get(RecordType.CLIENT, new Long(cid));
            if (c != null) {
              return c;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Produces [{name, value}] with null values written as ""; null metas give an empty array.
   */
  public static JsonElement metaToJson(ArrayOfProperty metas) {
    JsonArray json = new JsonArray();
    if (metas != null) {
      for (Property prop:metas.getProperty()) {
        JsonObject propertyJson = new JsonObject();
        propertyJson.addProperty("name", prop.getName());
        propertyJson.addProperty("value", prop.getValue() != null ? String.valueOf(prop.getValue()) : "");
        json.add(propertyJson);
      }
    }
    return json;
  }

  /**
   * One JSON object per property group, each with its own "props" array; null properties or a null
   * type give an empty array.
   */
  public static JsonElement arrayOfPropertyToJson(Activity activity, ArrayOfProperty properties, Type recordType) {
    JsonArray json = new JsonArray();

    if (properties == null || recordType == null)
      return json;

    for (Record r:recordType.getPropertyGroups().getRecord()) {
      PropertyGroup group = (PropertyGroup)r;
      JsonObject groupJson = new JsonObject();
      groupJson.addProperty("name", group.getName());
      groupJson.addProperty("label", group.getLabel());
      groupJson.addProperty("visibility", group.getVisibility().ordinal());

      // on va parcourir les propriété
      final JsonArray propsJson = new JsonArray();
      groupJson.add("props", propsJson);

      // A group bound to an entity gets a leading entry holding the group's own value, labeled
      // with the localized name string.
      if (StringUtils.isNotEmpty(group.getEntityName())) {
        JsonObject propertyJson = new JsonObject();
        propertyJson.addProperty("name", group.getName());
        propertyJson.addProperty("label", activity.getString(R.string.name));

        Object value = RecordsUtils.getPropertyValue(properties, group.getName());
        propertyJson.addProperty("value", value != null ? String.valueOf(value) : "");
        propsJson.add(propertyJson);
      }

      for (Record r2:group.getPropertyDefinitions().getRecord()) {
        PropertyDefinition definition = (PropertyDefinition) r2;
        Object value = RecordsUtils.getPropertyValue(properties, definition.getName());

        JsonObject propertyJson = new JsonObject();
        propertyJson.addProperty("name", definition.getName());
        propertyJson.addProperty("label", definition.getLabel());
        // Boolean widgets show "X" for "TRUE" in any case and a single space otherwise, null
        // included; other widgets go through FieldFactory.formatProperty with null passed as "".
        if ("BOOLEAN".equalsIgnoreCase(definition.getWidget())) {
          value = "TRUE".equalsIgnoreCase(String.valueOf(value)) ? "X" : " ";
        } else {
          value = FieldFactory.formatProperty(definition, value == null ? "" : String.valueOf(value), null);
        }
        // Both branches must leave a String in value, or this cast throws.
        propertyJson.addProperty("value", (String)value);

        // Visibility is written as its enum ordinal, as for groups.
        propertyJson.addProperty("visibility", definition.getVisibility().ordinal());
        propsJson.add(propertyJson);
      }

      json.add(groupJson);
    }


    return json;
  }

  /**
   * The key's toString is compared exactly with config names; a null profile, company or config
   * list gives null.
   */
  public static CieConfig getConfigKey(Profile profile, CieConfigKey._KEY key) {
    if (profile == null || profile.getCie() == null || profile.getCie().getConfig() == null)
      return null;

    for (CieConfig config: profile.getCie().getConfig().getCieConfig()) {
      if (config.getName().equals(key.toString())) {
        return config;
      }
    }

    return null;
  }

  /**
   * on fait en sorte que les champs soit égaux au nom des champs dans les entités serveur pour matcher correctement.
   */
  public static void convertFieldsNameToEntityFieldName(ArrayOfRecordField field) {
    for (RecordField rf: field.getRecordField()) {
      convertFieldNameToEntityFieldName(rf);
    }
  }

  /**
   * on fait en sorte que le champ soit égaux au nom du champ dans l'entités serveur pour matcher correctement.
   */
  public static void convertFieldNameToEntityFieldName(RecordField field) {
    if (field == null)
      return;

    // Only FIELD entries are renamed; other types keep their names.
    if (field.getType() != RecordFieldType.FIELD) {
      return;
    }

    String originalName = field.getName();

    // "productPriceListRef" in any case becomes "priceList"; otherwise a trailing, case-sensitive
    // "Ref" is cut off, so "userRef" becomes "user".
    if ("productPriceListRef".equalsIgnoreCase(field.getName())) {
      field.setName("priceList");
    }

    if (field.getName().endsWith("Ref")) {
      field.setName(field.getName().substring(0, field.getName().lastIndexOf("Ref")));
    }

    if (log.isDebugEnabled()) {
      log.debug(originalName + " --> " + field.getName());
    }
  }

  /**
   * Calendar mode needs a profile and a mobile configuration. With no grouping set, the
   * calendarMode flag decides alone. With grouping "rv" the flag must also be set, and any other
   * grouping gives false.
   */
  public static boolean isTasksCalendarMode(Context context) {
    Profile profile = ProgressionDao.getInstance(context).getProfile() ;
    boolean result = false;
    if (profile == null) {
      return false ;
    }

    MobileConf conf = profile.getMobileConf();
    if (conf == null) {
      return false ;
    }

    String groupBy = conf.txGroupBy ;
    boolean displayMode = conf.calendarMode;

    if (GenericValidator.isBlankOrNull(groupBy)) {
      result = displayMode;
    } else if ("rv".equals(groupBy) && displayMode)
      result = true ;
    return result ;
  }
}
