package cc.diffusion.progression.android.activity.component;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit when the resulting number can no longer be typed on to a value within [min, max]. An emptied field is
 * accepted.
 */
public class InputFilterMinMax implements InputFilter {

	private final double min;
	private final double max;

	public InputFilterMinMax(String min, String max) {
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.isEmpty() || (min < 0 && result.equals("-"))) {
			return null;
		}
		try {
			double value = Double.parseDouble(result);
			if (value >= 0 ? value <= max : value >= min) {
				return null;
			}
		} catch (NumberFormatException e) {
			// not a number: rejected
		}
		return "";
	}
}
