/*
 * Binds each task map to a list row. It parses the task color into a semi-transparent background,
 * picks the text color, fills the code, summary, rv and description labels, applies strike-through
 * under the logic_id rule, and shows a map button when the task has an address. State and type
 * texts first go to hidden measuring labels. A Runnable posted to the row later copies them to the
 * visible labels and narrows both labels when together they don't fit. Subclasses change the
 * layout through the package-private constructor and the rv text through getFormattedRv.
 */
package cc.diffusion.progression.android.activity.adapter.task.modernlayout;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.adapter.task.BaseTasksArrayAdapter;
import cc.diffusion.progression.android.activity.component.MapButtonListener;
import cc.diffusion.progression.android.utils.CompatibilityUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Address;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TasksArrayAdapter extends BaseTasksArrayAdapter {

    private static final Logger LOG = Logger.getLogger(TasksArrayAdapter.class);

    /**
     * Lets subclasses supply their own row layout.
     */
    TasksArrayAdapter(final ProgressionActivity context, final ArrayList<HashMap> objects, final int progressTaskListLineId) {
        // The layout id goes to the base adapter, which inflates the rows; highLightUnopened is
        // switched on for every subclass as well.
        super(context, objects, progressTaskListLineId);
        highLightUnopened = true;
    }

    public TasksArrayAdapter(final ProgressionActivity context, final ArrayList<HashMap> objects) {
        this(context, objects, R.layout.tasks_list_line);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View rowView = super.getView(position, convertView, parent);

        final HashMap task = tasks.get(position);

        rowView.setTag(task.get("uid"));

        int color = context.getResources().getColor(R.color.defaultText);

        // background is an ARGB value
        int backgroundColor = 0;
        // The color may come with or without a leading '#'. Prepending the alpha byte A2 turns
        // "#FF8800" into "#A2FF8800". A value that already carries alpha, or any bad value, makes
        // parseColor throw and leaves backgroundColor at 0, i.e. transparent.
        String backgroundColorStr = (String) task.get("color");
        if (StringUtils.isNotEmpty(backgroundColorStr)) {

            if (backgroundColorStr.startsWith("#")) {
                backgroundColorStr = backgroundColorStr.substring(1);
            }

            backgroundColorStr = "#A2" + backgroundColorStr;
            try {
                backgroundColor = Color.parseColor(backgroundColorStr);
            } catch (IllegalArgumentException e) {
                // no log (color is not mandatory, default transparent)
            }
        }

        // With workflow-step colors the whole row gets the background, and the text color comes
        // from Utils.getReadableColor for that background. Otherwise the same color only fills the
        // state badge below.
        if (showWorkflowStepColor) {
            // modify the default row text color, for each row based on the background color
            color = Utils.getReadableColor(context, backgroundColor);
            rowView.setBackgroundColor(backgroundColor);
        }


        // Strike through only when logic_id is above 599 and the screen uses strike through
        boolean mustStrikeThrough = false;
        // logic_id must be present as an Integer; a missing value makes the unboxing throw.
        if (((Integer) task.get("logic_id")).intValue() > 599 && screenUseStrikeThrough) {
            mustStrikeThrough = true;
        }

        final TextView txtTxState = (TextView) rowView.findViewById(R.id.txtTxState);

        if (task.get("task_state_label") != null && txtTxState != null) {

            // state shape : transparent by default to add a dynamic background based on state color
            try {
                // mutate() gives this row its own drawable state, so tinting or coloring one badge
                // does not change the other rows loaded from the same resource. If this throws,
                // the error is logged and the existing background is colored instead.
                txtTxState.setBackground(context.getResources().getDrawable(R.drawable.round_rect_task_list).mutate());
            } catch (final Exception exception) {
                LOG.error("Problem setting background", exception);
            }
            setBold(txtTxState, task);
            if (showWorkflowStepColor) {
                DrawableCompat.setTint(txtTxState.getBackground(), Color.WHITE); // would be better with original color
            } else {
                CompatibilityUtils.setColor(txtTxState.getBackground(), backgroundColor);
            }
        }

        // The fake labels get the real text and are the ones measured; the visible state and type
        // labels get their text and paint flags only in the posted Runnable below.
        final TextView fakeTxState = (TextView) rowView.findViewById(R.id.fakeTxtTxState);

        if (fakeTxState != null) {
            fakeTxState.setText((String) task.get("task_state_label"));
            setBold(fakeTxState, task);
            if (mustStrikeThrough) {
                fakeTxState.setPaintFlags(fakeTxState.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        final TextView txtTxType = (TextView) rowView.findViewById(R.id.txtTxType);
        setBold(txtTxType, task);
        if (task.get("task_type_label") != null) {
            if (showWorkflowStepColor) {
                // would be better with original color
                DrawableCompat.setTint(txtTxType.getBackground(), Color.WHITE);
            }
        }

        final TextView fakeTxType = (TextView) rowView.findViewById(R.id.fakeTxtTxType);
        fakeTxType.setText((String) task.get("task_type_label"));
        setBold(fakeTxType, task);
        if (mustStrikeThrough) {
            fakeTxType.setPaintFlags(fakeTxType.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        final TextView txtCode = (TextView) rowView.findViewById(R.id.txtCode);
        setBold(txtCode, task);
        // label1 to label3 are formatted by the base adapter; code, summary and rv all use the row
        // text color chosen above.
        txtCode.setText(getFormattedText(task, "label1"));

        txtCode.setTextColor(color);

        if (mustStrikeThrough) {
            txtCode.setPaintFlags(txtCode.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        final TextView txtSummary = (TextView) rowView.findViewById(R.id.txtSummary);
        setBold(txtSummary, task);
        txtSummary.setText(getFormattedText(task, "label2"));
        txtSummary.setTextColor(color);
        if (mustStrikeThrough) {
            txtSummary.setPaintFlags(txtSummary.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        final TextView txtRv = (TextView) rowView.findViewById(R.id.txtRv);
        setBold(txtRv, task);
        txtRv.setText(getFormattedRv(task));
        txtRv.setTextColor(color);
        if (mustStrikeThrough) {
            txtRv.setPaintFlags(txtRv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        final TextView txtDescription = (TextView) rowView.findViewById(R.id.txtDescription);
        setBold(txtDescription, task);
        final String description = getFormattedText(task, "label3");

        txtDescription.setTextColor(color);
        // An empty description or the literal "N/A" leaves the label's text untouched, and
        // strike-through is added only when text is set.
        if (StringUtils.isNotEmpty(description) && !"N/A".equals(description)) {
            txtDescription.setText(description);
            if (mustStrikeThrough) {
                txtDescription.setPaintFlags(txtDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        final ImageView map = (ImageView) rowView.findViewById(R.id.map);

        if (map != null) {
            // The node address wins and the client address is only the fallback; with neither, the
            // map button is hidden. The 30 dp icon uses the row text color so it matches the
            // labels on a tinted background.
            Address address = (Address) task.get("nodeAddress");
            if (address == null) {
                address = (Address) task.get("clientAddress");
            }

            if (address != null) {

                final IconDrawable mapIcon = new IconDrawable(context, FontAwesomeIcons.fa_map_marker).sizeDp(30).color(color);
                map.setImageDrawable(mapIcon);
                map.setOnClickListener(new MapButtonListener(context, address));
            } else {
                map.setVisibility(View.GONE);
            }
        }

        // Once the row is laid out, shrink the state and type labels so that both fit in the row.

        rowView.post(new Runnable() {

            @Override
            public void run() {
                final int width = fakeTxState.getWidth();
                final int width2 = fakeTxType.getWidth();
                final Integer actualWidth = (Integer) rowView.getTag(R.integer.fake_tx_state_width);
                final Integer actualWidth2 = (Integer) rowView.getTag(R.integer.fake_tx_type_width);
                // The last handled widths are cached on the row as keyed tags, separate from the
                // plain uid tag. When both fake labels still have those widths, the visible labels
                // are left alone.
                if (actualWidth == null || actualWidth.intValue() != width || actualWidth2 == null || width2 != actualWidth2.intValue()) {

                    View tagRow = rowView.findViewById(R.id.tagRow);
                    if (tagRow == null) {
                        tagRow = rowView;
                    }

                    final int maxSize = tagRow.getWidth() - 36; // 18 + 18

                    // copy text and paint flags from the hidden measuring labels

                    txtTxState.setText(fakeTxState.getText());
                    txtTxType.setText(fakeTxType.getText());

                    txtTxState.setPaintFlags(fakeTxState.getPaintFlags());
                    txtTxType.setPaintFlags(fakeTxType.getPaintFlags());

                    // Narrowing happens only when the two measured widths together exceed maxSize;
                    // otherwise the labels keep their layout widths and nothing is cached.
                    if (width + width2 > maxSize) { // resize width of labels

                        // if at least one label is too large
                        int correctedWidth1 = 0;
                        int correctedWidth2 = 0;

                        // Example with maxSize 364: widths 250 and 200 both exceed 182, so each
                        // label gets 179. Widths 300 (state) and 40 (type) keep 40 for type and
                        // give state 364 - 40 - 6 = 318. Widths 40 and 300 do the reverse.
                        if (width2 > maxSize / 2 && width > maxSize / 2) {
                            // we should separate to half of the width.
                            correctedWidth1 = maxSize / 2 - 3;
                            correctedWidth2 = maxSize / 2 - 3;
                        } else if (width > width2) {
                            correctedWidth2 = width2;
                            correctedWidth1 = maxSize - width2 - 6;
                        } else {
                            correctedWidth1 = width;
                            correctedWidth2 = maxSize - width - 6;
                        }

                        final int margin = Utils.dipToPixels(context, 3f);

                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(correctedWidth2, LinearLayout.LayoutParams.MATCH_PARENT);
                        params2.setMargins(margin, margin, margin, margin);
                        txtTxType.setLayoutParams(params2);

                        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(correctedWidth1, LinearLayout.LayoutParams.MATCH_PARENT);
                        params1.setMargins(margin, margin, margin, margin);
                        txtTxState.setLayoutParams(params1);

                        // Caching the fake widths lets later passes with unchanged widths skip the
                        // copy and resize.
                        rowView.setTag(R.integer.fake_tx_state_width, Integer.valueOf(fakeTxState.getWidth()));
                        rowView.setTag(R.integer.fake_tx_type_width, Integer.valueOf(fakeTxType.getWidth()));
                    }
                }
            }
        });

        return rowView;
    }
}
