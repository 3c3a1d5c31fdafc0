package cc.diffusion.progression.android.activity.adapter.item;

/**
 * A value with the label shown for it in a spinner or drop-down list.
 */
public class SpinnerSimpleItem {

	private final String value;
	private final String label;

	public SpinnerSimpleItem(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Array adapters show toString(), so the label is what the list displays.
	 */
	@Override
	public String toString() {
		return label;
	}
}
