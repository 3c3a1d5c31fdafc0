/*
 * Builds Android input views for record properties from a property definition's widget name,
 * matched case-insensitively, and converts them back to strings. createField picks the view class
 * for the widget and stores the label, property definition, configuration, dirty flag and, for
 * date/time buttons, a Calendar as view tags. parseValue and updateField later read those tags, so
 * they expect views made by createField. Date and time values travel as epoch-millisecond strings,
 * and formatProperty turns stored strings into display text. Historable combo boxes keep their
 * recent values in a '|'-joined preference keyed by record type and property name.
 */
package cc.diffusion.progression.android.activity.components;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.base.PropertyConfiguration;
import cc.diffusion.progression.ws.v1.base.PropertyDefinition;
import cc.diffusion.progression.ws.v1.base.PropertyOptionsList;
import cc.diffusion.progression.ws.v1.base.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class is a factory that creates fields (view objects) to automatize the widget factory
 */

public class FieldFactory {

    public static View createField(Activity context, Record record, PropertyDefinition propDef, String valString) {
        // Defaults to no label, no configuration and CREATE mode; the other overloads differ only
        // in which of these they supply.
        return createField(context, record, propDef, valString, null, null, EditMode.CREATE);
    }

    public static View createField(Activity context, Record record, PropertyDefinition propDef, String valString, TextView tv) {
        return createField(context, record, propDef, valString, tv, null, EditMode.CREATE);
    }

    public static View createField(Activity context, Record record, PropertyDefinition propDef, String valString, EditMode editMode) {
        return createField(context, record, propDef, valString, null, null, editMode);
    }

    public static View createField(Activity context, Record record, PropertyDefinition propDef, String valString, TextView tv, EditMode editMode) {
        return createField(context, record, propDef, valString, tv, null, editMode);
    }
    
    public static View createField(Activity context, Record record, PropertyDefinition propDef, String value, TextView tv,
                                   PropertyConfiguration conf) {
    	return createField(context, record, propDef, value, tv, conf, EditMode.CREATE);
    }
    
    /**
     * The widget stays "text" unless propDef and its widget are non-null, so every branch except
     * the final default one runs only with a non-null propDef. This is why later branches call
     * propDef methods without a null check.
     */
    public static View createField(Activity context, Record record, PropertyDefinition propDef, String value, TextView tv, PropertyConfiguration conf, EditMode editMode) {
        final Activity ctx = context;
        String widget = "text";
        boolean setDirty = false;
        if (propDef != null && propDef.getWidget() != null) {
            widget = propDef.getWidget();
        }
        
        //handle the configuration
        if(conf != null){
    		// A bold label marks a mandatory property; with no label view, the mandatory flag has
    		// no visible effect.
    		if(conf.isMandatory()){
    			if (tv != null) {
	                tv.setTypeface(null,Typeface.BOLD);
    			}
    		}
    		
    		// The default value applies only to a blank value in CREATE mode, so an existing
    		// record's empty property is never filled in. setDirty makes the end of this method
    		// tag the field dirty, so the default counts as a change without user input.
    		if(Utils.isBlankOrNull(value) && editMode == EditMode.CREATE){
    			//Override only if it's a new record and there is no value setted
    			value = conf.getDefaultValue();
    			setDirty = true;
    		}
        }

        final View field;
        if (widget.equalsIgnoreCase("phone")) {
            field = new EditText(ctx);
            ((EditText) field).setText(value);
            ((EditText) field).setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (widget.equalsIgnoreCase("email")) {
            field = new EditText(ctx);
            ((EditText) field).setText(value);
            ((EditText) field).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (widget.equalsIgnoreCase("integer")) {
            field = new EditText(ctx);
            ((EditText) field).setText(value);
            ((EditText) field).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (widget.equalsIgnoreCase("float")) {
            field = new EditText(ctx);
            ((EditText) field).setText(value);
            ((EditText) field).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (widget.equalsIgnoreCase("currency")) {
            field = new EditText(ctx);
            ((EditText) field).setText(value);
            ((EditText) field).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (widget.equalsIgnoreCase("date")) {
            // -1 is the "no value" sentinel: a null, blank or non-numeric value leaves it, and so
            // does "0" because of the > 0 check. The button then has no text and no datetime_value
            // tag, and parseValue returns null for it.
            long date = -1;
            try {
                date = Long.parseLong(value);
            } catch (Exception e) {
            }
            field = new Button(ctx);

            ((Button) field).setWidth(100);
            // Calendar.getInstance() starts at the current time, so with no stored value the
            // picker opens on today. The listener below captures this same instance, changes it
            // and tags it again.
            final Calendar cal = Calendar.getInstance();
            if (date > 0) {
                cal.setTimeInMillis(date);
                ((Button) field).setText(Utils.DATE_FORMAT.format(cal.getTimeInMillis()));
                field.setTag(R.integer.datetime_value, cal);
            }
            // Starts clean; the dirty check near the end may override this when a configuration
            // default was applied.
            field.setTag(R.integer.is_dirty, new Boolean(false));
            final View view = field;
            ((Button) field).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Dialog dialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            view.setTag(R.integer.is_dirty, new Boolean(true));
                            // Only year, month and day change, so the hour and minute from the
                            // stored value (or from now) are kept. The month is the 0-based value
                            // that DatePicker supplies.
                            cal.set(year, month, day);
                            ((Button) view).setText(Utils.DATE_FORMAT.format(cal.getTimeInMillis()));
                            view.setTag(R.integer.datetime_value, cal);
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                    dialog.show();
                }
            });
        } else if (widget.equalsIgnoreCase("time")) {
            long date = -1;
            try {
                date = Long.parseLong(value);
            } catch (Exception e) {
            }
            field = new Button(ctx);

            ((Button) field).setWidth(100);
            final Calendar cal = Calendar.getInstance();
            if (date > 0) {
                cal.setTimeInMillis(date);
                ((Button) field).setText(Utils.TIME_FORMAT.format(cal.getTimeInMillis()));
                field.setTag(R.integer.datetime_value, cal);
            }
            field.setTag(R.integer.is_dirty, new Boolean(false));
            final View view = field;
            ((Button) field).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Dialog dialog = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {

                        public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                            view.setTag(R.integer.is_dirty, new Boolean(true));
                            // Only hour and minute change; the date part and the seconds stay from
                            // the stored value or from the creation time.
                            cal.set(Calendar.HOUR_OF_DAY, hours);
                            cal.set(Calendar.MINUTE, minutes);
                            ((Button) view).setText(Utils.TIME_FORMAT.format(cal.getTimeInMillis()));

                            view.setTag(R.integer.datetime_value, cal);
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

                    dialog.show();
                }
            });
        } else if (widget.equalsIgnoreCase("datetime")) {
            long date = -1;
            try {
                date = Long.parseLong(value);
            } catch (Exception e) {
            }
            field = new Button(ctx);

            ((Button) field).setWidth(200);
            final Calendar cal = Calendar.getInstance();
            if (date > 0) {
                cal.setTimeInMillis(date);
                ((Button) field).setText(Utils.DATETIME_FORMAT.format(cal.getTimeInMillis()));
                field.setTag(R.integer.datetime_value, cal);
            }
            field.setTag(R.integer.is_dirty, new Boolean(false));
            final View view = field;
            ((Button) field).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog gets the button itself, which carries the prop_def,
                    // datetime_value and is_dirty tags that parseValue reads.
                    DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(ctx, (Button) view);

                    dateTimePickerDialog.show();
                }
            });
        } else if (widget.equalsIgnoreCase("boolean")) {
            // Only "true" in any letter case checks the box; null and any other text leave it
            // unchecked.
            boolean val = value != null && value.equalsIgnoreCase("TRUE");
            field = new CheckBox(ctx);
            ((CheckBox) field).setChecked(val);
        } else if (widget.equalsIgnoreCase("options")) {
            PropertyOptionsList optionsList = null;
            // Without an options list reference, or if the DAO returns no list, the combo box gets
            // a one-item adapter holding an empty string.
            if (propDef.getOptionsListRef() != null)
                optionsList = ProgressionDao.getInstance(ctx).getPropertyOptionsList(propDef.getOptionsListRef().getId());
            field = new ComboBox(ctx);
            ArrayAdapter adapter;
            if (optionsList != null && optionsList.getOptions() != null) {
                adapter = new ArrayAdapter<Object>(ctx, android.R.layout.simple_spinner_item, optionsList.getOptions().getValue().toArray());
            } else {
                String[] strArray = {""};
                adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, strArray);
            }
            ((ComboBox) field).setAdapter(adapter);
            ((ComboBox) field).setMaxLength(1024);
            // The text is set even when it is not one of the options, so a free-typed stored value
            // is shown as is.
            if (!Utils.isBlankOrNull(value))
                ((ComboBox) field).setText(value);

        } else if (widget.equalsIgnoreCase("province")) {
            // Province and country boxes get no value here; updateField can set one later through
            // the ComboBox fallback.
            field = new ProvinceComboBox(ctx);
        } else if (widget.equalsIgnoreCase("country")) {
            field = new CountryComboBox(ctx);
        } else if (widget.equalsIgnoreCase("list")) {

            PropertyOptionsList optionsList = null;
            if (propDef.getOptionsListRef() != null)
                optionsList = ProgressionDao.getInstance(ctx).getPropertyOptionsList(propDef.getOptionsListRef().getId());
            field = new Spinner(ctx);
            Spinner spinner = (Spinner) field;
            List<String> optionList;
            if (optionsList != null && optionsList.getOptions() != null)
                optionList = new ArrayList<String>(optionsList.getOptions().getValue());
            else
                optionList = new ArrayList<String>();
            // The leading empty entry lets the spinner show "nothing chosen", and parseValue then
            // returns "" rather than null.
            optionList.add(0, "");
            ArrayAdapter adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, optionList);
            spinner.setAdapter(adapter);
            if (!Utils.isBlankOrNull(value)) {
                boolean found = false;
                int i = 0;
                // The loop does not break, so if an option appears twice the last match is
                // selected. For example, "B" in ["", "A", "B"] selects index 2.
                for (String option : optionList) {
                    if (value.equals(option)) {
                        found = true;
                        spinner.setSelection(i);
                    }
                    i++;
                }
                // A stored value missing from the list is put at index 1, after the blank entry,
                // and selected. This keeps it through a parseValue round trip, for example when
                // the options list has since changed.
                if (!found) {
                    optionList.add(1, value);
                    adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, optionList);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(1);
                }
            }

        } else if (propDef != null && propDef.isHistorable()) {
            field = new ComboBox(ctx);

            // The history key is the record type plus "_" plus the property name, so record must
            // be non-null for historable properties.
            String valuesStr = Utils.getPreference(ctx, record.getRecordType().toString() + "_" + propDef.getName());
            ArrayAdapter adapter;
            if(!Utils.isBlankOrNull(valuesStr)){
            	List<String> values = Utils.split(valuesStr, '|');
            	// The parsed list is kept on the view so parseValue can put a new entry at its
            	// front and save it again.
            	field.setTag(R.integer.historic_values, values);
            	adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, values);
            }else{
	            String[] strArray = {""};
	            adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, strArray);
            }
            ((ComboBox) field).setAdapter(adapter);
            ((ComboBox) field).setMaxLength(1024);
            if (!Utils.isBlankOrNull(value))
                ((ComboBox) field).setText(value);
        } else {//Default => text or other type but there is no widget implemented yet 
            // Handles "text", any unknown widget name and a null propDef. The 1024-character limit
            // matches the maxLength given to the combo boxes.
            field = new EditText(ctx);
            ((EditText) field).setText(value);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(1024);
            ((EditText) field).setFilters(FilterArray);
        }
        // These tags are what parseValue and updateField rely on: prop_def chooses date handling
        // and the widget branch, and conf and label stay with the view.
        if(tv != null){
        	field.setTag(R.integer.label, tv);
        }
        if(propDef != null){
        	field.setTag(R.integer.prop_def, propDef);
        }
        if(conf != null){
        	field.setTag(R.integer.conf, conf);
        }
        // Only a non-blank default marks the field dirty; a blank default leaves the flag as the
        // branch set it, or unset.
        if(!Utils.isBlankOrNull(value) && setDirty)
			field.setTag(R.integer.is_dirty, new Boolean(true));
        
        // ComboBox is tested first. CheckBox is an Android Button subclass, so checkboxes also get
        // the 14sp size and left, vertically centred gravity; spinners are not touched.
        if (field instanceof ComboBox) {
            ((ComboBox) field).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (field instanceof EditText) {
            ((EditText) field).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (field instanceof Button) {
            ((Button) field).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            ((Button) field).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        
        // Full width inside a TableRow with 5-pixel side margins, since setMargins takes pixels.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 0, 5, 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        field.setLayoutParams(lp);

        return field;
    }

    public static String parseValue(View field) {
        // With updateHistory false, the null context and record are never used, because both are
        // read only when history is saved.
        return parseValue(null, null, field, false);
    }
    
    public static String parseValue(Context ctx, Record record, View field, boolean updateHistory) {
        String value = null;

        // CheckBox is tested before Button because it is a Button subclass and would otherwise be
        // read as button text.
        if (field instanceof EditText) {
            value = ((EditText) field).getText().toString();
            
        } else if (field instanceof CheckBox) {
            boolean checked = ((CheckBox) field).isChecked();
            if (checked)
                value = "true";
            else
                value = "false";
        } else if (field instanceof Button) {
            // This assumes a prop_def tag, which createField sets on every button it builds, since
            // date/time buttons need a non-null propDef.
            PropertyDefinition propDef = (PropertyDefinition) field.getTag(R.integer.prop_def);
            if (propDef.getWidget().equalsIgnoreCase("DATE") || propDef.getWidget().equalsIgnoreCase("TIME")
                    || propDef.getWidget().equalsIgnoreCase("DATETIME")) {
                Boolean tag = (Boolean) field.getTag(R.integer.is_dirty);
                Calendar cal = (Calendar) field.getTag(R.integer.datetime_value);
                // A null Calendar means no stored value and no pick yet, so the result is null
                // rather than an empty string.
                if (cal != null)
                    value = String.valueOf(cal.getTimeInMillis());
            } else {
                value = ((Button) field).getText().toString();
            }
        } else if (field instanceof ComboBox) {
            value = ((ComboBox) field).getText();
            //save the value to the preferences
            PropertyDefinition propDef = (PropertyDefinition) field.getTag(R.integer.prop_def);
            // History is saved only when the caller asks and the property is historable; ctx and
            // record must then be non-null.
            if(updateHistory && propDef != null && propDef.isHistorable()){
    			List<String> values = (ArrayList<String>)field.getTag(R.integer.historic_values);
    			if(values == null)
    				values = new ArrayList<String>();
    			// An existing value is not moved to the front. Example: history [a,b,c,d,e] with
    			// new value f becomes [f,a,b,c,d].
    			if(!values.contains(value)){
    				//unshift the value to the values
    				values.add(0, value);
    				//slice to max 5 values
    				if(values.size() > 5){
    					// Only the saved string is cut to five; the tagged list can keep more
    					// entries.
    					values = values.subList(0, 5);
    				}
    			}
    			Utils.savePreference(ctx, record.getRecordType().toString() + "_" + propDef.getName(), Utils.join(values, "|"));
            }
        } else if (field instanceof Spinner) {
            // With nothing selected, the row id is INVALID_ROW_ID and the result is null. Choosing
            // the blank first entry gives "".
            if (((Spinner) field).getSelectedItemId() != Spinner.INVALID_ROW_ID)
                value = (String) ((Spinner) field).getSelectedItem();
            else
                value = null;
        }
        return value;
    }

    public static String formatProperty(PropertyDefinition propertyDefinition, String val, Activity activity) {
        // Without a definition or widget, "text" matches no branch below, so a non-blank value
        // comes back unchanged.
        String widget = "text";
        if (propertyDefinition != null && propertyDefinition.getWidget() != null) {
            widget = propertyDefinition.getWidget();
        }
        return formatProperty(widget, val, activity);
    }
    
    public static String formatProperty(String widget, String val, Activity activity){
        try {
            // Null or blank input always gives "". A null widget with non-blank input throws
            // inside the try and also gives "".
            if (Utils.isBlankOrNull(val)) {
                val = "";
            } else if (widget.equalsIgnoreCase("DATE")) {
                // A value that is not an epoch-millisecond number, such as "abc", throws
                // NumberFormatException and yields "" through the catch.
                val = Utils.DATE_FORMAT.format(Long.parseLong(val));
            } else if (widget.equalsIgnoreCase("TIME")) {
                val = Utils.TIME_FORMAT.format(Long.parseLong(val));
            } else if (widget.equalsIgnoreCase("DATETIME")) {
                val = Utils.DATETIME_FORMAT.format(Long.parseLong(val));
            } else if (widget.equalsIgnoreCase("CURRENCY")) {
                val = Utils.formatCurrency(val);
            } else if (widget.equalsIgnoreCase("BOOLEAN") && activity != null) {
                if (val.equalsIgnoreCase("true")) {
                    val = activity.getString(R.string.yes);
                } else {
                    val = activity.getString(R.string.no);
                }
            }
        } catch (Exception e) {
            // Any formatting failure gives a blank display rather than an exception.
            val = "";
        }
        return val;
    }

    public static void updateField(View field, String value) {
        String widget = "text";
        // The widget comes from the view's prop_def tag. The casts below assume the view was built
        // by createField for the same widget, or they throw ClassCastException.
        PropertyDefinition propDef = (PropertyDefinition) field.getTag(R.integer.prop_def);
        if (propDef != null && propDef.getWidget() != null) {
            widget = propDef.getWidget();
        }
        if (widget.equalsIgnoreCase("phone")) {
            ((EditText) field).setText(value);
        } else if (widget.equalsIgnoreCase("email")) {
            ((EditText) field).setText(value);
        } else if (widget.equalsIgnoreCase("integer")) {
            ((EditText) field).setText(value);
        } else if (widget.equalsIgnoreCase("float")) {
            ((EditText) field).setText(value);
        } else if (widget.equalsIgnoreCase("currency")) {
        	// A null value leaves the current text. Otherwise the formatted currency string is
        	// set, unlike createField, which sets the raw value.
        	if(value != null){
        		String s = Utils.formatCurrency(value);
        		((EditText) field).setText(s);
        	}
        } else if (widget.equalsIgnoreCase("date")) {
            // An unparseable value leaves the button text and its Calendar tag as they were, yet
            // the field is still marked dirty.
            long date = -1;
            try {
                date = Long.parseLong(value);
            } catch (Exception e) {
            }
            // This tags a new Calendar; the instance captured by createField's click listener is
            // not changed by this update.
            Calendar cal = Calendar.getInstance();
            if (date > 0) {
                cal.setTimeInMillis(date);
                ((Button) field).setText(Utils.DATE_FORMAT.format(cal.getTimeInMillis()));

                field.setTag(R.integer.datetime_value, cal);
            }
            field.setTag(R.integer.is_dirty, new Boolean(true));
        } else if (widget.equalsIgnoreCase("time")) {
            long date = -1;
            try {
                date = Long.parseLong(value);
            } catch (Exception e) {
            }
            Calendar cal = Calendar.getInstance();
            if (date > 0) {
                cal.setTimeInMillis(date);
                ((Button) field).setText(Utils.TIME_FORMAT.format(cal.getTimeInMillis()));

                field.setTag(R.integer.datetime_value, cal);
            }
            field.setTag(R.integer.is_dirty, new Boolean(true));
        } else if (widget.equalsIgnoreCase("datetime")) {
            long date = -1;
            try {
                date = Long.parseLong(value);
            } catch (Exception e) {
            }
            Calendar cal = Calendar.getInstance();
            if (date > 0) {
                cal.setTimeInMillis(date);
                ((Button) field).setText(Utils.DATETIME_FORMAT.format(cal.getTimeInMillis()));

                field.setTag(R.integer.datetime_value, cal);
            }
            field.setTag(R.integer.is_dirty, new Boolean(true));
        } else if (widget.equalsIgnoreCase("boolean")) {
            // The constant is on the left so a null value simply unchecks the box.
            boolean val = "TRUE".equalsIgnoreCase(value);
            ((CheckBox) field).setChecked(val);
        } else if (widget.equalsIgnoreCase("options")) {
            ((ComboBox) field).setText(value);
        } else if (widget.equalsIgnoreCase("list")) {
            Spinner spinner = (Spinner) field;
            Adapter adapter = spinner.getAdapter();
            // The loop starts at 1 to skip the blank entry. With no match, the current selection
            // stays and, unlike createField, the value is not added to the list.
            for (int i = 1; i < adapter.getCount(); i++) {
                if (value != null && value.equals(adapter.getItem(i))) {
                    spinner.setSelection(i);
                    break;
                }
            }
        } else if (field instanceof ComboBox) {
            ((ComboBox) field).setText(value);
        } else {
            ((EditText) field).setText(value);
        }
    }
}
