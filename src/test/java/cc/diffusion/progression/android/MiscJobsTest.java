package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import cc.diffusion.progression.android.activity.ConfigActivity;
import cc.diffusion.progression.android.activity.EntryPointActivity;
import cc.diffusion.progression.android.activity.LoginActivity;
import cc.diffusion.progression.android.activity.MainActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.SettingsActivity;
import cc.diffusion.progression.android.activity.component.MenuEntry;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.task.TaskEditActivity;
import cc.diffusion.progression.android.locale.LocaleManager;
import cc.diffusion.progression.android.utils.IPAddressValidator;
import cc.diffusion.progression.android.utils.Languages;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.android.utils.Version;
import cc.diffusion.progression.ws.mobile.conf.MobileSetting;
import cc.diffusion.progression.ws.mobile.location.Location;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The remaining jobs, and the rules they rest on (versions, IP servers, languages). */
public class MiscJobsTest extends DeviceAppTest {

    @Before
    public void clearMail() {
        MailCatcher.SENT.clear();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void clickMenuEntry(MainActivity main, int label) {
        ListView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuEntry) menu.getAdapter().getItem(i)).getStringId() == label) {
                menu.getAdapter().getView(i, null, menu).performClick();
                return;
            }
        }
        fail("no main menu entry " + main.getString(label));
    }

    /** The last browser / viewer the screen opened. */
    static Intent lastViewed(Activity from) {
        Intent last = null;
        for (Intent next = next(from); next != null; next = next(from)) {
            last = Intent.ACTION_VIEW.equals(next.getAction()) ? next : last;
        }
        return last;
    }

    static String alertMessage() {
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static List<String> zipEntries(MimeMessage mail) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(((MimeMultipart) mail.getContent()).getBodyPart(1).getInputStream())) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /** The mails the app sent to the address with the text in their subject (a crash elsewhere may send others). */
    static List<MimeMessage> mails(String to, String subject) {
        return MailCatcher.SENT.stream().filter(m -> {
            try {
                return to.equals(m.getAllRecipients()[0].toString()) && m.getSubject().contains(subject);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    static String body(MimeMessage mail) throws Exception {
        return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
    }

    @Test
    public void entryPointLoadsServerPageAndSendsOtherLinksOut() {
        grantLocation();
        logIn();
        String url = "http://" + serverAddress() + "/web/mobile/form?id=7";
        EntryPointActivity page = start(EntryPointActivity.class, new Intent().putExtra("url", url));
        WebView web = page.findViewById(R.id.wv);
        assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // the page asks for the position through the Android bridge
        LocationTest.gps().simulateLocation(LocationTest.fix(LocationTest.LAT, LocationTest.LON));
        page.requestCurrentLocation(1);
        Location located = ((Progression) page.getApplication()).getLastLocation();
        assertEquals(LocationTest.LAT, located.getLatitude(), 0);
        assertEquals("delete window.customGeolocation.callbackMap[1]", Shadows.shadowOf(web).getLastEvaluatedJavascript());

        // an entry point off the company server opens outside the app
        EntryPointActivity other = start(EntryPointActivity.class, new Intent().putExtra("url", "https://www.example.com/guide.pdf"));
        assertNull(Shadows.shadowOf((WebView) other.findViewById(R.id.wv)).getLastLoadedUrl());
        Intent out = lastViewed(other);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.example.com/guide.pdf", out.getDataString());
    }

    @Test
    public void entryPointSendsPhoneLinksToTheDialer() {
        logIn();
        EntryPointActivity page = start(EntryPointActivity.class, new Intent().putExtra("url", "http://" + serverAddress() + "/web/mobile/form?id=7"));
        WebView web = page.findViewById(R.id.wv);
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5551234");
        Intent[] dialed = new Intent[1];
        waitFor(() -> (dialed[0] = lastViewed(page)) != null);
        assertEquals("tel:5551234", dialed[0].getDataString());
    }

    @Test
    public void dispatchOpensDashboardInBrowser() {
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenuEntry(main, R.string.dispatch);
        Intent browser = lastViewed(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + serverAddress() + "/web/mobile/dashboard?uid=" + pref(ProgressionPreference.UID) + "&",
                browser.getDataString());
        Utils.savePreference(main, ProgressionPreference.PROTOCOL, "https"); // what the login saves for a named server
        clickMenuEntry(main, R.string.dispatch);
        assertTrue(lastViewed(main).getDataString().startsWith("https://" + serverAddress() + "/web/mobile/dashboard?uid="));
    }

    @Test
    public void manageScreenReloadsDataAndRestartsGps() {
        setting(MobileSetting.GPS_OFF.getName(), "false");
        grantLocation();
        logIn();
        ConfigActivity config = start(ConfigActivity.class, new Intent());
        TableLayout table = config.findViewById(R.id.list);
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            labels.add(((Button) table.getChildAt(i).findViewById(R.id.button)).getText());
        }
        assertEquals(List.of(config.getString(R.string.reloadStaticData), config.getString(R.string.loadProduct),
                config.getString(R.string.loadClient), config.getString(R.string.loadNode), config.getString(R.string.loadEquipment),
                config.getString(R.string.restartGps)), labels);

        techProfile().getHumanResource().setLabel("Tom T. Tech");
        table.getChildAt(0).findViewById(R.id.button).performClick();
        TextView message = config.findViewById(R.id.message);
        waitFor(() -> config.getString(R.string.loadCompleted).equals(message.getText().toString()));
        assertEquals("Tom T. Tech", dao().getProfile(false).getHumanResource().getLabel());

        table.getChildAt(5).findViewById(R.id.button).performClick();
        waitFor(() -> config.getString(R.string.gpsRestarted).equals(alertMessage()));
    }

    @Test
    public void settingsSaveNotificationVibrateAndLanguageSwitches() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(Utils.getSharedPreferenceBoolean(settings, ProgressionPreference.NOTIFICATION_VIBRATE, true));
        Shadows.shadowOf(settings.getListView()).performItemClick(1); // "Vibrate"
        assertFalse(Utils.getSharedPreferenceBoolean(settings, ProgressionPreference.NOTIFICATION_VIBRATE, true));
        assertTrue(settings.getPreferenceScreen().findPreference(ProgressionPreference.NOTIFICATION_SOUND.toString()) != null);

        Locale before = Locale.getDefault();
        try {
            Context fr = LocaleManager.setNewLocale(app(), LocaleManager.FRENCH);
            assertEquals("fr", dao().getPreference(ProgressionPreference.LANGUAGE, ""));
            assertEquals("Paramètres", fr.getString(R.string.settings));
            assertFalse(LocaleManager.shouldReload(fr));
            assertEquals("Anglais", Languages.getInstance(fr).getLabel("en"));
            assertEquals("de", Languages.getInstance(fr).getLabel("de"));
            Context en = LocaleManager.setNewLocale(app(), LocaleManager.ENGLISH);
            assertEquals("Settings", en.getString(R.string.settings));
            assertEquals("French", Languages.getInstance(en).getLabel("FR"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void supportRequestMailsLogsAndDatabase() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.server)).setText("demo");
        ((EditText) login.findViewById(R.id.username)).setText("tech");
        login.findViewById(R.id.btnContactSupport).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();

        ask.findViewById(R.id.okButton).performClick(); // no description: refused
        assertEquals(login.getString(R.string.mandatoryProblemDescription), alertMessage());
        assertTrue(mails("support@company.example", "").isEmpty());

        ((EditText) ask.findViewById(R.id.field)).setText("The printer stopped");
        ask.findViewById(R.id.okButton).performClick();
        waitFor(() -> login.getString(R.string.emailSent).equals(lastToast()));
        MimeMessage mail = mails("support@company.example", "android -").get(0);
        assertEquals("smtp.company.example:465 ssl", MailCatcher.relay);
        assertTrue(body(mail).startsWith("Problème : The printer stopped"));
        assertTrue(body(mail).contains("LoginActivity - servername: demo\nLoginActivity - username: tech"));
        assertTrue(zipEntries(mail).contains("progression.db"));
        assertTrue(zipEntries(mail).contains("progression.log"));
    }

    @Test
    public void crashIsMailedUnlessTheStoreHasANewerVersion() throws Exception {
        logIn();
        Progression app = (Progression) app();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler.getClass().getName().startsWith(Progression.class.getName()));
        // the platform's handler that the app hands the crash to (on Android, it ends the process)
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        for (Field f : handler.getClass().getDeclaredFields()) {
            if (f.getType() == Thread.UncaughtExceptionHandler.class) {
                f.setAccessible(true);
                f.set(handler, (Thread.UncaughtExceptionHandler) (t, e) -> handedOn.add(e));
            }
        }
        IllegalStateException crash = new IllegalStateException("boom");

        handler.uncaughtException(Thread.currentThread(), crash);
        waitFor(() -> handedOn.size() == 1);
        MimeMessage mail = mails("android_crash@app.example", "boom").get(0);
        assertEquals("DEV - java.lang.IllegalStateException: boom", mail.getSubject()); // IP server
        assertTrue(body(mail).contains("at " + MiscJobsTest.class.getName()));
        assertTrue(zipEntries(mail).contains("progression.db"));

        app.setActualVersion("3.2.3");
        app.setPlayStoreVersion("3.2.10");
        handler.uncaughtException(Thread.currentThread(), crash);
        waitFor(() -> handedOn.size() == 2);
        assertEquals(1, mails("android_crash@app.example", "boom").size());
    }

    @Test
    public void updateCheckOfflineNeitherCrashesNorNags() {
        dao().savePreference(ProgressionPreference.LAST_VERSION_CHECK, ""); // never checked yet
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        Shadows.shadowOf(app().getPackageManager()).installPackage(store);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.msg).startsWith("Unable to fetch version")));
        assertFalse(pref(ProgressionPreference.LAST_VERSION_CHECK).isEmpty()); // the store page was asked for
        assertEquals("", ((Progression) app()).getPlayStoreVersion());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !app().getString(R.string.outOfDate).equals(alertMessage()));
    }

    @Test
    public void versionRules() {
        assertTrue(new Version("3.10").compareTo("3.9") > 0);
        assertTrue(new Version("3.2.3").compareTo("3.2.4") < 0);
        assertEquals(0, new Version("3.2").compareTo("3.2.0"));
        assertEquals(0, new Version(" 3.2.3 ").compareTo("v3.2.3"));
        assertEquals(1, Utils.versionCompare("3.2.10", "3.2.9"));
        assertEquals(-1, Utils.versionCompare("3.2.3", "3.3"));
        assertEquals(0, Utils.versionCompare("3.2.3", "3.2.3"));
    }

    @Test
    public void ipAddressRules() {
        assertTrue(IPAddressValidator.isIPAddress("192.168.0.10"));
        assertTrue(IPAddressValidator.isIPAddress(" 127.0.0.1:8080 "));
        assertFalse(IPAddressValidator.isIPAddress("256.1.1.1"));
        assertFalse(IPAddressValidator.isIPAddress("10.0.0"));
        assertFalse(IPAddressValidator.isIPAddress("demo.fieldservice.example"));
        assertFalse(IPAddressValidator.isIPAddress(null));
    }

    @Test
    public void aboutCopyDatabaseAndReferAFriend() {
        Intent refer = new Intent(Intent.ACTION_VIEW, Uri.parse(app().getString(R.string.referFriendUrl)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        Shadows.shadowOf(app().getPackageManager()).addResolveInfoForIntent(refer, browser);
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Shadows.shadowOf(main).clickMenuItem(ProgressionActivity.MENU_ABOUT);
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.info_text);
        assertTrue(info.getText().toString().startsWith("Version: 3.2.3 (673)"));

        File copy = new File(Utils.getPublicTempDirectory(main), "progression.db");
        copy.delete();
        clickMenuEntry(main, R.string.copyDatabase); // the server is an IP address
        assertTrue(copy.length() > 0);

        clickMenuEntry(main, R.string.refer_a_friend);
        assertEquals(refer.getData(), lastViewed(main).getData());
    }

    @Test
    public void analyticsHitsReachTheTracker() {
        logInWithTasks();
        TaskEditActivity edit = start(TaskEditActivity.class, new Intent().putExtra("txUID", dao().getTaskUid("SC-1")));
        edit.onBackPressed(); // sends a GA event
        assertTrue(edit.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());
    }
}
