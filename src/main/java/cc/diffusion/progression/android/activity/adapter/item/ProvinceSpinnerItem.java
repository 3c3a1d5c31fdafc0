package cc.diffusion.progression.android.activity.adapter.item;

/**
 * A region (province or state) with the country it belongs to.
 */
public class ProvinceSpinnerItem extends SpinnerSimpleItem {

	private final String countryCode;

	public ProvinceSpinnerItem(String countryCode, String value, String label) {
		super(value, label);
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
