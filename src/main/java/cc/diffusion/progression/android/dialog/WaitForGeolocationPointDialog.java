/*
 * Dialog that waits for one high-accuracy location fix, with a 60-second timeout, then hands it to
 * the listener as the app's Location type and closes. The constructor wires the provider's
 * success, failure and cancel callbacks, but the request starts only in onCreate once the views
 * exist, because the failure path writes to those views. On failure, cancellation or a null fix,
 * the spinner gives way to two actions. Retry restores the waiting state and asks again, and
 * continuing without location reports onCancel. Stopping the dialog stops location updates and
 * unregisters it from the activity's lifecycle.
 */
package cc.diffusion.progression.android.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.ProgressionFusedLocationProvider;
import cc.diffusion.progression.ws.mobile.location.Location;

import com.google.android.gms.location.Priority;

import org.apache.log4j.Logger;

public class WaitForGeolocationPointDialog extends ComponentDialog implements DefaultLifecycleObserver {
    private static final Logger LOG = Logger.getLogger(WaitForGeolocationPointDialog.class);
    /**
     * 60000 ms, that is 60 seconds, passed to the provider as its timeout.
     */
    final int WAIT_TIMEOUT = 60000;
    private final ProgressionFusedLocationProvider provider;
    private final AppCompatActivity activity;
    private final ResultDialogListener<Location> listener;
    private ProgressBar progressBar;
    private TextView messageTextView;
    private LinearLayout timeoutActions;
    private Button btnRetry;
    private Button btnContinueWithoutLocation;
    private View divider;

    public WaitForGeolocationPointDialog(AppCompatActivity context, ResultDialogListener<Location> listener) {
        super(context);
        this.activity = context;
        context.getLifecycle().addObserver(this);
        this.listener = listener;
        // Back still cancels the dialog, since only touches outside are blocked.
        setCanceledOnTouchOutside(false);

        // Each setter returns the provider, so this configured instance is the one later started
        // and stopped.
        this.provider = ProgressionFusedLocationProvider
            .getProgressionFusedLocationProvider()
            .setOnSuccessListener(this::returnLocationResult)
            .setOnFailureListener(this::onLocationFetchFailed)
            .setOnCanceledListener(this::onLocationFetchFailed)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setTimeoutMilliSeconds(WAIT_TIMEOUT);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wait_for_geolocation_point);
        setViewReferences();
        setViewListeners();
        getLocation();
    }

    /**
     * Runs whenever the dialog stops, which includes every dismissal, so the listener's onStop
     * follows onResult or onCancel.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.provider.stopLocationUpdates();
        this.activity.getLifecycle().removeObserver(this);
        this.listener.onStop();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (this.isShowing()) this.dismiss();
        owner.getLifecycle().removeObserver(this);
    }

    private void setViewReferences() {
        this.progressBar = findViewById(R.id.progressBar);
        this.messageTextView = findViewById(R.id.messageTextView);
        this.timeoutActions = findViewById(R.id.timeoutActions);
        this.btnRetry = findViewById(R.id.btnRetry);
        this.btnContinueWithoutLocation = findViewById(R.id.btnContinueWithoutLocation);
        this.divider = findViewById(R.id.divider);
    }

    private void setViewListeners() {
        this.btnRetry.setOnClickListener(v -> {
            // Reverses the view changes made by onLocationFetchFailed before asking again.
            this.timeoutActions.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.VISIBLE);
            this.messageTextView.setText(R.string.pleaseWait);
            this.messageTextView.setGravity(Gravity.CENTER);
            getLocation();
        });
        this.btnContinueWithoutLocation.setOnClickListener(v -> {
            // Reports giving up without a location, so the listener gets no result.
            this.listener.onCancel();
            if (this.isShowing()) this.dismiss();
        });
    }

    private void getLocation() {
        this.provider.startLocationUpdates(this.activity);
    }

    private void returnLocationResult(android.location.Location location) {
        // A successful fetch that carries no fix is handled as a failure.
        if (location == null) {
            onLocationFetchFailed();
        } else {
            this.listener.onResult(new Location(location));
            if (this.isShowing()) this.dismiss();
        }
    }

    private void onLocationFetchFailed() {
        this.messageTextView.setText(R.string.failed_to_get_location);
        this.messageTextView.setGravity(2);
        this.timeoutActions.setVisibility(View.VISIBLE);
        this.divider.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        // Re-enables both actions so the user can retry or continue.
        this.btnRetry.setEnabled(true);
        this.btnContinueWithoutLocation.setEnabled(true);
    }

    /**
     * Serves failures. The no-argument version serves cancellation, which carries no exception.
     */
    private void onLocationFetchFailed(Exception e) {
        LOG.warn("Failed to get location", e);
        onLocationFetchFailed();
    }

}
