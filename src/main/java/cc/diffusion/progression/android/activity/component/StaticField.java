/*
 * Links a fixed transaction property key to its input view id, label view id, title string
 * resource and field name. The shared TX_STATIC_FIELDS table is keyed by that same property key,
 * so a caller can look an entry up by name.
 */
package cc.diffusion.progression.android.activity.component;

import cc.diffusion.progression.android.R;

import java.util.HashMap;
import java.util.Map;

public class StaticField {
	public int widgetId;
	public String propName;
	public int stringId;
	/**
	 * Name of the record field behind the property, such as "clientRef" for "tx.client".
	 */
	public String field;
	public int labelId;
	
	public StaticField(int widgetId, String propName, int stringId, String field, int labelId) {
		super();
		this.widgetId = widgetId;
		this.propName = propName;
		this.stringId = stringId;
		this.field = field;
		this.labelId = labelId;
	}
	
	/**
	 * Filled once when the class loads, using an anonymous HashMap subclass. The map is public and
	 * can be changed, and every key repeats its entry's propName.
	 */
	public static Map<String, StaticField> TX_STATIC_FIELDS = new HashMap<String, StaticField>() {{
		put("tx.summary", new StaticField(R.id.txtSummary, "tx.summary", R.string.summary, "summary", R.id.lblSummary));
		put("tx.description", new StaticField(R.id.txtDescription, "tx.description", R.string.description, "description", R.id.lblDescription));
		put("tx.taxConfig", new StaticField(R.id.taxConfig, "tx.taxConfig", R.string.taxes, "taxConfigRef", R.id.lblTaxConfig));
		put("tx.priceList", new StaticField(R.id.productPriceList, "tx.priceList", R.string.priceList, "productPriceListRef", R.id.lblProductPriceList));
		put("tx.client", new StaticField(R.id.txtClientLabel, "tx.client", R.string.client, "clientRef", R.id.lblClient));
		put("tx.node", new StaticField(R.id.txtNodeLabel, "tx.node", R.string.node, "nodeRef", R.id.lblNode));
	}};
}
