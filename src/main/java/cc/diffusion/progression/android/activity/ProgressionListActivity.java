/*
 * Base list screen that binds the service connection, loads the DAO, checks the session and keeps
 * the action bar colour in step with sync-status broadcasts. onCreate registers the sync-status
 * and logout receivers, and onDestroy unregisters them. The invalid-session receiver is set up in
 * onResume and released in onPause or onStop, so it is held only while the screen is in front.
 * logout asks for confirmation, shows a progress dialog, hands the service logout to Utils.run and
 * then broadcasts ACTION_LOGOUT. The logout receiver dismisses that dialog and returns to
 * MainActivity. onResume also applies the profile's language to the default locale and the
 * resources.
 */
package cc.diffusion.progression.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.InvalidSessionHandler;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.service.SyncStatus;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public abstract class ProgressionListActivity extends ListActivity {

    /**
     * Built in onResume and set back to null whenever it is unregistered; onResume recreates it
     * only when null, and onStop and onDestroy skip it when null.
     */
    private BroadcastReceiver invalidSessionReceiver;
    private BroadcastReceiver receiverSyncStatus;
    private BroadcastReceiver receiverLogoutStatus;
    protected ProgressionServiceConnection progressionServiceConnection;
    protected ProgressionDao dao;
    /**
     * Set only when the user confirms logout in this instance. The logout receiver acts only when
     * it is non-null, so an ACTION_LOGOUT broadcast reaching a screen that did not start the
     * logout is ignored.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressionServiceConnection = new ProgressionServiceConnection();
        progressionServiceConnection.bindToContext(this);

        dao = ProgressionDao.getInstance(this);

        SyncStatus.getInstance(this).setActionBarColor();

        // An invalid session shows the login screen, but creation still continues, so the
        // receivers below are registered either way.
        if (!Utils.validateCurrentSession(this, false)) {
            // Invalid session, popup Login screen to create a new session.
            InvalidSessionHandler.popLoginScreen(this);
        }

        IntentFilter filterSync = new IntentFilter("cc.diffusion.progression.android.ACTION_SYNC_STATUS");
        filterSync.addCategory("cc.diffusion.progression.android.STATUS");

        // Runs on each matching broadcast and only re-applies the colour that SyncStatus computes.
        receiverSyncStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SyncStatus sync = SyncStatus.getInstance(ProgressionListActivity.this);
                sync.setActionBarColor();
            }
        };
        registerReceiver(receiverSyncStatus, filterSync);

        // Action and category match exactly the intent that logout broadcasts once the service
        // call returns.
        IntentFilter filterLogout = new IntentFilter("cc.diffusion.progression.android.ACTION_LOGOUT");
        filterLogout.addCategory("cc.diffusion.progression.android.STATUS");

        receiverLogoutStatus = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                    // MainActivity in the task; this screen finishes before MainActivity is
                    // started.
                    Intent nextScreen = new Intent(ProgressionListActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    finish();
                    startActivity(nextScreen);
                }
            }
        };
        registerReceiver(receiverLogoutStatus, filterLogout);

        SyncStatus sync = SyncStatus.getInstance(this);
        sync.setActionBarColor();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Close the progress popUp before the activity state is saved.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Relies on onResume having registered the receiver; the field is nulled next so onStop
        // does not unregister it a second time.
        unregisterReceiver(invalidSessionReceiver);

        // Set to null so that onResume sets it up again
        invalidSessionReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the concrete subclass's simple name, so each list screen stores its own name
        // when it comes to the front.
        Utils.savePreference(this, ProgressionPreference.ACTIVE_ACTIVITY, getClass().getSimpleName());

        // Re-initialize invalidSessionReceiver if required
        if (invalidSessionReceiver == null) {
            invalidSessionReceiver = InvalidSessionHandler.setupReceiver(this);
        }

        if (!Utils.validateCurrentSession(this, false)) {
            // Invalid session, popup Login screen to create a new session.
            InvalidSessionHandler.popLoginScreen(this);
        }

        // set the Locale based on the current language
        Profile profile = ProgressionDao.getInstance(this).getProfile(false);
        // A null profile or an empty language leaves the current locale untouched.
        if (profile != null && StringUtils.isNotEmpty(profile.getLanguage())) {
            Locale locale = new Locale(profile.getLanguage());
            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            // Resources are updated only when the language differs, e.g. profile "fr" over an "en"
            // configuration; if the language is already "fr", nothing is updated.
            if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }

    @Override
    protected void onStop() {
        if (invalidSessionReceiver != null) {
            unregisterReceiver(invalidSessionReceiver);
            invalidSessionReceiver = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (invalidSessionReceiver != null) {
            unregisterReceiver(invalidSessionReceiver);
            invalidSessionReceiver = null;
        }
        unregisterReceiver(receiverSyncStatus);
        unregisterReceiver(receiverLogoutStatus);
        super.onDestroy();
    }

    /**
     * Logout of Progression.
     */
    public void logout() {
        String message = null; 
        // When hasCommandEntry(null) is true, the commandsWaiting text is placed above the
        // confirmation on its own line.
        if (!dao.hasCommandEntry(null)) {
            message = getString(R.string.confirmLogout);
        } else {
            message = String.format("%s\n%s", getString(R.string.commandsWaiting), getString(R.string.confirmLogout));
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Assigning progressDialog here is what lets receiverLogoutStatus react to the
                    // broadcast sent below.
                    progressDialog = ProgressDialog.show(ProgressionListActivity.this, "", getString(R.string.logoutProgress), true);
                    Utils.run(new Runnable() {
                        public void run() {
                            // Uses the service connection bound in onCreate.
                            progressionServiceConnection.getProgressionService().logout();
                            Intent intent = new Intent();
                            intent.setAction("cc.diffusion.progression.android.ACTION_LOGOUT");
                            intent.addCategory("cc.diffusion.progression.android.STATUS");
                            sendBroadcast(intent);
                        }
                    });
                    break;
                // "No" takes no action of its own here.
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * @return true for devices that have a large touch screen or false otherwise.
     */
    protected boolean isLargeLayout() {
        // Masks out the size bits; SCREENLAYOUT_SIZE_LARGE and SCREENLAYOUT_SIZE_XLARGE are above
        // NORMAL and give true, while SMALL and NORMAL give false.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
}
