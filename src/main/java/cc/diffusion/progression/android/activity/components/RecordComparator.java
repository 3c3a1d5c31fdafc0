/*
 * Orders Record objects by a comma-separated list of property paths, each optionally ending in "+"
 * (ascending, the default) or "-" (descending). The constructor decides once per key how string
 * values are compared. For keys starting with "properties." it looks up the first matching
 * property definition among the DAO's task types. Date, time and number widgets compare as
 * doubles, boolean widgets with true first, and everything else as text. compare then reads each
 * key's value from both records through RecordsUtils.getPropertyPathValue and stops at the first
 * key that tells them apart.
 */
package cc.diffusion.progression.android.activity.components;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.base.PropertyDefinition;
import cc.diffusion.progression.ws.v1.base.PropertyDefinitionWidget;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.task.TaskType;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RecordComparator implements Comparator {

  /**
   * How String values of a key are compared; other value types are compared by their own Java
   * type.
   */
  enum SORT_TYPE {
    STRING, DOUBLE, BOOL
  };

  private ProgressionDao dao;

  /**
   * Raw keys, direction suffix included; dynamicSortTypes holds the comparison kind for the key at
   * the same index.
   */
  private String[] sorts;
  private SORT_TYPE[] dynamicSortTypes;

  public RecordComparator(ProgressionDao dao, String sortString) {
    sorts = sortString.split(",");
    this.dao = dao;

    // Loaded lazily, at most once, and only if some key names a property.
    List<TaskType> taskTypes = null;
    dynamicSortTypes = new SORT_TYPE[sorts.length];

    for (int i = 0; i < sorts.length; i++) {
      String sort = sorts[i].trim();
      // The suffix is stripped so the property name lookup sees the bare path.
      if (sort.endsWith("+") || sort.endsWith("-")) {
        sort = sort.substring(0, sort.length() - 1);
      }
      // Stays STRING when no task type defines the property.
      dynamicSortTypes[i] = SORT_TYPE.STRING;

      int idx = sort.indexOf("properties.");
      if (idx == 0) {
        if (taskTypes == null) {
          taskTypes = dao.getTaskTypes();
        }
        // Skips the 11 characters of "properties.", so "properties.cost-" becomes "cost".
        String propName = sort.substring(11);

        for (TaskType taskType : taskTypes) {
          PropertyDefinition propDef = RecordsUtils.getPropertyDefinitionByName(taskType, propName);
          if (propDef != null) {
            // Enum.valueOf throws IllegalArgumentException if the upper-cased widget name is not a
            // PropertyDefinitionWidget constant.
            PropertyDefinitionWidget widget = PropertyDefinitionWidget.valueOf(propDef.getWidget().toUpperCase());

            if (widget == PropertyDefinitionWidget.DATE || widget == PropertyDefinitionWidget.DATETIME
                || widget == PropertyDefinitionWidget.CURRENCY || widget == PropertyDefinitionWidget.FLOAT
                || widget == PropertyDefinitionWidget.INTEGER || widget == PropertyDefinitionWidget.TIME) {
              dynamicSortTypes[i] = SORT_TYPE.DOUBLE;
            } else if (widget == PropertyDefinitionWidget.BOOLEAN) {
              dynamicSortTypes[i] = SORT_TYPE.BOOL;
            } else {
              dynamicSortTypes[i] = SORT_TYPE.STRING;
            }
            // The first task type that defines the name decides the kind, even if later ones use
            // another widget.
            break;
          }
        }
      }
    }
  }

  public int compare(Object object1, Object object2) throws IllegalArgumentException {
    Record r1 = (Record) object1;
    Record r2 = (Record) object2;

    int result = 0;

    // A null record sorts before a non-null one.
    if (object1 == null && object2 != null) {
      result = -1;
    } else if (object2 == null && object1 != null) {
      result = 1;
    } else {
      int len = sorts.length;

      // Later keys act only as tie-breakers, because the loop ends as soon as result is non-zero.
      for (int i = 0; i < len && result == 0; i++) {
        int dir = 1;
        String sort = sorts[i].trim();

        if (sort.endsWith("+")) {
          sort = sort.substring(0, sort.length() - 1);
        } else if (sort.endsWith("-")) {
          dir = -1;
          sort = sort.substring(0, sort.length() - 1);
        }

        Object propertyPathValue1;
        Object propertyPathValue2;

        try {
          propertyPathValue1 = RecordsUtils.getPropertyPathValue(dao, r1, sort);
          propertyPathValue2 = RecordsUtils.getPropertyPathValue(dao, r2, sort);
        } catch (IllegalArgumentException e) {
          throw e;
        }

        // These branches skip the direction multiply at the end, so null values sort first even
        // for a "-" key.
        if (propertyPathValue1 == null && propertyPathValue2 != null) {
          result = -1;
          continue;
        } else if (propertyPathValue2 == null && propertyPathValue1 != null) {
          result = 1;
          continue;
        } else if (propertyPathValue1 == null && propertyPathValue2 == null) {
          result = 0;
          continue;
        }

        double c = 0;
        if (propertyPathValue1 instanceof String) {

          if (dynamicSortTypes[i] == null) {
            dynamicSortTypes[i] = SORT_TYPE.STRING;
          }

          switch (dynamicSortTypes[i]) {
          case BOOL:
            // Any text other than "true" (ignoring case) counts as false, and true sorts before
            // false.
            boolean b1 = "true".equalsIgnoreCase((String) propertyPathValue1);
            boolean b2 = "true".equalsIgnoreCase((String) propertyPathValue2);

            if (b1 == b2) {
              c = 0;
            } else if (b1 == true && b2 == false) {
              c = -1;
            } else {
              c = 1;
            }

            break;
          case DOUBLE:
            Double d1 = Utils.parseDouble((String) propertyPathValue1);
            Double d2 = Utils.parseDouble((String) propertyPathValue2);

            // A value for which Utils.parseDouble returns null sorts before one it can parse.
            if (d1 == null && d2 != null) {
              c = -1;
            } else if (d1 != null && d2 == null) {
              c = 1;
            } else if (d1 == null && d2 == null) {
              c = 0;
            } else {
              c = (d1 - d2);
            }

            break;
          case STRING:
          default:
            c = ((String) propertyPathValue1).compareTo((String) propertyPathValue2);
            break;
          }

        } else if (propertyPathValue1 instanceof Long) {
          c = (Long) propertyPathValue1 - (Long) propertyPathValue2;
        } else if (propertyPathValue1 instanceof Integer) {
          c = ((Integer) propertyPathValue1).intValue() - ((Integer) propertyPathValue2).intValue();
        } else if (propertyPathValue1 instanceof Float) {
          c = (Float) propertyPathValue1 - (Float) propertyPathValue2;
        } else if (propertyPathValue1 instanceof Double) {
          c = (Double) propertyPathValue1 - (Double) propertyPathValue2;
        } else if (propertyPathValue1 instanceof Date) {
          c = ((Date) propertyPathValue1).getTime() - ((Date) propertyPathValue2).getTime();
        } else {
          c = String.valueOf(propertyPathValue1).compareTo(String.valueOf(propertyPathValue2));
        }
        // Only the sign of c is kept before the direction is applied. For example, Dates 5000 ms
        // apart give c = 5000 and then 1, which becomes -1 for a "-" key.
        result = (int) (c == 0 ? 0 : (c > 0 ? 1 : -1)) * dir;
      }
    }
    return result;
  }
}
