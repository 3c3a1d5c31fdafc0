/*
 * A DateField variant that edits only the time of day. It opens a 24-hour TimePickerDialog seeded
 * from the button's current value and formats values with Utils.TIME_FORMAT.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.app.TimePickerDialog;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;

public class TimeField extends DateField {

    public TimeField(ProgressionActivity context) {
        super(context);
    }

    @Override
    protected Dialog getDialog() {
        // The current value is a Calendar stored on the button under the datetime_value tag; when
        // none is set, the picker opens at the current time.
        Calendar calendar = (Calendar)getButton().getTag(R.integer.datetime_value);
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        TimePickerDialog.OnTimeSetListener pickerListener = (timePicker, selectedHour, selectedMinute) -> {
            // The result is today's date with the chosen hour and minute; seconds and milliseconds
            // keep their current values.
            final Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.HOUR_OF_DAY, selectedHour);
            cal2.set(Calendar.MINUTE, selectedMinute);
            setValue(cal2);
        };
        return new TimePickerDialog(context,
            pickerListener,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true);
    }

    @Override
    protected DateFormat getDateFormat() {
        return Utils.TIME_FORMAT;
    }
}
