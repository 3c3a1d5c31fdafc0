/*
 * Settings screen that builds a column of action buttons at runtime: reload all static data, load
 * single record types, open this app's system details page and restart GPS tracking. It binds its
 * own GPS service connection in onCreate and replaces that connection with a new one whenever a
 * reload or a restart needs it, so gpsServiceConnection can point to different objects over the
 * activity's life. Loads go through the progression service with an AsyncJob callback that writes
 * the outcome to the message view. After a successful full reload, the profile language is applied
 * again and every button label is re-read from its stored resource id.
 */
package cc.diffusion.progression.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConfigActivity extends ProgressionActivity {

    private static final Logger LOG = Logger.getLogger(ConfigActivity.class);

    /**
     * Replaced by restartGPS and by a successful reload whose GPS service is not reachable, and
     * set to null in onDestroy, which is why most later uses check it for null first.
     */
    private GpsServiceConnection gpsServiceConnection;
    /**
     * Holds every button created by addButton, so updateLabels can translate them again after a
     * language change.
     */
    private List<Button> buttons = new ArrayList<Button>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config);

        // on lance le service GPS
        gpsServiceConnection = new GpsServiceConnection();
        gpsServiceConnection.bindToContext(this);

        // The profile language is applied before any button is created, so the labels set below
        // already resolve in that language. The configuration is only updated when its current
        // language differs.
        final Profile profile = dao.getProfile(false);
        if (profile != null && StringUtils.isNotEmpty(profile.getLanguage())) {
            Locale locale = new Locale(profile.getLanguage());
            Locale.setDefault(locale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }

        addButton(R.string.reloadStaticData, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload is skipped without any message while the progression service is not
                // yet bound.
                if (progressionServiceConnection.isBinded() && progressionServiceConnection.getProgressionService() != null) {
                    loadStaticData();
                }
            }
        });

        // Product and equipment buttons appear only when the company has the matching module,
        // while client and node buttons always appear.
        if (dao.isCieHasModule("product")) {
            addLoadRecordButton(R.string.loadProduct, RecordType.PRODUCT);
        }
        addLoadRecordButton(R.string.loadClient, RecordType.CLIENT);
        addLoadRecordButton(R.string.loadNode, RecordType.NODE);

        if (dao.isCieHasModule("material")) {
            addLoadRecordButton(R.string.loadEquipment, RecordType.RESOURCE);
        }

        PackageManager packageManager = getPackageManager();

        // The app info button is added only when some activity resolves the location source
        // settings intent, but the button itself opens the application details page.
        if (packageManager.resolveActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PackageManager.MATCH_DEFAULT_ONLY) != null) {
            addButton(R.string.appInfo, view -> openAppInfos());
        }

        // The GPS restart button is offered only when the mobile configuration does not turn GPS
        // off.
        if (!mobileConf.gpsOff) {
            addButton(R.string.restartGps, view -> restartGPS());
        }
    }

    private void addButton(int labelId, OnClickListener listener) {
        TableLayout table = (TableLayout) findViewById(R.id.list);
        // Each button gets its own inflated row, appended to the list table, so the order of
        // addButton calls in onCreate is the on-screen order.
        TableRow newRow = (TableRow) getLayoutInflater().inflate(R.layout.config_db_line, null);
        Button button = (Button) newRow.findViewById(R.id.button);
        button.setText(labelId);
        // The string resource id is kept as the tag so updateLabels can resolve the text again.
        // Any button put in buttons must carry an Integer tag, or the cast there fails.
        button.setTag(Integer.valueOf(labelId));
        button.setOnClickListener(listener);
        table.addView(newRow);
        this.buttons.add(button);
    }

    private void addLoadRecordButton(int labelId, RecordType recordType) {
        addButton(labelId, new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRecords(recordType);
            }
        });
    }

    private void updateLabels() {
        for (Button button : this.buttons) {
            button.setText(getString(((Integer) button.getTag()).intValue()));
        }
    }

    @Override
    public void onBackPressed() {
        // The progress dialog is dismissed and cleared before leaving, so it is not left attached
        // to a closing activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onBackPressed();
    }

    /**
     * This method is called when this activity is destroyed. Here we unbind the GPS service.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Unbinds whichever connection is current at this point, which may be one created by
        // restartGPS or by a reload rather than the one from onCreate.
        unbindService(gpsServiceConnection);
        gpsServiceConnection = null;
        super.onDestroy();
    }

    /**
     * Reload des donnees statiques du terminal.
     */
    private void loadStaticData() {
        // Without a network, the reload does not start and neither the message nor GPS tracking is
        // touched.
        if (!isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        updateMessage("");

        // Tracking stays stopped while the database reloads. It is started again only on success.
        if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null) {
            gpsServiceConnection.getGpsService().stopTracking();
        }

        progressionServiceConnection
                .getProgressionService()
                .reloadDatabase(AsyncJob.create(this, false, new AsyncJobCallback() {

                    @Override
                    public void execute(AsyncJob job, boolean success) {
                        if (success) {
                            // on recharge la preference de la langue
                            final Profile profile = dao.getProfile(true);
                            if (profile != null && StringUtils.isNotEmpty(profile.getLanguage())) {
                                Locale locale = new Locale(profile.getLanguage());
                                Locale.setDefault(locale);
                                Configuration config = getBaseContext().getResources().getConfiguration();
                                config.locale = locale;
                                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                                updateLabels();
                            }

                            // on relance le GPS
                            if (gpsServiceConnection != null && gpsServiceConnection.isBinded() && gpsServiceConnection.getGpsService() != null) {
                                gpsServiceConnection.getGpsService().startTracking();
                            } else {
                                if (gpsServiceConnection != null) {
                                    try {
                                        unbindService(gpsServiceConnection);
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                }
                                gpsServiceConnection = new GpsServiceConnection();
                                gpsServiceConnection.bindToContext(ConfigActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        gpsServiceConnection.getGpsService().startTracking();
                                    }
                                }, null);
                            }

                            updateMessage(getString(R.string.loadCompleted));
                        } else {
                            // On failure the error is shown and the user is asked to retry, where
                            // a retry runs this whole method again. Tracking is stopped once more.
                            updateMessage("ERROR: " + job.getError());
                            askForRetryLoadingStaticData(new Runnable() {
                                @Override
                                public void run() {
                                    loadStaticData();
                                }
                            });
                            if (gpsServiceConnection != null && gpsServiceConnection.getGpsService() != null) {
                                gpsServiceConnection.getGpsService().stopTracking();
                            }
                        }
                    }
                }));
    }

    private void loadRecords(final RecordType recordType) {
        if (!isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        updateMessage("");

        // A ProgressionWebServiceFault from loadEntity is reported with a toast posted through
        // runOnUiThread, so the catch never touches views directly.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                try {
                    progressionServiceConnection
                            .getProgressionService()
                            .loadEntity(recordType, AsyncJob.create(ConfigActivity.this, true, new AsyncJobCallback() {
                                @Override
                                public void execute(AsyncJob job, boolean success) {
                                    if (success) {
                                        updateMessage(getString(R.string.loadCompleted));
                                    } else {
                                        updateMessage("ERROR: " + job.getError());
                                    }
                                }
                            }));
                } catch (ProgressionWebServiceFault e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConfigActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Unbinds the current connection with errors ignored, then stops and starts the GPS service. A
     * fresh connection is bound, and its callback starts tracking and reports the result in a
     * dialog.
     */
    private void restartGPS() {
        try {
            if (gpsServiceConnection != null) {
                unbindService(gpsServiceConnection);
            }
        } catch (Exception ex) {
            // ignore
        }

        ConfigActivity.this.stopService(new Intent(ConfigActivity.this, GpsService.class));
        ConfigActivity.this.startService(new Intent(ConfigActivity.this, GpsService.class));

        gpsServiceConnection = new GpsServiceConnection();
        gpsServiceConnection.bindToContext(ConfigActivity.this, new Runnable() {
            @Override
            public void run() {
                // on demande la permission de localisation si elle manque
                if (ContextCompat.checkSelfPermission(ConfigActivity.this, GpsService.getLocationPermissionName()) != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(ConfigActivity.this,
                                    new String[]{GpsService.getLocationPermissionName()},
                                    Progression.PERMISSION_REQUEST);
                        }
                    });

                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            gpsServiceConnection.getGpsService().startTracking();
                            showMessageDialog(R.string.gpsRestarted, false);
                        } catch (Exception ex) {
                            LOG.error("Unable to restart gps", ex);
                            showMessageDialog(R.string.problemGeneric, false);
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * Writes to the message view under rootView. Passing an empty string clears the previous
     * result before a new load starts.
     */
    private void updateMessage(String msg) {
        LinearLayout rootView = (LinearLayout) findViewById(R.id.rootView);
        TextView txtMsg = (TextView) rootView.findViewById(R.id.message);
        txtMsg.setText(msg);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Returns only when either array is null, without looking at requestCode or at the granted
        // values. Otherwise the GPS permission state is recorded and tracking starts if the
        // service is bound.
        if (permissions == null) {
            return;
        }

        if (grantResults == null) {
            return;
        }

        CrashlyticsUtils.getInstance().updateGpsPermission(this);

        if (gpsServiceConnection.getGpsService() != null && gpsServiceConnection.isBinded()) {
            gpsServiceConnection.getGpsService().startTracking();
        }
    }

    /**
     * Builds a package-scheme URI from this app's package name, so the settings page opens on this
     * application.
     */
    private void openAppInfos() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        startActivity(i);
    }
}
