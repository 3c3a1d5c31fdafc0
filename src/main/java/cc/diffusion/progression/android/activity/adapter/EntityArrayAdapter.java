/*
 * Builds the list rows for search results, where each item is either a Record or a RecordRef.
 * getView first turns the item into a small string map with the keys label, detailLine and
 * distance. It then inflates entity_item and fills in the label, a distance in metres shown only
 * for location searches, and a detail line of up to two lines. When propGroupName is set, the
 * detail line joins the listed props, read under entityPropGroupName and formatted by type for
 * TypedRecords; otherwise clients and nodes show their address.
 */
package cc.diffusion.progression.android.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.FieldFactory;
import cc.diffusion.progression.android.activity.component.SearchType;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.Type;
import cc.diffusion.progression.ws.mobile.base.TypedRecord;
import cc.diffusion.progression.ws.mobile.client.Client;
import cc.diffusion.progression.ws.mobile.client.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ArrayAdapter for {@link Record}s and {@link RecordRef}s
 * 
 */
public class EntityArrayAdapter extends ArrayAdapter {

	private final Activity context;
	/**
	 * Same list handed to super; getView indexes it directly, so position must fall inside it.
	 */
	private List records;
	private String propGroupName;
	private SearchType searchType;
	/**
	 * Each entry must contain a "."; only the part from the first dot onward is used.
	 */
	private ArrayList<String> props;
	/**
	 * Prefix put before the dotted suffix of each prop to build the path that is read from the
	 * record.
	 */
	private String entityPropGroupName;

	/**
	 * Constructor
	 * 
	 * @param searchType
	 *            the search type code
	 * @param context
	 *            the base activity context
	 * @param results
	 *            the constructed results
	 * @param propGroupName
	 *            the related property group name if any
	 * @param entityPropGroupName
	 *            the related entity property group name if any
	 * @param props
	 *            the property names of the DMS entity related to the property
	 *            group entity
	 */
	public EntityArrayAdapter(final SearchType searchType,
	        final Activity context, final List results,
	        final String propGroupName, final String entityPropGroupName,
	        final ArrayList<String> props) {
		super(context, R.layout.entity_item, results);
		this.searchType = searchType;
		this.context = context;
		this.records = results;
		this.propGroupName = propGroupName;
		this.entityPropGroupName = entityPropGroupName;
		this.props = props;
	}

	@Override
	public View getView(final int position, final View convertView,
	        final ViewGroup parent) {
		final Map<String, String> map;
		// Anything that is not a Record is cast to RecordRef, so any other item type throws
		// ClassCastException.
		if (records.get(position) instanceof Record) {
			map = convertRecordToMap((Record) records.get(position));
		} else {
			map = convertRecordRefToMap((RecordRef) records.get(position));
		}
		/* inflate the item view */
		final LayoutInflater inflater = context.getLayoutInflater();
		// A new view is inflated on every call and convertView is never reused.
		final View v = inflater.inflate(R.layout.entity_item, null, true);
		/* main label */
		final TextView txtLabel = (TextView) v.findViewById(R.id.label);
		txtLabel.setText(map.get("label"));
		txtLabel.setSingleLine();
		/* distance */
		final TextView txtDistance = (TextView) v.findViewById(R.id.distance);
		final String distanceInMetres = map.get("distance");
		// The distance shows only when both conditions hold; for example a value of "120" is
		// displayed as "120m".
		if (searchType == SearchType.LOCATION
		        && StringUtils.isNotEmpty(distanceInMetres)) {
			txtDistance.setVisibility(View.VISIBLE);
			txtDistance.setText(distanceInMetres + "m");
		} else {
			txtDistance.setVisibility(View.GONE);
		}
		/* detail line */
		final TextView txtDetails = (TextView) v.findViewById(R.id.details);
		final String detailLine = map.get("detailLine");
		// An empty or null detailLine hides the details view, so rows without detail take less
		// height.
		if (StringUtils.isNotEmpty(detailLine)) {
			txtDetails.setText(detailLine);
			txtDetails.setMaxLines(2);
			txtDetails.setVisibility(View.VISIBLE);
		} else {
			txtDetails.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Convert a {@link Record} to a {@link Map}
	 * 
	 * @param record
	 * @return the converted object into Map
	 */
	private Map<String, String> convertRecordToMap(Record record) {
		final Map<String, String> valuesMap = new HashMap<String, String>();
		// A non-null propGroupName selects the property-group path, which never puts a distance,
		// so the distance view stays hidden.
		if (propGroupName != null) {
			/* property group */
			valuesMap.put("label", (String) record.getPropertyValue("label"));

			final StringBuilder buff = new StringBuilder();
			for (String prop : props) {
				// For example, prop "contact.phone" with entityPropGroupName "client" gives
				// ".phone" and the path "client.phone"; a prop with no dot makes indexOf return -1
				// and substring throw.
				final String truncatedGroupProp =
				        prop.substring(prop.indexOf("."));
				final String propValue = (String) RecordsUtils
				        .getPropertyValue(record, entityPropGroupName
				                + truncatedGroupProp);
				if (StringUtils.isNotEmpty(propValue)) {
					String formattedPropValue = propValue;
					if (record instanceof TypedRecord) {
						final TypedRecord typedRecord = (TypedRecord) record;
						final String itemPropName =
						        entityPropGroupName + truncatedGroupProp;
						// The type is fetched through the DAO once per prop for every row drawn.
						final Type propGroupType =
						        (Type) ProgressionDao.getInstance(context).get(
						                typedRecord.getTypeRef());
						formattedPropValue =
						        FieldFactory.formatProperty(
						                RecordsUtils.getPropertyDefinitionByName(
						                        propGroupType, itemPropName),
						                propValue, context);
					}
					// Values are separated by one space with none before the first, and empty
					// values are skipped above, so no double spaces appear.
					buff.append((buff.length() > 0 ? " " : ""));
					buff.append(formattedPropValue);
				}
			}
			// If no prop had a value this stores "", which getView treats as empty and hides.
			valuesMap.put("detailLine", buff.toString());
		} else {
			if (record instanceof Client) {
				final Client client = (Client) record;
				valuesMap.put("label", client.getLabel());
				if (client.getAddress() != null) {
					valuesMap.put("detailLine", client.getAddress().toString());
				} else {
					// A null detailLine hides the detail view.
					valuesMap.put("detailLine", null);
				}
			} else if (record instanceof Node) {
				final Node node = (Node) record;
				valuesMap.put("label", node.getLabel());
				if (node.getAddress() != null) {
					valuesMap.put("detailLine", node.getAddress().toString());
				} else {
					valuesMap.put("detailLine", null);
				}
			} else {
				// Other records get only a label, so their detail line is hidden.
				valuesMap.put("label",
				        (String) record.getPropertyValue("label"));
			}
			/* distance in metres */
			if (searchType == SearchType.LOCATION) {
				// Metres are stored as text and shown only for location searches.
				valuesMap.put("distance", String.valueOf(RecordsUtils
				        .getMetaValue(record, "__DISTANCE_IN_METRES__")));
			}
		}
		return valuesMap;
	}

	/**
	 * Convert a {@link RecordRef} to a {@link Map}
	 * 
	 * @param recordRef
	 * @return the converted object into Map
	 */
	private Map<String, String> convertRecordRefToMap(
	        final RecordRef recordRef) {
		final Map<String, String> valuesMap = new HashMap<String, String>();
		// A reference carries only a label, so only that line is shown.
		valuesMap.put("label", recordRef.getLabel());
		return valuesMap;
	}

}
