package cc.diffusion.progression.android.activity.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import cc.diffusion.progression.android.activity.DirtyAware;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import java.util.List;

/**
 * Select for the tax config of a {@link TaxableRecord}. The first entry is blank (no config); a
 * selection is written to the record's taxConfigRef.
 */
public class TaxConfigSpinner extends AppCompatSpinner {

	/**
	 * Stays true until the first selection callback, which the framework fires for the initial
	 * selection rather than for a user choice.
	 */
	private boolean initializing = true;

	public TaxConfigSpinner(Context context) {
		super(context);
	}

	public TaxConfigSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Lists the tax configs matching constraint (a where clause, null for all), selects the
	 * record's current one and keeps the record in step with the selection.
	 */
	public void fillList(final TaxableRecord record, String constraint) {
		List<TaxConfig> taxConfigs = ProgressionDao.getInstance(getContext()).getTaxConfigs(constraint, null);
		taxConfigs.add(0, new TaxConfig()); // always add empty first
		setAdapter(new ArrayAdapter<TaxConfig>(getContext(), android.R.layout.simple_spinner_item, taxConfigs));
		select(record.getTaxConfigRef());
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (initializing) {
					initializing = false;
					return;
				}
				TaxConfig taxConfig = (TaxConfig) getSelectedItem();
				record.setTaxConfigRef(taxConfig.getId() != null ? RecordsUtils.createRecordRef(taxConfig) : null);
				if (getContext() instanceof DirtyAware) {
					((DirtyAware) getContext()).setDirty();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Selects the config with the ref's id (when positive) or, ignoring case, its label. A null
	 * ref or no match selects the blank entry.
	 */
	@SuppressWarnings("unchecked")
	public void select(RecordRef taxConfigRef) {
		ArrayAdapter<TaxConfig> adapter = (ArrayAdapter<TaxConfig>) getAdapter();
		if (adapter == null) {
			return;
		}
		if (taxConfigRef != null) {
			for (int i = 1; i < adapter.getCount(); i++) {
				TaxConfig taxConfig = adapter.getItem(i);
				if (taxConfigRef.getId() > 0 && taxConfig.getId().equals(taxConfigRef.getId())
						|| taxConfig.getLabel() != null && taxConfig.getLabel().equalsIgnoreCase(taxConfigRef.getLabel())) {
					setSelection(i);
					return;
				}
			}
		}
		setSelection(0);
	}
}
