/*
 * Keeps the crash reporter's custom keys in step with app state. Lifecycle hooks for start,
 * resume, static data load and logout call groups of update methods that read the profile,
 * preferences, GPS service, permissions and device settings. Each value passes through a setValue
 * overload, which logs it at debug level and stores it under the key's toString text. The class is
 * reached through one lazily created instance.
 */
package cc.diffusion.progression.android.firebase;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CrashlyticsUtils {
  private static final Logger LOG = Logger.getLogger(CrashlyticsUtils.class);

  /**
   * Created on the first getInstance call; the class keeps no other state.
   */
  private static CrashlyticsUtils instance;
  private CrashlyticsUtils() { }

  public static CrashlyticsUtils getInstance() {
    if (instance == null) {
      instance = new CrashlyticsUtils();
    }
    return instance;
  }

  public void onAppStart(Context context) {
    // The profile and outbox count both come from the DAO singleton for this context.
    onLoadStaticData(context, ProgressionDao.getInstance(context).getProfile(false));
    updateOutboxCount(ProgressionDao.getInstance(context).getCommandEntriesCount(null));
    updateGpsPermission(context);
    updatePermissions(context);
  }

  /**
   * Device language and time zone are refreshed on every resume, not only at start.
   */
  public void onAppResume() {
    updateDeviceLang();
    updateDeviceTimezone();
  }

  public void onLoadStaticData(Context context, Profile profile) {
    updateProfile(context, profile);
    updateVersion(context);
  }

  public void onLogout(Context context) {
    // Logout zeroes the outbox count and clears the profile keys by passing a null profile.
    updateOutboxCount(0);
    updateProfile(context, null);
  }

  public void updateOutboxCount(int count) {
    // Written directly, without the debug log that the setValue overloads add.
    FirebaseCrashlytics.getInstance().setCustomKey(CrashlyticsKeys.outbox.toString(), count);
  }

  private void updateVersion(Context context) {
    setValue(CrashlyticsKeys.version, Utils.getClientVersion(context));
  }

  private void updateProfile(Context context, Profile profile) {
    // A profile change also refreshes the GPS config key.
    CrashlyticsUtils.getInstance().updateGpsConfig();

    // A null profile or missing part writes 0 or an empty string, so values from the previous user
    // are overwritten rather than kept.
    setValue(CrashlyticsKeys.hr_id, profile != null && profile.getHumanResource() != null ? profile.getHumanResource().getId().longValue() : 0L);
    setValue(CrashlyticsKeys.hr_label, profile != null && profile.getHumanResource() != null ? profile.getHumanResource().getLabel() : "");

    setValue(CrashlyticsKeys.user_id, profile != null && profile.getUserRef() != null ? profile.getUserRef().getId() : 0L);
    setValue(CrashlyticsKeys.user_label, profile != null && profile.getUserRef() != null ? profile.getUserRef().getLabel() : "");
    setValue(CrashlyticsKeys.user_role, profile != null && profile.getRole() != null ? profile.getRole().getLabel() : "");
    // The username, server and session UID come from preferences, so they are written even when
    // the profile is null.
    setValue(CrashlyticsKeys.user_username, Utils.getPreference(context, ProgressionPreference.USERNAME));
    setValue(CrashlyticsKeys.user_lang, profile != null ? profile.getLanguage() : "");

    setValue(CrashlyticsKeys.cie_description, profile != null && profile.getCie() != null ? profile.getCie().getDescription() : "");
    setValue(CrashlyticsKeys.cie_server, Utils.getPreference(context, ProgressionPreference.SERVER));

    setValue(CrashlyticsKeys.user_session_uid, Utils.getPreference(context, ProgressionPreference.UID));
  }

  public void updateGpsConfig() {
    setValue(CrashlyticsKeys.gps_config, Utils.getGpsStatus());
  }

  public void updateGpsLastLocation() {
    setValue(CrashlyticsKeys.gps_last_position, GpsService.getFormattedLastLocation());
    // Empty when no location update has been recorded; otherwise formatted with
    // Utils.DATETIME_FORMAT.
    setValue(CrashlyticsKeys.gps_last_position_date, GpsService.getLastLocationUpdate() != null ? Utils.DATETIME_FORMAT.format(new Date(GpsService.getLastLocationUpdate().getTimeInMillis())) : "");
  }

  public void updateGpsProvider() {
    setValue(CrashlyticsKeys.gps_provider, GpsService.getCurrentProvider());
  }

  public void updateGpsPermission(Context context) {
    // The background location permission exists only from Android 10 (Q); on older versions this
    // key is never set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      setValue(CrashlyticsKeys.permission_background_gps, GpsService.isGpsPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }

    setValue(CrashlyticsKeys.permission_gps, GpsService.isGpsPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION));
  }

  public void updatePermissions(Context context) {
    setValue(CrashlyticsKeys.permission_camera,  ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    setValue(CrashlyticsKeys.permission_write_stockage,  ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
  }

  private void updateDeviceLang() {
    setValue(CrashlyticsKeys.device_lang, Locale.getDefault().toString());
  }

  private void updateDeviceTimezone() {
    try {
      final TimeZone tz = TimeZone.getDefault();
      // The offset is taken for the current instant, so it includes daylight time, and toHours
      // truncates: +5:30 gives "+5". Zero prints as "GMT0", and negatives keep their own minus
      // sign.
      final long offset = TimeUnit.MILLISECONDS.toHours(tz.getOffset(System.currentTimeMillis()));
      setValue(CrashlyticsKeys.device_timezone, tz.getID() + " [GMT" + (offset > 0 ? "+" : "") + offset + "]");
    } catch (Exception e) {
      LOG.error("Unable to read timezone info");
      // On failure the key holds the exception text instead of a zone.
      setValue(CrashlyticsKeys.device_timezone, "Unable to read time zone info :" + e.toString());
    }
  }

  /**
   * The overloads differ only in value type. The compiler picks one from the argument, so a long
   * hr_id goes to the long overload.
   */
  public void setValue(CrashlyticsKeys key, int value) {
    LOG.debug("Setting `" + key.toString() + "`: " + value);
    FirebaseCrashlytics.getInstance().setCustomKey(key.toString(), value);
  }

  public void setValue(CrashlyticsKeys key, boolean value) {
    LOG.debug("Setting `" + key.toString() + "`: " + value);
    FirebaseCrashlytics.getInstance().setCustomKey(key.toString(), value);
  }

  public void setValue(CrashlyticsKeys key, String value) {
    // The session UID is not written to the log
    LOG.debug("Setting `" + key.toString() + "`: " + (key == CrashlyticsKeys.user_session_uid ? "***" : value));

    // The username is also set as the reporter's user identifier, so reports can be grouped by
    // user.
    if (key == CrashlyticsKeys.user_username)  {
      FirebaseCrashlytics.getInstance().setUserId(value);
    }

    FirebaseCrashlytics.getInstance().setCustomKey(key.toString(), value);
  }

  public void setValue(CrashlyticsKeys key, double value) {
    LOG.debug("Setting `" + key.toString() + "`: " + value);
    FirebaseCrashlytics.getInstance().setCustomKey(key.toString(), value);
  }

  public void setValue(CrashlyticsKeys key, float value) {
    LOG.debug("Setting `" + key.toString() + "`: " + value);
    FirebaseCrashlytics.getInstance().setCustomKey(key.toString(), value);
  }

  public void setValue(CrashlyticsKeys key, long value) {
    LOG.debug("Setting `" + key.toString() + "`: " + value);
    FirebaseCrashlytics.getInstance().setCustomKey(key.toString(), value);
  }
}
