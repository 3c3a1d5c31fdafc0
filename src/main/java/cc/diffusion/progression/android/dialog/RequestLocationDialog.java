/*
 * Modal dialog shown while location permission is missing, offering to open the app's system
 * settings page or to give up. It watches the host activity's lifecycle: when the user comes back
 * with the permission granted, onResume reports onOkay and closes the dialog, while Cancel reports
 * onCancel. Each exit path unregisters the observer, so no later resume fires the listener again.
 */
package cc.diffusion.progression.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.utils.LocationPermission;

public class RequestLocationDialog extends Dialog implements DefaultLifecycleObserver {

    private final AppCompatActivity activity;
    private final OkayDialogListener listener;

    public RequestLocationDialog(AppCompatActivity context, OkayDialogListener listener) {
        super(context);
        this.activity = context;
        // Registered before the dialog is shown, so the activity's resume after the settings
        // screen reaches onResume.
        context.getLifecycle().addObserver(this);
        this.listener = listener;
		// Neither a touch outside nor back dismisses it; only the buttons, a granted permission or
		// the activity's destruction close it.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.request_location_permission);

        Button buttonOpenSettings = findViewById(R.id.button_open_settings);
        Button buttonCancel = findViewById(R.id.button_cancel);

        buttonOpenSettings.setOnClickListener(this::onSettingsClick);
        buttonCancel.setOnClickListener(this::onCancelClick);
	}

    void onSettingsClick(View view){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivity(intent);
    }

    void onCancelClick(View view) {
        this.activity.getLifecycle().removeObserver(this);
        this.listener.onCancel();
        if (this.isShowing()) this.dismiss();
    }

	@Override
	public void onStop() {
        this.listener.onStop();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        if (this.isShowing()) this.dismiss();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        if (LocationPermission.hasLocationPermission(this.activity)) {
            owner.getLifecycle().removeObserver(this);
            this.listener.onOkay();
            if (this.isShowing()) this.dismiss();
        }
    }
}
