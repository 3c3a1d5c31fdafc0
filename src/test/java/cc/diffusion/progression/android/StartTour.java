package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as Android starts it (launcher MainActivity, which pushes the login screen), against
 * the stand-in server; prints what each screen shows. Run: {@code mvn -B test -Dtest=StartTour}.
 */
public class StartTour extends AppTest {

    /** The visible texts of a view tree; an adapter view shows its adapter's rows. */
    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.add("[" + (field.getText().length() > 0 ? field.getText() : field.getHint() == null ? "" : field.getHint()) + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                texts(adapter.getView(i, null, (ViewGroup) view), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<String> show(Activity screen) {
        List<String> shown = new ArrayList<>();
        texts(screen.findViewById(android.R.id.content), shown);
        System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        shown.forEach(text -> System.out.println("    " + text));
        return shown;
    }

    @Test
    public void launchLogInAndShowMainMenu() {
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.SERVER, serverAddress());
        System.out.println("Stand-in server on " + serverAddress());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Intent toLogin = SessionTest.nextStarted(home.get(), LoginActivity.class.getName());
        home.pause().stop();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        List<String> loginScreen = show(login);
        assertTrue(loginScreen.containsAll(List.of("[" + serverAddress() + "]", "Log in")));
        assertTrue(loginScreen.stream().anyMatch(text -> text.startsWith("Version: 3.2.3 (673)")));
        ((EditText) login.findViewById(R.id.username)).setText("tech");
        ((EditText) login.findViewById(R.id.password)).setText("tech123");
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        System.out.println("--- log in as tech");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(login::isFinishing);

        MainActivity main = home.restart().resume().get();
        List<String> menu = show(main);
        assertEquals(main.getString(R.string.appName), main.getTitle().toString());
        assertTrue(menu.containsAll(List.of("Tasks", "Completed tasks", "Manage", "Log out")));
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals("the main menu sent back to login", LoginActivity.class.getName(),
                    next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }
}
