/*
 * Login screen that collects server, username and password and sends a LoginCommand through the
 * bound ProgressionService. The login button is enabled once the service binding runs its
 * callback. A successful login first runs changePassword if the password has expired, then
 * loadStaticData. loadStaticData reloads the database, applies the profile language, starts
 * GpsService and may open the task list before finishing. The screen also requests camera and
 * storage permissions, shows the build version, and wires a support-log link. A forgotten-password
 * link opens a browser only after the server answers a test request.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.BuildConfig;
import cc.diffusion.progression.android.Progression;
import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.LoginCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.service.AsyncJob;
import cc.diffusion.progression.android.service.AsyncJobCallback;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.message.LoginResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.log4j.Logger;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final Logger LOG = Logger.getLogger(LoginActivity.class);

    /**
     * Used only in onCreate to format the build timestamp. It is an instance field because
     * SimpleDateFormat is not thread-safe to share.
     */
    private final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Small and normal screens are locked to portrait; large and extra-large screens keep free
        // rotation.
        final int screenLayout = getResources().getConfiguration().screenLayout;
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Android requires requestWindowFeature to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any exception from fetching or hiding the action bar is ignored, so the screen still
        // loads.
        try {
            final ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.hide();
            }
        } catch (final Exception e) {
        }

        setContentView(R.layout.login);

        // The Runnable enables the login button once binding completes; until then, clicks have no
        // service to call.
        progressionServiceConnection = new ProgressionServiceConnection();

        progressionServiceConnection.bindToContext(this, new Runnable() {

            @Override
            public void run() {
                setLoginButtonEnable(true);
            }
        }, null);

        // Both permissions are requested if either is missing. Request code PERMISSION_REQUEST must match
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // onCreate already runs on the UI thread, so runOnUiThread runs this request
            // immediately instead of queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(
                            LoginActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            Progression.PERMISSION_REQUEST);
                }
            });
        }

        // Username and server come from saved preferences, defaulting to empty text.
        final String lUsername = Utils.getPreference(this, ProgressionPreference.USERNAME, "");
        final String lServerName = Utils.getPreference(this, ProgressionPreference.SERVER, "");

        ((EditText) findViewById(R.id.username)).setText(lUsername);
        ((EditText) findViewById(R.id.server)).setText(lServerName);

        final Button loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(this);

        final EditText passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Only ACTION_DOWN of Enter is consumed. The click fires only while the button is
                // enabled, so Enter cannot submit a second login while one is in progress.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (loginButton.isEnabled()) {
                                loginButton.performClick();
                            }
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // When both saved values are present, the user only has to type the password.
        if (StringUtils.isNotEmpty(lUsername) && StringUtils.isNotEmpty(lServerName)) {
            passwordField.requestFocus();
        }

        final TextView version = (TextView) findViewById(R.id.version);

        try {

            final PackageInfo lPackageInfo = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // Shows the version name and code, then the build time from BuildConfig.TIMESTAMP in
            // yyyy-MM-dd HH:mm form; any failure leaves the text unchanged.
            version.setText(
                    String.format("Version: %s (%d)", lPackageInfo.versionName, lPackageInfo.versionCode)
                            + " " + DF.format(new Date(BuildConfig.TIMESTAMP)));
        } catch (final Exception e) {
        }

        // The same listener serves the support button and the underlined support text.
        final View.OnClickListener sendLog = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Utils.sendLog(LoginActivity.this);
            }
        };

        findViewById(R.id.btnContactSupport).setOnClickListener(sendLog);

        final TextView contactSupport = (TextView) findViewById(R.id.contactSupport);
        final SpannableString content = new SpannableString(getString(R.string.contactSupport));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        contactSupport.setText(content);
        contactSupport.setOnClickListener(sendLog);

        final TextView privacyPolicy = (TextView) findViewById(R.id.privacyPolicy);
        privacyPolicy.setText(R.string.privacyPolicyLink);
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView forgottenPassword = (TextView) findViewById(R.id.forgottenPassword);
        // The intent is never started; it only tests whether any app can view a web address. If
        // isIntentSupported reports no handler, the forgotten-password link is hidden.
        final Intent lTestBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        if (isIntentSupported(lTestBrowser)) {
            final SpannableString lString = new SpannableString(getString(R.string.forgottenPassword));
            lString.setSpan(new UnderlineSpan(), 0, lString.length(), 0);
            forgottenPassword.setText(lString);
            forgottenPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openPlightForgotPassword();
                }
            });
        } else {
            forgottenPassword.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the active activity in preferences.
        Utils.savePreference(this, ProgressionPreference.ACTIVE_ACTIVITY, getClass().getSimpleName());

        if (progressionServiceConnection == null) {
            progressionServiceConnection = new ProgressionServiceConnection();
        }
        // Binds again when the connection was never bound or has lost its service, for example
        // after returning to the screen.
        if (!progressionServiceConnection.isBinded() || progressionServiceConnection.getProgressionService() == null) {
            progressionServiceConnection.bindToContext(this, new Runnable() {

                @Override
                public void run() {
                    setLoginButtonEnable(true);

                }
            }, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends a close-login broadcast with its own action and category, then finishes,
        // instead of the default back behaviour.
        final Intent intent = new Intent();
        intent.setAction("cc.diffusion.progression.android.ACTION_CLOSE_LOGIN");
        intent.addCategory("cc.diffusion.progression.android.CLOSE_LOGIN");
        sendBroadcast(intent);
        finish();
    }

    private void login() {

        // Stops here when isNetworkAvailable reports no network.
        if (!ProgressionActivity.isNetworkAvailable(this, true, R.string.noNetwork, null)) {
            return;
        }

        // Spaces are stripped, and a name without a dot gets the fixed domain suffix appended, so
        // entering acme means acme plus that suffix.
        String server = ((EditText) findViewById(R.id.server)).getText().toString().replaceAll(" ", "");
        if (!server.contains(".")) {
            server = String.format("%s.fieldservice.example", server);
        }
        
		// Prefill a default password for test servers when none is entered
		if (GenericValidator.isBlankOrNull(((EditText) findViewById(R.id.password)).getText().toString())) {
			// Only a blank password field is filled, and only for the two named hosts or a
			// 192.168. address; other servers keep the empty field and fail the mandatory check
			// below.
			switch (server) {
			case "qa.fieldservice.example":
				((EditText) findViewById(R.id.password)).setText("<test-server-password>");
				break;
			case "support.fieldservice.example":
				((EditText) findViewById(R.id.password)).setText("<test-server-password>");
				break;
			default:
                if (server.startsWith("192.168.")) {
                    ((EditText) findViewById(R.id.password)).setText("<local-server-password>");
                }
                break;
			}
		}
        // Read after the prefill so that any preset password is the one sent.
        final String username = ((EditText) findViewById(R.id.username)).getText().toString();
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();

        // Parallel arrays: items[i] is checked and ressources[i] names it in the toast. The order
        // server, username, password decides which empty field gets focus first.
        final int[] items = new int[]{R.id.server, R.id.username, R.id.password};
        final int[] ressources = new int[]{R.string.server, R.string.username, R.string.password};

        for (int i = 0; i < items.length; i++) {
            final EditText et = (EditText) findViewById(items[i]);
            if (et.getText().toString().length() == 0) {
                et.requestFocus();
                Toast.makeText(this, String.format(getString(R.string.fieldMandatory), getText(ressources[i])), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // If the service is not connected yet, the click does nothing and shows no message.
        if (progressionServiceConnection != null && progressionServiceConnection.getProgressionService() != null) {
            // Disabled while the request runs; the callback re-enables the button whether or not
            // the login succeeded.
            setLoginButtonEnable(false);

            final LoginCommand loginCommand = LoginCommand.create(server, username, password);

            progressionServiceConnection.getProgressionService()
                    .login(loginCommand, AsyncJob.create(this, false, new AsyncJobCallback() {

                        @Override
                        public void execute(final AsyncJob job, final boolean success) {
                            if (success) {
                                // The login result is read from the job's "response" extra.
                                final LoginResponse loginResponse = (LoginResponse) job.getExtraData("response");
                                if (loginResponse.isPasswordExpired()) {
                                    changePassword(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    loadStaticData();
                                                }
                                            });
                                } else {
                                    loadStaticData();
                                }
                            }
                            setLoginButtonEnable(true);
                        }
                    }));
        }
    }

    private void loadStaticData() {

        final TextView txtSessionUid = (TextView) findViewById(R.id.txtSessionUid);
        // Cleared so that a stale session id is not shown while the database reloads.
        txtSessionUid.setText("");

        progressionServiceConnection.getProgressionService()
                .reloadDatabase(AsyncJob.create(LoginActivity.this, false, new AsyncJobCallback() {

                    @Override
                    public void execute(final AsyncJob job, final boolean success) {
                        if (success) {
                            // On success the new session uid from the job's "uid" extra is
                            // displayed.
                            txtSessionUid.setText("NEW SESSION: " + job.getExtraData("uid"));
                            final Profile profile = ProgressionDao.getInstance(LoginActivity.this).getProfile(false);
                            // The profile language becomes the default locale. The base context
                            // configuration is updated only when its locale is missing or has a
                            // different language.
                            if (profile != null && StringUtils.isNotEmpty(profile.getLanguage())) {
                                final Locale locale = new Locale(profile.getLanguage());
                                Locale.setDefault(locale);
                                final Configuration config = getBaseContext().getResources().getConfiguration();
                                if (config.locale == null || !config.locale.getLanguage().equals(locale.getLanguage())) {
                                    config.locale = locale;
                                    getBaseContext().getResources().updateConfiguration(config,
                                            getBaseContext().getResources().getDisplayMetrics());
                                }
                            }
                            startService(new Intent(LoginActivity.this, GpsService.class));
                            // Only the "GUI.TxListScreen" setting opens the task list here;
                            // otherwise the activity just finishes.
                            if (dao.getMobileConf().altEntryScreen.equals("GUI.TxListScreen")) {
                                openTasksList(false, false);
                            }

                            finish();
                        }
                        // Runs on failure as well, so the user can retry the login.
                        setLoginButtonEnable(true);
                    }
                }));
    }

    @Override
    public void onClick(final View view) {
        login();
    }

    private void setLoginButtonEnable(final boolean enable) {
        findViewById(R.id.btnLogin).setEnabled(enable);
    }

    @Override
    protected void onDestroy() {
        // The connection is unbound and nulled here; onResume creates a new one if the activity
        // comes back with it null.
        unbindService(progressionServiceConnection);
        progressionServiceConnection = null;
        super.onDestroy();
    }

    /**
     * Starts the login screen from any context.
     */
    public static void showLoginActivity(final Context callingActivity) {
        final Intent intent = new Intent(callingActivity, LoginActivity.class);
        callingActivity.startActivity(intent);
    }

    private void openPlightForgotPassword() {
        // Uses the same server normalisation as login, without the password prefill.
        String server = ((EditText) findViewById(R.id.server)).getText().toString().replaceAll(" ", "");
        if (!server.contains(".")) {
            server = String.format("%s.fieldservice.example", server);
        }
        // testUrl is the server root, built with the protocol that ProgressionService.getProtocol
        // chooses for this host.
        final String testUrl = String.format("%s://%s", ProgressionService.getProtocol(server), server);
        final String url = String.format("%s://%s/web/mobile/login/forgotten_password", ProgressionService.getProtocol(server), server);
        final Runnable browserLauncher = new Runnable() {

            @Override
            public void run() {
                final boolean validURL = isValidUrl(testUrl);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (validURL) {
                            final Intent lTestBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(lTestBrowser);
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.invalidServer, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        };

        // The network check in isValidUrl runs inside browserLauncher via Utils.run. Its outcome
        // is posted with runOnUiThread, so startActivity and the toast run on the UI thread.
        Utils.run(browserLauncher);

    }

    /**
     * Returns false for text that is not a valid http or https URL. Otherwise it sends a HEAD
     * request; any response code, even an error status, counts as valid, and only an exception
     * gives false.
     */
    private boolean isValidUrl(final String pUrl) {
        final UrlValidator urlValidator = new UrlValidator(new String[]{"http", "https"});
        if (!urlValidator.isValid(pUrl)) {
            return false;
        }

        HttpURLConnection urlConn = null;

        try {
            final URL url = new URL(pUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("HEAD");
            urlConn.getResponseCode();

        } catch (final Exception e) {
            return false;
        } finally {
            // The connection is closed whether the request succeeded or threw.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String permissions[],
            final int[] grantResults) {

        // Only PERMISSION_REQUEST results are handled; other request codes are ignored.
        switch (requestCode) {
            case Progression.PERMISSION_REQUEST:
                for (int i = 0; i < permissions.length; i++) {
                    // Logging is reconfigured when storage write access is granted.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED &&
                            Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        ((Progression) getApplication()).reconfigureLog();
                    }
                }
                // Runs after every result for PERMISSION_REQUEST, whether granted or denied.
                CrashlyticsUtils.getInstance().updatePermissions(this);
                break;
        }
    }
}
