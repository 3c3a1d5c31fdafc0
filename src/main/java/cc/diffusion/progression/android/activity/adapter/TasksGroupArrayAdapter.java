/*
 * Builds one list row per group value, showing the group's total task count and, for open tasks
 * only, a smaller second line with its new and alert counts. The constructor hands groupsValues to
 * the superclass as an array, so the row count follows that list. getView looks up the value at
 * each position in groupsValues, then reads that value's counts from groupsCounts by the same
 * string key. Every group value must therefore have a count map in groupsCounts holding "total",
 * "new" and "alert".
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;

import java.util.List;
import java.util.Map;

/**
 * Grouped tasks list item adapter
 */
public class TasksGroupArrayAdapter extends ArrayAdapter {
    private final Activity context;
    private Map<String, Map> groupsCounts;
    private List<String> groupsValues;
    private boolean closedTasks;

    /**
     * closedTasks set to true hides the new/alert breakdown line on every row.
     */
    public TasksGroupArrayAdapter(Activity context, List<String> groupsValues, Map<String, Map> groupsCounts, boolean closedTasks) {
        super(context, R.layout.tasks_list_line, groupsValues.toArray());
        this.context = context;
        this.groupsCounts = groupsCounts;
        this.groupsValues = groupsValues;
        this.closedTasks = closedTasks;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.tasks_group_by_list_line, null, true);

        String groupValue = groupsValues.get(position);

        TextView tv = (TextView) rowView.findViewById(R.id.line1);
        // With a total of 5 for group "A", the first line reads "A: 5".
        tv.setText(groupValue + ": " + groupsCounts.get(groupValue).get("total"));

        tv = (TextView) rowView.findViewById(R.id.line2);
        // The breakdown is only meaningful for open tasks; for closed ones the line is set to GONE
        // so it takes no space in the row.
        if (!closedTasks) {
            tv.setVisibility(View.VISIBLE);
            tv.setTextSize(10);
            // With 2 new and 1 alert this reads "2 <new label>, 1 <alert label>", where only the
            // new label is lowercased.
            tv.setText((groupsCounts.get(groupValue).get("new") + " " + context.getString(R.string.lblNewFP).toLowerCase() + ", " + groupsCounts.get(groupValue).get("alert") + " " + context.getString(R.string.alert)));
        } else {
            tv.setVisibility(View.GONE);
        }
        return rowView;
    }

}
