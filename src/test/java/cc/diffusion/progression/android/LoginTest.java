package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.GpsService;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class LoginTest extends AppTest {

    @Test
    public void rightPasswordOpensSessionAndLoadsProfile() {
        logIn();
        assertFalse(Utils.getPreference(RuntimeEnvironment.getApplication(), ProgressionPreference.UID).isEmpty());
        assertEquals("Tom Tech", dao().getProfile(false).getHumanResource().getLabel());
    }

    @Test
    public void loginStartsLocationServiceForAProfileWithoutLanguage() {
        ((Profile) server.store.byId.get(3L)).setLanguage(null);
        logIn();
        boolean started = false;
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started |= GpsService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(started);
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        Activity login = typeLogin("tech", "wrong");
        waitFor(() -> lastToast() != null);
        assertEquals("ERROR: " + login.getString(R.string.loginFailed), lastToast());
        assertFalse(login.isFinishing());
    }
}
