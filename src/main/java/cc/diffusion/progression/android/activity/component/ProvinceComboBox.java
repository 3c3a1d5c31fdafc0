/*
 * Fills a combo box with Canadian provinces and US states from a fixed table and translates
 * between two-letter region codes and their English or French labels. getText and setText are
 * overridden to exchange codes: setText looks a code up and shows its label, and getText maps the
 * shown label back to its code. Labels are English when the device language is "en" and French
 * otherwise.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import cc.diffusion.progression.android.activity.adapter.item.ProvinceSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class ProvinceComboBox extends ComboBox {
	
	/**
	 * Column indexes into each row of ISO_3166_REGIONS: country, region code, English label,
	 * French label.
	 */
	private static final int ISO_3166_REGIONS_COUNTRY_CODE = 0;
	public static final int ISO_3166_REGIONS_CODE = 1;
	public static final int ISO_3166_REGIONS_DISPLAY_EN = 2;
	public static final int ISO_3166_REGIONS_DISPLAY_FR = 3;
	
	/**
	 * Each row is {country, code, English label, French label}. Codes are unique across the table,
	 * so a code lookup does not depend on row order, while label lookups take the first matching
	 * row.
	 */
	public static final String[][] ISO_3166_REGIONS = new String[][] {
		new String[] { "CA", "AB", "Alberta", "Alberta" },
		new String[] { "CA", "BC", "British Columbia", "Colombie-Britannique" },
		new String[] { "CA", "MB", "Manitoba", "Manitoba" },
		new String[] { "CA", "NB", "New Brunswick", "Nouveau-Brunswick" },
		new String[] { "CA", "NL", "Newfoundland", "Terre-Neuve" },
		new String[] { "CA", "NS", "Nova Scotia", "Nouvelle-Écosse" },
		new String[] { "CA", "NU", "Nunavut", "Nunavut" },
		new String[] { "CA", "ON", "Ontario", "Ontario" },
		new String[] { "CA", "PE", "Prince Edward Island", "Île-du-Prince-Édouard" },
		new String[] { "CA", "QC", "Quebec", "Québec" },
		new String[] { "CA", "SK", "Saskatchewan", "Saskatchewan" },
		new String[] { "CA", "NT", "Northwest Territories", "Territoires du Nord-Ouest" },
		new String[] { "CA", "YT", "Yukon Territory", "Territoire du Yukon" },

		new String[] { "US", "AK", "Alaska", "Alaska" },
		new String[] { "US", "AL", "Alabama", "Alabama" },
		new String[] { "US", "AR", "Arkansas", "Arkansas" },
		new String[] { "US", "AZ", "Arizona", "Arizona" },
		new String[] { "US", "CA", "California", "Californie" },
		new String[] { "US", "CO", "Colorado", "Colorado" },
		new String[] { "US", "CT", "Connecticut", "Connecticut" },
		new String[] { "US", "DE", "Delaware", "Delaware" },
		new String[] { "US", "FL", "Florida", "Floride" },
		new String[] { "US", "GA", "Georgia", "Géorgie" },
		new String[] { "US", "HI", "Hawaii", "Hawaii" },
		new String[] { "US", "IA", "Iowa", "Iowa" },
		new String[] { "US", "ID", "Idaho", "Idaho" },
		new String[] { "US", "IL", "Illinois", "Illinois" },
		new String[] { "US", "IN", "Indiana", "Indiana" },
		new String[] { "US", "KS", "Kansas", "Kansas" },
		new String[] { "US", "KY", "Kentucky", "Kentucky" },
		new String[] { "US", "LA", "Louisiana", "Louisiane" },
		new String[] { "US", "MA", "Massachusetts", "Massachusetts" },
		new String[] { "US", "MD", "Maryland", "Maryland" },
		new String[] { "US", "ME", "Maine", "Maine" },
		new String[] { "US", "MI", "Michigan", "Michigan" },
		new String[] { "US", "MN", "Minnesota", "Minnesota" },
		new String[] { "US", "MO", "Missouri", "Missouri" },
		new String[] { "US", "MS", "Mississippi", "Mississippi" },
		new String[] { "US", "MT", "Montana", "Montana" },
		new String[] { "US", "NC", "North Carolina", "Caroline du Nord" },
		new String[] { "US", "ND", "North Dakota", "Dakota du Nord" },
		new String[] { "US", "NE", "Nebraska", "Nebraska" },
		new String[] { "US", "NH", "New Hampshire", "New Hampshire" },
		new String[] { "US", "NJ", "New Jersey", "New Jerse" },
		new String[] { "US", "NM", "New Mexico", "Nouveau Mexique" },
		new String[] { "US", "NV", "Nevada", "Nevada" },
		new String[] { "US", "NY", "New York", "New York" },
		new String[] { "US", "OH", "Ohio", "Ohio" },
		new String[] { "US", "OK", "Oklahoma", "Oklahoma" },
		new String[] { "US", "OR", "Oregon", "Oregon" },
		new String[] { "US", "PA", "Pennsylvania", "Pennsylvanie" },
		new String[] { "US", "PR", "Puerto Rico", "Puerto Rico" },
		new String[] { "US", "RI", "Rhode Island", "Rhode Island" },
		new String[] { "US", "SC", "South Carolina", "Caroline du Sud" },
		new String[] { "US", "SD", "South Dakota", "Dakota du Sud" },
		new String[] { "US", "TN", "Tennessee", "Tennessee" },
		new String[] { "US", "TX", "Texas", "Texas" },
		new String[] { "US", "UT", "Utah", "Utah" },
		new String[] { "US", "VA", "Virginia", "Virginie" },
		new String[] { "US", "VI", "Virgin Islands", "Îles Vierges" },
		new String[] { "US", "VT", "Vermont", "Vermont" },
		new String[] { "US", "WA", "Washington", "Washington" },
		new String[] { "US", "DC", "Washington D.C.", "Washington D.C." },
		new String[] { "US", "WV", "West Virginia", "Virginie-Occidentale" },
		new String[] { "US", "WI", "Wisconsin", "Wisconsin" },
		new String[] { "US", "WY", "Wyoming", "Wyoming" }		
	};
	
	/**
	 * Kept because init and getLabelColumn cast it to Activity, so building the view with any
	 * other Context throws ClassCastException.
	 */
	private Context context;
	
	public ProvinceComboBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ProvinceComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	/**
	 * Builds one ProvinceSpinnerItem per table row, in table order, labelled in the language
	 * chosen once here, and installs them as the adapter. It is public, so calling it again
	 * replaces the adapter.
	 */
	public void init() {
		Configuration config = ((Activity) context).getBaseContext().getResources().getConfiguration();
		// Any language other than English, not only French, selects the French labels.
		boolean isEnglish = config.locale.getLanguage().equalsIgnoreCase("en"); //$NON-NLS-1$
		int labelColumn = isEnglish ?	ISO_3166_REGIONS_DISPLAY_EN : ISO_3166_REGIONS_DISPLAY_FR;
		
		List<ProvinceSpinnerItem> items = new ArrayList<ProvinceSpinnerItem>(ISO_3166_REGIONS.length);
		for (int i = 0; i < ISO_3166_REGIONS.length; i++) {
			items.add(new ProvinceSpinnerItem(
					ISO_3166_REGIONS[i][ISO_3166_REGIONS_COUNTRY_CODE],
					ISO_3166_REGIONS[i][ISO_3166_REGIONS_CODE],
					ISO_3166_REGIONS[i][labelColumn]
			));
		}
		
		ArrayAdapter<ProvinceSpinnerItem> adapter =
			new ArrayAdapter<ProvinceSpinnerItem>(context, android.R.layout.simple_spinner_item, items);
		setAdapter(adapter);		
	}
	
	/**
	 * Maps the shown label back to its code, ignoring case: with an English locale, "quebec"
	 * returns "QC". Text that matches no label, such as a code typed by hand or an empty field, is
	 * returned unchanged.
	 */
	public String getValue() {
		// Reads the raw text from ComboBox directly, because this.getText would call back into
		// this method.
		String value = super.getText();
		for (int i = 0; i < ISO_3166_REGIONS.length; i++) {
			if (value.equalsIgnoreCase(ISO_3166_REGIONS[i][getLabelColumn()])) {
				value = ISO_3166_REGIONS[i][ISO_3166_REGIONS_CODE];
				break;
			}
		}
		return value;
	}
	
	/**
	 * Shows the label for a region code, ignoring case: "on" shows "Ontario" in English. A
	 * non-null code that is not in the table leaves the current text as it is, and null clears the
	 * field.
	 */
	public void setValue(String value) {
		if(value != null) {
			for (int i = 0; i < ISO_3166_REGIONS.length; i++) {
				if (value.equalsIgnoreCase(ISO_3166_REGIONS[i][ISO_3166_REGIONS_CODE])) {
					super.setText(ISO_3166_REGIONS[i][getLabelColumn()]);
					break;
				}
			}
		} else {
			super.setText(""); //$NON-NLS-1$
		}
	}
	
	/**
	 * Repeats init's locale test on every call, so lookups follow the current configuration, which
	 * may differ from the language used to build the adapter.
	 */
	private int getLabelColumn() {
		Configuration config = ((Activity) context).getBaseContext().getResources().getConfiguration();
		boolean isEnglish = config.locale.getLanguage().equalsIgnoreCase("en"); //$NON-NLS-1$
		return isEnglish ?	ISO_3166_REGIONS_DISPLAY_EN : ISO_3166_REGIONS_DISPLAY_FR;
	}

	/**
	 * Overridden so every caller of getText receives the region code rather than the label.
	 */
	@Override
	public String getText() {
		return getValue();
	}

	@Override
	public void setText(String text) {
		setValue(text);
	}
	
	

}
