/*
 * Renders equipment resources as rows in the shared entity_item layout. Each row shows the
 * resource label on the main line, always hides the distance line, and shows a detail line naming
 * the linked client and node when at least one of them is set. Each call inflates a new row and
 * reads the resource at that position from the list given to the constructor.
 */
package cc.diffusion.progression.android.activity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.ws.v1.resource.Resource;

import java.util.List;

/**
 * Equipment list item adapter
 */
public class EquipmentArrayAdapter extends ArrayAdapter {
    private final Activity context;
    private List<Resource> resources;

    public EquipmentArrayAdapter(Activity context, List<Resource> resources) {
        super(context, R.layout.entity_item, resources);
        this.context = context;
        this.resources = resources;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.entity_item, null, true);

        //Main line
        TextView tv = (TextView) rowView.findViewById(R.id.label);
        Resource res = resources.get(position);
        tv.setText(res.getLabel());
        tv.setSingleLine();

        //Optional distance line
        tv = (TextView) rowView.findViewById(R.id.distance);
        // Equipment has no distance, so this line is always hidden.
        tv.setVisibility(View.GONE);
        //Optional detail line
        tv = (TextView) rowView.findViewById(R.id.details);
        // The line appears if either reference exists; a missing side is written as "N/A", for
        // example "<client>: X <node>: N/A" when only a client is linked.
        if (res.getClientRef() != null || res.getNodeRef() != null) {
            StringBuilder detailLine = new StringBuilder(context.getString(R.string.client));
            detailLine.append(": ");
            detailLine.append(res.getClientRef() != null ? res.getClientRef().getLabel() : "N/A");
            detailLine.append(" ");
            detailLine.append(context.getString(R.string.node));
            detailLine.append(": ");
            detailLine.append(res.getNodeRef() != null ? res.getNodeRef().getLabel() : "N/A");
            tv.setText(detailLine.toString());
            // Allows the combined client and node text to wrap onto a second line.
            tv.setMaxLines(2);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        return rowView;
    }
}
