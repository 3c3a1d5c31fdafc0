package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cc.diffusion.progression.android.activity.component.GpsStatus;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;

import cc.diffusion.progression.android.service.CurrentLocationGetter;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.GpsServiceConnection;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

/** GPS tracking and one-shot location, the device's GPS played by Robolectric's location manager. */
public class LocationTest extends DeviceAppTest {

    static final double LAT = 45.5017, LON = -73.5673;

    static ShadowLocationManager gps() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager shadow = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return shadow;
    }

    static android.location.Location fix(double lat, double lon) {
        return fix(lat, lon, 0);
    }

    /** A fix taken some minutes from now on the device clock (the device sends no two fixes within the interval). */
    static android.location.Location fix(double lat, double lon, int minutesLater) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + minutesLater * 60_000_000_000L);
        return fix;
    }

    /** The running GpsService, reached the way the screens bind to it. */
    static GpsService gpsService() {
        GpsServiceConnection connection = new GpsServiceConnection();
        connection.bindToContext(RuntimeEnvironment.getApplication());
        waitFor(connection::isBinded);
        return connection.getGpsService();
    }

    @Test
    public void trackedFixReachesServerAtConfiguredInterval() {
        setting(MobileSetting.GPS_OFF.getName(), "false");
        setting(MobileSetting.GPS_LOCATIONS_ONLY.getName(), "true");
        setting(MobileSetting.GPS_ACTIVE_RANGE_START.getName(), "8:00");
        setting(MobileSetting.GPS_ACTIVE_RANGE_END.getName(), "8:00"); // same start and end: always active
        setting(MobileSetting.GPS_ACTIVE_INTERVAL.getName(), "5");
        setting(MobileSetting.GPS_QUIET_INTERVAL.getName(), "30");
        setting(MobileSetting.MAX_ACCURACY_TOLERANCE.getName(), "50");
        grantLocation();
        logIn();
        ShadowLocationManager device = gps();
        Intent start; // the login starts the service that the main screen created before it, as Android does
        do {
            start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!GpsService.class.getName().equals(start.getComponent().getClassName()));
        gpsService().onStartCommand(start, 0, 1);

        assertEquals(5 * 60000L, GpsService.getInterval());
        assertEquals(GpsStatus.ACTIVE_HOURS, GpsService.getGpsStatus());
        assertEquals(LocationManager.GPS_PROVIDER, GpsService.getCurrentProvider());
        android.location.Location vague = fix(46.8, -71.2);
        vague.setAccuracy(200); // beyond the tolerance
        device.simulateLocation(vague);
        device.simulateLocation(fix(0.0, -71.2, 6)); // no fix on the equator
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GpsService.getLastLocation() == null || GpsService.getLastLocation().getLongitude() != -71.2);

        device.simulateLocation(fix(LAT, LON, 12));
        waitFor(() -> server.store.locations.containsKey(10L));
        Location sent = (Location) server.store.locations.get(10L);
        assertEquals(LAT, sent.getLatitude(), 0);
        assertEquals(LON, sent.getLongitude(), 0);
        assertEquals(LocationManager.GPS_PROVIDER, sent.getSource());
    }

    @Test
    public void trackingStaysOffInQuietHoursWhenConfigured() {
        boolean afternoon = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12;
        setting(MobileSetting.GPS_OFF.getName(), "false");
        setting(MobileSetting.GPS_OFF_WHEN_INACTIVE.getName(), "true");
        setting(MobileSetting.GPS_ACTIVE_RANGE_START.getName(), afternoon ? "1:00" : "20:00");
        setting(MobileSetting.GPS_ACTIVE_RANGE_END.getName(), afternoon ? "2:00" : "21:00");
        grantLocation();
        logIn();
        gps();
        gpsService().startTracking();
        assertEquals(-1, GpsService.getInterval());
        assertEquals(GpsStatus.DISABLE_QUIET_HOURS, GpsService.getGpsStatus());
        assertTrue(StringUtils.isEmpty(pref(ProgressionPreference.LOCATION_TRACKER)));
    }

    @Test
    public void activeHoursRules() {
        Calendar start = Utils.parseTime("22:00", "8:00"), end = Utils.parseTime("6:00", "8:00");
        assertTrue(Utils.isDateInRange(start, end, Utils.parseTime("23:30", "")));
        assertTrue(Utils.isDateInRange(start, end, Utils.parseTime("5:00", "")));
        assertFalse(Utils.isDateInRange(start, end, Utils.parseTime("12:00", "")));
        assertTrue(Utils.isDateInRange(end, start, Utils.parseTime("22:00", ""))); // bounds included
        assertFalse(Utils.isDateInRange(end, start, Utils.parseTime("22:01", "")));
        assertEquals(8, Utils.parseTime(" ", "8:15").get(Calendar.HOUR_OF_DAY)); // blank: the default
    }

    @Test
    public void oneShotLocationGivesFixAndRefusesImpossibleOne() {
        grantLocation();
        ShadowLocationManager device = gps();
        GpsService service = gpsService();
        List<android.location.Location> answers = new ArrayList<>();
        CurrentLocationGetter getter = new CurrentLocationGetter() {
            @Override
            public void gotLocation(android.location.Location location) {
                answers.add(location);
            }
        };

        service.getCurrentLocation(getter);
        device.simulateLocation(fix(LAT, LON));
        waitFor(() -> answers.size() == 1);
        assertEquals(LAT, answers.get(0).getLatitude(), 0);

        service.getCurrentLocation(getter);
        device.simulateLocation(fix(95, LON)); // no latitude beyond the pole
        waitFor(() -> answers.size() == 2);
        assertNull(answers.get(1));
    }
}
