/*
 * Lets the user pick a duration as days, hours and minutes and reports it in milliseconds. The
 * constructor splits the starting milliseconds across the pickers, with minutes held as steps of
 * roundPeriod. On Set, getValue adds the picker values back up and passes the sum to the callback.
 * The days picker gets a 0 to 29 range only when the context is a TaskEditActivity and is hidden
 * otherwise.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;

import java.util.concurrent.TimeUnit;

/**
 * Custom dialog for selecting a duration in days, hours, minutes.
 */
public class DurationPickerDialog extends Dialog implements View.OnClickListener {
    public interface Callback {
        void onDurationChanged(long duration);
    }

    private NumberPicker daysPicker;
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private Callback callback;

    /**
     * Minute step size in minutes; the minutes picker holds an index that is multiplied by it, and
     * it is used as a divisor, so it must be non-zero.
     */
    private int roundPeriod;

    public DurationPickerDialog(Context context, long milliseconds, int roundPeriod, Callback callback) {
        super(context);
        this.roundPeriod = roundPeriod;
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.duration_picker);

        daysPicker = (NumberPicker) findViewById(R.id.daysPicker);
        hoursPicker = (NumberPicker) findViewById(R.id.hoursPicker);
        minutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);

        initPickers(context, milliseconds);

        findViewById(R.id.set).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    private void initPickers(Context context, long milliseconds) {
        if (context instanceof TaskEditActivity) {
            daysPicker.setMinValue(0);
            daysPicker.setMaxValue(29);
            daysPicker.setWrapSelectorWheel(true);
        } else {
            findViewById(R.id.txtDays).setVisibility(View.GONE);
            findViewById(R.id.daysPicker).setVisibility(View.GONE);
        }

        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setWrapSelectorWheel(true);

        setupMinutesPicker();

        setValue(milliseconds);
    }

    private void setupMinutesPicker() {
        minutesPicker.setMinValue(0);
        minutesPicker.setWrapSelectorWheel(true);
        if (roundPeriod == 1) {
            minutesPicker.setMaxValue(59);
            minutesPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    if (value < 10) {
                        return "0" + value;
                    }
                    return String.valueOf(value);
                }
            });
        } else if (roundPeriod == 60) {
            // Hourly rounding leaves only index 0, so the minutes are always zero.
            minutesPicker.setMaxValue(0);
        } else {
            // For example a period of 15 gives indexes 0 to 3, shown as 00, 15, 30 and 45.
            int maxVal = 60 / roundPeriod - 1;
            minutesPicker.setMaxValue(maxVal);
            String[] valueSet = new String[maxVal + 1];
            for (int i = 0; i <= maxVal; i++) {
                final int minuteVal = roundPeriod * i;
                valueSet[i] = minuteVal < 10 ? "0" + minuteVal : String.valueOf(minuteVal);
            }
            minutesPicker.setDisplayedValues(valueSet);
        }
    }

    private void setValue(long milliseconds) {
        long toSubtract = 0;

        // For 90061000 ms: days is 1, then hours is 1 from the remaining 3661000, then minutes is
        // 1 from 61000; the leftover second is dropped.
        int days = (int) TimeUnit.MILLISECONDS.toDays(milliseconds);
        toSubtract += TimeUnit.DAYS.toMillis(days);

        int hours;

        if (days > 0) {
            hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds - toSubtract);
        } else {
            hours = (int) TimeUnit.MILLISECONDS.toHours(milliseconds);
        }
        toSubtract += TimeUnit.HOURS.toMillis(hours);

        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds - toSubtract);

        // With hourly rounding, half an hour or more rounds up to the next hour
        if (roundPeriod == 60 && minutes >= 30) {
            hours++;
            minutes = 0;
        }

        // Only the hourly rounding above can push hours past 23, for example at 23 h 40 min. Days
        // are not carried, and 59 minutes divided by 60 gives index 0, so 23 h 00 is shown.
        if (hours > 23) {
            hours = 23;
            minutes = 59;
        }

        // Integer division drops minutes below a step: with a period of 15, 44 minutes become
        // index 2, shown as 30.
        minutesPicker.setValue(minutes / roundPeriod);
        hoursPicker.setValue(hours);
        daysPicker.setValue(days);
    }

    private long getValue() {
        long result = 0;
        result += TimeUnit.DAYS.toMillis(daysPicker.getValue());
        result += TimeUnit.HOURS.toMillis(hoursPicker.getValue());
        // For 1 day, 2 hours and index 3 with a period of 15: 86400000 + 7200000 + 2700000 =
        // 96300000 ms.
        result += TimeUnit.MINUTES.toMillis(minutesPicker.getValue() * roundPeriod);

        return result;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog; only Set with a callback reports the value.
        if (v.getId() == R.id.set && callback != null) {
            callback.onDurationChanged(getValue());
        }
        dismiss();
    }

}
