/*
 * Builds Android input views for record properties, reads their values back, formats stored values
 * for display and pushes new values into existing views, all chosen by the widget string of a
 * property definition. createField tags each view it builds with the label, property definition,
 * configuration and a dirty flag; parseValue and updateField read the prop_def tag back to decide
 * how to read or write the view, so they expect views made by createField. Localizable option
 * lists store option values but show labels: createField, updateField and formatProperty turn a
 * value into its label, and parseValue turns the label back into a value. Historable text fields
 * keep recent entries in a preference keyed by record type and property name; createField loads
 * them and parseValue writes them back when a value is committed.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.TaskItemsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOption;
import cc.diffusion.progression.ws.mobile.base.LocalizablePropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.PropertyConfiguration;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyOptionsList;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.task.Task;
import cc.diffusion.progression.ws.mobile.task.TaskItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * Holds only static helpers and no instance state; every widget name is compared without regard to
 * case.
 */
public class FieldFactory {

    /**
     * Picks the view by the widget string, which defaults to "text" when the definition or its
     * widget is null. Text-like branches cast value to String, so only a String or null may reach
     * them; entity values may also be a RecordRef. For example, with a default of "5", a blank
     * value and mode CREATE, the EditText shows "5" and the is_dirty tag is true.
     */
    public static View createField(ProgressionActivity context, Record record, PropertyDefinition propertyDefinition,
                                   Object value, TextView label, PropertyConfiguration conf, EditMode mode) {

        String widget = "text";
        if (propertyDefinition != null && propertyDefinition.getWidget() != null) {
            widget = propertyDefinition.getWidget();
        }

        // Set only when a configured default fills the value, so callers can tell the shown value
        // came from the configuration and not from the record.
        boolean isDirty = false;

        if (conf != null) {
            // mandatory fields get a bold label
            if (conf.isMandatory() && label != null) {
                label.setTypeface(null, Typeface.BOLD);
            }

            // use the configured default value when no value is set, only when creating or progressing a record
            if (valueIsBlankOrNull(value) && (mode == EditMode.CREATE || mode == EditMode.PROGRESS)) {
                String defValue = conf.getDefaultValue();
                if (!valueIsBlankOrNull(defValue)) {
                    isDirty = true;
                    if ("entity".equalsIgnoreCase(widget)) {
                        // An entity default needs the configured entity id as well as the default
                        // string, which becomes the UID of the RecordRef.
                        long defValueId = conf.getDefaultValueEntityId();
                        value = new RecordRef(null, null, defValueId, defValue);
                    } else {
                        value = defValue;
                    }
                } else {
                    // Reached when the default is blank too, so the value becomes that blank or
                    // null default and isDirty stays false.
                    value = defValue;
                }
            }

        }

        View field;
        // Phone, email, integer, float and currency all use a plain EditText and differ only in
        // the input type; currency gets the same signed decimal keyboard as float and is formatted
        // only by updateField and formatProperty.
        if (widget.equalsIgnoreCase("phone")) {
            field = new EditText(context);
            EditText text = (EditText) field;
            text.setText((String) value);
            text.setInputType(InputType.TYPE_CLASS_PHONE);

        } else if (widget.equalsIgnoreCase("email")) {
            field = new EditText(context);
            EditText text = (EditText) field;
            text.setText((String) value);
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        } else if (widget.equalsIgnoreCase("integer")) {
            field = new EditText(context);
            EditText text = (EditText) field;
            text.setText((String) value);
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        } else if (widget.equalsIgnoreCase("float")) {
            field = new EditText(context);
            EditText text = (EditText) field;
            text.setText((String) value);
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        } else if (widget.equalsIgnoreCase("currency")) {
            field = new EditText(context);
            EditText text = (EditText) field;
            text.setText((String) value);
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        } else if (widget.equalsIgnoreCase("date")) {
            // Date, time and datetime views get the raw value object and handle its form
            // themselves.
            field = new DateField(context);
            ((DateField) field).setValue(value);

        } else if (widget.equalsIgnoreCase("time")) {
            field = new TimeField(context);
            ((TimeField) field).setValue(value);

        } else if (widget.equalsIgnoreCase("datetime")) {
            field = new DateTimeField(context);
            ((DateTimeField) field).setValue(value);

        } else if (widget.equalsIgnoreCase("boolean")) {
            // Only the string "true", in any case, checks the box; any other non-null value must
            // still be a String for the cast.
            boolean checked = (value != null && ((String) value).equalsIgnoreCase("TRUE"));
            field = new CheckBox(context);
            ((CheckBox) field).setChecked(checked);

        } else if (widget.equalsIgnoreCase("options") || widget.equalsIgnoreCase("list")) {
            PropertyOptionsList options;
            // The options are loaded by the id of the definition's options list ref; without a ref
            // the box offers just one empty choice.
            if (propertyDefinition.getOptionsListRef() != null) {
                options = ProgressionDao.getInstance(context).getPropertyOptionsList(propertyDefinition.getOptionsListRef().getId());
            } else {
                options = null;
            }

            // The second argument is true only for the "list" widget and false for "options".
            field = new ComboBox(context, widget.equalsIgnoreCase("list"));
            ArrayAdapter<Object> adapter;
            if (options != null && options.getOptions() != null) {
                // An empty string is put at position 0 so the first choice is blank; the insert is
                // made on the list object returned by the DAO.
                options.getOptions().getValue().add(0, "");
                adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                        options.getOptions().getValue().toArray());
            } else {
                String[] emptyList = {""};
                adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, emptyList);
            }
            ComboBox box = (ComboBox) field;
            box.setAdapter(adapter);
            // The 1024 limit matches the length filter given to plain text fields below.
            box.setMaxLength(1024);
            // Empty values leave the box text unset; a non-empty value is shown as is, without
            // checking it against the options.
            if (StringUtils.isNotEmpty((String) value)) {
                box.setText((String) value);
            }

        } else if (widget.equalsIgnoreCase("localizable_list") || widget.equalsIgnoreCase("localizable_options")) {
            LocalizablePropertyOptionsList options;
            if (propertyDefinition.getLocalizableOptionsListRef() != null) {
                options = ProgressionDao.getInstance(context).getLocalizablePropertyOptionsList(propertyDefinition.getLocalizableOptionsListRef().getId());
            } else {
                options = null;
            }

            ArrayAdapter<?> adapter;
            if (options != null && options.getOptions() != null) {
                // A blank option, with empty value and empty label, is put first, as for the plain
                // options list above.
                LocalizablePropertyOption emptyOption = new LocalizablePropertyOption();
                emptyOption.setValue("");
                emptyOption.setLabel("");
                options.getOptions().getRecord().add(0, emptyOption);
                adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                        options.getOptions().getRecord());
            } else {
                String[] emptyList = {""};
                adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, emptyList);
            }
            field = new ComboBox(context, widget.equalsIgnoreCase("localizable_list"));
            ComboBox box = (ComboBox) field;
            box.setAdapter(adapter);
            box.setMaxLength(1024);
            // The stored value is an option value, so it is shown as its label; with no options
            // list loaded the text stays empty.
            if (options != null && StringUtils.isNotEmpty((String) value)) {
                String presentableValue = options.getLabelFromValue((String) value, widget);
                box.setText(presentableValue);
            }

        } else if (widget.equalsIgnoreCase("state")) {
            field = new ProvinceComboBox(context);
            ((ProvinceComboBox) field).setValue((String) value);

        } else if (widget.equalsIgnoreCase("country")) {
            field = new CountryComboBox(context);
            ((CountryComboBox) field).setValue((String) value);

        } else if (widget.equalsIgnoreCase("entity") && StringUtils.isNotEmpty(propertyDefinition.getEntityName())) {
            // When the value is not already a RecordRef, it is rebuilt from the record's
            // properties: "<name>.id" holds the id as a String or Integer and "<name>" holds the
            // UID. For example, "client.id" = "42" and "client" = "abc" give a RecordRef with id
            // 42 and UID "abc"; an id of zero, a negative id or an unparseable one gives a null
            // value.
            if (!(value instanceof RecordRef)) {
                Object idObj = RecordsUtils.getPropertyValue(record.getProperties(),
                        propertyDefinition.getName() + ".id");
                long id;
                if (idObj instanceof String && GenericValidator.isLong((String) idObj)) {
                    id = Long.parseLong((String) idObj);
                } else if (idObj instanceof Integer) {
                    id = (Integer) idObj;
                } else {
                    id = 0;
                }
                if (id > 0) {
                    String uid = (String) RecordsUtils.getPropertyValue(record.getProperties(),
                            propertyDefinition.getName());
                    value = new RecordRef(null, null, id, uid);
                } else {
                    value = null;
                }
            }
            // TaskItem is tested before Task, so a record that matches both gets "item"; any other
            // record gets a null scope.
            String entityScope = null;
            if (record instanceof TaskItem) {
                entityScope = "item";
            } else if (record instanceof Task) {
                entityScope = "task";
            }
            field = new WidgetEntity(context, propertyDefinition, (RecordRef) value, entityScope, getDynamicFieldKey(record, propertyDefinition.getName()));

        } else {

            // This branch takes "text", "textarea", unknown widgets and entity widgets without an
            // entity name. A historable property becomes a combo box whose choices are the past
            // entries saved in a preference under "<record type>_<property name>", which needs a
            // non-null record.
            if (propertyDefinition != null && propertyDefinition.isHistorable()) {
                field = new ComboBox(context);
                String historical = Utils.getPreference(context, record.getRecordType().toString() + "_" + propertyDefinition.getName());
                ArrayAdapter<?> adapter;
                if (StringUtils.isNotEmpty(historical)) {
                    // Past entries are stored joined by '|', so "a|b" gives two choices; the list
                    // is also kept in the historic_values tag so parseValue can extend it.
                    List<String> historicValues = Utils.split(historical, '|');
                    field.setTag(R.integer.historic_values, historicValues);
                    adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                            historicValues);
                } else {
                    String[] emptyList = {""};
                    adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, emptyList);
                }
                ComboBox box = (ComboBox) field;
                box.setAdapter(adapter);
                box.setMaxLength(1024);
                if (StringUtils.isNotEmpty((String) value)) {
                    box.setText((String) value);
                }
            } else {
                field = new EditText(context);
                EditText text = (EditText) field;
                text.setText((String) value);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(1024);
                text.setFilters(filterArray);
            }
            // Single-line is applied whenever the view is an EditText, and the textarea step below
            // then undoes it.
            if (field instanceof EditText) {
                EditText editTextField = (EditText) field;
                editTextField.setSingleLine(true);
            }
            // A textarea keeps its input on many lines and capitalises sentences; the cast needs
            // the view to be an EditText.
            if (propertyDefinition != null && "textarea".equalsIgnoreCase(propertyDefinition.getWidget())) {
                EditText editTextField = (EditText) field;
                editTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                editTextField.setSingleLine(false);
            }

        }

        // The label, definition and configuration tags are set only when present, but is_dirty is
        // always set, false when no default was applied.
        if (label != null) {
            field.setTag(R.integer.label, label);
        }
        if (propertyDefinition != null) {
            field.setTag(R.integer.prop_def, propertyDefinition);
        }
        if (conf != null) {
            field.setTag(R.integer.conf, conf);
        }
        field.setTag(R.integer.is_dirty, Boolean.valueOf(isDirty));

        // Only the first matching branch applies, so a view gets the settings of a single type;
        // EditText views also move focus to the next field on the keyboard's action key.
        if (field instanceof ComboBox) {
            ComboBox combo = (ComboBox) field;
            combo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        } else if (field instanceof EditText) {
            EditText text = (EditText) field;
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else if (field instanceof Button) {
            Button but = (Button) field;
            but.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            but.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        // The view fills the row width, with margins of 5 pixels left and right, so it must be
        // placed in a TableRow.
        TableRow.LayoutParams layParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        layParam.setMargins(5, 0, 5, 0);
        layParam.gravity = Gravity.CENTER_VERTICAL;
        field.setLayoutParams(layParam);

        return field;
    }

    /**
     * Passes no context, no record and commited false, so this form never saves history entries.
     */
    public static Serializable parseValue(View field) {
        return parseValue(null, null, field, false);
    }

    /**
     * Tests the view type in a fixed order and the first match wins; most branches return a
     * String, while DateField and WidgetEntity return their own getValue result. The result is
     * null when no branch matches, when a date or time button has no calendar, or when a Spinner
     * has no selected row.
     */
    public static Serializable parseValue(Context context, Record record, View field, boolean commited) {
        Serializable value = null;
        if (field instanceof EditText) {
            value = ((EditText) field).getText().toString();
        } else if (field instanceof CheckBox) {
            value = ((CheckBox) field).isChecked() ? "true" : "false";
        } else if (field instanceof DateField) {
            value = ((DateField) field).getValue();
        } else if (field instanceof Button) {
            // For date, time and datetime buttons the value is the epoch milliseconds of the
            // calendar kept in the datetime_value tag, as a string; other buttons return their
            // text.
            PropertyDefinition propertyDefinition = (PropertyDefinition) field.getTag(R.integer.prop_def);
            if (propertyDefinition.getWidget().equalsIgnoreCase("DATE")
                    || propertyDefinition.getWidget().equalsIgnoreCase("TIME")
                    || propertyDefinition.getWidget().equalsIgnoreCase("DATETIME")) {
                Calendar calendar = (Calendar) field.getTag(R.integer.datetime_value);
                if (calendar != null) {
                    value = String.valueOf(calendar.getTimeInMillis());
                }
            } else {
                value = ((Button) field).getText().toString();
            }
        } else if (field instanceof ComboBox) {
            // The combo box shows labels, so for localizable widgets the text is turned back into
            // the stored option value; this lookup uses the DAO with the given context.
            value = ((ComboBox) field).getText();
            PropertyDefinition propertyDefinition = (PropertyDefinition) field.getTag(R.integer.prop_def);
            if ("localizable_list".equalsIgnoreCase(propertyDefinition.getWidget())
                    || "localizable_options".equalsIgnoreCase(propertyDefinition.getWidget())) {
                LocalizablePropertyOptionsList options = ProgressionDao.getInstance(context).getLocalizablePropertyOptionsList(propertyDefinition.getLocalizableOptionsListRef().getId());
                if (options != null) {
                    value = options.getValueFromLabel((String) value, propertyDefinition.getWidget());
                }
            }
            // remember the committed value among the last five entered values
            if (commited && propertyDefinition != null && propertyDefinition.isHistorable()) {
                @SuppressWarnings("unchecked")
                List<String> historicValues = (ArrayList<String>) field.getTag(R.integer.historic_values);
                // A committed value is put at the front only when it is not already in the list,
                // and the list is then cut to five. For example, committing "f" to [a, b, c, d, e]
                // gives [f, a, b, c, d], while committing "c" leaves the order unchanged; the
                // preference is written back in both cases.
                if (historicValues == null) {
                    historicValues = new ArrayList<>();
                }
                if (!historicValues.contains((String) value)) {
                    historicValues.add(0, (String) value);
                    if (historicValues.size() > 5) {
                        historicValues = historicValues.subList(0, 5);
                    }
                }
                Utils.savePreference(context, record.getRecordType().toString() + "_" + propertyDefinition.getName(),
                        Utils.join(historicValues, "|"));
            }
        } else if (field instanceof Spinner) {
            Spinner spin = (Spinner) field;
            // A value is returned only when a row is selected, and the selected item must be a
            // String.
            if (spin.getSelectedItemId() != Spinner.INVALID_ROW_ID) {
                value = (String) spin.getSelectedItem();
            }
        } else if (field instanceof WidgetEntity) {
            value = ((WidgetEntity) field).getValue();
        }

        return value;
    }

    /**
     * Turns a stored string into display text by widget: date, time and datetime values are epoch
     * milliseconds, currency goes through Utils.formatCurrency and localizable values become their
     * labels. A null definition or widget is treated as "text", which returns the value unchanged,
     * and a blank value gives "". Any exception gives "", so a date value of "abc" fails to parse
     * and shows as an empty string.
     */
    public static String formatProperty(PropertyDefinition propertyDefinition, String value, Activity context) {
        if (propertyDefinition == null || propertyDefinition.getWidget() == null) {
            propertyDefinition = new PropertyDefinition();
            propertyDefinition.setWidget("text");
        }
        try {
            if (GenericValidator.isBlankOrNull(value)) {
                return "";
            } else {
                switch (propertyDefinition.getWidget().toUpperCase()) {
                    case "DATE":
                        return Utils.DATE_FORMAT.format(Long.parseLong(value));
                    case "TIME":
                        return Utils.TIME_FORMAT.format(Long.parseLong(value));
                    case "DATETIME":
                        return Utils.DATETIME_FORMAT.format(Long.parseLong(value));
                    case "CURRENCY":
                        return Utils.formatCurrency(value);
                    case "LOCALIZABLE_OPTIONS":
                    case "LOCALIZABLE_LIST":
                        if (propertyDefinition.getLocalizableOptionsListRef() != null) {
                            LocalizablePropertyOptionsList options = ProgressionDao.getInstance(context).getLocalizablePropertyOptionsList(propertyDefinition.getLocalizableOptionsListRef().getId());
                            if (options != null) {
                                return options.getLabelFromValue(value, propertyDefinition.getWidget());
                            } else {
                                return value;
                            }

                        } else {
                            return value;
                        }
                    // Any value other than "true" shows as the "no" string; with a null context
                    // the switch falls through and the raw value is returned.
                    case "BOOLEAN":
                        if (context != null) {
                            if (value.equalsIgnoreCase("true")) {
                                return context.getString(R.string.yes);
                            } else {
                                return context.getString(R.string.no);
                            }
                        }
                }
            }

            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes a new value into a view made by createField, choosing the branch by the widget in the
     * view's prop_def tag. String values are handled for every widget except entity, which throws.
     * Non-String values are handled only for entity widgets, and for any other widget they are
     * ignored.
     */
    public static void updateField(View field, Object value) {

        PropertyDefinition propertyDefinition = (PropertyDefinition) field.getTag(R.integer.prop_def);

        String widget = "text";
        if (propertyDefinition != null && propertyDefinition.getWidget() != null) {
            widget = propertyDefinition.getWidget();
        }

        if (value instanceof String) {
            String svalue = (String) value;
            if (widget.equalsIgnoreCase("phone")) {
                ((EditText) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("email")) {
                ((EditText) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("integer")) {
                ((EditText) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("float")) {
                ((EditText) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("currency")) {
                // Currency strings are formatted before being shown, so the field shows the
                // formatted amount and not the raw value.
                if (svalue != null) {
                    String money = Utils.formatCurrency(svalue);
                    ((EditText) field).setText(money);
                }
            } else if (field instanceof DateField) {
                ((DateField) field).setValue(svalue);
            } else if (widget.equalsIgnoreCase("time")) {
                // Time values are epoch milliseconds; an unparseable string stays at -1, and zero
                // or negative times leave the button text and calendar unchanged. The view must be
                // a Button for the cast.
                long time = -1;
                try {
                    time = Long.parseLong(svalue);
                } catch (Exception e) {
                    // NOT A NUMBER
                }

                Calendar calendar = Calendar.getInstance();
                if (time > 0) {
                    calendar.setTimeInMillis(time);
                    ((Button) field).setText(Utils.TIME_FORMAT.format(calendar.getTimeInMillis()));
                    field.setTag(R.integer.datetime_value, calendar);
                }
                // The field is marked dirty even when no time was applied.
                field.setTag(R.integer.is_dirty, true);
            } else if (widget.equalsIgnoreCase("datetime")) {
                // Same handling as time, but shown with the datetime format.
                long datetime = -1;
                try {
                    datetime = Long.parseLong(svalue);
                } catch (Exception e) {
                    // NOT A NUMBER
                }

                Calendar calendar = Calendar.getInstance();
                if (datetime > 0) {
                    calendar.setTimeInMillis(datetime);
                    ((Button) field).setText(Utils.DATETIME_FORMAT.format(calendar.getTimeInMillis()));
                    // The time and datetime branches store the calendar under datetime_value, which
                    // parseValue reads for date and time buttons.
                    field.setTag(R.integer.datetime_value, calendar);
                }
                field.setTag(R.integer.is_dirty, new Boolean(true));
            } else if (widget.equalsIgnoreCase("boolean")) {
                boolean checked = ("TRUE".equalsIgnoreCase(svalue));
                ((CheckBox) field).setChecked(checked);
            } else if (widget.equalsIgnoreCase("options")) {
                ((ComboBox) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("list")) {
                if (field instanceof Spinner) {
                    Spinner spin = (Spinner) field;
                    Adapter adapter = spin.getAdapter();
                    // The search starts at index 1 to skip the blank first entry; when no entry
                    // matches, the current selection is kept.
                    for (int i = 1; i < adapter.getCount(); i++) {
                        if (svalue.equals(adapter.getItem(i))) {
                            spin.setSelection(i);
                            break;
                        }
                    }
                } else if (field instanceof ComboBox) {
                    ((ComboBox) field).setText(svalue);
                }
            } else if (widget.equalsIgnoreCase("localizable_list") || widget.equalsIgnoreCase("localizable_options")) {
                // The stored value is shown as its label; with no definition, no list ref or no
                // loaded list, the raw value is shown.
                if (propertyDefinition != null && propertyDefinition.getLocalizableOptionsListRef() != null) {
                    LocalizablePropertyOptionsList options = ProgressionDao.getInstance(field.getContext()).getLocalizablePropertyOptionsList(propertyDefinition.getLocalizableOptionsListRef().getId());
                    if (options != null) {
                        svalue = options.getLabelFromValue(svalue, widget);
                    }
                }
                ((ComboBox) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("state")) {
                ((ProvinceComboBox) field).setText(svalue);
            } else if (widget.equalsIgnoreCase("country")) {
                ((CountryComboBox) field).setText(svalue);
            } else if ("entity".equalsIgnoreCase(widget)) {
                throw new IllegalArgumentException("String not allowed for entity widget ...");
            } else if (field instanceof ComboBox) {
                ((ComboBox) field).setText(svalue);
            } else {
                ((EditText) field).setText(svalue);
            }
        } else if ("entity".equalsIgnoreCase(widget)) {
            // A full Record is reduced to a RecordRef before it is set; null or any other type
            // throws with the type name, for example "Bad type for entity widget: null".
            if (value instanceof Record) {
                ((WidgetEntity) field).setValue(RecordsUtils.createRecordRef((Record) value));
            } else if (value instanceof RecordRef) {
                ((WidgetEntity) field).setValue((RecordRef) value);
            } else {
                throw new IllegalArgumentException("Bad type for entity widget: "
                        + (value == null ? "null" : value.getClass().getSimpleName()));
            }

        }

    }

    /**
     * Uses the single-argument parseValue, so checking a field never writes history entries.
     */
    public static boolean fieldValueIsBlankOrNull(View field) {
        return valueIsBlankOrNull(parseValue(field));
    }

    /**
     * A RecordRef counts as blank only when both its id is zero or less and its UID is blank, so
     * id 0 with UID "x" is not blank. Strings are blank when null, empty or whitespace, and every
     * other non-null type is never blank.
     */
    private static boolean valueIsBlankOrNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof RecordRef) {
            return ((RecordRef) value).getId() <= 0 && GenericValidator.isBlankOrNull(((RecordRef) value).getUID());
        } else if (value instanceof String) {
            return GenericValidator.isBlankOrNull(((String) value));
        }
        return false;


    }

    /**
     * TaskItem keys come from TaskItemsUtils; a Task gives "task-" plus the name, for example
     * "task-status"; any other record, or null, gives the property name itself.
     */
    public static String getDynamicFieldKey(Record record, String propertyName) {
        String key;
        if (record instanceof TaskItem) {
            key = TaskItemsUtils.getItemKey((TaskItem) record, propertyName);
        } else if (record instanceof Task) {
            key = "task-" + propertyName;
        } else {
            key = propertyName;
        }
        return key;
    }
}
