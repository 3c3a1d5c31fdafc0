package cc.diffusion.progression.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.server.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Base of the job tests: the app under Robolectric against the stand-in server on this machine. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0).start();
    }

    @After
    public void stopServer() {
        server.stop();
        TestProgression.stopApp();
    }

    protected String serverAddress() {
        return "127.0.0.1:" + server.getPort();
    }

    protected ProgressionDao dao() {
        return ProgressionDao.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; the app's work runs on its own threads meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; last message: " + lastToast(), System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until no command is left in the outbox. */
    protected void waitForOutbox() {
        waitFor(() -> dao().getCommandEntriesCount(null) == 0);
    }

    /** Starts a screen as its caller does, with the caller's extras. */
    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The next screen the given one started. */
    protected static Intent next(Activity from) {
        return Shadows.shadowOf(from).getNextStartedActivity();
    }

    /** Fills the login screen and presses its button. */
    protected LoginActivity typeLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.server)).setText(serverAddress());
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        waitFor(() -> login.findViewById(R.id.btnLogin).isEnabled());
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Logs in as the seeded technician and waits until the static data is loaded. */
    protected void logIn() {
        Activity login = typeLogin("tech", "tech123");
        waitFor(login::isFinishing);
    }

    /** Logs in and waits until the sync has brought the seeded technician's first two tasks. */
    protected void logInWithTasks() {
        logInWithTasks("SC-1", "SC-2");
    }

    /** Logs in and waits until the sync has brought the tasks of these codes. */
    protected void logInWithTasks(String... codes) {
        logIn();
        waitFor(() -> java.util.Arrays.stream(codes).allMatch(c -> dao().getTaskUid(c) != null));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
