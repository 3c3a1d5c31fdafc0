package cc.diffusion.progression.android.dao;
import android.database.Cursor;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

public class ProgressionDao {

    /**
     * Formats rv group values as day keys before they are compared with the filter.
     */
    private static DateFormat DF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Keys are compared without regard to case, so "RV" and "rv" find the same column.
     */
    private static final Map<String, String> wsMapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private ProgressionDbWrapper db;
    private static ProgressionDao instance;

    enum SORT_TYPE {
        STRING, DOUBLE, BOOL
    }

    /**
     * Builds one query for the task list, reads each row into a map with keys label1–label3, rv,
     * groupByValue and the sort aliases, filters rows by group value in memory, then sorts them
     * with the configured criteria. The whole call is synchronized on this instance.
     */
    public ArrayList<HashMap> fetchTasksToDisplay(android.app.Activity activity, TaskStatus taskStatus, boolean isLogicFormat,
                                                  final String filter, final Calendar filterCalendar) throws Exception {
        synchronized (this) {
            ArrayList<HashMap> returnValue = new ArrayList<HashMap>();
            List<String> tasksListWs;
            String sort;
            String groupBy = null;

            // The logic format always uses code, summary and description, sorts by code and never
            // groups.
            if (!isLogicFormat) {
                MobileConf mobileConf = getMobileConf();
                tasksListWs = Arrays.asList(mobileConf.txListNumber, mobileConf.txListLine2, mobileConf.txListLine3);
                sort = mobileConf.txSort;
                groupBy = mobileConf.txGroupBy;
            } else {
                tasksListWs = Arrays.asList("code", "summary", "description");
                sort = "code";
            }
            // A chosen day replaces any configured sort with rv ascending.
            if (filterCalendar != null) {
                sort = "rv+";
            }

            // A label whose configured field is blank keeps its default here, used as the SQL
            // expression. Arrays.asList is fixed-size, so set works but add does not.
            List<String> tasksList = Arrays.asList("code", "summary", "description");
            Map<String, PropertyDefinition> propertyDefinitions = new HashMap<String, PropertyDefinition>();
            List<Map<String, Object>> sortColumn = new ArrayList<Map<String, Object>>();
            StringBuilder columnToSelect = new StringBuilder();
            // These counters are shared by the labels, the sort fields and the group-by, so every
            // LEFT JOIN alias is unique in one query. A label on properties.a and a sort on
            // properties.b give taskProp1 and taskProp2.
            int joinTasksPropertiesIndex = 0, joinTasksMetasIndex = 0;

            for (int i = 0; i < tasksListWs.size(); i++) {
                if (!GenericValidator.isBlankOrNull(tasksListWs.get(i))) {
                    if (tasksListWs.get(i).toLowerCase(Locale.FRENCH).startsWith("properties.")) {
                        joinTasksPropertiesIndex++;
                        // The name is everything after the first dot, so "properties.a.b" gives
                        // "a.b". Single quotes are doubled so the name stays inside the SQL
                        // literal.
                        String alias = tasksListWs.get(i).substring(tasksListWs.get(i).indexOf(".") + 1);
                        tasksList.set(i, String.format("taskProp%d.value", joinTasksPropertiesIndex));
                        columnToSelect.append(String.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = '%s' ", joinTasksPropertiesIndex,
                                joinTasksPropertiesIndex, joinTasksPropertiesIndex, alias.replace("'", "''")));
                    } else if (tasksListWs.get(i).toLowerCase(Locale.FRENCH).startsWith("metas.")) {
                        joinTasksMetasIndex++;
                        String alias = tasksListWs.get(i).substring(tasksListWs.get(i).indexOf(".") + 1);
                        tasksList.set(i, String.format("taskMeta%d.value", joinTasksMetasIndex));
                        columnToSelect.append(String.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = '%s' ", joinTasksMetasIndex, joinTasksMetasIndex,
                                joinTasksMetasIndex, alias.replace("'", "''")));
                    } else {
                        // A field with no mapping selects the literal '' (see getDBFieldNameFor).
                        tasksList.set(i, getDBFieldNameFor(tasksListWs.get(i)));
                    }
                }
            }
            StringBuilder advanceColumnSelection = new StringBuilder();

            if (StringUtils.isNotEmpty(sort)) {
                for (String order : Utils.split(sort,',')) {
                    SORT_TYPE fieldType = SORT_TYPE.STRING;
                    // A trailing "-" means descending; "+" or no suffix means ascending. For
                    // "rv-,properties.a", rv is sorted descending and a ascending.
                    int direction = order.trim().endsWith("-") ? -1 : 1;
                    order = order.trim();
                    if ( order.endsWith("+") || order.endsWith("-") ) {
                        int len = order.length()  - 1;
                        order =  order.substring(0, len);
                    }

                    // Dots become underscores so the alias is both a usable SQL column alias and
                    // the map key read back after the query.
                    String fieldAlias = order.replaceAll("\\.", "_");
                    // These fields are compared as numbers, and their alias is lowercased to match
                    // the selected column names.
                    if (order.equalsIgnoreCase("rv") || order.equalsIgnoreCase("opened") || order.equalsIgnoreCase("idx") || order.equalsIgnoreCase("index") ||order.equalsIgnoreCase("currentState.workflowStepRef.logicId")) {
                        fieldType = SORT_TYPE.DOUBLE;
                        fieldAlias = order.toLowerCase(Locale.FRENCH);
                    }
                    if (order.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
                        joinTasksPropertiesIndex++;
                        String property = order.substring(order.indexOf(".") + 1);
                        fieldAlias = property.replaceAll("\\.", "_");
                        advanceColumnSelection.append(String.format(", taskProp%d.value as %s", joinTasksPropertiesIndex, fieldAlias));
                        columnToSelect.append(String.format(" LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = '%s' ", joinTasksPropertiesIndex,
                                joinTasksPropertiesIndex, joinTasksPropertiesIndex, property.replace("'", "''")));

                        // manage sort on property to set the right data type
                        PropertyDefinition propertyDefinition = propertyDefinitions.get(String.format("%s-%d", property, 0));
                        if (propertyDefinition == null) {
                            propertyDefinition = fetchPropertyDefinition(property, 0);
                            if (propertyDefinition != null) {
                                propertyDefinitions.put(String.format("%s-%d", property, 0), propertyDefinition);
                            }
                        }
                        if (propertyDefinition != null) {
                            fieldType = getSortTypeForWidget(propertyDefinition.getWidget());
                        }
                    } else if (order.startsWith("metas.")) {
                        joinTasksMetasIndex++;
                        String meta = order.substring(order.indexOf(".") + 1);
                        fieldAlias = meta.replaceAll("\\.", "_");
                        advanceColumnSelection.append(String.format(", taskMeta%d.value as %s", joinTasksMetasIndex, fieldAlias));
                        columnToSelect.append(String.format(" LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = '%s' ", joinTasksMetasIndex,
                                joinTasksMetasIndex, joinTasksMetasIndex, meta.replace("'", "''")));
                    } else if (!order.equalsIgnoreCase("rv") && !order.equalsIgnoreCase("opened")) {
                        advanceColumnSelection.append(String.format(", %s as \"%s\"", getDBFieldNameFor(order), fieldAlias));
                    }

                    HashMap<String, Object> colCriteria = new HashMap<String, Object>();
                    colCriteria.put("direction", direction);
                    colCriteria.put("alias", fieldAlias);
                    colCriteria.put("sortType", fieldType);

                    sortColumn.add(colCriteria);
                }
            }

            // The group-by expression is only selected as groupByValue; there is no SQL GROUP BY,
            // and callers group on that value.
            String tempGroupBy = null;
            if (StringUtils.isNotEmpty(groupBy)) {
                if (groupBy.toLowerCase(Locale.FRENCH).startsWith("properties.")) {
                    joinTasksPropertiesIndex++;
                    String property = groupBy.substring(groupBy.indexOf(".") + 1);
                    tempGroupBy = String.format("taskProp%d.value", joinTasksPropertiesIndex);
                    columnToSelect.append(String.format("LEFT JOIN task_properties as taskProp%d ON taskProp%d.internal_task_id = t._id AND taskProp%d.name = '%s' ", joinTasksPropertiesIndex,
                            joinTasksPropertiesIndex, joinTasksPropertiesIndex, property.replace("'", "''")));
                } else if (groupBy.toLowerCase(Locale.FRENCH).startsWith("metas.")) {
                    joinTasksMetasIndex++;
                    String meta = groupBy.substring(groupBy.indexOf(".") + 1);
                    tempGroupBy = String.format("taskMeta%d.value", joinTasksMetasIndex);
                    columnToSelect.append(String.format("LEFT JOIN task_metas as taskMeta%d ON taskMeta%d.internal_task_id = t._id AND taskMeta%d.name = '%s' ", joinTasksMetasIndex,
                            joinTasksMetasIndex, joinTasksMetasIndex, meta.replace("'", "''")));
                } else {
                    tempGroupBy = getDBFieldNameFor(groupBy);
                }
            }

            String dateWhereClause = "";
            if (filterCalendar != null) {
                // This keeps any task whose span overlaps the chosen day: it starts no later than
                // the day's end and ends (rv + duration) no earlier than its start. A task at
                // 23:00 the day before that lasts 2 hours is kept.
                long from = CalendarUtils.startOfTheDay(filterCalendar).getTimeInMillis();
                long to = CalendarUtils.endOfTheDay(filterCalendar).getTimeInMillis();
                dateWhereClause = String.format(" AND t.rv <= %s AND (t.rv + t.duration) >= %s ", to, from);
            } else {
                // In calendar mode with no day chosen, only unscheduled tasks are listed, except
                // in the closed list.
                if ( RecordsUtils.isTasksCalendarMode(activity) && taskStatus != TaskStatus.CLOSED_TASK) {
                    dateWhereClause = " AND t.rv is null ";
                }
            }

            // Placeholders fill in this order: three labels, group-by expression, extra sort
            // columns, joins, date clause. With no group-by, tempGroupBy is null and String.format
            // writes the text "null", so groupByValue is SQL NULL. ORDER BY t.rv is only the
            // starting order; when a sort is set the list is re-sorted in memory below.
            String sqlRequest = String.format("SELECT tt._id as taskTypeId, t.uid, priority_id as priorityId, %s AS label1, %s AS label2, %s AS label3, t.rv, t.opened, t.client_address, t.client_city , t.client_province, t.client_country, t.client_postal_code, t.client_latitude, t.client_longitude, t.node_address, t.node_city , t.node_province, t.node_country, t.node_postal_code, t.node_latitude, t.node_longitude, tt.icon AS task_type_icon, " +
                            "tt.label AS task_type_label, t.hr_id,s.logic_id,s.color, s.status_label as task_state_label, %s as groupByValue %s FROM task AS t " +
                            "LEFT JOIN task_type AS tt ON t.task_type_id = tt._id " +
                            "LEFT JOIN task_priority AS tp ON tt._id = tp.task_type_id AND tp._id = t.priority_id " +
                            "LEFT JOIN workflow_step AS s ON t.current_state_step_id = s._id %s WHERE (s.logic_id between ? and ? )%sORDER BY t.rv",
                    tasksList.get(0),
                    tasksList.get(1),
                    tasksList.get(2),
                    tempGroupBy,
                    advanceColumnSelection,
                    columnToSelect,
                    dateWhereClause
            );

            Cursor tasksFromDb = null;
            // Open and closed tasks are told apart by the workflow step logic_id: 0–599 is open
            // and 600–999 is closed. BETWEEN includes both ends.
            if (taskStatus == TaskStatus.OPEN_TASK) {
                tasksFromDb = db.rawQuery(sqlRequest, new String[]{String.valueOf(0), String.valueOf(599)});
            } else if (taskStatus == TaskStatus.CLOSED_TASK) {
                tasksFromDb = db.rawQuery(sqlRequest, new String[]{String.valueOf(600), String.valueOf(999)});
            } else if (taskStatus == TaskStatus.OPEN_AND_CLOSE_TASK) {
                tasksFromDb = db.rawQuery(sqlRequest, new String[]{String.valueOf(0), String.valueOf(999)});
            }

            while (tasksFromDb.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("taskTypeId", tasksFromDb.getInt(tasksFromDb.getColumnIndex("taskTypeId")));
                map.put("priorityId", tasksFromDb.getInt(tasksFromDb.getColumnIndex("priorityId")));
                map.put("uid", tasksFromDb.getString(tasksFromDb.getColumnIndex("uid")));
                map.put("color", tasksFromDb.getString(tasksFromDb.getColumnIndex("color")));
                map.put("task_state_label", tasksFromDb.getString(tasksFromDb.getColumnIndex("task_state_label")));
                map.put("logic_id", tasksFromDb.getInt(tasksFromDb.getColumnIndex("logic_id")));

                long rv = tasksFromDb.getLong(tasksFromDb.getColumnIndex("rv"));
                // A non-positive rv leaves the key absent, and the comparator then treats it as
                // null.
                if (rv > 0) {
                    map.put("rv", new Date(rv));
                    if (filterCalendar != null) {
                        Calendar rvCalendar = Calendar.getInstance();
                        rvCalendar.setTimeInMillis(rv);
                        // A visit on the chosen day shows the short format; one that started on
                        // another day shows the full one.
                        String formattedDate =  CalendarUtils.isSameDay(filterCalendar, rvCalendar) ?  CalendarUtils.RV_FORMAT_SHORT.format(new Date(rv)) :  CalendarUtils.RV_FORMAT.format(new Date(rv));
                        map.put("calendarModeFormattedRv", formattedDate);
                    }
                }
                String value = null;
                if (StringUtils.isNotEmpty(groupBy)) {
                    value = tasksFromDb.getString(tasksFromDb.getColumnIndex("groupByValue"));
                    if (groupBy.startsWith("properties.")) {
                        String property = groupBy.substring(groupBy.indexOf(".") + 1);
                        // Definitions are cached per property and task type ("name-typeId"), so
                        // each pair is fetched at most once per call.
                        PropertyDefinition propertyDefinition = propertyDefinitions.get(String.format("%s-%d", property, map.get("taskTypeId")));
                        if (propertyDefinition == null) {
                            propertyDefinition = fetchPropertyDefinition(property, (Integer) map.get("taskTypeId"));
                            if (propertyDefinition != null) {
                                propertyDefinitions.put(String.format("%s-%d", property, map.get("taskTypeId")), propertyDefinition);
                            }
                        }
                        if (propertyDefinition != null) {
                            value = FieldFactory.formatProperty(propertyDefinition, value, activity);
                        }
                    }
                    // An rv group value is epoch milliseconds; it is turned into a yyyy-MM-dd day
                    // before it is compared with the filter.
                    if ("rv".equalsIgnoreCase(groupBy) && StringUtils.isNotEmpty(value)) {
                        value = DF.format(new Date(Long.parseLong(value)));
                    }
                    // A row is kept only when its group value equals the filter, or when the value
                    // is blank and the filter is "N/A". This matches the "N/A" that blank values
                    // receive below. The filter is only applied when a group-by is configured.
                    if (StringUtils.isNotEmpty(filter)) {
                        if ((GenericValidator.isBlankOrNull(value) && !"N/A".equals(filter)) || (StringUtils.isNotEmpty(value) && !value.equals(filter))) {
                            continue;
                        }
                    }
                }

                List<String> columnValues = Arrays
                        .asList(tasksFromDb.getString(tasksFromDb.getColumnIndex("label1")), tasksFromDb.getString(tasksFromDb.getColumnIndex("label2")), tasksFromDb.getString(tasksFromDb.getColumnIndex("label3")));
                for (int i = 0; i < columnValues.size(); i++) {
                    // Only property labels are formatted, using the definition for this row's task
                    // type.
                    if (tasksListWs.get(i) != null && tasksListWs.get(i).startsWith("properties.")) {
                        String property = tasksListWs.get(i).substring(tasksListWs.get(i).indexOf(".") + 1);
                        PropertyDefinition propertyDefinition = propertyDefinitions.get(String.format("%s-%d", property, map.get("taskTypeId")));
                        if (propertyDefinition == null) {
                            propertyDefinition = fetchPropertyDefinition(property, (Integer) map.get("taskTypeId"));
                            if (propertyDefinition != null) {
                                propertyDefinitions.put(String.format("%s-%d", property, map.get("taskTypeId")), propertyDefinition);
                            }
                        }
                        if (propertyDefinition != null) {
                            columnValues.set(i, FieldFactory.formatProperty(propertyDefinition, columnValues.get(i), activity));
                        }
                    }
                    map.put(String.format("label%d", i + 1), columnValues.get(i));
                }

                long opendedRv = tasksFromDb.getLong(tasksFromDb.getColumnIndex("opened"));
                if (opendedRv > 0) {
                    map.put("opened", new Date(opendedRv));
                }
                map.put("hrID", tasksFromDb.getLong(tasksFromDb.getColumnIndex("hr_id")));
                map.put("task_type_icon", tasksFromDb.getString(tasksFromDb.getColumnIndex("task_type_icon")));
                map.put("task_type_label", tasksFromDb.getString(tasksFromDb.getColumnIndex("task_type_label")));

                // fetch address informations
                map.put("clientAddress", transformCursorToAddress(tasksFromDb, "client"));
                map.put("nodeAddress", transformCursorToAddress(tasksFromDb, "node"));

                // Sort values are copied into the row so the comparator can read them by alias. rv
                // and opened are skipped because they were stored above as Dates, or left out when
                // not positive.
                for (Map<String, Object> criteria : sortColumn) {
                    String alias = (String) criteria.get("alias");
                    if (!alias.equals("rv") && !alias.equals("opened")) {
                        map.put(alias, tasksFromDb.getString(tasksFromDb.getColumnIndex(alias)));
                    }
                }
                if (StringUtils.isNotEmpty(groupBy)) {
                    // Blank group values are reported as "N/A" so they form one group that the
                    // "N/A" filter can select.
                    if (!StringUtils.isNotEmpty(value)) value = "N/A";
                    map.put("groupByValue", value);
                } else {
                    map.put("groupByValue", null);
                }

                returnValue.add(map);
            }
            tasksFromDb.close();

            // The first criterion that gives a non-zero result decides. Nulls count as smallest
            // before the direction is applied, so a descending criterion puts them last.
            if (StringUtils.isNotEmpty(sort)) {
                final List<Map<String, Object>> sorts = sortColumn;
                Collections.sort(returnValue, new Comparator<HashMap>() {

                    @Override
                    public int compare(HashMap map1, HashMap map2) {
                        if (map1 == null && map2 != null) return -1;
                        if (map2 == null && map1 != null) return 1;
                        for (Map<String, Object> criteria : sorts) {
                            int direction = (Integer) criteria.get("direction");
                            SORT_TYPE fieldType = (SORT_TYPE) criteria.get("sortType");
                            String alias = (String) criteria.get("alias");

                            Serializable value1 = (Serializable) map1.get(alias);
                            Serializable value2 = (Serializable) map2.get(alias);
                            int result = 0;

                            if (value1 == null && value2 != null) {
                                result = -1;
                            } else if (value2 == null && value1 != null) {
                                result = 1;
                            } else if (value1 == null && value2 == null) {
                                result = 0;
                            } else {
                                if (value1 instanceof String) {
                                    if (fieldType == null) fieldType = SORT_TYPE.STRING;
                                    switch (fieldType) {
                                        // In ascending order, "true" (any case) sorts before every
                                        // other string.
                                        case BOOL:
                                            boolean value1Bool = Boolean.TRUE.toString().equalsIgnoreCase((String) value1);
                                            boolean value2Bool = Boolean.TRUE.toString().equalsIgnoreCase((String) value2);
                                            if (value1Bool == value2Bool) result = 0;
                                            else if (value1Bool && !value2Bool) result = -1;
                                            else result = 1;
                                            break;
                                        case DOUBLE:
                                            // A value that does not parse counts as null and sorts
                                            // with the nulls.
                                            Double value1D = Utils.parseDouble((String) value1);
                                            Double value2D = Utils.parseDouble((String) value2);

                                            if (value1D == null && value2D != null) {
                                                result = -1;
                                            } else if (value2D == null && value1D != null) {
                                                result = 1;
                                            } else if (value1D == null && value2D == null) {
                                                result = 0;
                                            } else {
                                                result = (value1D - value2D) == 0 ? 0 : (value1D - value2D) > 0 ? 1 : -1;
                                            }
                                            break;
                                        default:
                                            result = ((String) value1).compareTo((String) value2);
                                    }
                                } else if (value1 instanceof Long) {
                                    result = (((Long) value1 - (Long) value2) == 0) ? 0 : ((Long) value1 - (Long) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Integer) {
                                    result = ((Integer) value1 - (Integer) value2) == 0 ? 0 : ((Integer) value1 - (Integer) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Float) {
                                    result = ((Float) value1 - (Float) value2) == 0 ? 0 : ((Float) value1 - (Float) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Double) {
                                    result = (((Double) value1 - (Double) value2) == 0) ? 0 : ((Double) value1 - (Double) value2) > 0 ? 1 : -1;
                                } else if (value1 instanceof Date) {
                                    long lValue1 = ((Date) value1).getTime();
                                    long lValue2 = ((Date) value2).getTime();
                                    result = ((lValue1 - lValue2) == 0) ? 0 : ((lValue1 - lValue2) > 0 ? 1 : -1);
                                } else {
                                    result = String.valueOf(value1).compareTo(String.valueOf(value2));
                                }
                            }
                            if (result != 0) return direction * result;
                        }
                        return 0;
                    }
                });
            }
            return returnValue;
        }
    }

    /**
     * Returns the literal '' for an unknown or blank mapping so the query stays valid and yields
     * an empty column. The lookup ignores case.
     */
    private String getDBFieldNameFor(String field) {
        String dbFieldName = wsMapping.get(field);
        return GenericValidator.isBlankOrNull(dbFieldName) ? "''" : dbFieldName;
    }
}
