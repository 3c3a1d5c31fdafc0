/*
 * Shows tasks like TasksArrayAdapter, but turns on strike-through for rows that pass the base
 * logic_id test and takes the rv text from the task's precomputed "calendarModeFormattedRv" entry
 * instead of the base formatting.
 */
package cc.diffusion.progression.android.activity.adapter.task.modernlayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CalendarTasksArrayAdapter extends TasksArrayAdapter {

    public CalendarTasksArrayAdapter(final ProgressionActivity context, final ArrayList<HashMap> objects) {
        super(context, objects, R.layout.tasks_list_line);
        screenUseStrikeThrough= true;
    }

    @Override
    protected String getFormattedRv(final HashMap<String, Serializable> task) {
        return (String) task.get("calendarModeFormattedRv");
    }

}
