package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.ws.mobile.base.Record;

import java.util.List;

/**
 * Spinner adapter showing one property of each record (e.g. "name") as its label. A blank record
 * (no value for the property) shows an empty row.
 */
public class SimpleLabelAdapter<T extends Record> extends ArrayAdapter<T> {

    private final String labelProperty;

    public SimpleLabelAdapter(Activity activity, List<T> items, String labelProperty) {
        super(activity, android.R.layout.simple_spinner_item, items);
        this.labelProperty = labelProperty;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setLabel(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setLabel(position, super.getDropDownView(position, convertView, parent));
    }

    private View setLabel(int position, View view) {
        T item = getItem(position);
        Object label = item != null ? item.getPropertyValue(labelProperty) : null;
        ((TextView) view).setText(label != null ? label.toString() : "");
        return view;
    }
}
