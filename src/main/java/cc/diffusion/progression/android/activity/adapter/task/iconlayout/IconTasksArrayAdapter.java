package cc.diffusion.progression.android.activity.adapter.task.iconlayout;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.task.BaseTasksArrayAdapter;
import cc.diffusion.progression.android.activity.component.MapButtonListener;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.resource.HumanResource;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A {@link BaseTasksArrayAdapter} adapter, presenting the tasks in a 2-icon
 * fashion
 * 
 */
public class IconTasksArrayAdapter extends BaseTasksArrayAdapter {

    private static final Logger LOG = Logger.getLogger(IconTasksArrayAdapter.class);

    /**
     * A map between the string version of an icon name and the int version of
     * its drawable
     */
    protected static final Map<String, Integer> ICON_TO_DRAWABLE = new HashMap<String, Integer>(19);
    static {
        // Keys are matched exactly against "task_type_icon". A value not listed here makes get()
        // return null, and unboxing it for getDrawable throws a NullPointerException.
        ICON_TO_DRAWABLE.put("dispatch_order", R.drawable.type_dispatch_order_48);
        ICON_TO_DRAWABLE.put("document", R.drawable.type_document_48);
        ICON_TO_DRAWABLE.put("gear", R.drawable.type_gear_48);
        ICON_TO_DRAWABLE.put("location", R.drawable.type_location_48);
        ICON_TO_DRAWABLE.put("machine", R.drawable.type_machine_48);
        ICON_TO_DRAWABLE.put("mail", R.drawable.type_mail_48);
        ICON_TO_DRAWABLE.put("monkey_wrench", R.drawable.type_monkey_wrench_48);
        ICON_TO_DRAWABLE.put("screw_driver", R.drawable.type_screw_driver_48);
        ICON_TO_DRAWABLE.put("send_box", R.drawable.type_send_box_48);
        ICON_TO_DRAWABLE.put("tool", R.drawable.type_tool_48);
        ICON_TO_DRAWABLE.put("wrench", R.drawable.type_wrench_48);
        ICON_TO_DRAWABLE.put("write", R.drawable.type_write_48);
        ICON_TO_DRAWABLE.put("ambulance", R.drawable.type_ambulance_48);
        ICON_TO_DRAWABLE.put("bulldozer", R.drawable.type_bulldozer_48);
        ICON_TO_DRAWABLE.put("fork_lift_truck", R.drawable.type_fork_lift_truck_48);
        ICON_TO_DRAWABLE.put("handicapped", R.drawable.type_handicapped_48);
        // This key uses a hyphen, unlike the others.
        ICON_TO_DRAWABLE.put("postage-van", R.drawable.type_postage_van_48);
        ICON_TO_DRAWABLE.put("school_bus", R.drawable.type_school_bus_48);
        ICON_TO_DRAWABLE.put("tow_truck", R.drawable.type_tow_truck_48);
    }

    /**
     * Constructor of an icon array adapter
     * 
     * @param context
     *            Context
     * @param values
     *            Values
     * @param layout
     *            The row inflater layout
     */
    public IconTasksArrayAdapter(ProgressionActivity context, ArrayList<HashMap> values, int layout) {
        super(context, values, layout);

        // getView inflates this layout, so each subclass picks its row template through the
        // constructor.
        this.layout = layout;

        // Default for every icon adapter; a subclass must assign its own value after calling
        // super, or it is overwritten here.
        this.highLightUnopened = true;

    }

    /**
     * Constructor if row inflater layout is not provided
     * 
     * @param context
     *            Context
     * @param values
     *            Values
     */
    public IconTasksArrayAdapter(ProgressionActivity context, ArrayList<HashMap> values) {
        this(context, values, R.layout.tasks_list_line_icons);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get the inflater service
        LayoutInflater inflater = context.getLayoutInflater();

        // use it to create the same row for each items
        View rowView = inflater.inflate(this.layout, null, true);

        // get the item in metadata for this position
        HashMap task = tasks.get(position);

        // set the selected row name for opening the task when clicked
        rowView.setTag(task.get("uid"));

        // logic ids above 599 display strike-throughs when enabled
        boolean strikethrough = (((Integer) task.get("logic_id") > 599) && this.screenUseStrikeThrough);

        // Change icon color to represent job's workflow status
        ImageView imgCurrentStatus = (ImageView) rowView.findViewById(R.id.imgCurrentState);
        // and set the text label color to the corresponding color
        int textColor = context.getResources().getColor(R.color.defaultText);

        // get the color hexa
        String colorString = (String) task.get("color");

        // Without a color, the status image and row background keep the layout defaults.
        if (imgCurrentStatus != null && StringUtils.isNotEmpty(colorString)) {

            // format of color: 0xAARRGGBB
            // for transparency: AA
            // for RGB: RRGGBB

            if (colorString.startsWith("#")) {
                // remove the format string
                colorString = colorString.substring(1);
            }

            // create the space occupied
            int dpixel = Utils.dipToPixels(context, 55);

            // The alpha is always forced to A2, so only a 6-digit RRGGBB value parses. "33CC66"
            // becomes "#A233CC66". An 8-digit value gives 10 digits, and parseColor rejects it.
            String colorStringTransparent = "#A2" + colorString;

            int color = 0;

            try {
                // parse the color, A2 being the alpha component
                color = Color.parseColor(colorStringTransparent);
            } catch (IllegalArgumentException e) {
                // 0 is fully transparent, so a bad color gives a clear background or an invisible
                // inner circle.
                color = 0;
            }

            // In this mode the whole row is tinted and the status image is left unchanged. The
            // text color is switched so labels stay readable on the tint.
            if (this.showWorkflowStepColor) {

                // change text color for readability
                textColor = Utils.getReadableColor(context, color);

                // change view background
                rowView.setBackgroundColor(color);

            } else {

                // Circle with outline

                // create an outer circle acting as an outline
                ShapeDrawable outerCircle = new ShapeDrawable(new OvalShape());
                outerCircle.setIntrinsicHeight(dpixel);
                outerCircle.setIntrinsicWidth(dpixel);

                // make it a little larger to act as an outline on the
                // inner circle
                outerCircle.setBounds(new Rect(0, 0, dpixel, dpixel));
                // STROKE paints only the outline, leaving the inner circle visible.
                outerCircle.getPaint().setStyle(Paint.Style.STROKE);
                outerCircle.getPaint().setColor(Color.LTGRAY);

                // create an inner circle with the color of this
                // status
                dpixel = Utils.dipToPixels(context, 45);
                // dpixel is reused for the 45dp inner circle; the outer circle already holds its
                // 55dp size.
                ShapeDrawable innerCircle = new ShapeDrawable(new OvalShape());
                innerCircle.setIntrinsicHeight(dpixel);
                innerCircle.setIntrinsicWidth(dpixel);
                innerCircle.setBounds(new Rect(0, 0, dpixel, dpixel));
                innerCircle.getPaint().setStyle(Paint.Style.FILL);
                innerCircle.getPaint().setColor(color);

                // place the inner circle on the outer circle
                Drawable composite = new LayerDrawable(new Drawable[]{ innerCircle, outerCircle });

                // LayerDrawable draws layers in array order, so the grey outline is drawn over the
                // colored fill.
                imgCurrentStatus.setImageDrawable(composite);

            }

        }

        // change task type icon
        if (task.get("task_type_icon") != null) {

            ImageView imgTaskType = (ImageView) rowView.findViewById(R.id.imgTaskType);
            if (imgTaskType != null) {
                // Precondition: the icon name must be a key of ICON_TO_DRAWABLE.
                imgTaskType.setImageDrawable(context.getResources().getDrawable(
                    ICON_TO_DRAWABLE.get(task.get("task_type_icon"))));
            }

        }

        // Unread tasks indicator
        View imgUnread = rowView.findViewById(R.id.imgUnread);
        if (imgUnread != null) {
            // A missing or null "opened" value counts as unread.
            imgUnread.setVisibility(task.get("opened") == null ? View.VISIBLE : View.GONE);
        }

        // helper icon
        View imgHelper = rowView.findViewById(R.id.imgHelper);
        if (imgHelper != null) {

            HumanResource hr = ProgressionDao.getInstance(context).getCurrentHumanResource();

            // Hidden when no current human resource exists or "hrID" matches it. Otherwise the
            // icon keeps its layout visibility, because each row is freshly inflated.
            if (hr == null || hr.getId().equals(task.get("hrID"))) {
                imgHelper.setVisibility(View.GONE);
            }

        }

        // Apply label1
        TextView target = (TextView) rowView.findViewById(R.id.txtCode);
        // txtCode, txtSummary, txtRv and txtDescription are used without null checks, so every row
        // layout must contain them. The icon views are optional.
        if (task.get("opened") == null) {
            // when a task is not opened, do not align the label with the parent
            RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
            // Stops RelativeLayout from aligning this label to the parent when its anchor view is
            // gone.
            parentParams.alignWithParent = false;
        }
        // bold and italic for unopened task
        if (this.highLightUnopened) {
            // Typeface.NORMAL is used once opened and BOLD_ITALIC while unread; the current
            // typeface family is kept.
            target.setTypeface(target.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }
        target.setText(getFormattedText(task, "label1"));
        target.setTextColor(textColor);
        // Jobs showing change status have strike through
        if (strikethrough) {
            // The flag is only ever added, never cleared. That is enough because the row is
            // inflated fresh each time.
            target.setPaintFlags(target.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Apply label2
        target = (TextView) rowView.findViewById(R.id.txtSummary);
        if (this.highLightUnopened) {
            target.setTypeface(target.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }

        target.setText(getFormattedText(task, "label2"));
        target.setTextColor(textColor);
        // Jobs showing change status have strike through
        if (strikethrough) {
            target.setPaintFlags(target.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Apply rv
        target = (TextView) rowView.findViewById(R.id.txtRv);
        if (this.highLightUnopened) {
            target.setTypeface(target.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }
        // The rv text comes from an overridable method, which the calendar adapter replaces.
        target.setText(this.getFormattedRv(task));
        target.setTextColor(textColor);
        // Jobs showing change status have strike through
        if (strikethrough) {
            target.setPaintFlags(target.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Apply label3
        target = (TextView) rowView.findViewById(R.id.txtDescription);
        if (this.highLightUnopened) {
            target.setTypeface(target.getTypeface(), task.get("opened") != null ? Typeface.NORMAL : Typeface.BOLD_ITALIC);
        }

        // set the description if it exists.
        String description = this.getFormattedText(task, "label3");
        target.setTextColor(textColor);
        // An empty or "N/A" description keeps the layout's default text. The color is applied
        // either way.
        if (StringUtils.isNotEmpty(description) && !"N/A".equals(description)) {
            // only overwrite the default value (N/A) if a content has been found
            target.setText(description);
        }
        // Jobs showing change status have strike through
        if (strikethrough) {
            target.setPaintFlags(target.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // activate the map location only if an address exists
        ImageView map = (ImageView) rowView.findViewById(R.id.map);
        if (map != null) {

            // A node address takes precedence over the client address.
            Address address = (Address) task.get("nodeAddress");
            if (address == null) {
                address = (Address) task.get("clientAddress");
            }

            if (address != null) {

                // show map button
                Drawable marker = new IconDrawable(context, FontAwesomeIcons.fa_map_marker)
                        .sizeDp(30).color(textColor);
                // The marker takes the label color, so it stays readable on a tinted row.
                map.setImageDrawable(marker);

                map.setOnClickListener(new MapButtonListener(context, address));
            } else {
                // With neither address, the map button is removed from the layout rather than just
                // hidden.
                map.setVisibility(View.GONE);
            }

        }

        return rowView;

    }

    /**
     * Applies the status, task type, unread and helper icons of a task to a row
     * 
     * @param rowView
     *            The row view
     * @param task
     *            The task
     */
    private void showIcon(View rowView, HashMap<String, Serializable> task) {

        // Applies the same icon rules as getView but never changes text colors.
        ImageView imgCurrentStatus = (ImageView) rowView.findViewById(R.id.imgCurrentState);
        context.getResources().getColor(R.color.defaultText);

        // get the color hexa
        String colorString = (String) task.get("color");

        if (imgCurrentStatus != null && StringUtils.isNotEmpty(colorString)) {

            if (colorString.startsWith("#")) {
                // remove the format string
                colorString = colorString.substring(1);
            }

            // create the space occupied
            int dpixel = Utils.dipToPixels(context, 55);

            // Same alpha rule as getView: only a 6-digit color parses.
            String colorStringTransparent = "#A2" + colorString;

            int color = 0;

            try {
                // parse the color, A2 being the alpha component
                color = Color.parseColor(colorStringTransparent);
            } catch (IllegalArgumentException e) {
                color = 0;
            }

            if (this.showWorkflowStepColor) {

                Utils.getReadableColor(context, color);

                // change view background
                rowView.setBackgroundColor(color);

            } else {

                // outer circle acting as an outline
                ShapeDrawable outerCircle = new ShapeDrawable(new OvalShape());
                outerCircle.setIntrinsicHeight(dpixel);
                outerCircle.setIntrinsicWidth(dpixel);
                outerCircle.setBounds(new Rect(0, 0, dpixel, dpixel));
                outerCircle.getPaint().setStyle(Paint.Style.STROKE);
                outerCircle.getPaint().setColor(Color.LTGRAY);

                // inner circle with the color of this status
                dpixel = Utils.dipToPixels(context, 45);
                ShapeDrawable innerCircle = new ShapeDrawable(new OvalShape());
                innerCircle.setIntrinsicHeight(dpixel);
                innerCircle.setIntrinsicWidth(dpixel);
                innerCircle.setBounds(new Rect(0, 0, dpixel, dpixel));
                innerCircle.getPaint().setStyle(Paint.Style.FILL);
                innerCircle.getPaint().setColor(color);

                // place the inner circle on the outer circle
                Drawable composite = new LayerDrawable(new Drawable[]{ innerCircle, outerCircle });

                imgCurrentStatus.setImageDrawable(composite);

            }

        }

        // change task type icon
        if (task.get("task_type_icon") != null) {

            ImageView imgTaskType = (ImageView) rowView.findViewById(R.id.imgTaskType);
            if (imgTaskType != null) {
                imgTaskType.setImageDrawable(context.getResources().getDrawable(
                    ICON_TO_DRAWABLE.get(task.get("task_type_icon"))));
            }

        }

        // Unread tasks indicator
        View imgUnread = rowView.findViewById(R.id.imgUnread);
        if (imgUnread != null) {
            imgUnread.setVisibility(task.get("opened") != null ? View.GONE : View.VISIBLE);
        }

        // helper icon
        View imgHelper = rowView.findViewById(R.id.imgHelper);
        if (imgHelper != null) {

            HumanResource hr = ProgressionDao.getInstance(context).getCurrentHumanResource();

            if (hr == null || hr.getId().equals(task.get("hrID"))) {
                imgHelper.setVisibility(View.GONE);
            }

        }

    }

}
