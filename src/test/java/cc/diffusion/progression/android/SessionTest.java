package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.ConfigActivity;
import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.service.IProgressionService;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.ProgressionWebServiceFault;
import cc.diffusion.progression.ws.mobile.auth.Credentials;
import cc.diffusion.progression.ws.mobile.message.EchoRequest;
import cc.diffusion.progression.ws.mobile.message.LogoutRequest;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Static data reload, change password, forgotten password, log out, invalid session. */
public class SessionTest extends AppTest {

    static String uid() {
        String uid = Utils.getPreference(RuntimeEnvironment.getApplication(), ProgressionPreference.UID, null);
        return uid == null ? "" : uid;
    }

    static <T extends ProgressionActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> activity.getProgressionServiceConnection().getProgressionService() != null);
        return activity;
    }

    /** The next activity the screen started with this class or action, after the app's threads start one. */
    static Intent nextStarted(Activity from, String classOrAction) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = classOrAction.equals(i.getAction()) || i.getComponent() != null
                        && classOrAction.equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The screen went home (MainActivity, CLEAR_TOP) and home, without session, pushes the login screen. */
    static void assertBackToLogin(Activity from) {
        Intent home = nextStarted(from, MainActivity.class.getName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        nextStarted(main, LoginActivity.class.getName());
    }

    @Test
    public void reloadStaticDataFromManageScreen() {
        logIn();
        assertEquals("Service call", dao().getTaskType(41L).getLabel());
        ((TaskType) server.store.byId.get(41L)).setLabel("Repair call");
        ConfigActivity config = open(ConfigActivity.class);
        TextView message = config.findViewById(R.id.message);
        config.findViewById(R.id.button).performClick(); // the first row: reload static data
        waitFor(() -> message.getText().length() > 0);
        assertEquals(config.getString(R.string.loadCompleted), message.getText().toString());
        assertEquals("Repair call", dao().getTaskType(41L).getLabel());
    }

    @Test
    public void mainScreenReloadsStaticDataWhenFlagged() {
        logIn();
        ((TaskType) server.store.byId.get(41L)).setLabel("Repair call");
        dao().savePreference(ProgressionPreference.RELOAD_STATIC, "1"); // as after an upgrade
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !dao().getReloadStaticDataFlag()); // cleared when the reload ends
        assertEquals("Repair call", dao().getTaskType(41L).getLabel());
    }

    private Dialog changePasswordDialog() {
        logIn();
        MainActivity main = open(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(ProgressionActivity.MENU_CHANGE_PASSWORD));
        return ShadowDialog.getLatestDialog();
    }

    private static void typePasswords(Dialog dialog, String actual, String next, String confirm) {
        ((EditText) dialog.findViewById(R.id.actualPassword)).setText(actual);
        ((EditText) dialog.findViewById(R.id.newPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText(confirm);
        dialog.findViewById(R.id.saveButton).performClick();
    }

    @Test
    public void changePasswordFromOptionsMenu() {
        Dialog dialog = changePasswordDialog();
        typePasswords(dialog, "tech123", "newpass1", "newpass1");
        waitFor(() -> !dialog.isShowing());
        assertEquals("Password changed.", lastToast());
        assertEquals("newpass1", server.store.user("username", "tech").get("password"));
    }

    @Test
    public void changePasswordShowsFieldErrors() {
        Dialog dialog = changePasswordDialog();
        TextView actualError = dialog.findViewById(R.id.actualPasswordError);
        TextView confirmError = dialog.findViewById(R.id.confirmPasswordError);
        typePasswords(dialog, "", "newpass1", "newpass1");
        assertEquals("This field is empty.", actualError.getText().toString());
        typePasswords(dialog, "tech123", "newpass1", "other");
        assertEquals(View.GONE, actualError.getVisibility());
        assertEquals("The passwords do not match.", confirmError.getText().toString());
        typePasswords(dialog, "wrong", "newpass1", "newpass1");
        waitFor(() -> actualError.getVisibility() == View.VISIBLE);
        assertEquals(dialog.getContext().getString(R.string.InvalidPasswordException), actualError.getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals("tech123", server.store.user("username", "tech").get("password"));
    }

    /** The change-password dialog the login screen opens for an expired password (a new one each time). */
    private static Dialog passwordDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().findViewById(R.id.saveButton) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void expiredPasswordMustBeChangedBeforeStaticData() {
        server.store.user("username", "tech").put("passwordExpired", true);
        LoginActivity login = typeLogin("tech", "tech123");
        Dialog forced = passwordDialog(null);
        assertFalse(Shadows.shadowOf(forced).isCancelable());
        assertFalse(uid().isEmpty());
        forced.findViewById(R.id.cancelButton).performClick(); // cancel = log out
        waitFor(() -> uid().isEmpty());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btnLogin).performClick();
        typePasswords(passwordDialog(forced), "tech123", "newpass1", "newpass1");
        waitFor(login::isFinishing); // static data loaded after the change
        assertEquals(false, server.store.user("username", "tech").get("passwordExpired"));
        assertEquals("Tom Tech", dao().getProfile(false).getHumanResource().getLabel());
    }

    private LoginActivity loginWithBrowser(String serverAddress) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), browser);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.server)).setText(serverAddress);
        login.findViewById(R.id.forgottenPassword).performClick();
        return login;
    }

    @Test
    public void forgottenPasswordOpensServerPageOrSaysInvalidServer() throws Exception {
        LoginActivity login = loginWithBrowser(serverAddress());
        assertEquals(Uri.parse("http://" + serverAddress() + "/web/mobile/login/forgotten_password"),
                nextStarted(login, Intent.ACTION_VIEW).getData());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        loginWithBrowser("127.0.0.1:" + closedPort);
        waitFor(() -> "Invalid server.".equals(lastToast()));
    }

    private boolean sessionOpen(String session) {
        EchoRequest echo = new EchoRequest();
        echo.setCredentials(new Credentials(session));
        try {
            server.port.echo(echo);
            return true;
        } catch (ProgressionWebServiceFault e) {
            return false;
        }
    }

    @Test
    public void logoutFromOptionsMenu() {
        logIn();
        MainActivity main = open(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(ProgressionActivity.MENU_LOGOUT));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirmLogout), Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String session = uid();
        waitFor(main::isFinishing);
        assertEquals("", uid());
        assertFalse("the server still knows the session", sessionOpen(session));
        assertBackToLogin(main);
    }

    @Test
    public void invalidSessionFaultSendsBackToLogin() throws Exception {
        logIn();
        ConfigActivity config = open(ConfigActivity.class);
        IProgressionService service = config.getProgressionServiceConnection().getProgressionService();
        LogoutRequest serverSide = new LogoutRequest(); // the server ends the session: its next answer is INVALID_SESSION
        serverSide.setCredentials(new Credentials(uid()));
        server.port.logout(serverSide);
        service.fireSyncTasks(true);
        String invalidSession = config.getString(R.string.invalidSession);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && invalidSession.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", uid());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertBackToLogin(config);
    }
}
