/*
 * Picks between icon-layout and modern-layout adapter classes for plain, calendar and batch task
 * lists. The choice follows the txsIcon flag of the mobile config, read through the DAO singleton
 * on every call. Batch adapters also receive the list of checked tasks and the listener for
 * checkbox changes.
 */
package cc.diffusion.progression.android.utils;

import android.widget.CompoundButton;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.task.BaseTasksArrayAdapter;
import cc.diffusion.progression.android.activity.adapter.task.iconlayout.IconBatchTasksArrayAdapter;
import cc.diffusion.progression.android.activity.adapter.task.iconlayout.IconCalendarTasksArrayAdapter;
import cc.diffusion.progression.android.activity.adapter.task.iconlayout.IconTasksArrayAdapter;
import cc.diffusion.progression.android.activity.adapter.task.modernlayout.BatchTasksArrayAdapter;
import cc.diffusion.progression.android.activity.adapter.task.modernlayout.CalendarTasksArrayAdapter;
import cc.diffusion.progression.android.activity.adapter.task.modernlayout.TasksArrayAdapter;
import cc.diffusion.progression.android.dao.ProgressionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TasksArrayAdapterFactory {
    public static BaseTasksArrayAdapter createTaskArrayAdapter(ProgressionActivity activity, ArrayList<HashMap> resultList) {
        if (isLegacyGUI(activity)) {
            return new IconTasksArrayAdapter(activity, resultList);
        } else {
            return new TasksArrayAdapter(activity, resultList);
        }
    }

    public static BaseTasksArrayAdapter createBatchTaskArrayAdapter(ProgressionActivity activity, ArrayList<HashMap> resultList, List<String> checkedTasksList, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (isLegacyGUI(activity)) {
            return new IconBatchTasksArrayAdapter(activity, resultList, checkedTasksList, onCheckedChangeListener);
        } else {
            return new BatchTasksArrayAdapter(activity, resultList, checkedTasksList, onCheckedChangeListener);
        }
    }

    public static BaseTasksArrayAdapter createCalendarTaskArrayAdapter(ProgressionActivity activity, ArrayList<HashMap> resultList) {
        if (isLegacyGUI(activity)) {
            return new IconCalendarTasksArrayAdapter(activity, resultList);
        } else {
            return new CalendarTasksArrayAdapter(activity, resultList);
        }
    }

    /**
     * The flag is read on each call rather than cached, so a changed mobile config takes effect
     * the next time an adapter is created.
     */
    private static boolean isLegacyGUI(ProgressionActivity activity){
        return ProgressionDao.getInstance(activity).getMobileConf().txsIcon;
    }
}
