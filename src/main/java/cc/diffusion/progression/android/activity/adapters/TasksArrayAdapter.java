/*
 * Renders task rows from maps keyed by field name ("uid", "label1" to "label3", "rv", "opened",
 * "color", "task_type_icon"). Depending on settings, a row can be tinted with its workflow step
 * color, shown in bold italic while unopened, and given a selection check box. The constructor
 * reads the workflow color setting once, so a change to it only affects adapters created
 * afterwards. getView tags each row and check box with the task uid so that click and check
 * listeners can tell which task they belong to. The check box part needs both a listener and a
 * non-null selectedTasksUID list.
 */
package cc.diffusion.progression.android.activity.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.conf.MobileSetting;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tasks list item adapter
 */
public class TasksArrayAdapter extends ArrayAdapter {
    /**
     * Shared by every instance; SimpleDateFormat is not thread-safe, so this relies on getView
     * being called only on the UI thread. It formats to the minute on a 24-hour clock.
     */
    private static final SimpleDateFormat RV_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Maps the task's "task_type_icon" name to its drawable by a linear scan. A name missing from
     * this table leaves the layout's default image.
     */
    private static final Object[][] ICON_TO_DRAWABLE = new Object[][]{
            {"dispatch_order", R.drawable.type_dispatch_order},
            {"document", R.drawable.type_document},
            {"gear", R.drawable.type_gear},
            {"location", R.drawable.type_location},
            {"machine", R.drawable.type_machine},
            {"mail", R.drawable.type_mail},
            {"monkey_wrench", R.drawable.type_monkey_wrench},
            {"screw_driver", R.drawable.type_screw_driver},
            {"send_box", R.drawable.type_send_box},
            {"tool", R.drawable.type_tool},
            {"wrench", R.drawable.type_wrench},
            {"write", R.drawable.type_write},
            {"ambulance", R.drawable.type_ambulance},
            {"bulldozer", R.drawable.type_bulldozer},
            {"fork_lift_truck", R.drawable.type_fork_lift_truck},
            {"handicapped", R.drawable.type_handicapped},
            {"postage-van", R.drawable.type_postage_van},
            {"school_bus", R.drawable.type_school_bus},
            {"tow_truck", R.drawable.type_tow_truck}
    };
    private final Activity context;
    private ArrayList<HashMap> tasks;
    private int layout;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private boolean highLightUnopened;
    private List<String> selectedTasksUID;
    private boolean showWorkflowStepColor;

    public TasksArrayAdapter(Activity context,
                             ArrayList<HashMap> tasks) {
        // Defaults are tasks_list_line, unopened tasks highlighted, and no check boxes, because a
        // null listener skips that block in getView.
        this(context, tasks, R.layout.tasks_list_line, true, null, null);
    }

    public TasksArrayAdapter(Activity context, ArrayList<HashMap> tasks, int layout,
                             boolean highLightUnopened,
                             List<String> selectedTasksUID,
                             CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        super(context, layout, tasks);
        this.layout = layout;
        this.context = context;
        this.highLightUnopened = highLightUnopened;
        this.tasks = tasks;
        this.onCheckedChangeListener = onCheckedChangeListener;
        this.selectedTasksUID = selectedTasksUID;
        // Only the string "true", in any letter case, turns colors on; a null or any other value
        // leaves them off.
        this.showWorkflowStepColor = "true".equalsIgnoreCase(
                RecordsUtils.getMobileSettingValue(context, MobileSetting.SHOW_WORKFLOW_STEP_COLOR));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(layout, null, true);

        HashMap<String, Serializable> task = tasks.get(position);
        // The uid tag lets row click handlers find the task without holding the map.
        rowView.setTag(task.get("uid"));

        int foregroundColor = 0;
        if (showWorkflowStepColor) {
            String color = (String) task.get("color");
            if (!Utils.isBlankOrNull(color)) {
                // The color is expected as six hex digits, with or without "#". The "B2" alpha
                // prefix makes the background about 70% opaque (178/255), so "#3366FF" becomes
                // "#B23366FF".
                if (color.startsWith("#")) {
                    color = color.substring(1);
                }
                color = "#B2" + color;
                rowView.setBackgroundColor(Color.parseColor(color));
                // The text color is derived from the tinted background rather than from the raw
                // step color.
                foregroundColor = Utils.getReadableColor(Color.parseColor(color));
            }
        }
        if (task.get("task_type_icon") != null) {
            ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgTXType);
            // The first matching name wins and the scan stops there.
            for (Object[] iconToDrawable : ICON_TO_DRAWABLE) {
                if (iconToDrawable[0].equals(task.get("task_type_icon"))) {
                    imgIcon.setImageResource((Integer) iconToDrawable[1]);
                    break;
                }
            }
        }
        View imgUnread = rowView.findViewById(R.id.imgUnread);
        // Not every layout passed in has this view, so it is looked up and null-checked. The
        // marker stays visible while "opened" is absent.
        if (imgUnread != null) {
            imgUnread.setVisibility((task.get("opened") != null) ? View.GONE : View.VISIBLE);
        }

        TextView tv = (TextView) rowView.findViewById(R.id.txtCode);
        if (showWorkflowStepColor) {
            tv.setTextColor(foregroundColor);
        }
        if (highLightUnopened) {
            // Any non-null "opened" value counts as opened and resets the style to normal;
            // otherwise the text is bold italic. The same rule applies to each text line below.
            tv.setTypeface(tv.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }
        tv.setText((String) task.get("label1"));

        tv = (TextView) rowView.findViewById(R.id.txtSummary);
        if (showWorkflowStepColor) {
            tv.setTextColor(foregroundColor);
        }
        if (highLightUnopened) {
            tv.setTypeface(tv.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }
        tv.setText((String) task.get("label2"));

        tv = (TextView) rowView.findViewById(R.id.txtRv);
        if (showWorkflowStepColor) {
            tv.setTextColor(foregroundColor);
        }
        if (highLightUnopened) {
            tv.setTypeface(tv.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }
        // format accepts a Date or a Number here. A missing "rv" shows empty text but keeps the
        // line visible.
        tv.setText((task.get("rv") != null) ? RV_FORMAT.format(task.get("rv")) : "");

        tv = (TextView) rowView.findViewById(R.id.txtDescription);
        if (showWorkflowStepColor) {
            tv.setTextColor(foregroundColor);
        }
        if (highLightUnopened) {
            tv.setTypeface(tv.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }
        String description = (String) task.get("label3");
        // Hidden when blank or when it is the "N/A" placeholder.
        if (!Utils.isBlankOrNull(description) && !"N/A".equals(description)) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(description);
        } else {
            tv.setVisibility(View.GONE);
        }

        // Check boxes are wired only when a listener was given.
        if (onCheckedChangeListener != null) {
            CheckBox cb = (CheckBox) rowView.findViewById(R.id.check_box);
            cb.setTag(task.get("uid"));
            if (selectedTasksUID.contains((String) task.get("uid"))) {
                // Rows are freshly inflated, so unselected tasks keep the layout's default
                // unchecked state.
                cb.setChecked(true);
            }
            // The listener is attached after restoring the checked state, so that restoring it
            // does not fire the listener.
            cb.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        return rowView;
    }

}
