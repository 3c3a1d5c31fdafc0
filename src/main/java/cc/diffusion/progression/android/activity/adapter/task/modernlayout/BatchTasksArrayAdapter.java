/*
 * Adds batch selection to the rows built by TasksArrayAdapter, using the batch row layout. Each
 * row's check box is tagged with the task uid, checked when that uid is in the caller's selected
 * list, and wired to the caller's listener, which can read the tag to tell which task changed.
 */
package cc.diffusion.progression.android.activity.adapter.task.modernlayout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BatchTasksArrayAdapter extends TasksArrayAdapter {

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    protected List<String> selectedTasksUID;

    public BatchTasksArrayAdapter(final ProgressionActivity context, final ArrayList<HashMap> objects, List<String> selectedTasks, CompoundButton.OnCheckedChangeListener listener) {
        super(context, objects, R.layout.batch_progress_tasks_list_line);
        this.onCheckedChangeListener = listener;
        this.selectedTasksUID = selectedTasks;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View rowView = super.getView(position, convertView, parent);

        final HashMap task = tasks.get(position);

        // With no listener the check box is left as the layout gives it, with no tag and no
        // listener.
        if (onCheckedChangeListener != null) {
            final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.check_box);
            checkBox.setTag(task.get("uid"));
            // On a newly inflated row no listener is attached yet, so checking the box here does
            // not call the listener.
            if (selectedTasksUID.contains(task.get("uid"))) {
                checkBox.setChecked(true);
            }
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        return rowView;
    }
}
