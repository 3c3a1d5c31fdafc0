package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import cc.diffusion.progression.android.activity.PrintConfigActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.PrintSubmissionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.command.mobile.UpdateRecordFieldCommand;
import cc.diffusion.progression.android.print.PrinterManager;
import cc.diffusion.progression.android.service.ProgressionServiceConnection;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfig;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.RecordFieldType;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.base.Address;
import cc.diffusion.progression.ws.mobile.base.PrintMode;
import cc.diffusion.progression.ws.mobile.message.SendPrintRequest;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class PrintTest extends AppTest {

    private Task task() {
        waitFor(() -> dao().get(RecordType.TASK, 60L) != null);
        return (Task) dao().get(RecordType.TASK, 60L);
    }

    private PrintPreviewActivity preview() {
        return Robolectric.buildActivity(PrintPreviewActivity.class, new Intent().putExtra("task", task())).setup().get();
    }

    private static void printer(String driver) {
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.PRINTER_ADDRESS, driver.isEmpty() ? "" : "00:11:22:33:44:55");
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.PRINTER_DRIVER, driver);
    }

    /** Acts as the Bluetooth printer: collects what the app sends until the page ends with a form feed. */
    private static String printed() throws Exception {
        Field socketField = PrinterManager.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        BluetoothSocket[] socket = new BluetoothSocket[1];
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        waitFor(() -> {
            PrinterManager manager = ((Progression) RuntimeEnvironment.getApplication()).getPrinterManager();
            try {
                if (socket[0] == null && manager != null) {
                    socket[0] = (BluetoothSocket) socketField.get(manager);
                }
                InputStream in = socket[0] == null ? null : Shadows.shadowOf(socket[0]).getOutputStreamSink();
                if (in != null && in.available() > 0) {
                    received.write(in.readNBytes(in.available()));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return received.toString(StandardCharsets.ISO_8859_1).endsWith("\f");
        });
        return received.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void onlinePreviewIsPrintedOnBluetoothPrinter() throws Exception {
        logIn();
        printer("escp");
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PrintPreviewActivity activity = preview();
        WebView webView = activity.findViewById(R.id.webView);
        String uid = Utils.getPreference(activity, ProgressionPreference.UID);
        waitFor(() -> Shadows.shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://" + serverAddress() + "/web/exe/tx/mobile/print.html?sessionUid=" + uid + "&txUid=" + task().getUID()
                + "&layout=normal", Shadows.shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.fab).performClick();
        String data = printed();
        assertTrue(data, data.startsWith("\u001B@SC-1 - Replace air filter\r\nClient: Acme Inc.\r\n"));
    }

    /** The screen is turned off while the preview waits for the sync of a pending change; the preview still loads once the sync ends. */
    @Test
    public void previewPausedDuringItsSyncLoadsWhenTheSyncEnds() {
        logIn();
        Task task = task();
        ProgressionServiceConnection connection = new ProgressionServiceConnection();
        connection.bindToContext(RuntimeEnvironment.getApplication());
        waitFor(() -> connection.isBinded() && SyncAppTest.syncThreadWaits(connection.getProgressionService())); // the pending change waits for the preview's sync
        dao().queueCommand(null, null, new UpdateRecordFieldCommand("summary", RecordFieldType.FIELD, RecordsUtils.createRecordRef(task), "Replace both air filters"), task.getUID(), false);
        ActivityController<PrintPreviewActivity> screen;
        synchronized (server.port) { // the server answers the preview's sync only once the screen was turned off and on
            screen = Robolectric.buildActivity(PrintPreviewActivity.class, new Intent().putExtra("task", task)).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()); // the sync dialog
            screen.pause().stop().start().resume();
        }
        WebView webView = screen.get().findViewById(R.id.webView);
        waitFor(() -> Shadows.shadowOf(webView).getLastLoadedUrl() != null);
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl().contains("/web/exe/tx/mobile/print.html?"));
        assertEquals("Replace both air filters", ((Task) server.store.byId.get(60L)).getSummary());
    }

    @Test
    public void offlineTemplateIsDownloadedAndFilledWithTheTask() throws Exception {
        CieConfig offline = new CieConfig("tx_mobile_print_offline");
        offline.setValue("true");
        offline.setCieConfigKey(new CieConfigKey());
        offline.getCieConfigKey().setKey("tx_mobile_print_offline");
        offline.getCieConfigKey().setDefaultValue("false");
        ((Profile) server.store.byId.get(3L)).getCie().getConfig().getCieConfig().add(offline);
        logIn();
        File staticDir = Utils.getStaticDirectory(RuntimeEnvironment.getApplication());
        String page = Files.readString(new File(staticDir, "print.html").toPath());
        assertTrue(page, page.contains("src=\"file://" + staticDir.getAbsolutePath() + "/render.js\""));
        assertTrue(new File(staticDir, "render.js").exists());

        PrintPreviewActivity activity = preview();
        String url = Shadows.shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file://" + activity.getFilesDir() + "/tmp/SC-1.html", url);
        String filled = Files.readString(new File(url.substring("file://".length())).toPath());
        assertTrue(filled, filled.contains("<h1>{{task.code}}</h1>\" + "));
        assertTrue(filled, filled.contains("\"code\":\"SC-1\""));
        assertFalse(filled.contains("___"));
    }

    @Test
    public void printWithoutPrinterOrBluetoothIsRefused() {
        logIn();
        printer("");
        PrintPreviewActivity activity = preview();
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.noPrinterConfig), lastToast());
        assertEquals(PrintConfigActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        printer("escp");
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.title_bluetooth_disabled), lastToast());
    }

    @Test
    public void documentIsSentByEmailToTheSiteAddress() {
        Task onServer = (Task) server.store.byId.get(60L);
        onServer.setClientAddress(new Address());
        onServer.getClientAddress().setEmail("office@acme.com");
        onServer.setNodeAddress(new Address());
        onServer.getNodeAddress().setEmail("warehouse@acme.com");
        logIn();
        PrintSubmissionActivity activity = Robolectric.buildActivity(PrintSubmissionActivity.class, new Intent().putExtra("task", task())).setup().get();
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        assertEquals("warehouse@acme.com", ((EditText) activity.findViewById(R.id.printSubmissionEmailInput)).getText().toString());
        ((EditText) activity.findViewById(R.id.printSubmissionSMSInput)).setText("call me");
        activity.findViewById(R.id.sendSMSPrint).performClick();
        assertEquals(activity.getString(R.string.invalidPrintRecipient), lastToast());

        activity.findViewById(R.id.sendEmailPrint).performClick();
        waitFor(() -> activity.getString(R.string.printSubmissionSuccess).equals(lastToast()));
        SendPrintRequest sent = (SendPrintRequest) server.store.prints.get(0);
        assertEquals(1, server.store.prints.size());
        assertEquals(PrintMode.EMAIL, sent.getMode());
        assertEquals("warehouse@acme.com", sent.getRecipient());
        assertEquals(60L, sent.getRecordRef().getId());
    }
}
