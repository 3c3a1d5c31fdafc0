/*
 * Drives a card payment terminal through the PCL companion service. The constructor prepares the
 * pairing utilities, and initServiceConnection registers a state receiver, activates the companion
 * and binds the service. Once bound, the service adds a bridge on port 9999. When the receiver
 * hears the CONNECTED state, a background task opens a socket on that port and runs the pending
 * operation. Each transaction or settlement then uses a fresh communicator that writes a request
 * on the shared socket, waits through heartbeats on a background task, and turns the final reply
 * into a receipt, a payment and a user message.
 */
package cc.diffusion.progression.android.activity.payment.ingenico;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.PaymentTerminalActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.payment.BasePaymentTerminal;
import cc.diffusion.progression.android.activity.payment.TerminalReceipt;
import cc.diffusion.progression.android.activity.payment.TransactionType;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Payment;

import com.ingenico.pclservice.PclService;
import com.ingenico.pclutilities.PclUtilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Extends BasePaymentTerminal, which supplies context, transactionPayment, the progress dialogs,
 * concludeTransaction and the receipt and payment setters used below.
 */
public class IngenicoTerminal extends BasePaymentTerminal {

    /**
     * Holds the state of one request: the stream pair taken from sClient, the last read buffer and
     * its length, and the first two bytes of that read as messageIdentifier. A new instance is
     * made for each doTransaction or doSettlement, so buffers and the retry count start fresh each
     * time while the socket is shared.
     */
    private class IngenicoTerminalCommunicator {
        /**
         * Set as the socket read timeout while waiting, so every read fails after 15 seconds of
         * silence, and getNextResponse reports that as -2.
         */
        private static final int HEARTBEAT_TIMEOUT_MILLIS = 15000;

        InputStream in = null;
        OutputStream out = null;

        /**
         * Reused by every read; only the first lastResponseLength bytes belong to the latest read,
         * and the rest can be left over from earlier ones.
         */
        byte[] lastResponse = new byte[1024];
        byte[] messageIdentifier = new byte[2];
        /**
         * Bytes from the last read, or -1 after a SocketException or end of stream, or -2 after
         * any other failure, which is taken as a timeout.
         */
        int lastResponseLength = 0;
        /**
         * Counts readFullReceipt restarts for this request; at most 3 are made.
         */
        int retries = 0;

        /**
         * Formats the amount with Utils.CURRENCY_FORMAT and keeps each character except '.' and
         * ',' as one byte. For example, a format of "12.50" gives the four bytes of "1250". The
         * array is sized as the formatted length minus one, so the format must hold exactly one
         * separator.
         */
        private byte[] convertAmountToByteArray(BigDecimal amount) {
            String amountString = Utils.CURRENCY_FORMAT.format(amount);
            byte[] amountInt = new byte[amountString.length() - 1];
            // remove the comma/period, set into byte array
            int j = 0;
            for (int i = 0; i < amountString.length(); i++) {
                char thisChar = amountString.charAt(i);
                if (thisChar != '.' && thisChar != ',') {
                    amountInt[j] = (byte) thisChar;
                    j++;
                }
            }
            return amountInt;
        }

        /**
         * Writes the six-byte header: two bytes from the transaction type, then four fixed bytes.
         * The amount follows from index 6.
         */
        private void fillWithMessageInitialBytes(byte[] message, TransactionType transactionType) {
            message[0] = transactionType.ingenicoB1(); // B1
            message[1] = transactionType.ingenicoB2(); // B2
            message[2] = 28;
            message[3] = 48;
            message[4] = 48;
            message[5] = 49;
        }

        /**
         * Copies the amount bytes into message from index 6 on; message must be at least
         * amount.length + 6 long, as doTransaction allocates it.
         */
        private void fillWithAmount(byte[] message, byte[] amount) {
            for (int i = 6, j = 0; i < amount.length + 6; i++, j++) {
                message[i] = amount[j];
            }
        }


        /**
         * Takes the streams from the socket at send time, so in and out belong to the socket open
         * now. If sClient is null, nothing is sent and in and out keep their earlier values.
         * Exceptions are only logged, so the caller goes on to wait for a reply either way.
         */
        private void writeMessage(byte[] message) {
            try {
                if (sClient != null) {
                    in = sClient.getInputStream();
                    out = sClient.getOutputStream();
                    out.write(message);
                    out.flush();
                }
            } catch (Exception e) {
                log.error("INGENICOTERMINAL - doTransaction: ", e);
            }
        }

        /**
         * Shows the progress dialog before writing, so it is up for the whole wait. The reply goes
         * through the same heartbeat loop and analyzeResponse as a transaction.
         */
        public void doSettlement() {
            showTransactionProgressDialog();
            byte[] message = new byte[]{};
            writeMessage(message);
            startListeningToHeartBeat();
        }

        /**
         * Header plus amount: amount bytes of length 4 give a 10-byte message, which is sent
         * before the wait for the reply starts.
         */
        public void doTransaction(BigDecimal amount, TransactionType transactionType) {
            // convert amount to byte[]
            byte[] amountBytes = convertAmountToByteArray(amount);
            byte[] message = new byte[amountBytes.length + 6];
            fillWithMessageInitialBytes(message, transactionType);
            fillWithAmount(message, amountBytes);
            writeMessage(message);
            startListeningToHeartBeat();
        }

        /**
         * Runs on a background thread because the reads block. The loop reads until a message
         * other than a heartbeat arrives, a read fails or a read times out. Each read has its own
         * 15-second limit, so every heartbeat restarts the wait. analyzeResponse then runs on the
         * same thread with whatever the last read left.
         */
        private void startListeningToHeartBeat() {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean done = false;

                    try {
                        sClient.setSoTimeout(HEARTBEAT_TIMEOUT_MILLIS);
                        while (!done) {
                            getNextResponse();

                            // getNextResponse sets -2 for any failure other than a
                            // SocketException, and that includes the read timeout.
                            if (lastResponseLength == -2) { // timeout
                                done = true;
                                handleConnectionTimeout();
                            }

                            if (lastResponseLength == -1) { // connection problem
                                done = true;
                            }

                            // Heartbeats only keep the wait going; the first other message ends
                            // the loop and stays in lastResponse for analyzeResponse.
                            if (lastResponse[0] != HEART_BEAT) { // not a heart beat?
                                done = true;
                            }
                        }
                        // 0 turns the timeout off; the receipt reads in analyzeResponse run after
                        // this, so they wait without limit.
                        sClient.setSoTimeout(0); // reset
                    } catch (SocketException e) {
                        // Failing to set the timeout drops the connection; analyzeResponse still
                        // runs afterwards.
                        disconnect();
                        log.error("INGENICO TERMINAL - Unable to set socket timeout: ", e);
                    } catch (Exception e) {
                        log.error("INGENICO TERMINAL - Problem during heartbeats: ", e);
                    }

                    analyzeResponse();

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The dialog is dismissed here only when context is null; the status path of
                    // analyzeResponse dismisses it itself.
                    if (context == null) {
                        dismissTransactionProgressDialog();
                    }
                }
            }.execute();
        }

        /**
         * Reads one chunk into lastResponse and records its length and first two bytes. Failures
         * are not thrown: a SocketException gives -1, and any other exception gives -2. A read
         * timeout lands in the second case because SocketTimeoutException is not a
         * SocketException.
         */
        private int getNextResponse() {
            try {
                lastResponseLength = in.read(lastResponse);
                // After a failed or end-of-stream read, the buffer is unchanged, so this repeats
                // the previous message's identifier.
                messageIdentifier = Arrays.copyOfRange(lastResponse, 0, 2);
                log.info("Terminal - received: " + Arrays.toString(lastResponse));
                return lastResponseLength;
            } catch (SocketException e) {
                log.error("INGENICO TERMINAL - getNextResponse: SocketException", e);
                lastResponseLength = -1; // EXCEPTION
                return lastResponseLength;
            } catch (Exception e) {
                log.error("INGENICO TERMINAL - getNextResponse: Timeout?", e);
                lastResponseLength = -2; // TIMEOUT
                return lastResponseLength;
            }
        }

        /**
         * Sends the single byte 6 after each receipt packet that is not the last one.
         */
        private void acknowledgeResponse() {
            try {
                out.write(6);
            } catch (Exception e) {
                log.error("TERMINAL - failed to acknowledgeResponse: ", e);
            }
        }

        /**
         * Called with true once the whole receipt has been read, and with false when a receipt
         * read fails.
         */
        private void acknowledgeReceipt(boolean success) {
            try {
                if (success) {
                    out.write(new byte[]{}); // ACK
                } else {
                    out.write(new byte[]{}); // NAK
                }
            } catch (Exception e) {
                log.error("TERMINAL - failed to acknowledgeReceipt: ", e);
            }
        }

        /**
         * Dispatches on the identifier of the message that ended the heartbeat loop. A receipt
         * identifier leads to reading every receipt packet and building an IngenicoReceipt and a
         * Payment. One more message is read to handle a cancel or decline, then the payment is
         * saved and the transaction concludes with success. Any other identifier is a status: it
         * picks a message string, sets SETTLEMENT_AVAILABLE for approved or empty-batch replies,
         * and concludes with failure. Both paths close the socket.
         */
        private void analyzeResponse() {
            log.info("TERMINAL - analyzeResponse: " + Arrays.toString(lastResponse));
            if (Arrays.equals(messageIdentifier, TransactionStatus.RECEIPT_RESPONSE.status())) {
                byte[] receipt = readFullReceipt();
                acknowledgeReceipt(true);

                // process receipt
                TerminalReceipt terminalReceipt = new IngenicoReceipt(context, receipt);
                setTransactionReceipt(terminalReceipt);
                Payment payment = createPaymentFromTerminalReceipt(terminalReceipt);
                setTransactionPayment(payment);

                // Reads the message that follows the receipt and may zero transactionPayment's
                // amount; it runs before saveCardPayment.
                verifyReceiptOutcome();
                ((PaymentTerminalActivity) context).saveCardPayment(payment);

                try {
                    in.close();
                    out.close();
                    sClient.close();
                } catch (Exception e) {
                    log.error("TERMINAL - analyzeResponse: Problem closing socket's streams", e);
                }

                concludeTransaction(true, null);
            } else {
                // terminal status message
                dismissTransactionProgressDialog();

                // Stays null for approved, empty-batch and unknown statuses, so
                // concludeTransaction gets no message for those.
                String failureMessage = null;

                if (Arrays.equals(messageIdentifier, TransactionStatus.TIMED_OUT.status())) {
                    failureMessage = context.getString(R.string.timedOutUserInput);
                } else if (Arrays.equals(messageIdentifier, TransactionStatus.BATTERY_LOW.status())) {
                    failureMessage = context.getString(R.string.lowBattery);
                } else if (Arrays.equals(messageIdentifier, TransactionStatus.APPROVED.status())) {
                    // Approved and empty-batch replies both set SETTLEMENT_AVAILABLE to false.
                    Utils.savePreference(context, ProgressionPreference.SETTLEMENT_AVAILABLE, "false");
                } else if (Arrays.equals(messageIdentifier, TransactionStatus.CANCELLED_BY_USER.status())) {
                    failureMessage = context.getString(R.string.cancelledByUser);
                } else if (Arrays.equals(messageIdentifier, TransactionStatus.TERMINAL_BUSY.status())) {
                    failureMessage = context.getString(R.string.terminalBusy);
                } else if (Arrays.equals(messageIdentifier, TransactionStatus.BATCH_EMPTY.status())) {
                    Utils.savePreference(context, ProgressionPreference.SETTLEMENT_AVAILABLE, "false");
                } else {
                    log.info("Transaction ended with an unknown status");
                }

                // Concludes before the streams are closed; a failure while closing is only logged.
                concludeTransaction(false, failureMessage);

                try {
                    out.flush();
                    in.close();
                    out.close();
                    sClient.close();
                } catch (Exception e) {
                    log.error("TERMINAL - analyzeResponse: Problem handling socket", e);
                }
            }
        }

        /**
         * Starts from the packet already in lastResponse and appends each following packet,
         * acknowledging each one, until a packet carries PCK_SEQ_DONE at index 2. Packets of 200,
         * 200 and 80 bytes give a 480-byte receipt. On a failed read, acknowledgeReceipt(false) is
         * sent and, while retries is under 3, the whole read restarts and drops what was gathered.
         * After the third restart, the partial receipt is returned.
         */
        private byte[] readFullReceipt() {
            // Stays true unless a read fails inside the loop.
            boolean done = true;

            // copy received data
            byte[] receipt = new byte[Math.max(lastResponseLength, 0)];
            System.arraycopy(lastResponse, 0, receipt, 0, receipt.length);

            while (!isLastReceiptPackage()) {
                if (getNextResponse() < 0) {
                    acknowledgeReceipt(false);
                    done = false;
                    break;
                } else {
                    acknowledgeResponse();
                }

                // The first packet was copied above, so each later packet is appended exactly
                // once, after the bytes already held.
                byte[] temp = new byte[receipt.length + lastResponseLength];
                System.arraycopy(receipt, 0, temp, 0, receipt.length);
                System.arraycopy(lastResponse, 0, temp, receipt.length, lastResponseLength);
                receipt = temp;
            }

            // in case of failure, tries again
            if (!done && retries < 3) {
                retries++;
                return readFullReceipt();
            }

            return receipt;
        }

        /**
         * True only for a receipt packet whose sequence byte at PCK_SEQ_INDEX equals PCK_SEQ_DONE.
         */
        private boolean isLastReceiptPackage() {
            return Arrays.equals(messageIdentifier, TransactionStatus.RECEIPT_RESPONSE.status()) &&
                    lastResponse[PCK_SEQ_INDEX] == PCK_SEQ_DONE;
        }

        /**
         * Reads the message that follows the receipt. A cancel or decline identifier zeroes
         * transactionPayment's amount and sets a note. A heartbeat makes it read again by
         * recursion. Anything else sets SETTLEMENT_AVAILABLE to true. The length != -1 checks stop
         * an identifier left over from a failed read from being taken as a cancel or decline.
         */
        private void verifyReceiptOutcome() {
            log.info("INGENICO TERMINAL - Receipt outcome: " + Arrays.toString(lastResponse));
            int length = getNextResponse();

            if (length != -1 && Arrays.equals(messageIdentifier,
                    TransactionStatus.CANCELLED_BY_USER.status())) {
                log.info("INGENICO TERMINAL - analyzeResponse: Cancelled by user");
                transactionPayment.setAmount(BigDecimal.ZERO);
                transactionPayment.setNote(context.getString(R.string.cancelledByUser));
            } else if (length != -1 && Arrays.equals(messageIdentifier,
                    TransactionStatus.DECLINED_BY_MERCHANT.status())) {
                log.info("INGENICO TERMINAL - analyzeResponse: Declined by merchant");
                transactionPayment.setAmount(BigDecimal.ZERO);
                transactionPayment.setNote(context.getString(R.string.declinedByMerchant));
            } else if (length != -1 && Arrays.equals(messageIdentifier,
                    TransactionStatus.DECLINED_BY_ACQUIRER.status())) {
                log.info("INGENICO TERMINAL - analyzeResponse: Declined by acquirer");
                transactionPayment.setAmount(BigDecimal.ZERO);
                transactionPayment.setNote(context.getString(R.string.declinedByAcquirer));
            } else if (messageIdentifier[0] == HEART_BEAT) {
                verifyReceiptOutcome();
            } else {
                Utils.savePreference(context, ProgressionPreference.SETTLEMENT_AVAILABLE, "true");
            }
        }
    }


    private static final Logger log = Logger.getLogger(ProgressionActivity.class);

    private static final String PAYMENT_SYSTEM = "INGENICO";

    private static final int RECEIPT_PURCHASE_MESSAGE_LENGTH = 6;
    private static final String ADDRESS_FILE_NAME = "pairing_addr.txt";

    private static final String INGENICO_STATE_CONNECTED = "CONNECTED";

    /**
     * First byte of a heartbeat message; such messages are skipped while waiting for the real
     * reply.
     */
    private static final byte HEART_BEAT = 0x11;
    /**
     * Receipt packets carry a sequence byte at PCK_SEQ_INDEX; PCK_SEQ_DONE there marks the last
     * packet.
     */
    private static final byte PCK_SEQ_DONE = 0x30;
    private static final int PCK_SEQ_INDEX = 2;

    /**
     * Both are set by initServiceConnection: operation runs once the socket is open, and onFail
     * runs if opening it throws.
     */
    private Runnable operation, onFail;

    private TransactionType transactionType = null;
    /**
     * Opened by CreateSocketTask and shared by every communicator. analyzeResponse closes it after
     * each reply, and innerDisconnect closes and clears it.
     */
    private Socket sClient = null;
    private PclService pclService;
    private PclUtilities pclUtilities;
    private PclServiceConnection pclServiceConnection;
    private StateReceiver stateReceiver;

    /**
     * The pairing file name given here is passed to the service again in initServiceConnection.
     */
    public IngenicoTerminal(Activity context) {
        this.context = context;
        pclUtilities = new PclUtilities(context, context.getPackageName(), ADDRESS_FILE_NAME);
    }

    @Override
    public void initServiceConnection(Runnable operation, Runnable onFail) {
        if (stateReceiver == null) {
            registerStateReceiver(context);
        }

        this.onFail = onFail;

        // connect service
        log.debug("INGENICOTERMINAL - initServiceConnection: activating companion");
        activateCompanion();
        pclServiceConnection = new PclServiceConnection();

        Intent intent = new Intent(context, PclService.class);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        intent.putExtra("FILE_NAME", ADDRESS_FILE_NAME);

        log.debug("INGENICOTERMINAL - initServiceConnection: binding service");
        context.bindService(intent, pclServiceConnection, Context.BIND_AUTO_CREATE);
        this.operation = operation;
    }

    /**
     * Passes the saved terminal address preference to the companion activation.
     */
    private void activateCompanion() {
        pclUtilities.ActivateCompanion(Utils.getPreference(context,
                ProgressionPreference.PAYMENT_TERMINAL_ADDRESS));
    }

    @Override
    public void closeServiceConnection() {
        // unbind
        if (pclServiceConnection != null && pclService != null && isServiceConnected()) {
            context.unbindService(pclServiceConnection);
        }

        // stop
        Intent serviceIntent = new Intent(context, PclService.class);
        context.getApplicationContext().stopService(serviceIntent);
        notifyServiceConnected(false);
    }

    @Override
    public void registerStateReceiver(Activity context) {
        // Repeated calls never register a second receiver; releaseStateReceiver clears the field
        // so a later call can register again.
        if (stateReceiver == null) {
            stateReceiver = new StateReceiver();
            IntentFilter intentFilter = new IntentFilter("com.ingenico.pclservice.intent.action.STATE_CHANGED");
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    @Override
    public void releaseStateReceiver(Activity context) {
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    protected void doTransaction(BigDecimal amount, TransactionType transactionType) {
        this.transactionType = transactionType;
        // A new communicator per request, so its buffers and retry count start clean.
        new IngenicoTerminalCommunicator().doTransaction(amount, transactionType);
    }

    @Override
    public void doSettlement() {
        new IngenicoTerminalCommunicator().doSettlement();
    }

    @Override
    protected void innerDisconnect() {
        // The receiver is unregistered first, so later state broadcasts no longer open a socket.
        // sClient is cleared only when close succeeds.
        releaseStateReceiver(context);
        // close socket
        if (sClient != null) {
            try {
                sClient.close();
                sClient = null;
            } catch (Exception e) {
                log.error("INGENICO TERMINAL - innerDisconnect: Closing socket failed", e);
            }
        }
    }

    /**
     * CONNECTED opens the socket on a pool thread and shows a success toast. Any other state marks
     * the service as disconnected and unpaired and shows a failure toast.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int i18nState;

            // get extras
            String eventState = intent.getStringExtra("state");
            if (eventState.equals(INGENICO_STATE_CONNECTED)) {
                // state OK
                log.debug("INGENICO TERMINAL - onReceive: CONNECTED");

                // open the socket to the terminal
                CreateSocketTask createSocketTask = new CreateSocketTask(operation);
                // The thread pool executor keeps socket creation from queueing behind other
                // AsyncTasks that run serially.
                createSocketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                i18nState = R.string.connectionSuccess;
            } else {
                // deactivate controls
                notifyServiceConnected(false);
                setBluetoothPaired(false);

                // state refused
                i18nState = R.string.connectionFailed;
            }

            Toast.makeText(context, i18nState, Toast.LENGTH_SHORT).show();
        }
    }

    private class PclServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // Keeps the service instance, which closeServiceConnection checks before unbinding,
            // and adds the bridges on port 9999 that CreateSocketTask connects to.
            PclService.LocalBinder binder = (PclService.LocalBinder) boundService;
            pclService = binder.getService();
            // ADD DYNAMIC BRIDGE
            pclService.addDynamicBridgeLocal(9999, 1);
            pclService.addDynamicBridge(9999, 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            pclService = null;
        }
    }

    /**
     * On success it marks the service connected, dismisses the connection dialog and runs the
     * pending operation on this background thread. Any exception, including one thrown by the
     * operation itself, runs onFail instead.
     */
    class CreateSocketTask extends AsyncTask<Void, Void, Boolean> {
        private Runnable operation;

        public CreateSocketTask(Runnable operation) {
            this.operation = operation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                sClient = new Socket("", 9999);
                log.info("INGENICO TERMINAL - Created socket successfully");

                notifyServiceConnected(true);
                dismissConnectionProgressDialog();
                operation.run();
                return true;
            } catch (Exception e) {
                onFail.run();
                log.error("INGENICO TERMINAL - onServiceConnected: Failed to create socket", e);
                return false;
            }
        }
    }
}
