/*
 * Shows a date on a single button. The chosen Calendar is kept as a tag on that button, and an
 * is_dirty tag on the layout tells user edits apart from loaded values. Tapping the button opens
 * the dialog from getDialog; while it is open, the dialog is stored on the button's picker tag and
 * the button on the activity, and both are cleared on dismiss. setValue(Calendar) marks the field
 * dirty, while setValue(Object), which loads a millisecond string, resets the flag afterwards.
 * getValue returns the stored time in milliseconds as a string, or null when empty.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;

import org.apache.commons.validator.GenericValidator;

public class DateField extends LinearLayout implements View.OnClickListener {

	protected ProgressionActivity context;

	protected Button button;

	public DateField(final ProgressionActivity context) {
		super(context);

		this.context = context;
		setOrientation(HORIZONTAL);
		setHorizontalGravity(Gravity.START);
		setVerticalGravity(Gravity.CENTER_VERTICAL);

		// Starts clean. isDirty unboxes this tag, so it must always hold a Boolean.
		setTag(R.integer.is_dirty, false);

		button = new Button(context);
		// 200 dp, converted to pixels for the device's screen density.
		button.setWidth(Utils.dipToPixels(context, 200));
		button.setOnClickListener(this);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		addView(button);
	}

	public Button getButton() {
		return button;
	}

	public void onClick(View v) {
		final Dialog dialog = getDialog();
		// The picker tag and the activity's picker button are set before show, set again in the
		// show listener, and cleared on dismiss, so they point at the dialog only while it is
		// open.
		v.setTag(R.integer.picker, dialog);
		context.setPickerButton((Button) v);
		dialog.setOnShowListener(d -> {
            v.setTag(R.integer.picker, d);
            context.setPickerButton((Button) v);
        });
		dialog.setOnDismissListener(d -> {
            v.setTag(R.integer.picker, null);
            context.setPickerButton(null);
        });
		dialog.show();
	}

	protected Dialog getDialog() {
		// The picker opens at the stored date, or at today when none is stored.
		Calendar calendar = (Calendar) getButton().getTag(R.integer.datetime_value);
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		return new DatePickerDialog(getContext(),
				(picker1, year, month, day) -> {
                    Calendar newDate = Calendar.getInstance();
                    // Month is 0-based, as the picker gives it. The current time of day stays in
                    // newDate until CalendarUtils.startOfTheDay adjusts it.
                    newDate.set(year, month, day);
                    setValue(CalendarUtils.startOfTheDay(newDate));
                }, calendar.get(Calendar.YEAR), calendar
				.get(Calendar.MONTH), calendar.get(Calendar.DATE));
	}

	public void setValue(Calendar value) {
		if (value != null) {
			// Passes a long millisecond count, which DateFormat.format(Object) accepts as a
			// Number.
			button.setText(getDateFormat().format(value.getTimeInMillis()));
			button.setTag(R.integer.datetime_value, value);
		} else {
			button.setText("");
			button.setTag(R.integer.datetime_value, null);
		}
		setTag(R.integer.is_dirty, true);
	}

	/**
	 * Expects a String; any other type throws ClassCastException. Non-numeric text, zero or a
	 * negative number clears the field, so "0" and "abc" both leave the button empty, while a
	 * positive millisecond count sets that instant.
	 */
	public void setValue(Object value) {
		String val = (String) value;
		long timestamp = -1;
		if (GenericValidator.isLong(val)) {
			timestamp = Long.parseLong(val);
		}
		Calendar calendar = null;
		if (timestamp > 0) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
		}
		setValue(calendar);
		// Loading a value is not a user edit, so the dirty flag that setValue(Calendar) just set
		// is reset.
		setTag(R.integer.is_dirty, false);
	}

	protected DateFormat getDateFormat() {
		return Utils.DATE_FORMAT;
	}

	public String getValue() {
		Calendar cal = (Calendar) button.getTag(R.integer.datetime_value);
		if (cal != null) {
			return String.valueOf(cal.getTimeInMillis());
		}
		return null;
	}

	@Override
	public boolean isDirty() {
		// Overrides View.isDirty to report this field's edit flag instead of its redraw state.
		return (boolean) getTag(R.integer.is_dirty);
	}

	public String getText() {
		return getButton().getText().toString();
	}

}
