/*
 * Shows a generic network error alert with one OK button that only closes it.
 */
package cc.diffusion.progression.android.dialog;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import cc.diffusion.progression.android.R;

public class NetworkErrorDialog {
    private NetworkErrorDialog() {
    }

    public static void show(AppCompatActivity activity) {
        // The lifecycle state is checked on the calling thread, and nothing is shown unless the
        // activity is at least RESUMED; runOnUiThread lets worker threads call this method.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            activity.runOnUiThread(() ->
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.networkErrorDialogTitle))
                            .setMessage(activity.getString(R.string.apiUnprocessedErrorDialogMessage))
                            .setPositiveButton(activity.getString(R.string.ok), null)
                            .show()
            );
        }
    }
}
