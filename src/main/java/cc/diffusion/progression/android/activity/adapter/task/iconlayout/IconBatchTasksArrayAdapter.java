package cc.diffusion.progression.android.activity.adapter.task.iconlayout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An {@link IconTasksArrayAdapter} adapter, useful for enabling checkbox
 * batching
 * 
 */
public class IconBatchTasksArrayAdapter extends IconTasksArrayAdapter {

    /**
     * Attached to every row's checkbox; when null, rows show no checkbox wiring.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    protected List<String> selectedTasksUID;

    /**
     * Constructor of a batch tasks array adapter
     * 
     * @param context
     *            Context
     * @param values
     *            Values
     * @param selectedTasksUID
     *            Uids of selected tasks
     * @param onCheckedChangeListener
     *            onCheckedChangeListener
     */
    public IconBatchTasksArrayAdapter(ProgressionActivity context, ArrayList<HashMap> values, List<String> selectedTasksUID,
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // The batch layout must contain R.id.check_box whenever a listener is given.
        super(context, values, R.layout.batch_progress_tasks_list_line_icons);
        this.onCheckedChangeListener = onCheckedChangeListener;
        // Kept by reference, so the caller's later changes to the list show on the next getView.
        this.selectedTasksUID = selectedTasksUID;

        // this adapter does not highlight unopened jobs
        this.highLightUnopened = false;

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // First call the parent method
        View rowView = super.getView(position, convertView, parent);

        // get the item in metadata for this position
        HashMap task = tasks.get(position);

        // If a listener is provided, hook to the checkbox
        if (this.onCheckedChangeListener != null) {

            // Get the checkbox in this template
            CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.check_box);

            // tag it with the task uid
            checkBox.setTag(task.get("uid"));

            // update state
            if (this.selectedTasksUID.contains(task.get("uid"))) {
                // Set before the listener is attached, so restoring the state does not fire it.
                // Only ever set to true; the parent inflates a new row on every call.
                checkBox.setChecked(true);
            }

            // connect to the listener
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

        }

        return rowView;

    }

}
