/*
 * Edits a date and time that is stored as a Calendar in a tag on the button that opens the dialog.
 * The pickers start from that Calendar, or from the current time if the tag is empty. Set writes
 * the picked values back into the tag, shows them as the button's text, sets the dirty tag, then
 * closes the dialog. Cancel only closes it.
 */
package cc.diffusion.progression.android.activity.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;

import java.util.Calendar;

public class DateTimePickerDialog extends Dialog implements View.OnClickListener {
  Button dateField;
  DatePicker datePicker;
  TimePicker timePicker;
  Calendar calendar;
  Button setButton;
  Button cancelButton;

  public DateTimePickerDialog(Context context, Button dateField) {
    super(context);
    this.dateField = dateField;

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.date_time_picker);

    datePicker = (DatePicker) findViewById(R.id.datePicker);
    timePicker = (TimePicker) findViewById(R.id.timePicker);

    // When the tag holds a Calendar, this is the same object, so Set changes it in place.
    calendar = (Calendar) dateField.getTag(R.integer.datetime_value);

    if (calendar == null) {
      calendar = Calendar.getInstance();
    }

    // DatePicker months start at zero, like Calendar.MONTH, so the month is passed as is.
    datePicker.updateDate(calendar.get(Calendar.YEAR),
      calendar.get(Calendar.MONTH),
      calendar.get(Calendar.DATE));
    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    timePicker.setIs24HourView(true);

    cancelButton = (Button) findViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);
    setButton = (Button) findViewById(R.id.set);
    setButton.setOnClickListener(this);

    // Ensure that we set the dirty flag only if something has been changed
    dateField.setTag(R.integer.is_dirty, Boolean.valueOf(false));
  }

  @Override
  public void onClick(View view) {
    if (view == setButton) {
      calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
      calendar.set(Calendar.MONTH, datePicker.getMonth());
      calendar.set(Calendar.YEAR, datePicker.getYear());

      calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
      calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

      // The tag is written again, so a Calendar created above gets stored too.
      dateField.setTag(R.integer.datetime_value, calendar);

      dateField.setText(Utils.DATETIME_FORMAT.format(calendar.getTimeInMillis()));

      // Only Set marks the field dirty; the constructor reset it to false.
      dateField.setTag(R.integer.is_dirty, Boolean.valueOf(true));
      dismiss();
    }
    // Cancel leaves the tag and the text unchanged.
    if (view == cancelButton)
      dismiss();
  }
}
