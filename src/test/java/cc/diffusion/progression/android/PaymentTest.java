package cc.diffusion.progression.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import cc.diffusion.progression.android.activity.PaymentListActivity;
import cc.diffusion.progression.android.activity.PrintPreviewActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.payment.PaymentEditActivity;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalActivity;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalConfigActivity;
import cc.diffusion.progression.android.activity.task.TaskItemListActivity;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.Profile;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

public class PaymentTest extends ItemsAppTest {

    private static final char FS = 0x1C;

    private TaskItemListActivity itemList() throws Exception {
        Terminal.field(PaymentTerminalManager.class, "instance").set(null, null); // the app-wide terminal manager starts afresh, as in a new process
        TaskItemListActivity list = startKeepingController(TaskItemListActivity.class, new Intent().putExtra("txUID", logInWithTask()));
        assertNotNull("payment menu", Shadows.shadowOf(list).getOptionsMenu().findItem(300));
        return list;
    }

    /** The item list's payment list, opened from its menu. */
    private PaymentListActivity payments(TaskItemListActivity list) {
        list.onOptionsItemSelected(new RoboMenuItem(300));
        return next(list, PaymentListActivity.class);
    }

    /** A new payment, opened from the payment list's add button. */
    private PaymentEditActivity newPayment(PaymentListActivity payments) {
        payments.findViewById(R.id.fabView).performClick();
        return next(payments, PaymentEditActivity.class);
    }

    private Payment serverPayment() {
        List<Record> payments = serverRecords(RecordType.PAYMENT);
        return payments.isEmpty() ? null : (Payment) payments.get(0);
    }

    /** A cash payment of the amount due is entered, saved with the list and created on the server under the task. */
    @Test
    public void cashPaymentRecordedAndSent() throws Exception {
        TaskItemListActivity list = itemList();
        PaymentListActivity payments = payments(list);
        PaymentEditActivity edit = newPayment(payments);
        assertEquals("86.23", text(edit, R.id.amount));
        ((EditText) edit.findViewById(R.id.note)).setText("paid at the door");
        edit.findViewById(R.id.fab).performClick();
        back(payments, edit);
        payments.onOptionsItemSelected(new RoboMenuItem(R.id.savePayments));
        back(list, payments);

        assertEquals(1, dao().getPaymentsForTask(dao().getTaskUid("SC-1")).size());
        waitFor(() -> serverPayment() != null);
        Payment sent = serverPayment();
        assertEquals("86.23", sent.getAmount().toPlainString());
        assertEquals(534L, sent.getPaymentModeRef().getId()); // Cash, the first active mode
        assertEquals("paid at the door", sent.getNote());
        assertTrue(serverTask().getTaskItemList().getPayments().getRecord().contains(sent));
    }

    /** A technician who may add payments but not change them has no save button; leaving a new payment with back does not save it. */
    @Test
    public void newPaymentLeftWithoutSaveRightIsNotSaved() throws Exception {
        ((Profile) server.store.byId.get(3L)).getRole().getEntityPermissions().stream()
                .filter(p -> "payment".equals(p.getEntityName())).forEach(p -> p.setUpdate(false));
        TaskItemListActivity list = itemList();
        PaymentListActivity payments = payments(list);
        PaymentEditActivity edit = newPayment(payments);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        back(payments, edit);
        assertFalse(payments.isDirty());
    }

    /** A date picked and then cancelled out of the picker is not the date the payment is saved with. */
    @Test
    public void cancelledDatePickKeepsThePaymentDate() throws Exception {
        TaskItemListActivity list = itemList();
        PaymentListActivity payments = payments(list);
        PaymentEditActivity edit = newPayment(payments);
        String shown = text(edit, R.id.date);
        edit.findViewById(R.id.date).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.datePicker);
        date.updateDate(date.getYear() - 1, date.getMonth(), 1);
        picker.findViewById(R.id.set).performClick(); // on to the time page
        picker.findViewById(R.id.cancel).performClick(); // back to the date page
        picker.findViewById(R.id.cancel).performClick(); // out of the picker
        assertEquals(shown, text(edit, R.id.date));
        edit.findViewById(R.id.fab).performClick();
        back(payments, edit);
        payments.onOptionsItemSelected(new RoboMenuItem(R.id.savePayments));
        back(list, payments);

        Payment saved = dao().getPaymentsForTask(dao().getTaskUid("SC-1")).get(0);
        assertEquals(shown, Utils.DATETIME_FORMAT.format(saved.getDatetime()));
    }

    /** A card sale runs over Bluetooth with the GLOBAL_PAYMENT terminal; the approved payment and its receipt reach the server. */
    @Test
    public void cardPaymentThroughGlobalPaymentTerminal() throws Exception {
        TaskItemListActivity list = itemList();
        Terminal terminal = configureTerminal();
        list.onOptionsItemSelected(new RoboMenuItem(301));
        PaymentTerminalActivity pay = next(list, PaymentTerminalActivity.class);
        assertEquals("86.23", text(pay, R.id.amount));
        pay.findViewById(R.id.payButton).performClick();
        terminal.serve(() -> {
            terminal.received.add(terminal.read());
            // last receipt packet: sale, approved, date, time, 86.23, sequence no, visa, chip
            terminal.send("990" + FS + "10000" + FS + "10100" + FS + "1021217" + FS + "103143005" + FS + "1098623" + FS + "113000123" + FS + "30001" + FS + "30601");
            terminal.received.add(terminal.read());
        });
        waitFor(() -> serverPayment() != null && "text/html".equals(serverPayment().getPaymentReceiptContentType()));
        assertEquals("[00" + FS + "0018623, 990]", terminal.received.toString()); // sale of 8623 cents, then receipt acknowledged
        Payment sent = serverPayment();
        assertEquals("86.23", sent.getAmount().toPlainString());
        assertEquals("GLOBAL_PAYMENT", sent.getPaymentSystem());
        assertEquals("000123", sent.getTransactionNumber());
        assertEquals(535L, sent.getPaymentModeRef().getId()); // Visa
        assertEquals(PrintPreviewActivity.class.getName(), Shadows.shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertEquals("true", Utils.getPreference(pay, ProgressionPreference.SETTLEMENT_AVAILABLE));
    }

    /** A settlement (batch close) sends ECR code 20; the approved answer clears SETTLEMENT_AVAILABLE and reports success. */
    @Test
    public void settlementClosesBatch() throws Exception {
        TaskItemListActivity list = itemList();
        Terminal terminal = configureTerminal();
        Utils.savePreference(list, ProgressionPreference.SETTLEMENT_AVAILABLE, "true");
        PaymentTerminalManager.getInstance(list).doTransaction(new CardTransaction(null, null, null, null, null, CardTransaction.Type.SETTLEMENT, null));
        terminal.serve(() -> {
            terminal.received.add(terminal.read());
            terminal.send("00");
        });
        waitFor(() -> "false".equals(Utils.getPreference(list, ProgressionPreference.SETTLEMENT_AVAILABLE)));
        assertEquals("[20]", terminal.received.toString());
        waitFor(() -> list.getString(R.string.operationSuccess).equals(dialogMessage()));
    }

    /** Terminal choice: without a terminal the card screen asks for one; the paired device picked becomes the GLOBAL_PAYMENT terminal and is connected. */
    @Test
    public void terminalPickedFromPairedDevices() throws Exception {
        TaskItemListActivity list = itemList();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(device).setName("iWL250");
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        list.onOptionsItemSelected(new RoboMenuItem(301));
        PaymentTerminalActivity pay = next(list, PaymentTerminalActivity.class);
        pay.findViewById(R.id.payButton).performClick();
        assertEquals(pay.getString(R.string.pleaseSelectTerminal), lastToast());
        PaymentTerminalConfigActivity config = next(pay, PaymentTerminalConfigActivity.class);
        ListView devices = (ListView) ((android.view.ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("iWL250\n00:11:22:33:44:55", devices.getItemAtPosition(0));
        Shadows.shadowOf(devices).performItemClick(0);
        back(pay, config);
        assertEquals("iWL250", Utils.getPreference(pay, ProgressionPreference.PAYMENT_TERMINAL_NAME));
        assertEquals("00:11:22:33:44:55", Utils.getPreference(pay, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS));
        assertEquals("GLOBAL_PAYMENT", Utils.getPreference(pay, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER));
        waitFor(() -> Terminal.socket() != null && Terminal.socket().isConnected());
    }

    /** Refusals: a zero amount is not accepted as a payment, and a card declined by the terminal records no payment and says why. */
    @Test
    public void zeroAmountAndDeclinedCardRecordNothing() throws Exception {
        TaskItemListActivity list = itemList();
        PaymentListActivity payments = payments(list);
        PaymentEditActivity edit = newPayment(payments);
        ((EditText) edit.findViewById(R.id.amount)).setText("");
        assertEquals("0.00", text(edit, R.id.amount));
        edit.findViewById(R.id.fab).performClick();
        assertEquals(edit.getString(R.string.dialogEnterAmount), dialogMessage());
        assertFalse(edit.isFinishing());

        Terminal terminal = configureTerminal();
        list.onOptionsItemSelected(new RoboMenuItem(301));
        PaymentTerminalActivity pay = next(list, PaymentTerminalActivity.class);
        pay.findViewById(R.id.payButton).performClick();
        terminal.serve(() -> {
            terminal.received.add(terminal.read());
            terminal.send("10"); // declined by the acquirer, no receipt
        });
        waitFor(() -> pay.getString(R.string.declinedByAcquirer).equals(dialogMessage()));
        assertNull(dao().getPaymentsForTask(dao().getTaskUid("SC-1")));
    }

    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof android.app.AlertDialog ? String.valueOf(Shadows.shadowOf((android.app.AlertDialog) d).getMessage()) : null;
    }

    private Terminal configureTerminal() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.PAYMENT_TERMINAL_NAME, "iWL250");
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.PAYMENT_TERMINAL_ADDRESS, "00:11:22:33:44:55");
        Utils.savePreference(RuntimeEnvironment.getApplication(), ProgressionPreference.PAYMENT_TERMINAL_ADAPTER, "GLOBAL_PAYMENT");
        return new Terminal();
    }

    /** The terminal's end of the RFCOMM socket the app opened: frames STX text ETX LRC, answered with ACK. */
    private static final class Terminal {
        final List<String> received = new CopyOnWriteArrayList<>();
        private InputStream fromApp;
        private OutputStream toApp;
        private volatile Exception error;

        interface Script {
            void run() throws IOException;
        }

        /** Waits for the app's socket, then plays the script on its own thread. */
        void serve(Script script) throws Exception {
            waitFor(() -> socket() != null);
            ShadowBluetoothSocket s = Shadows.shadowOf(socket());
            fromApp = s.getOutputStreamSink();
            toApp = s.getInputStreamFeeder();
            Thread t = new Thread(() -> {
                try {
                    script.run();
                } catch (IOException e) {
                    error = e;
                }
            });
            t.start();
            waitFor(() -> !t.isAlive());
            if (error != null) {
                throw error;
            }
        }

        private static BluetoothSocket socket() {
            try {
                Object manager = field(PaymentTerminalManager.class, "instance").get(null);
                Object terminal = manager == null ? null : field(PaymentTerminalManager.class, "paymentTerminal").get(manager);
                return terminal == null ? null : (BluetoothSocket) field(terminal.getClass().getSuperclass(), "bluetoothSocket").get(terminal);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field field(Class<?> c, String name) throws NoSuchFieldException {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }

        /** Reads one frame from the app, checks its LRC and acknowledges it. */
        String read() throws IOException {
            while (fromApp.read() != 0x02) {
                // outside a frame
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int lrc = 0x03;
            for (int b; (b = fromApp.read()) != 0x03; lrc ^= b) {
                text.write(b);
            }
            assertEquals("LRC", lrc, fromApp.read());
            toApp.write(0x06);
            toApp.flush();
            return new String(text.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        /** Sends one frame and expects the app's ACK. */
        void send(String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
            int lrc = 0x03;
            toApp.write(0x02);
            for (byte b : data) {
                toApp.write(b);
                lrc ^= b & 0xFF;
            }
            toApp.write(0x03);
            toApp.write(lrc);
            toApp.flush();
            assertEquals("ACK", 0x06, fromApp.read());
        }
    }
}
