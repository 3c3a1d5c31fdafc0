/*
 * Lets the user pick a date, then a time, in one two-step dialog for a button that keeps its value
 * as a Calendar tag. The pickers are loaded from a copy of that calendar or from the current time.
 * Set on the date step writes the date into the copy and shows the time step. Set on the time step
 * writes hour and minute, checks the optional validator, stores the copy on the button, shows it
 * formatted, marks it dirty, calls the optional listener and closes. Cancel steps back from time
 * to date, or closes from the date step.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;

import java.util.Calendar;

/**
 * Custom dialog for selecting a date and time
 */
public class DateTimePickerDialog extends Dialog implements View.OnClickListener {
    private DatePicker datePicker;
    private TimePicker timePicker;
    private Calendar calendar;
    private Button cancelButton, setButton;
    private PickerState state;
    private Button dateField;

    /**
     * A callback to inform the client when a new date is selected
     */
    public interface OnDateTimeChangeListener {
        void onDateTimeChange(DateTimePickerDialog dialog, Calendar calendar);
    }

    /**
     * A null listener is skipped and a null validator accepts every value.
     */
    private OnDateTimeChangeListener onDateTimeChangeListener;
    private DateValidator dateValidator;

    public DateTimePickerDialog(Context context, Button dateField) {
        this(context, dateField, null, null);
        this.state = PickerState.SHOWDATE;
    }

    public DateTimePickerDialog(Context context, final Button dateField,
            OnDateTimeChangeListener onDateTimeChangeListener, DateValidator dateValidator) {
        super(context);
        this.dateValidator = dateValidator;
        this.onDateTimeChangeListener = onDateTimeChangeListener;
        this.dateField = dateField;
        this.state = PickerState.SHOWDATE;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_time_picker);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);

        // This copies the calendar stored on the field, and the date and time edits are written
        // into the copy until Set stores it.
        calendar = (Calendar) dateField.getTag(R.integer.datetime_value);
        // With no stored calendar the dialog starts from the current date and time.
        if (calendar == null) {
            calendar = Calendar.getInstance();
        } else {
            calendar = (Calendar) calendar.clone();
        }
        // No change listener is given, so date edits reach the calendar only when Set is pressed
        // on the date step.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setIs24HourView(true);

        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        setButton = (Button) findViewById(R.id.set);
        setButton.setOnClickListener(this);

        // Only a validated Set on the time step marks the field dirty again.
        dateField.setTag(R.integer.is_dirty, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sizes the window to its content while keeping its other attributes.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v == setButton) {
            if (this.state == PickerState.SHOWDATE) {
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.YEAR, datePicker.getYear());

                swapState();
                swapViewsVisibility();
            } else if (this.state == PickerState.SHOWTIME) {
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                // A rejected value leaves the field untouched and the dialog open on the time
                // step.
                if (dateValidator == null || dateValidator.isValid(calendar)) {
                    // The working copy becomes the field's value; the next dialog clones it again
                    // before editing.
                    dateField.setTag(R.integer.datetime_value, calendar);
                    dateField.setText(Utils.DATETIME_FORMAT.format(calendar.getTimeInMillis()));
                    dateField.setTag(R.integer.is_dirty, true);
                    if (onDateTimeChangeListener != null) {
                        onDateTimeChangeListener.onDateTimeChange(this, calendar);
                    }
                    dismiss();
                }
            }
        }
        if (v == cancelButton) {
            // Stepping back keeps the values already chosen in both pickers and in the working
            // copy.
            if (this.state == PickerState.SHOWTIME) {
                swapState();
                swapViewsVisibility();
            } else {
                dismiss();
            }
        }
    }

    private void swapState() {
        this.state = this.state == PickerState.SHOWDATE ? PickerState.SHOWTIME : PickerState.SHOWDATE;
    }

    private void swapViewsVisibility() {
        // Each visibility is flipped on its own, so the pickers match the state only if the layout
        // starts with the date picker shown and the time picker hidden.
        datePicker.setVisibility(datePicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(timePicker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private enum PickerState {
        SHOWTIME, SHOWDATE
    }

    /**
     * Returning false keeps the dialog open and the value unstored.
     */
    public interface DateValidator {
        boolean isValid(Calendar calendar);
    }
}
