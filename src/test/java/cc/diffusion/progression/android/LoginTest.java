package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    @Test
    public void rightPasswordOpensSessionAndLoadsProfile() {
        logIn();
        assertFalse(Utils.getPreference(RuntimeEnvironment.getApplication(), ProgressionPreference.UID).isEmpty());
        assertEquals("Tom Tech", dao().getProfile(false).getHumanResource().getLabel());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        Activity login = typeLogin("tech", "wrong");
        waitFor(() -> lastToast() != null);
        assertEquals("ERROR: " + login.getString(R.string.loginFailed), lastToast());
        assertFalse(login.isFinishing());
    }
}
