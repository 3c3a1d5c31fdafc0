package cc.diffusion.progression.android.activity.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Handler;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.PaymentTerminalActivity;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.payment.ingenico.IngenicoTerminal;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.PaymentMode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Generic PaymentTerminal implementation shared among terminal brands.
 */
public abstract class BasePaymentTerminal implements PaymentTerminal {

    private static final int CONNECTION_TIME_OUT_MILLIS = 10000;

    /**
     * Entries are logged under the ProgressionActivity category, not this class.
     */
    private static final Logger log = Logger.getLogger(ProgressionActivity.class);

    /**
     * Resolved once when the class loads. It ends with a slash so a file name can be appended
     * directly.
     */
    public static final String FILEPATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/progression/receipts/";
    protected Activity context;
    private boolean serviceConnected;
    private boolean bluetoothPaired;
    TerminalConnection bluetoothTerminalConnection;
    private String lastBluetoothAddress;
    private Devices terminalDevice;
    private String currencyCode;
    private List<PaymentMode> paymentModeList;
    private PaymentMode selectedPaymentMode;
    private ProgressDialog connectionProgressDialog;
    private ProgressDialog transactionProgressDialog;
    private AlertDialog failDialog;
    private boolean transactionCompleted;
    private TerminalReceipt transactionReceipt;
    protected Payment transactionPayment;

    protected void setBluetoothPaired(boolean bluetoothPaired) {
        this.bluetoothPaired = bluetoothPaired;
    }

    @Override
    public void connect(String bluetoothAddress, Activity context, final Runnable operation) {

        // Shown before any pairing decision. Every path below must end by dismissing it, either
        // directly, in a callback, or through a failure handler.
        showConnectionProgressDialog();

        // On the first call lastBluetoothAddress is null, so the pairing state carries over
        // unchanged.
        if (lastBluetoothAddress != null && !lastBluetoothAddress.equals(bluetoothAddress)) {
            bluetoothPaired = false; // If address has changed, we must re-pair
        }
        lastBluetoothAddress = bluetoothAddress;

        if (!bluetoothPaired) {
            // With no operation, connect only pairs and then closes the dialog; the service
            // connection is not started.
            if (null == operation) {
                initBluetoothPairing(bluetoothAddress, new Runnable() {
                    @Override
                    public void run() {
                        dismissConnectionProgressDialog();
                    }
                });
            } else {
                initBluetoothPairing(bluetoothAddress, new Runnable() {
                    @Override
                    public void run() {
                        runServiceConnection(operation);
                    }
                });
            }
        } else {
            // Already paired, so the connection dialog is closed before the service connection
            // starts, not after.
            dismissConnectionProgressDialog();
            runServiceConnection(operation);
        }
    }

    /**
     * Delegate the service connection to be device dependent .. then run the operation.
     *
     * @param operation The operation to perform.
     */
    private void runServiceConnection(Runnable operation) {

        // Now initialise the service connection
        transactionCompleted = false;
        initServiceConnection(operation, new Runnable() {
            // Acts as the connection timeout. It fails only if neither the service connected nor a
            // transaction concluded in the meantime.
            @Override
            public void run() {
                // We should detect this but it is possible the callback has set
                // serviceConnected by the time we get here.
                if (!serviceConnected && !transactionCompleted) {
                    // Service didn't start in time. So timed out.
                    log.info("TERMINAL - BasePaymentTerminal.connect: !serviceConnected");
                    dismissConnectionProgressDialog();
                    dismissTransactionProgressDialog();
                    showFailDialog(context.getString(R.string.connectionFailed));
                }
            }
        });
    }

    /**
     * Initialise the service connection to the payment terminal. Delegated to the device.
     *
     * @param operation        Operation to run when the connection is set up.
     * @param onConnectTimeout Runnable to run if the connection times out. Probably to handle the
     *                         timeout.
     */
    protected abstract void initServiceConnection(Runnable operation, Runnable onConnectTimeout);

    /**
     * The Bluetooth socket is released first, then device cleanup runs, then the service
     * connection is closed.
     */
    @Override
    public void disconnect() {
        // Release any bluetooth (virtual comm port) connection 
        if (bluetoothTerminalConnection != null) {
            bluetoothTerminalConnection.closeBluetoothConnection();
        }
        // Any device dependent cleanup
        innerDisconnect();

        closeServiceConnection();
    }

    /**
     * Any device dependent cleanup actions.
     */
    protected abstract void innerDisconnect();

    /**
     * Can be invoked by a concrete class when the service connection is complete.
     *
     * @param connected Set true or false as required.
     */
    protected void notifyServiceConnected(boolean connected) {
        this.serviceConnected = connected;
    }

    public void initBluetoothPairing(String bluetoothAddress, Runnable onConnected) {

        // Created on first use, and again whenever bluetoothAddress differs from the address of
        // the existing connection.
        if (bluetoothTerminalConnection == null
                || !bluetoothAddress.equals(bluetoothTerminalConnection.bluetoothAddress)) {
            bluetoothTerminalConnection = new TerminalConnection(bluetoothAddress);
        }
        bluetoothTerminalConnection.connect(onConnected);

    }

    /**
     * Static factory method to get the payment terminal interface for the device type.
     *
     * @param context The context of the payment terminal activity.
     * @param device  The terminal device to be used.
     * @return Payment Terminal device interface.
     */
    public static BasePaymentTerminal getAdapterForDevice(final Activity context, final Devices device) {
        BasePaymentTerminal terminal;
        switch (device) {
            // Only INGENICO is supported; any other value throws IllegalArgumentException.
            // terminalDevice is set here because createPaymentFromTerminalReceipt records it as
            // the payment system.
            case INGENICO:
                terminal = new IngenicoTerminal(context);
                terminal.terminalDevice = device;
                return terminal;
        }
        throw new IllegalArgumentException("Not supported: " + device);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    protected PaymentMode getSelectedPaymentMode() {
        return selectedPaymentMode;
    }

    public List<PaymentMode> getPaymentModeList() {
        return paymentModeList;
    }

    public void setPaymentModeList(List<PaymentMode> paymentModeList) {
        this.paymentModeList = paymentModeList;
    }

    public void setSelectedPaymentMode(PaymentMode selectedPaymentMode) {
        this.selectedPaymentMode = selectedPaymentMode;
    }

    public void setTransactionPayment(Payment payment) {
        this.transactionPayment = payment;
    }

    public void setTransactionReceipt(TerminalReceipt receipt) {
        this.transactionReceipt = receipt;
    }

    public void dismissConnectionProgressDialog() {
        if (connectionProgressDialog != null && connectionProgressDialog.isShowing()) {
            connectionProgressDialog.dismiss();
        }
    }

    public void showConnectionProgressDialog() {

        // Indeterminate and not cancellable by the user. Unlike the transaction dialog, this is
        // not posted with runOnUiThread, so callers must already be on the UI thread.
        connectionProgressDialog = ProgressDialog.show(context, context.getString(R.string.pleaseWait),
                context.getString(R.string.msg_connecting), true, false, null);
    }

    public void showTransactionProgressDialog() {
        // Make sure any connection dialog is dismissed.
        dismissConnectionProgressDialog();

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                transactionProgressDialog = ProgressDialog.show(context, context.getString(R.string.paymentTerminal), context
                        .getString(R.string.terminalActionNeeded), true, false, null);
            }
        });

    }

    public void dismissTransactionProgressDialog() {
        if (transactionProgressDialog != null && transactionProgressDialog.isShowing()) {
            transactionProgressDialog.dismiss();
        }
    }

    public void showFailDialog(final String message) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message).setNeutralButton("OK", null);
                failDialog = builder.create();
                failDialog.show();
            }
        });
    }

    /**
     * Tie up the loose ends and unregister the receiver and provide feedback to user of
     * completion.
     *
     * @param success        If true, print the receipt. Otherwise show an error dialog with the
     *                       provided message, if any.
     * @param failureMessage Error message to display if failed.
     */
    protected void concludeTransaction(boolean success, String failureMessage) {

        // Set first so a connection timeout that fires later does not show a connection failure
        // for a finished transaction.
        transactionCompleted = true;
        releaseStateReceiver(context);
        disconnect();
        dismissTransactionProgressDialog();

        // printReceipt requires context to be a PaymentTerminalActivity. A failure with a null
        // message ends silently, with no dialog.
        if (success) {
            ((PaymentTerminalActivity) context).printReceipt(getPaymentFromTransactionResults(),
                    getTerminalReceiptFromTransactionResults());
        } else if (failureMessage != null) {
            showFailDialog(failureMessage);
        }
    }

    /**
     * @return The information for the payment object boiled down from the transaction results.
     */
    @Override
    public Payment getPaymentFromTransactionResults() {
        return transactionPayment;
    }

    /**
     * @return The information for the terminal receipt table object from the transaction results.
     */
    @Override
    public TerminalReceipt getTerminalReceiptFromTransactionResults() {
        return transactionReceipt;
    }

    @Override
    public boolean isBluetoothPaired() {
        return bluetoothPaired;
    }

    @Override
    public boolean isServiceConnected() {
        return serviceConnected;
    }

    @Override
    public void doTransaction(BigDecimal amount, String currencyCode, TransactionType transactionType) {

        // Stored before the device-specific doTransaction runs, so the subclass can read it
        // through getCurrencyCode().
        this.currencyCode = currencyCode;
        showTransactionProgressDialog();

        doTransaction(amount, transactionType);
    }

    /**
     * Called when the terminal could not be paired by Bluetooth. Ends the transaction with a
     * failure message.
     */
    private void handleMissingBluetoothConnection() {
        dismissConnectionProgressDialog();
        concludeTransaction(false, context.getString(R.string.msg_failed_to_connect));
    }

    /**
     * Called when connection times out with the terminal. This is to ensure that the connection
     * progress dialog does not stay open indefinitely.
     */
    protected void handleConnectionTimeout() {
        dismissConnectionProgressDialog();
        showFailDialog(context.getString(R.string.terminalTimeout));
    }

    /**
     * Default conversion from the TerminalReceipt object to a payment.
     *
     * @param terminalReceipt The receipt returned by the terminal.
     * @return The payment built from the receipt.
     */
    protected Payment createPaymentFromTerminalReceipt(TerminalReceipt terminalReceipt) {

        // The total must be a plain decimal string that BigDecimal accepts. For a refund, "12.50"
        // becomes "-12.50", so the payment amount is -12.50.
        String paymentAmount = terminalReceipt.getTotalAmount();
        String paymentNote = "";
        if (TransactionType.REFUND.equals(terminalReceipt.getTransactionType())) {
            paymentAmount = "-" + paymentAmount;
            paymentNote = context.getString(R.string.refund);
        }

        Payment payment = new Payment();
        payment.setPaymentSystem(terminalDevice.toString());
        payment.setNote(paymentNote);
        payment.setTransactionNumber(terminalReceipt.getSequenceNo());
        payment.setAmount(new BigDecimal(paymentAmount));
        payment.setDatetime(new Date());
        // .. set it to a random UUID. 
        // This is NOT the unique identifier returned from the payment terminal.
        payment.setUID(UUID.randomUUID().toString());
        // The payment mode is null when no known mode matches the card type.
        payment.setPaymentModeRef(RecordsUtils.createRecordRef(getPaymentModeFromReceipt(terminalReceipt)));

        return payment;
    }

    /**
     * Looks for a payment mode matching the card type of the receipt.
     *
     * @param receipt The receipt.
     * @return The payment mode from the known list with the correct name. Or null.
     */
    private PaymentMode getPaymentModeFromReceipt(TerminalReceipt receipt) {
        // The card type must be non-null. Its constant name, e.g. VISA, is compared
        // case-insensitively, so a mode named "Visa" matches.
        PaymentModes receiptMode = receipt.getCustomerCardType();
        return getPaymentModeFromName(receiptMode.name());
    }

    /**
     * Looks for a payment mode with the indicated name.
     *
     * @param name The name of the payment mode required.
     * @return The payment mode from the known list with the correct name. Or null.
     */
    private PaymentMode getPaymentModeFromName(String name) {

        PaymentMode found = null;

        // setPaymentModeList must have been called first. When two names match, the first in the
        // list wins.
        for (PaymentMode paymentMode : getPaymentModeList()) {
            if (paymentMode.getName().equalsIgnoreCase(name)) {
                found = paymentMode;
                break;
            }
        }
        return found;
    }

    /**
     * Initiate a payment for the specified amount using the specified mode of payment
     *
     * @param amount          The amount of the transaction
     * @param transactionType The transactionType - eg payment / refund
     */
    protected abstract void doTransaction(BigDecimal amount, TransactionType transactionType);

    /**
     * Do settlement
     */
    public abstract void doSettlement();

    /**
     * Close the established, device dependent connection to the service.
     */
    protected abstract void closeServiceConnection();

    /**
     * Manages the connection to the payment terminal
     *
     */
    private class TerminalConnection {

        private BluetoothSocket mBluetoothSocket;
        /**
         * Counts failed reflection attempts; at 1, the next failure gives up instead of retrying.
         */
        private int retries = 0;

        private final Logger log = Logger.getLogger(TerminalConnection.class);

        private final Handler mHandler = new Handler();
        private String bluetoothAddress;

        private TerminalConnection(String bluetoothAddress) {

            this.bluetoothAddress = bluetoothAddress;
        }

        public void connect(final Runnable onConnected) {

            Utils.run(new Runnable() {
                @Override
                public void run() {
                    // Connect to terminal by Bluetooth
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    // Clears any previous socket. If one existed and closes cleanly,
                    // bluetoothPaired becomes false until this attempt succeeds.
                    closeBluetoothConnection();

                    BluetoothDevice device = adapter.getRemoteDevice(bluetoothAddress);

                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    // Discovery is cancelled because an ongoing scan slows down or disrupts RFCOMM
                    // connections.
                    adapter.cancelDiscovery();

                    if (log.isDebugEnabled()) {
                        log.debug("Connect to " + device.getName());
                    }

                    /* Try to connect by Bluetooth. Different Android versions and different Android builds need different things here. */
                    try {
                        // standard way ..
                        mBluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                        // The socket is opened and closed at once, only to prove the terminal is
                        // reachable. mBluetoothSocket stays set, so a later
                        // closeBluetoothConnection, e.g. from disconnect, clears bluetoothPaired
                        // and the next connect pairs again.
                        mBluetoothSocket.connect();
                        mBluetoothSocket.close();
                        bluetoothPaired = true;

                    } catch (IOException e) {
                        log.error("Error connecting .. retry using reflection", e);
                        closeBluetoothConnection();
                        try {
                            // failsafe ...
                            Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                            mBluetoothSocket = (BluetoothSocket) m.invoke(device, 1);
                            mBluetoothSocket.connect();
                            mBluetoothSocket.close();
                            bluetoothPaired = true;

                        } catch (Exception e2) {
                            log.error("Error connecting using reflection", e2);
                            // The first failure retries the whole attempt once. A second failure
                            // without pairing ends the transaction with the failed-to-connect
                            // message.
                            if (!bluetoothPaired && retries == 1) {
                                retries = 0;
                                handleMissingBluetoothConnection();
                            } else {
                                log.info("Retrying to pair by bluetooth after failure", e2);
                                retries++;
                                connect(onConnected);
                            }
                            closeBluetoothConnection();
                        }
                    }
                    // onConnected runs only after a successful pairing. On failure, user feedback
                    // comes from handleMissingBluetoothConnection instead.
                    if (bluetoothPaired) {
                        retries = 0;
                    }
                    if (bluetoothPaired && onConnected != null) {
                        onConnected.run();
                    }

                }
            });
        }

        /**
         * Close any open bluetooth connection
         */
        synchronized private void closeBluetoothConnection() {

            // The field is swapped out under the lock so that concurrent callers close a given
            // socket only once. bluetoothPaired is cleared only when the close succeeds.
            BluetoothSocket s = mBluetoothSocket;
            mBluetoothSocket = null;
            if (s != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Close Bluetooth socket");
                }
                try {
                    s.close();
                    BasePaymentTerminal.this.bluetoothPaired = false;
                } catch (IOException ioe) {
                    log.error("Error closeBluetoothConnection: ", ioe);

                }
            }
        }

    }

    /**
     * The constant's toString() is stored as the payment system of each payment.
     */
    public enum Devices {
        INGENICO
    }

}
