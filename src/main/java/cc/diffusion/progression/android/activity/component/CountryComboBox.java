/*
 * Country picker on top of ComboBox. A static table holds one row per code from
 * Locale.getISOCountries: the code, its English (en-US) name and its French (fr-CA) name. init
 * fills the drop-down with code/label items in the UI language, with Canada and the United States
 * first. getValue and getText map the shown label back to a code, and setValue and setText map a
 * code to its label, so callers work in codes while the field shows names.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import cc.diffusion.progression.android.activity.adapter.item.SpinnerSimpleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryComboBox extends ComboBox {

    public final static int ISO_3166_COUNTRIES_CODE = 0;
    public final static int ISO_3166_COUNTRIES_DISPLAY_EN = 1;
    public final static int ISO_3166_COUNTRIES_DISPLAY_FR = 2;

	/**
	 * Each row is {code, English name, French name}, indexed by the three column constants above.
	 */
	public final static String[][] ISO_3166_COUNTRIES;

	static {
		String[] codes = Locale.getISOCountries();
		Locale fr = new Locale("fr", "CA");
		Locale en = new Locale("en", "US");

		ISO_3166_COUNTRIES = new String[codes.length][3];

		for (int i = 0; i < codes.length; i++) {
			String c = codes[i];
			Locale l = new Locale("", c);

			ISO_3166_COUNTRIES[i] = new String[] { c, l.getDisplayCountry(en),
					l.getDisplayCountry(fr) };
		}
	}

	private Context context;

	public CountryComboBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CountryComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void init() {
		List<SpinnerSimpleItem> countries = new ArrayList<SpinnerSimpleItem>(
				ISO_3166_COUNTRIES.length);
		for (int j = 0; j < ISO_3166_COUNTRIES.length; j++) {
			countries.add(new SpinnerSimpleItem(ISO_3166_COUNTRIES[j][ISO_3166_COUNTRIES_CODE],
					ISO_3166_COUNTRIES[j][getLabelColumn()]));
		}
		// Canada first, then the United States, then alphabetical by label
		Collections.sort(countries, new Comparator<SpinnerSimpleItem>() {
			// compare(CA, US) returns -1 from the first test and compare(US, CA) returns 1 from
			// the second, so CA comes before US, and both come before every other country.
			public int compare(SpinnerSimpleItem a, SpinnerSimpleItem b) {
				if (a.getValue().equalsIgnoreCase("CA"))
					return -1;
				else if (b.getValue().equalsIgnoreCase("CA"))
					return 1;
				else if (a.getValue().equalsIgnoreCase("US"))
					return -1;
				else if (b.getValue().equalsIgnoreCase("US"))
					return 1;
				else
					return a.getLabel().compareToIgnoreCase(b.getLabel());
			}
		});
		// context must be the Activity passed in, because getLabelColumn casts it.
		setAdapter(new ArrayAdapter<SpinnerSimpleItem>(context,
				android.R.layout.simple_spinner_item, countries));
	}

	/**
	 * Matches the text, ignoring case, against labels in the current UI language only. With an
	 * English UI, "canada" gives "CA". Text that matches no label, including free typing, is
	 * returned unchanged.
	 */
	public String getValue() {
		String c = super.getText();
		for (int j = 0; j < ISO_3166_COUNTRIES.length; j++) {
			if (c.equalsIgnoreCase(ISO_3166_COUNTRIES[j][getLabelColumn()])) {
				return ISO_3166_COUNTRIES[j][ISO_3166_COUNTRIES_CODE];
			}
		}
		return c;
	}

	/**
	 * Each row that doesn't match writes the raw text, so an unknown code such as "ZZ" ends up
	 * shown as given. A match overwrites it with the label and returns.
	 */
	public void setValue(String country) {
		if(country != null) {
	        for (int j = 0; j < ISO_3166_COUNTRIES.length; j++) {
	            if (country.equalsIgnoreCase(ISO_3166_COUNTRIES[j][ISO_3166_COUNTRIES_CODE])) {
	                super.setText(ISO_3166_COUNTRIES[j][getLabelColumn()]);
	                return;
	            } else {
	                super.setText(country);
	            }
	        }
		} else {
			// A null country clears the field.
			super.setText("");
		}
	}

	/**
	 * Any language other than English, not only French, selects the French column. context must be
	 * an Activity, or the cast throws ClassCastException.
	 */
	private int getLabelColumn() {
		return (((Activity) context).getBaseContext().getResources()
				.getConfiguration().locale.getLanguage()
				.equalsIgnoreCase("en")) ? ISO_3166_COUNTRIES_DISPLAY_EN : ISO_3166_COUNTRIES_DISPLAY_FR;
	}

	/**
	 * Overrides ComboBox.getText, so code holding a plain ComboBox reference also gets the code
	 * rather than the label.
	 */
	@Override
	public String getText() {
		return getValue();
	}

	public void setText(String value) {
		setValue(value);
	}

}
