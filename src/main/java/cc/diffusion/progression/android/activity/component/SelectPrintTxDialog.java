/*
 * Dialog offering two print formats for a transaction code. Each button asks the print generator
 * for a URL, opens it with an ACTION_VIEW intent from the given context, and then closes the
 * dialog.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.TXPrintGenerator;

public class SelectPrintTxDialog extends Dialog {

	public SelectPrintTxDialog(final Context context, final TXPrintGenerator txPrintGenerator, final String txCode) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_print_tx_format_dialog);

		final Button selectDesktop = (Button) findViewById(R.id.selectDesktop);
		selectDesktop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the desktop-format URL; this handler calls the generator without checking
				// it for null.
				String url = txPrintGenerator.getDesktopPrintUrl(txCode);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(i);
				dismiss();
			}
		});

		final Button selectMobile = (Button) findViewById(R.id.selectMobile);
		selectMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no generator, tapping the mobile button does nothing and the dialog stays
				// open.
				if (txPrintGenerator != null) {
					String url = txPrintGenerator.getUrl(txCode);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(i);
					dismiss();
				}
			}
		});
	}
}
