package cc.diffusion.progression.android.activity.component;

import android.text.util.Linkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone number matching for Linkify: numbers such as "(514) 555-1234", "+1 514.555.1234" or
 * "514 555 1234" become "tel:" links.
 */
public class ProgressionLinkify {

	public static final Pattern PHONE = Pattern.compile(
			"(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.]+[0-9])");

	/**
	 * Keeps only matches holding at least 7 digits, so dates, amounts and short codes stay plain.
	 */
	public static final Linkify.MatchFilter phoneNumberMatchFilter = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			int digitCount = 0;
			for (int i = start; i < end; i++) {
				if (Character.isDigit(s.charAt(i))) {
					digitCount++;
				}
			}
			return digitCount >= 7;
		}
	};

	/**
	 * The link keeps the digits and a leading '+' only.
	 */
	public static final Linkify.TransformFilter phoneNumberTransformFilter = new Linkify.TransformFilter() {
		@Override
		public String transformUrl(Matcher match, String url) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < url.length(); i++) {
				char c = url.charAt(i);
				if (Character.isDigit(c) || (c == '+' && buffer.length() == 0)) {
					buffer.append(c);
				}
			}
			return buffer.toString();
		}
	};
}
