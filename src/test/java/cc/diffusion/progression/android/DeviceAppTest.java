package cc.diffusion.progression.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Property;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Helpers of the device and miscellaneous job tests. */
abstract class DeviceAppTest extends AppTest {

    /** The technician's profile on the stand-in server (change it before logging in). */
    Profile techProfile() {
        return (Profile) server.store.byId.get(3L);
    }

    /** Sets a mobile setting of the technician's profile on the stand-in server. */
    void setting(String name, String value) {
        techProfile().getMobileConf().getMobileSettings().getProperty().removeIf(p -> p.getName().equals(name));
        techProfile().getMobileConf().getMobileSettings().getProperty().add(new Property(name, value));
    }

    static void grantLocation() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    static String pref(ProgressionPreference key) {
        return Utils.getPreference(RuntimeEnvironment.getApplication(), key);
    }

}
