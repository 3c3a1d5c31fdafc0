package cc.diffusion.progression.android.activity.adapter.task.iconlayout;

import cc.diffusion.progression.android.activity.ProgressionActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A {@link IconTasksArrayAdapter} with the ability to fetch rvs separately
 * 
 */
public class IconCalendarTasksArrayAdapter extends IconTasksArrayAdapter {

    /**
     * Constructor of an icon calendar adapter
     * 
     * @param context
     *            Context
     * @param values
     *            Values
     */
    public IconCalendarTasksArrayAdapter(ProgressionActivity context, ArrayList<HashMap> values) {
        super(context, values);
        // Rows whose logic_id is above 599 get struck through in this adapter.
        this.screenUseStrikeThrough = true;
    }

    /** {@inheritDoc} */
    @Override
    protected String getFormattedRv(HashMap<String, Serializable> task) {
        // Uses the rv stored under "calendarModeFormattedRv" instead of the parent's formatting;
        // the value must be a String.
        return (String) task.get("calendarModeFormattedRv");
    }

}
