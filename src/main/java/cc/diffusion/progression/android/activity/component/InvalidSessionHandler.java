/*
 * Reacts to an app-wide invalid-session broadcast by showing an alert that cannot be dismissed,
 * whose OK button closes the given activity and returns to MainActivity. setupReceiver registers
 * the receiver on the activity and returns it so the caller can unregister it later.
 * popLoginScreen can also be called directly, without any broadcast.
 */
package cc.diffusion.progression.android.activity.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.MainActivity;

public class InvalidSessionHandler {
	
	public static BroadcastReceiver setupReceiver(final Activity activity) {
		IntentFilter filter = new IntentFilter("cc.diffusion.progression.android.ACTION_LOGOUT");
		filter.addCategory("cc.diffusion.progression.android.INVALID_SESSION");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				InvalidSessionHandler.popLoginScreen(activity);
			}
		};
		activity.registerReceiver(receiver, filter);
		return receiver;
	}
	

	public static void popLoginScreen(final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		// Back presses and outside taps cannot dismiss the alert, so OK is the only way out.
		alert.setCancelable(false);
		alert.setMessage(R.string.invalidSession);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    final Intent intent = new Intent(activity, MainActivity.class)
			    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // The current activity is finished so it is not left on the stack under the
			    // restarted main screen.
			    activity.finish();
			    activity.startActivity(intent);
			}
		});
		alert.show();
	}

}
