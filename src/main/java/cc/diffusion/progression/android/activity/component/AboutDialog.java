/*
 * Builds the About dialog's content. onCreate inflates the about layout and fills the info text
 * with HTML from getContent, then makes links in it clickable. getContent takes the version name
 * and code of the package behind the context given to the constructor, plus the build timestamp.
 * The privacy policy text view gets a movement method so its link can be followed.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import cc.diffusion.progression.android.BuildConfig;
import cc.diffusion.progression.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutDialog extends Dialog {

	/**
	 * One formatter per dialog instance, giving minute precision in the device's default time
	 * zone.
	 */
	private final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private Context context = null;

	public AboutDialog(Context context) {
		super(context, R.style.dialogWithTitle);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);

		TextView info = (TextView) findViewById(R.id.info_text);
		info.setText(Html.fromHtml(getContent()));
		// Any failure while linkifying is swallowed, so the dialog still shows the HTML text
		// without extra links.
		try {
			Linkify.addLinks(info, Linkify.ALL);
		} catch (Exception e) {
		}

		TextView rp = (TextView) findViewById(R.id.privacyPolicy);
		rp.setText(R.string.privacyPolicyLink);
		rp.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private String getContent() {
		StringBuilder builder = new StringBuilder();

		String version = "";
		String buildDate = "";
		// If the package lookup throws, both version and buildDate stay empty, and the dialog
		// shows only the line breaks and the address.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			String versionName = pInfo.versionName;
			int buildVersion = pInfo.versionCode;
			// Fixed build timestamp
			buildDate = DF.format(new Date(BuildConfig.TIMESTAMP));
			version = String.format("Version: %s (%d)", versionName,
					buildVersion);
		} catch (Exception e) {
		}

		builder.append(version).append("<br/>");
		builder.append(buildDate);
		builder.append("<br/><br/>");

		builder.append("http://vendor.example").append("<br/>");

		return builder.toString();
	}
}
