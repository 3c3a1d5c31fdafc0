package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void launchWithoutSessionOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
