/*
 * Dialog that lists status details as name/value rows in a table. onCreate inflates one row for
 * each property that Utils.getStatusDetails returns. Names starting with "----" are left as blank
 * separator rows. A positive Outbox count is drawn in red bold italic, and values are linkified.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.Property;

import java.util.List;

public class StatusDialog extends Dialog {
	private Context context;

	public StatusDialog(Context context) {
		super(context, R.style.dialogWithTitle);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.status);
		TableLayout statusTable = (TableLayout) findViewById(R.id.status);

		List<Property> statusDetails = Utils.getStatusDetails(context);
		for (Property property : statusDetails) {
			final TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.status_item, null);
			// The row is added before the separator check, so a separator still takes up an empty
			// row.
			statusTable.addView(row);
			if (property.getName().startsWith("----")) {
				continue;
			}

			// The Outbox value must be an Integer here, or the cast throws; a count of 0 shows in
			// normal style.
			final boolean isOutbox = property.getName().equals("Outbox") && ((Integer) property.getValue()).intValue() > 0;

			TextView name = (TextView) row.findViewById(R.id.name);
			if (isOutbox) {
				name.setTextColor(Color.RED);
				name.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			name.setText(property.getName());

			TextView value = (TextView) row.findViewById(R.id.value);
			if (isOutbox) {
				value.setTextColor(Color.RED);
				value.setTypeface(null, Typeface.BOLD_ITALIC);
			}
			// A null value leaves the row's value text as the layout sets it.
			if (property.getValue() != null) {
				value.setText(String.valueOf(property.getValue()));
			}
			// Linkify failures are ignored, and the value stays plain text.
			try {
				Linkify.addLinks(value, Linkify.ALL);
			} catch (Exception e) {
			}
		}
	}
}
