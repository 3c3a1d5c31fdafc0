package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.Utils;

import java.text.DateFormat;

/**
 * Same field, but with a date-and-time picker and DATETIME_FORMAT display. Values are stored the
 * same way as in DateField.
 */
public class DateTimeField extends DateField {

	public DateTimeField(ProgressionActivity context) {
		super(context);
	}

	protected Dialog getDialog() {
		// The dialog flags the button; the field's own flag, read by isDirty, is set on Set.
		return new DateTimePickerDialog(context, getButton(), (dialog, calendar) -> setTag(R.integer.is_dirty, true), null);
	}

	protected DateFormat getDateFormat() {
		return Utils.DATETIME_FORMAT;
	}

}
