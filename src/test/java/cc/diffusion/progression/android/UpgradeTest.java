package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.service.ProgressionService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The migrations run when the package is replaced by this version (673). */
public class UpgradeTest extends DeviceAppTest {

    static void packageReplaced() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upgradeFromOldVersionMigratesPreferencesAndRestartsServices() {
        logIn();
        Application app = RuntimeEnvironment.getApplication();
        // what a version 100 install left: preferences still in SharedPreferences, an Ingenico terminal
        app.getSharedPreferences("Progression", Context.MODE_PRIVATE).edit()
                .putString("PRINTER_NAME", "TM-P80 #2").putString("PRINTER_DRIVER", "IPC-DPP").commit();
        dao().savePreference(ProgressionPreference.VERSION_CODE, "100");
        dao().savePreference(ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, "ingenico");

        packageReplaced();

        assertEquals("1", pref(ProgressionPreference.RELOAD_STATIC));
        assertEquals("673", pref(ProgressionPreference.VERSION_CODE));
        assertEquals("TM-P80 #2", pref(ProgressionPreference.PRINTER_NAME)); // v130: moved into the database
        assertEquals("TM-P80", pref(ProgressionPreference.PRINTER_DRIVER)); // up to v480: driver of the TM-P80
        assertEquals("GLOBAL_PAYMENT", pref(ProgressionPreference.PAYMENT_TERMINAL_ADAPTER)); // v330
        Intent restarted = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ProgressionService.class.getName(), restarted.getComponent().getClassName());
        assertTrue(restarted.getBooleanExtra("startForeground", false)); // in a session
        assertEquals(GpsService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sameVersionAgainChangesNothing() {
        logIn();
        dao().savePreference(ProgressionPreference.VERSION_CODE, "673");
        dao().savePreference(ProgressionPreference.PRINTER_NAME, "TM-P80 #2");
        dao().savePreference(ProgressionPreference.PRINTER_DRIVER, "IPC-DPP");
        dao().savePreference(ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, "INGENICO");

        packageReplaced();

        assertEquals("", pref(ProgressionPreference.RELOAD_STATIC));
        assertEquals("IPC-DPP", pref(ProgressionPreference.PRINTER_DRIVER));
        assertEquals("INGENICO", pref(ProgressionPreference.PAYMENT_TERMINAL_ADAPTER));
    }
}
