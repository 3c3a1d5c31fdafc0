/*
 * Renders search result records as list rows with a label, an optional distance and an optional
 * detail line. getView first turns the record at the position into a string map with
 * convertRecordToMap, then fills the row's three text views from its "label", "distance" and
 * "detailLine" keys. The constructor arguments decide which keys get filled. With a property group
 * name set, the detail line is built from the listed properties. Otherwise clients and nodes show
 * their address, and location searches also add a distance.
 */
package cc.diffusion.progression.android.activity.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.components.SearchType;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.v1.base.Record;
import cc.diffusion.progression.ws.v1.client.Client;
import cc.diffusion.progression.ws.v1.client.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Entities list item adapter
 */
public class EntityArrayAdapter extends ArrayAdapter {
    private final Activity context;
    private List<Record> records;
    /**
     * Only SearchType.LOCATION changes the output, by adding the distance.
     */
    private SearchType searchType;
    /**
     * Only tested for null; when it is set, each name in props is resolved under
     * entityPropGroupName instead.
     */
    private String propGroupName;
    private String entityPropGroupName;
    /**
     * Each entry needs a "." because only the part from the first dot onward is kept.
     */
    private ArrayList<String> props;

    public EntityArrayAdapter(SearchType searchType, Activity context, List<Record> records, String propGroupName, String entityPropGroupName, ArrayList<String> props) {
        super(context, R.layout.entity_item, records);
        this.searchType = searchType;
        this.context = context;
        this.records = records;
        this.propGroupName = propGroupName;
        this.entityPropGroupName = entityPropGroupName;
        this.props = props;
    }

    public View getView(int position, View view, ViewGroup parent) {
        //Create and fill list items
        Record record = records.get(position);
        //Convert records to Maps
        Map<String, String> map = convertRecordToMap(record);

        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.entity_item, null, true);

        //Main line
        TextView tv = (TextView) rowView.findViewById(R.id.label);
        tv.setText(map.get("label"));
        tv.setSingleLine();

        //Optional distance line
        tv = (TextView) rowView.findViewById(R.id.distance);
        String distance = map.get("distance");
        // Shown only for location searches with a non-blank value, so "120" becomes "120m". When
        // propGroupName is set no distance is ever put in the map, so the line stays hidden.
        if (searchType == SearchType.LOCATION && !Utils.isBlankOrNull(distance)) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(distance + "m");
        } else {
            tv.setVisibility(View.GONE);
        }
        //Optional detail line
        tv = (TextView) rowView.findViewById(R.id.details);
        String detailLine = map.get("detailLine");
        // Hidden when absent, which covers addresses that are null and records that are neither
        // Client nor Node, since those never get a detailLine key.
        if (!Utils.isBlankOrNull(detailLine)) {
            tv.setText(detailLine);
            tv.setMaxLines(2);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        return rowView;
    }

    /**
     * Converts a record to a Map<String,String>
     */
    private Map<String, String> convertRecordToMap(Record rec) {
        Map<String, String> ret = new HashMap<String, String>();
        // Two modes: property-driven detail lines when a group name is given, otherwise a detail
        // line taken from the entity type.
        if (propGroupName != null) {
            //Set label and prepare detail line
            ret.put("label", (String) rec.getPropertyValue("label"));
            StringBuilder propString = new StringBuilder();
            String p, propName, value;
            for (Iterator<String> it = props.iterator(); it.hasNext(); ) {
                p = it.next();
                // The dot is kept, so "x.priority" gives ".priority" and the looked-up path
                // becomes entityPropGroupName + ".priority". An entry with no dot makes indexOf
                // return -1, and substring then throws StringIndexOutOfBoundsException.
                propName = p.substring(p.indexOf("."));

                value = (String) RecordsUtils.getPropertyValue(rec, entityPropGroupName + propName);
                // Blank values are skipped, and the others are joined by single spaces, so "A",
                // "", "B" yields "A B".
                if (!Utils.isBlankOrNull(value)) {
                    propString.append(propString.length() > 0 ? " " : "").append(value);
                }
            }
            ret.put("detailLine", propString.toString());
        } else {
            //Set label  and prepare detail line
            if (rec instanceof Client) {
                Client client = (Client) rec;
                ret.put("label", client.getLabel());
                if (client.getAddress() != null) {
                    ret.put("detailLine", client.getAddress().toString());
                } else {
                    ret.put("detailLine", null);
                }
            } else if (rec instanceof Node) {
                Node node = (Node) rec;
                ret.put("label", node.getLabel());
                if (node.getAddress() != null) {
                    ret.put("detailLine", node.getAddress().toString());
                } else {
                    ret.put("detailLine", null);
                }
            } else {
                // Other record types get only a label, so map.get("detailLine") later returns
                // null.
                ret.put("label", (String) rec.getPropertyValue("label"));
            }
            if (searchType == SearchType.LOCATION) {
                //Add distance
                ret.put("distance", (String) RecordsUtils.getMetaValue(rec, "__DISTANCE_IN_METRES__"));
            }
        }
        return ret;
    }
}
