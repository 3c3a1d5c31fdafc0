package cc.diffusion.progression.android.activity.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

import org.apache.log4j.Logger;

/**
 * Barcodes from the DataWedge service of Motorola / Zebra devices. The device's DataWedge profile
 * for the app sends each scan as a broadcast intent with the action ACTION.
 */
public class MotorolaDataWedge {

	private static final Logger LOG = Logger.getLogger(MotorolaDataWedge.class);

	/** Intent action to set in the DataWedge profile (intent output, broadcast delivery). */
	public static final String ACTION = "cc.diffusion.progression.android.SCAN";

	/** Extra holding the barcode, from Zebra's DataWedge. */
	public static final String EXTRA_DATA_STRING = "com.symbol.datawedge.data_string";

	/** Same extra, from Motorola's DataWedge. */
	public static final String EXTRA_DATA_STRING_MOTOROLA = "com.motorolasolutions.emdk.datawedge.data_string";

	/**
	 * Registers a receiver for the activity's lifetime. Scans go to the processor only while the
	 * activity is the active one, so activities further back in the stack ignore them.
	 */
	public static void setupReceiver(final ProgressionActivity activity, final BarcodeProcessor barcodeProcessor) {
		activity.registerManagedReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!activity.getClass().getSimpleName().equals(Utils.getPreference(activity, ProgressionPreference.ACTIVE_ACTIVITY))) {
					return;
				}
				String barcode = intent.getStringExtra(EXTRA_DATA_STRING);
				if (barcode == null) {
					barcode = intent.getStringExtra(EXTRA_DATA_STRING_MOTOROLA);
				}
				LOG.info("DataWedge barcode : [" + barcode + "]");
				barcodeProcessor.process(barcode);
			}
		}, new IntentFilter(ACTION));
	}
}
