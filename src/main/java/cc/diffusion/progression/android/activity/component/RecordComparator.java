/*
 * Sorts records by a comma-separated list of property paths, each optionally ending in "+"
 * (ascending, the default) or "-" (descending). The constructor works out once, per key, whether
 * string values should compare as text, numbers or booleans. For "properties." keys it looks at
 * the widget of the first task type that defines that property. compare then walks the keys in
 * order and returns the result of the first key on which the two records differ.
 */
package cc.diffusion.progression.android.activity.component;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinitionWidget;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordComparator implements Comparator {
	/**
	 * Raw sort keys as split from the list; trimming and suffix stripping happen again in compare.
	 */
	private String[] sorts;
	private ProgressionDao dao;
	/**
	 * One entry per key, same index as sorts; only used when a key's value comes back as a String.
	 */
	private SORT_TYPE[] dynamicSortTypes;
	enum SORT_TYPE {
		STRING, DOUBLE, BOOL
	}; 
	
	public RecordComparator(ProgressionDao dao, String sortList) {
		// For example "properties.amount-, summary" becomes two keys, with surrounding spaces left
		// in place here.
		sorts = sortList.split(",");
		this.dao = dao;
		dynamicSortTypes = new SORT_TYPE[sorts.length];
		// Loaded lazily, at most once, and only if some key targets a property.
		List<TaskType> taskTypes = null;
		for (int i = 0; i < sorts.length; i++) {
			String sort = sorts[i];
			sort = sort.trim();
			if (sort.endsWith("+") || sort.endsWith("-")) {
				sort = sort.substring(0, sort.length() - 1);
			}
			dynamicSortTypes[i] = SORT_TYPE.STRING;
			if (sort.indexOf("properties.") == 0) {
				if (taskTypes == null) {
					taskTypes = dao.getTaskTypes();
				}
				// 11 is the length of "properties.", so "properties.amount" yields "amount".
				String propertyName = sort.substring(11);
				PropertyDefinition propertyDefinition = null;
				for (TaskType taskType : taskTypes) {
					propertyDefinition = RecordsUtils.getPropertyDefinitionByName(taskType, propertyName);
					if (propertyDefinition != null) {
						// The widget name is upper-cased so it matches the enum constant; valueOf
						// throws if no constant has that name.
						PropertyDefinitionWidget widget = PropertyDefinitionWidget.valueOf(propertyDefinition.getWidget() .toUpperCase());
						// Depending on the widget sets the sort type
						if (widget == PropertyDefinitionWidget.DATE || widget == PropertyDefinitionWidget.DATETIME || widget == PropertyDefinitionWidget.CURRENCY || widget == PropertyDefinitionWidget.FLOAT || widget == PropertyDefinitionWidget.INTEGER || widget == PropertyDefinitionWidget.TIME) {
							dynamicSortTypes[i] = SORT_TYPE.DOUBLE;
						} else if (widget == PropertyDefinitionWidget.BOOLEAN) {
							dynamicSortTypes[i] = SORT_TYPE.BOOL;
						} else {
							dynamicSortTypes[i] = SORT_TYPE.STRING;
						}
						// The first task type that defines the property decides the type; later
						// task types are not consulted.
						break;
					}
				}
			}
		}
	}

	@Override
	public int compare(Object objLeft, Object objRight) throws IllegalArgumentException {
		Record left = (Record) objLeft;
		Record right = (Record) objRight;
		// A null record orders before a non-null one.
		if (objLeft == null && objRight != null) {
			return -1;
		} else if (objRight == null && objLeft != null) {
			return 1;
		}
		int result = 0;
		// Stops at the first key giving a non-zero result, so later keys only break ties.
		for (int i = 0; i < sorts.length && result == 0; i++) {
			String sort = sorts[i];
			sort = sort.trim();
			int multiplier = 1;
			if (sort.endsWith("+")) {
				sort = sort.substring(0, sort.length() - 1);
				multiplier = 1;
			} else if (sort.endsWith("-")) {
				sort = sort.substring(0, sort.length() - 1);
				multiplier = -1;
			}
			Object valueLeft = RecordsUtils.getPropertyPathValue(dao, left, sort);
			Object valueRight = RecordsUtils.getPropertyPathValue(dao, right, sort);
			// A missing value orders before a present one, and this does not depend on the key's
			// direction.
			if (valueLeft == null && valueRight != null) {
				result = -1;
			} else if (valueRight == null && valueLeft != null) {
				result = 1;
			} else if (valueLeft == null && valueRight == null) {
				result = 0;
			} else if (valueLeft instanceof String) {
				double multiplierString = 1;
				// Falls back to plain text ordering when no type was recorded for this key.
				if (dynamicSortTypes[i] == null) {
					dynamicSortTypes[i] = SORT_TYPE.STRING;
				}
				switch (dynamicSortTypes[i]) {
				case BOOL:
					{
						final boolean tmpValue = "true".equalsIgnoreCase((String)valueLeft);
						final boolean tmpSort = "true".equalsIgnoreCase((String)valueRight);
						// When the two flags differ, a false left value gives 1, so in ascending
						// order true values come before false ones.
						if (tmpValue == tmpSort) {
							multiplierString = 0;
						} else if (!tmpValue || tmpSort) {
							multiplierString = 1;
						} else {
							multiplierString = -1;
						}
					}
					break;
				case DOUBLE:
					{
						final Double tmpValue = Utils.parseDouble((String)valueLeft);
						final Double tmpSort = Utils.parseDouble((String)valueRight);
						// Text that does not parse as a number orders before text that does.
						if (tmpValue == null && tmpSort != null) {
							multiplierString = -1;
						} else if (tmpValue != null && tmpSort == null) {
							multiplierString = 1;
						} else if (tmpValue == null) {
							multiplierString = 0;
						} else {
							// The raw difference is kept as is; only its sign matters at the end.
							multiplierString = tmpValue - tmpSort;
						}
					}
					break;
				default:
					multiplierString = ((String) valueLeft).compareTo((String) valueRight);
					break;
				}
				// Reduces the measure to -1, 0 or 1 and applies the direction: "3.5" against "10"
				// gives -6.5, then -1, which becomes 1 for a "-" key.
				result = (multiplierString == 0 ? 0 : multiplierString > 0 ? 1 : -1) * multiplier;
			} else {
				// Non-string values compare by their numeric difference or their time in
				// milliseconds; other types fall back to their text form. The right value is cast
				// to the same type as the left one.
				double difference;
				// If is Long
				if (valueLeft instanceof Long) {
					difference = (Long) valueLeft - (Long) valueRight;
					// If is Integer
				} else if (valueLeft instanceof Integer) {
					difference = (Integer) valueLeft - (Integer) valueRight;
					// If is Float
				} else if (valueLeft instanceof Float) {
					difference = (Float) valueLeft - (Float) valueRight;
					// If is Double
				} else if (valueLeft instanceof Double) {
					difference = (Double) valueLeft - (Double) valueRight;
					// If is Date
				} else if (valueLeft instanceof Date) {
					difference = ((Date) valueLeft).getTime() - ((Date) valueRight).getTime();
				} else {
					difference = String.valueOf(valueLeft).compareTo(String.valueOf(valueRight));
				}
				result = (difference == 0 ? 0 : difference > 0 ? 1 : -1) * multiplier;
			}
		}
		return result;
	}
}
