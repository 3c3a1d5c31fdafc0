package cc.diffusion.progression.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import cc.diffusion.progression.android.activity.component.GpsStatus;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.UpdateMyLocationCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.firebase.CrashlyticsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.MobileConf;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.location.Location;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The GPS Service handles the tracking and sending to the web service of the user position
 */
public class GpsService extends Service {

	private static final Logger LOG = Logger.getLogger(GpsService.class);

    /**
     * Fallback tracking period in ms, used while no profile has been synchronised yet.
     */
    private static final long DEFAULT_INTERVAL = 60000; // 1 min
	/**
	 * These fields are static and read by the static getters. onDestroy resets only lastLocation
	 * and lastLocationUpdate, so gpsStatus, interval and currentProvider keep their values across
	 * service instances.
	 */
	private static GpsStatus gpsStatus;
	private static Location lastLocation;
	private static long interval;
    private static String currentProvider;
	private static Calendar lastLocationUpdate;
    private final IBinder binder = new GpsServiceBinder();
	private Criteria baseCriteria;
	private LocationListener locationTracker;
	private LocationListener currentLocationListener;
    private LocationManager locationManager;
	private BroadcastReceiver receiverTimeTick;
	private ProgressionServiceConnection progressionServiceConnection;
	private ProgressionDao dao;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.baseCriteria = new Criteria();
        baseCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        baseCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        this.progressionServiceConnection = new ProgressionServiceConnection();
        this.progressionServiceConnection.bindToContext(this);
        dao = ProgressionDao.getInstance(this);
        startTracking();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started again after the login: the profile now tells whether to track.
		startTracking();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        unbindService(progressionServiceConnection);
        LOG.info("GPS Service destroy");
		progressionServiceConnection = null;
		if (receiverTimeTick != null) {
			unregisterReceiver(receiverTimeTick);
		}
		receiverTimeTick = null;
		stopTracking();
		lastLocationUpdate = null;
		lastLocation = null;
		super.onDestroy();
	}

	private long computeInterval() {
		return computeInterval(false);
	}

	/**
	 * Registers at most one receiver. ACTION_TIME_TICK fires once a minute, so every wait
	 * (provider off, quiet hours) is a one-minute poll.
	 */
	private void setupTimeTickReceiver() {

		if (receiverTimeTick != null) {
			// already enabled
			return;
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		this.registerReceiver(
				receiverTimeTick = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	    		if (LOG.isDebugEnabled()) LOG.debug("onReceive ... gpsStatus = " + gpsStatus.toString());
	        	
	    		// waiting for gps enable
	    		if (gpsStatus == GpsStatus.ACTIVE_HOURS || gpsStatus == GpsStatus.QUIET_HOURS) {
	    			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	    				LOG.info("Localization now enabled on device");
	    				// Cleared before startTracking so a later wait can register a fresh
	    				// receiver.
	    				unregisterReceiver(receiverTimeTick);
	    				receiverTimeTick = null;
	        			startTracking();
	    			} else {
	    				LOG.info("GPS still disabled");
	    			}
	    			return;
	    		}
	    		
	    		// restart tracking when active hours starts
	    		if (computeInterval() > 0) {
	    			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	    				LOG.info("Localization now enabled on device");
	    			} else {
	    				LOG.info("GPS still disabled");
	    			}

	    			// Unregister before startTracking: setupTimeTickReceiver returns early while
	    			// receiverTimeTick is non-null, so a quiet-hours restart could not register a
	    			// new receiver.
	    			unregisterReceiver(receiverTimeTick);
	    			receiverTimeTick = null;
	    			startTracking();
    			} else {
    				if (LOG.isDebugEnabled()) LOG.debug("still sleeping ... zzz...zzz...");
    			}
	        }
	    }, filter);
	}

	/**
	 * Computes the tracking interval and updates the gpsStatus
	 */
	private long computeInterval(boolean doNotify) {

        // check if the configuration is available (the method may be called before synchronisation)
		if (dao.getProfile(true) == null) {
			// Also makes the first startTracking before synchronisation use a 1-minute period.
			return DEFAULT_INTERVAL; // 1 minute by default
		}

        // check if the GPS is disabled
		MobileConf conf = dao.getMobileConf();
		if (conf.gpsOff) {
			setGpsStatus(GpsStatus.MODULE_DISABLE);
			// -1 means no tracking. No receiver is registered here, so tracking stays off until
			// startTracking is called again.
			return -1;
		}

		// no localization tracking during quiet hours ?
		boolean gpsOffWhenInactive = conf.gpsOffWhenInactive;
		Calendar start = Utils.parseTime(conf.gpsActiveRangeStart, MobileSetting.GPS_ACTIVE_RANGE_START.getDefaultValue());
		Calendar end = Utils.parseTime(conf.gpsActiveRangeEnd, MobileSetting.GPS_ACTIVE_RANGE_END.getDefaultValue());
		// Configured in minutes, so 5 becomes 300000 ms.
		long activeInterval = conf.gpsActiveInterval * 60000L;
		long quietInterval = conf.gpsQuietInterval * 60000L;

		// quiet hours reported in the status
		boolean activeHours = Utils.isDateInRange(start, end);
		if (!activeHours && gpsOffWhenInactive) {

		    // this is quiet hours..
			Calendar now = Calendar.getInstance();
			setGpsStatus(GpsStatus.DISABLE_QUIET_HOURS);

			// calculate sleep time (when tracking will be resumed)
			int nowSum = 60 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE);
			int alarmSum = 60 * start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE);
			int sleepTime;
			if (alarmSum >= nowSum) {
				sleepTime = alarmSum - nowSum;
			} else {
				sleepTime = 24 * 60 - (nowSum - alarmSum);
			}

			// associate time tick to wake up the device for tracking
			now.add(Calendar.MILLISECOND, sleepTime * 60 * 1000);
			if (doNotify) {
				LOG.info("Tracking will resume on " + Utils.DATETIME_FORMAT.format(now.getTime().getTime()));
				this.setupTimeTickReceiver();
			}
			return -1;
		} else if (activeHours) {
			setGpsStatus(GpsStatus.ACTIVE_HOURS);
		} else {
			setGpsStatus(GpsStatus.QUIET_HOURS);
		}

		// Outside active hours, when tracking is allowed then, the quiet interval applies.
		return activeHours ? activeInterval : quietInterval;
	}


	/**
	 * Waits for a location provider to be enabled when none is available.
	 */
	public boolean enableTimeTickForGpsEnable() {
		// A negative interval from the previous computeInterval means tracking is switched off.
		// Waiting for a provider would be pointless. Before any computation, interval is 0.
		if (interval < 0) {
			return false;
		}
		// With no GPS or network provider enabled, the status becomes DISABLE and the check
		// repeats every minute.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			setGpsStatus(GpsStatus.DISABLE);
			LOG.warn("Localization impossible (GPS Disable) retry in 60s");
			this.setupTimeTickReceiver();
			return true;
		}
		return false;
	}

    /**
     * This method start the tracking.
     */
    public void startTracking() {

		if (gpsStatus == GpsStatus.DISABLE_QUIET_HOURS) {
			if (LOG.isDebugEnabled()) LOG.debug("waking up!!");
		}

        // Returns before computeInterval, so interval keeps its previous value while waiting.
        if (enableTimeTickForGpsEnable()) {
            return;
        }

        interval = computeInterval(true);

        // we do not start the tracking system during quiet hours, the alarm shall be generated
        if (interval <= 0) {
			Utils.savePreference(this, ProgressionPreference.LOCATION_TRACKER, null);
            return;
        }

		// intialize the current provider to use
		initCurrentProvider();

		// start tracking a new location listener
        if (this.locationTracker != null) {
            stopTracking();
        }
		this.locationTracker = new LocationTracker();

        // cleanup old location tracker that may not have been unregistered
		try {
			locationManager.removeUpdates(locationTracker);
		} catch (Exception e) {
			// intentionally blank
		}

		// request location update
		if (currentProvider != null) {
			// minDistance 0: updates are throttled by time only, with interval as the minimum time
			// in ms.
			locationManager.requestLocationUpdates(currentProvider, interval, 0, this.locationTracker);
			// The stored hash lets any other LocationTracker still registered detect that it is
			// stale and unregister itself.
			Utils.savePreference(this, ProgressionPreference.LOCATION_TRACKER, String.valueOf(this.locationTracker.hashCode()));
		}
	}

	/**
	 * Restart tracking
	 */
	public void restartTracking() {
		stopTracking();
		startTracking();
	}

	/**
	 * Stop the localization tracking
	 */
	public void stopTracking() {
		if (this.locationTracker != null) {
			locationManager.removeUpdates(locationTracker);
			this.locationTracker = null;
			Utils.savePreference(this, ProgressionPreference.LOCATION_TRACKER, null);
		}
	}

	/**
	 * After this, the one-shot listener no longer receives updates.
	 */
	public void cancelGetCurrentLocation() {
		if (currentLocationListener != null) {
			locationManager.removeUpdates(currentLocationListener);
			currentLocationListener = null;
		}
	}

	/**
	 * Method called from the web service used to locate the user.
	 */
	public void getCurrentLocation(final CurrentLocationGetter getter) {

		// intialize the current provider to use
		initCurrentProvider();

		// location listener for one shot trigger
		currentLocationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// The getter may receive null here, and from onProviderDisabled, without the
				// listener being removed. A later fix can still call it again.
				if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
					getter.gotLocation(null);
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
				getter.gotLocation(null);
			}

			@Override
			public void onLocationChanged(android.location.Location location) {
				// filter bad locations returned by Android
				if (currentLocationListener == null || location == null || (location.getLatitude() < -90 || location.getLatitude() > 90 || location.getLongitude() < -180 || location.getLongitude() > 180)) {
					getter.gotLocation(null);
				} else {
					getter.gotLocation(location);
				}
				locationManager.removeUpdates(this);
			}
		};

		// request location data, the GPS must be up!
		if (currentProvider != null) {
			// minTime and minDistance 0 deliver the first available fix immediately.
			locationManager.requestLocationUpdates(
					currentProvider,
					0,
					0,
					currentLocationListener);
		} else {
			// No usable provider, or no permission on first use, means an immediate null.
			getter.gotLocation(null);
		}
	}

	/**
	 * Method for getting gpsStatus
	 */
	public static GpsStatus getGpsStatus() {
		return gpsStatus;
	}

	/**
	 * Method for getting last location
	 */
	public static Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Method for getting last update
	 */
	public static Calendar getLastLocationUpdate() {
		return lastLocationUpdate;
	}

	/**
	 * Method for getting interval
	 */
	public static long getInterval() {
		return interval;
	}

	/**
	 * Method for getting provider
	 */
	public static String getCurrentProvider() {
		return currentProvider;
	}

	/**
	 * Method to return a String with formatted last location
	 */
	public static String getFormattedLastLocation() {
		// Produces "lat/lon [source]", or an empty string when there is no location yet.
		StringBuilder sb = new StringBuilder();
		Location location = getLastLocation();
		if (location != null) {
			sb.append(location.getLatitude()).append("/").append(location.getLongitude());
			sb.append(" [").append(location.getSource()).append("]");
		}
		return sb.toString();
	}

    /**
     * Inner class for managing the current tracker
     */
    private class LocationTracker implements LocationListener {

        /**
         * A missing preference counts as 0, which accepts every tracker.
         */
        private boolean isValidTracker() {
            int trackerCode = 0;
            if (Utils.getPreference(GpsService.this, ProgressionPreference.LOCATION_TRACKER, null) != null) {
                trackerCode = Integer.parseInt(Utils.getPreference(GpsService.this, ProgressionPreference.LOCATION_TRACKER, null));
            }
            if (trackerCode != 0 && hashCode() != trackerCode) {
                LOG.warn("invalid tracker");
                locationManager.removeUpdates(this);
                return false;
            }
            return true;
        }

        @Override
        public void onLocationChanged(android.location.Location location) {

            // session validation
            if (! Utils.validateCurrentSession(GpsService.this, false)) {
                return;
            }
            if (!isValidTracker()) {
                return;
            }

            boolean locationUpdated = false;

            if (!this.shouldDiscardLocation(location)) {

                // We accept the location if it is not the same as the last location
                // and if interval is passed since location have been handled
                if ((lastLocation == null || !lastLocation.equals(location))
                        && (lastLocationUpdate == null || (lastLocationUpdate != null
                        && lastLocationUpdate.getTimeInMillis() + interval <= Calendar.getInstance().getTimeInMillis())
                )
                ) {
                    locationUpdated = true;
                    lastLocationUpdate = Calendar.getInstance();
                    // a location time more than 23 hours off is replaced by the current time
                    if (Math.abs(location.getTime() - lastLocationUpdate.getTimeInMillis()) > 23 * 3600 * 1000) {
                        location.setTime(lastLocationUpdate.getTimeInMillis());
                    }

                    // if the user is registered, send the location  to the web service ...
                    if (StringUtils.isNotEmpty(Utils.getPreference(GpsService.this, ProgressionPreference.UID))) {
                        if (LOG.isDebugEnabled()) LOG.debug("New position send : " + location);
                        dao.queueCommand(GpsService.this, GpsService.this.progressionServiceConnection, new UpdateMyLocationCommand(location), (String) null, true);
                    }

                    // mechanism of change of interval
                    long newInterval = computeInterval();
                    if (GpsService.this.interval != newInterval) {
                        if (LOG.isDebugEnabled()) LOG.debug("interval = " + GpsService.this.interval + " newInterval = " + newInterval + " restartTracking");
                        restartTracking();
                    }
                }

                // Updated for every non-discarded fix, sent or not. The equality test above
                // compares with the latest fix, not the last one sent.
                lastLocation = new Location(location);

                if (locationUpdated) {
                    CrashlyticsUtils.getInstance().updateGpsLastLocation();
                }
            }

            // When the best provider change while tracking is ongoing,
            // change the locationListener to the GPS listener (maybe wi-fi at the office)
            MobileConf conf = ProgressionDao.getInstance(GpsService.this).getMobileConf();
            if (!conf.gpsLocationsOnly) {
                String tmp = GpsService.this.locationManager.getBestProvider(GpsService.this.baseCriteria, true);
                if (!GpsService.currentProvider.equalsIgnoreCase(tmp)) {
                    restartTracking();
                }
            }
        }

        private boolean shouldDiscardLocation(android.location.Location location) {
            // Only an exact 0.0 matches; -0.0 prints as "-0.0". Real fixes on the equator or prime
            // meridian are dropped too.
            if (String.valueOf(location.getLatitude()).equals("0.0") || String.valueOf(location.getLongitude()).equals("0.0")) {
                return true;
            }

            long tolerance = GpsService.this.dao.getMobileConf().maxAccuracyTolerance;
            // A tolerance of 0 or less turns off the accuracy filter.
            if (tolerance > 0) {
                if (location.getAccuracy() > tolerance) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onProviderDisabled(String badProvider) {
            if (! isValidTracker()) {
                return;
            }
            setGpsStatus(GpsStatus.DISABLE);

            // The status becomes DISABLE for any provider, but a restart happens only when the
            // provider in use goes away.
            if (badProvider.equals(currentProvider)) {
                restartTracking();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (! isValidTracker()) {
                return;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (! isValidTracker()) {
                return;
            }

            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    restartTracking();
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    if (LOG.isDebugEnabled()) LOG.debug("provider TEMPORARILY_UNAVAILABLE");
                    setGpsStatus(GpsStatus.UNAVAILABLE);
                    restartTracking();
                    break;
            }
        }
    }

    /**
	 * Initialize the current provider now!
	 */
	private void initCurrentProvider() {

		// Without permission, currentProvider keeps whatever value it already had, possibly null.
		if (isGpsPermissionGranted(this)) {
			// Profile setting
			MobileConf conf = this.dao.getMobileConf();
			if (conf.gpsLocationsOnly) {
				currentProvider = LocationManager.GPS_PROVIDER;
			} else {
				// allows fused provider if available
				if (conf.useFused) {
					// Set before probing, so "fused" stays selected unless getProvider throws
					// IllegalArgumentException.
					currentProvider = "fused";
					try {
						locationManager.getProvider("fused");
						return;
					} catch (IllegalArgumentException e) {
						LOG.warn("Unable to use fused",e);
					}
				}
				// USE the best provider
				currentProvider = locationManager.getBestProvider(this.baseCriteria, true);
			}
		}
		CrashlyticsUtils.getInstance().updateGpsProvider();
	}

	private static void setGpsStatus(GpsStatus newStatus) {
		// Crashlytics is updated only when the status actually changes.
		boolean changed = newStatus != gpsStatus;
		gpsStatus = newStatus;
		if (changed) {
			CrashlyticsUtils.getInstance().updateGpsConfig();
		}
	}

	public static String getLocationPermissionName() {
		// Background location permission exists from API 29 (Android 10).
		if (Build.VERSION.SDK_INT >= 29) {
			return android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
		} else {
			return android.Manifest.permission.ACCESS_FINE_LOCATION;
		}
	}

	public static boolean isGpsPermissionGranted(Context context, String permissionName) {
		return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isGpsPermissionGranted(Context context) {
		// On API 29+ either permission is enough.
		if (Build.VERSION.SDK_INT >= 29) {
			return isGpsPermissionGranted(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) ||
					isGpsPermissionGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			return isGpsPermissionGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}

	/**
	 * Inner class for providing access to service methods
	 */
	class GpsServiceBinder extends Binder {
		GpsService getService() {
			return GpsService.this;
		}
	}

}
