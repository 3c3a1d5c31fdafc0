/*
 * Application class that sets up process-wide behaviour at startup and holds state shared by other
 * parts of the app. onCreate replaces the default uncaught-exception handler, configures log4j
 * file logging, initialises icon fonts and analytics, clears the hardware-menu-key flag and
 * requests a Firebase instance token that is saved as a preference. The crash handler reads the
 * actualVersion and playStoreVersion fields, filled in through their setters, to decide whether to
 * mail a crash report before handing the crash to the previous handler. The printer manager and
 * the last known location are kept here so any component holding the application can read them.
 */
package cc.diffusion.progression.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.multidex.MultiDex;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.log4j.CrashlyticsAppender;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.utils.GoogleAnalyticUtils;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.Timestamp;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Progression extends Application {

	private static final Logger LOG = Logger.getLogger(Progression.class);
	private LogConfigurator logConfigurator;
	private PrinterManager printerManager;
	private String actualVersion = "";
	private String playStoreVersion = "";
	private Location lastLocation;
	private Timestamp lastLocationTimestamp;
	
	public static final int PERMISSION_REQUEST = 100;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs in attachBaseContext, before onCreate, so classes in secondary dex
		// files can be loaded during the rest of startup.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	    // The handler in place before this one is kept, and each branch below passes the crash to
	    // it, either directly or through the callback given to Utils.sendEmail.
	    final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	         @Override
	         public void uncaughtException(final Thread thread, final Throwable ex) {
	        	 LOG.error("Uncaught error", ex);

                Utils.run(new Runnable() {

                    @Override
                    public void run() {

                        LOG.info("Playstore version: " + playStoreVersion);
                        LOG.info("Actual version: " + getActualVersion());

                        // No report is mailed when a Play Store version is known and either the
                        // running version is blank or versionCompare returns 1 for the Play Store
                        // version against it; with no Play Store version known, a report is always
                        // attempted.
                        if (StringUtils.isNotBlank(getPlayStoreVersion()) 
                            && (GenericValidator.isBlankOrNull(getActualVersion()) || Utils.versionCompare(playStoreVersion, getActualVersion()) == 1)
                        ) {
                            originalHandler.uncaughtException(thread, ex);
                        }
                        else {
               	            try {
								Profile profile = ProgressionDao.getInstance(Progression.this).getProfile(false);

								StringWriter stringWriter = new StringWriter();
								PrintWriter printWriter = new PrintWriter(stringWriter, true);
								ex.printStackTrace(printWriter);
								printWriter.flush();
								stringWriter.flush();

								// If zipping the logs fails, zipPath becomes null and is passed to
								// sendEmail as null.
								String zipPath = Utils.getZipLocation(Progression.this);
								try {
									String logLocation = Utils.getLogLocation(Progression.this);
									Utils.zipLog(Progression.this, logLocation, zipPath);
								}
								catch (Exception e) {
									LOG.error("Unable to zip logs");
									zipPath = null;
								}
								String server = Utils.getPreference(Progression.this, ProgressionPreference.SERVER);
								// The subject gets a "DEV - " prefix when the server preference is
								// an IP address or one of four fixed test and support server
								// names; a null server gives no prefix.
								String dev = server != null && (IPAddressValidator.isIPAddress(server) || "qa".equals(server) || "qa.app.example".equals(server) || "support".equals(server) || "support.app.example".equals(server)) ? "DEV - " : "";

								// The company from the stored profile, or null when there is no
								// profile, is passed along with the stack trace text and the zip
								// path.
								Utils.sendEmail(Progression.this, (profile != null ? profile.getCie() : null), "android_crash@app.example", dev + ex.toString(), stringWriter.toString(), zipPath, new Runnable() {

									@Override
									public void run() {
										originalHandler.uncaughtException(thread, ex);
									}
								});
							} catch (Exception exception) {
								// If reading the profile or sending the email throws, the crash
								// still goes to the original handler.
								LOG.error("Unable to send email", exception);
								originalHandler.uncaughtException(thread, ex);
							}
                        }
                    }
                });
	         }
	    });

		reconfigureLog();
		Iconify.with(new FontAwesomeModule());
		GoogleAnalyticUtils.getInstance().initialize(this);

		// Pretend there is no hardware menu key so the overflow menu is always shown
		try{
			// Any reflection failure is ignored, which leaves the device's own menu key setting in
			// place.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null){
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch(Exception ex){}

		generateFirebaseRegistrationToken();

	}
	
	/**
	 * Builds a new LogConfigurator on every call, so calling it again after LOG_DEBUG changes
	 * reapplies the file settings and switches between DEBUG and INFO.
	 */
	public void reconfigureLog() {
	    
	    try{
	        logConfigurator = new LogConfigurator();
	        logConfigurator.setFileName(Utils.getLogLocation(this));
	        // The log file rolls over at 1 MiB (1024 * 1024 bytes) and keeps up to 10 backups.
	        logConfigurator.setMaxFileSize(1024 * 1024);
	        logConfigurator.setMaxBackupSize(10);
			// DEBUG is used only when LOG_DEBUG is exactly the string "true"; a missing or
			// different value gives INFO.
			if ("true".equals(Utils.getPreference(this, ProgressionPreference.LOG_DEBUG, ""))) {
				logConfigurator.setRootLevel(Level.DEBUG);
			} else {
				logConfigurator.setRootLevel(Level.INFO);
			}
	        logConfigurator.setFilePattern("[%d{ISO8601}][%-5p][%t][%C{1}] %m%n");
	        logConfigurator.configure();

			// CrashlyticsAppender to log on crashlytics from log4j
    		Logger.getRootLogger().addAppender(new CrashlyticsAppender());
		} catch (Exception e) {
			Log.e("Progression", "Cannot initialize log4j : ", e);
			// On any failure the error is written through android.util.Log instead, and
			// logConfigurator is left null.
			logConfigurator = null;
		}
	}

	public PrinterManager getPrinterManager() {
		return printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		this.printerManager = printerManager;
	}

	public boolean isProductionServer() {
		boolean productionServer = true;

		String server = Utils.getPreference(this, ProgressionPreference.SERVER);
		// These are substring matches: any server containing one of the two test host names or
		// "192.168." counts as non-production, and everything else counts as production.
		if (server.contains("qa.app.example")
				|| server.contains("support.app.example")
				|| server.contains("192.168.")) productionServer = false;

		return productionServer;
	}

	public String getActualVersion() {
		return actualVersion;
	}

	public void setActualVersion(String actualVersion) {
		this.actualVersion = actualVersion;
	}
	
	public void setPlayStoreVersion(String playStoreVersion) {
		this.playStoreVersion = playStoreVersion;
	}

	public String getPlayStoreVersion() {
		return playStoreVersion;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * When the last location was taken.
	 */
	public Timestamp getLastLocationTimestamp() {
		return lastLocationTimestamp;
	}

	/**
	 * Takes the last position the GPS service received or, when it has none, the most recent
	 * position known to the device's enabled providers. The caller checks the location permission.
	 * Nothing changes when no position is known.
	 */
	@SuppressLint("MissingPermission")
	public void updateLastLocation() {
		Location location = GpsService.getLastLocation();
		if (location == null) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			android.location.Location latest = null;
			// Among the enabled providers, keeps the fix with the latest getTime(); providers with
			// no fix are skipped.
			for (String provider : locationManager.getProviders(true)) {
				android.location.Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (latest == null || known.getTime() > latest.getTime())) {
					latest = known;
				}
			}
			if (latest != null) {
				// Converts the platform location into the app's own Location type.
				location = new Location(latest);
			}
		}
		if (location != null) {
			lastLocation = location;
			// The timestamp comes from the location's own datetime, not from when this method ran.
			lastLocationTimestamp = new Timestamp(location.getDatetime().getTime());
		}
	}

	public void generateFirebaseRegistrationToken() {
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					// A failed token request is logged and nothing is saved, so any token stored
					// earlier stays as it is.
					if (!task.isSuccessful()) {
						LOG.error("getInstanceId failed", task.getException());
						return;
					}

					// Get new Instance ID token
					if (task.getResult() != null) {
						// The token is saved under FIREBASE_REGISTRATION_TOKEN; a null result
						// saves nothing.
						ProgressionDao.getInstance(Progression.this).savePreference(ProgressionPreference.FIREBASE_REGISTRATION_TOKEN, task.getResult().getToken());
						LOG.info("New firebase registration token created");
					}
				}
			}
		);

	}

}
