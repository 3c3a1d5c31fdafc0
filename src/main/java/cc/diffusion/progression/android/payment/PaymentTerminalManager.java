/*
 * Coordinates card payments from the app's screens. It reads the stored terminal choice, creates
 * and connects a PaymentTerminal, runs a CardTransaction, and turns the result into dialogs,
 * stored Payment records and queued sync commands. One shared instance is kept, and each
 * getInstance call points it at the calling activity, which all later dialogs, preference reads
 * and DAO calls use. doTransaction replaces the terminal, connects, and then runs the transaction;
 * its TransactionCallback disconnects and shows the outcome. createPayment records the payment,
 * and onReceiptGenerated later adds the receipt to that same record by payment uid.
 */
package cc.diffusion.progression.android.payment;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalActivity;
import cc.diffusion.progression.android.activity.payment.PaymentTerminalConfigActivity;
import cc.diffusion.progression.android.command.mobile.CreateRecordCommand;
import cc.diffusion.progression.android.command.mobile.UpdateRecordCommand;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.task.Payment;
import cc.diffusion.progression.ws.mobile.task.Task;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

public class PaymentTerminalManager {

    /**
     * Result of a connection attempt; onError gets the string resource id of the message to show.
     */
    public interface Callback {
        void onSuccess();
        void onError(int messageResId);
    }

    /**
     * The terminal choice kept in preferences: display name, Bluetooth address and ADAPTER
     * constant.
     */
    public static class TerminalPreferences {
        private PaymentTerminal.ADAPTER adapter;
        private String address;
        private String name;

        public TerminalPreferences() {
            // empty
        }

        private TerminalPreferences(String name, String address, String adapterName) {
            super();
            // valueOf throws IllegalArgumentException if the stored text is not exactly the name
            // of an ADAPTER constant.
            this.adapter = PaymentTerminal.ADAPTER.valueOf(adapterName);
            this.address = address;
            this.name = name;

        }

        /**
         * Return terminal preferences, set by end-users
         */
        public static TerminalPreferences get(Context context) {
            String name = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_NAME);
            // A blank or missing name, address or adapter makes the whole choice absent, and
            // callers treat null as no terminal set up.
            if (GenericValidator.isBlankOrNull(name)) {
                return null;
            }

            String address = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_ADDRESS);
            if (GenericValidator.isBlankOrNull(address)) {
                return null;
            }

            String adapterStr = Utils.getPreference(context, ProgressionPreference.PAYMENT_TERMINAL_ADAPTER);
            if (GenericValidator.isBlankOrNull(adapterStr)) {
                return null;
            }

            return new TerminalPreferences(name, address, adapterStr);
        }

        public PaymentTerminal.ADAPTER getAdapter() {
            return adapter;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        public void setAdapter(PaymentTerminal.ADAPTER adapter) {
            this.adapter = adapter;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * An inner, non-static class, so it reads the manager's paymentTerminal and activity at the
     * moment the result arrives, not when the transaction started.
     */
    public class TransactionCallback {
        public void onTransactionCompleted(CardTransaction cardTransaction, CardTransactionResponse cardTransactionResponse) {
            LOG.debug("onTransactionCompleted");

            // Disconnects and dismisses the progress dialog first, so every outcome, including the
            // early return below, leaves no open link or spinner.
            paymentTerminal.disconnect();

            activity.dismissProgressDialog();

            // If Bluetooth is off when the result arrives, no result message is shown.
            if (!ProgressionActivity.isBluetoothEnabled()) {
                return;
            }

            // A settlement that is approved or finds an empty batch counts as a success.
            if (cardTransaction.getTransactionType() == CardTransaction.Type.SETTLEMENT
                    && (cardTransactionResponse.getStatus() == TransactionStatus.APPROVED
                    || cardTransactionResponse.getStatus() == TransactionStatus.BATCH_EMPTY)) {
                activity.showMsgDialog(R.string.operationSuccess);
            }

            // Failure handling runs only for a status other than APPROVED that has a message and
            // only when no receipt file was produced. RECEIPT_RESPONSE has label 0, so it skips
            // this branch and only an exception, if present, is shown.
            if (cardTransactionResponse.getStatus() != TransactionStatus.APPROVED
                    && cardTransactionResponse.getStatus().getLabelKey() > 0
                    && GenericValidator.isBlankOrNull(cardTransactionResponse.getReceiptFilename())) {

                // For a required payment (one with a target step) on the payment screen, any
                // failure except a user cancel asks for a retry and shows nothing else. A cancel
                // resets the tried flag and falls through to the messages below.
                if (cardTransaction.getToStep() != null && activity instanceof PaymentTerminalActivity) {
                    PaymentTerminalActivity paymentActivity = (PaymentTerminalActivity) activity;
                    if (cardTransactionResponse.getStatus() != TransactionStatus.CANCELLED_BY_USER) {
                        paymentActivity.askForRetryRequiredPayment(null);
                        return;
                    }
                    paymentActivity.setTransactionTried(false);
                }

                // A settlement cancelled by the user shows operationCancelled, while any other
                // transaction type cancelled by the user gets the cancelledByUser label through
                // the last branch.
                if (cardTransaction.getTransactionType() == CardTransaction.Type.SETTLEMENT
                        && cardTransactionResponse.getStatus() == TransactionStatus.CANCELLED_BY_USER) {

                    activity.showMsgDialog(R.string.operationCancelled);
                } else if (cardTransactionResponse.getStatus() == TransactionStatus.BATTERY_LOW) {
                    // BATTERY_LOW uses its own dialog text rather than its enum label.
                    activity.showMsgDialog(R.string.paymentTerminalBatteryLowMsg);
                } else {
                    activity.showMsgDialog(cardTransactionResponse.getStatus().getLabelKey());
                }


            } else if (cardTransactionResponse.getException() != null) {
                activity.showMsgDialog(cardTransactionResponse.getException().toString());
            }
        }
    }

    /**
     * Shared across activities: only the activity reference changes per call, so paymentTerminal
     * and its connection outlive the screen that opened them.
     */
    private static PaymentTerminalManager instance;

    private static final Logger LOG = Logger.getLogger(PaymentTerminalManager.class);

    /**
     * Each call rebinds activity to the caller, so a manager handed out earlier now also reports
     * to the newest activity.
     */
    public static PaymentTerminalManager getInstance(ProgressionActivity activity) {
        if (instance != null) {
            instance.activity = activity;
        } else {
            instance = new PaymentTerminalManager(activity);
        }

        return instance;
    }

    private ProgressionActivity activity;

    private PaymentTerminal paymentTerminal;


    private PaymentTerminalManager(ProgressionActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Without a saved terminal, it opens the terminal picker with a reminder toast and does
     * nothing else.
     */
    public void doTransaction(final CardTransaction cardTransaction) {
        LOG.debug("doTransaction");

        TerminalPreferences terminalPreferences = TerminalPreferences.get(activity);
        if (terminalPreferences == null) {
            startTerminalPickingActivity(false);
            return;
        }

        // The previous link is closed and a new terminal is built from the current preferences, so
        // a changed choice takes effect on the next transaction.
        disconnect();
        paymentTerminal = PaymentTerminal.create(activity, terminalPreferences);
        // The transaction starts only from the connect success path, with a fresh
        // TransactionCallback bound to this manager.
        connect(new Runnable() {
            @Override
            public void run() {
                paymentTerminal.doTransaction(cardTransaction, new TransactionCallback());
            }
        });
    }

    /**
     * Check if a payment terminal is set and try to connect to it
     */
    public void connect(final Runnable onConnected) {

        // Unlike doTransaction, a missing terminal here returns silently without opening the
        // picker.
        if (TerminalPreferences.get(activity) == null) {
            return;
        }

        activity.showProgressDialog(R.string.msg_connecting);

        // An existing terminal is reused and one is created only when none exists, so preferences
        // changed since then are not picked up here.
        if (paymentTerminal == null) {
            paymentTerminal = PaymentTerminal.create(activity, TerminalPreferences.get(activity));
        }

        paymentTerminal.connect(new PaymentTerminalManager.Callback() {
            @Override
            public void onSuccess() {
                // With a follow-up action, the progress dialog stays up for it;
                // TransactionCallback dismisses it once the transaction ends.
                if (onConnected != null) {
                    onConnected.run();
                } else {
                    activity.dismissProgressDialog();
                }
            }

            @Override
            public void onError(int resId) {
                // The payment screen may take over the failure by offering a retry, and in that
                // case no error message is shown.
                if (activity instanceof PaymentTerminalActivity &&
                        ((PaymentTerminalActivity) activity).askForRetryRequiredPayment(null)) {
                    return;
                }
                activity.showMsgDialog(activity.getString(resId));
            }
        });
    }

    /**
     * Disconnect from payment terminal
     */
    public void disconnect() {
        if (paymentTerminal != null) {
            paymentTerminal.disconnect();
        }
    }

    /**
     * Only the payment screen has a task to attach the payment to, and only a response with a
     * receipt file name creates a record; otherwise nothing is stored.
     */
    public void createPayment(CardTransaction cardTransaction, CardTransactionResponse cardTransactionResponse) {
        if (!(activity instanceof PaymentTerminalActivity)) {
            return;
        }
        PaymentTerminalActivity paymentTerminalActivity = (PaymentTerminalActivity) activity;
        if (StringUtils.isNotEmpty(cardTransactionResponse.getReceiptFilename())) {
            Task task = paymentTerminalActivity.getTask();

            ProgressionDao dao = ProgressionDao.getInstance(activity);

            // Saved before the record is built and without checking the status, so it is set even
            // for declined transactions that reach this point.
            Utils.savePreference(activity, ProgressionPreference.SETTLEMENT_AVAILABLE, "true");

            Payment payment = new Payment();
            payment.setCreated(new Date(System.currentTimeMillis()));
            payment.setUpdated(payment.getCreated());
            payment.setUID(cardTransaction.getPaymentUid());
            payment.setDatetime(Calendar.getInstance().getTime());
            payment.setPaymentModeRef(new RecordRef(ProgressionDao.getInstance(activity).getPaymentModeByName(cardTransactionResponse.getPaymentMode().toString())));
            // Refunds are stored as negative amounts: an effective amount of 25.00 becomes -25.00,
            // with a refund note.
            if (cardTransaction.getTransactionType() == CardTransaction.Type.REFUND) {
                payment.setAmount(cardTransactionResponse.getEffectiveAmount().negate());
                payment.setNote(activity.getString(R.string.refund));
            } else {
                payment.setAmount(cardTransactionResponse.getEffectiveAmount());
            }
            // Any status other than APPROVED records zero, so a declined refund of 25.00 stores 0,
            // not -25.00.
            if (cardTransactionResponse.getStatus() != TransactionStatus.APPROVED) {
                payment.setAmount(Utils.newBigDecimal(0));
            }
            // For statuses that have a message, other than BATCH_EMPTY and APPROVED, the status
            // label replaces the note, including the refund note set above.
            if (cardTransactionResponse.getStatus().getLabelKey() != 0
                    && cardTransactionResponse.getStatus() != TransactionStatus.BATCH_EMPTY
                    && cardTransactionResponse.getStatus() != TransactionStatus.APPROVED) {
                payment.setNote(activity.getString(cardTransactionResponse.getStatus().getLabelKey()));
            }
            payment.setPaymentSystem(cardTransaction.getSystemName());
            payment.setTransactionNumber(cardTransactionResponse.getTransactionNumber());
            payment.setEmailReceipt(StringUtils.isNotEmpty(cardTransaction.getEmailTo()));
            payment.setEmailTo(cardTransaction.getEmailTo());
            payment.setSmsReceipt(StringUtils.isNotEmpty(cardTransaction.getSmsTo()));
            payment.setSmsTo(cardTransaction.getSmsTo());

            // The payment is saved locally first, then a create command linked to the screen's
            // task is queued.
            dao.savePayment(payment, paymentTerminalActivity.getTask().getUID());
            dao.queueCommand(activity, activity.getProgressionServiceConnection(),
                    new CreateRecordCommand(payment, RecordsUtils.createRecordRef(task)),
                    (String) null, true);

        }
    }

    /**
     * Works on the payment stored under the transaction's payment uid, as createPayment saves it.
     * It adds the receipt file name and content type, saves the record and the receipt HTML, then
     * queues an update that references the task by uid.
     */
    public void onReceiptGenerated(CardTransaction cardTransaction,
                                   CardTransactionResponse cardTransactionResponse,
                                   String receiptContent) {

        ProgressionDao dao = ProgressionDao.getInstance(activity);
        Payment payment = dao.getPayment(cardTransaction.getPaymentUid());
        payment.setReceiptFilename(cardTransactionResponse.getReceiptFilename());
        payment.setPaymentReceiptContentType(cardTransactionResponse.getReceiptContentType());
        dao.savePayment(payment, cardTransaction.getTaskUid());
        dao.savePaymentReceiptHtml(payment.getUID(), receiptContent);
        dao.queueCommand(activity, activity.getProgressionServiceConnection(),
                new UpdateRecordCommand(payment, new RecordRef(RecordType.TASK, cardTransaction.getTaskUid(), 0L)),
                (String) null, true);

        // Only the payment screen displays the receipt; from any other activity the data is only
        // stored.
        if (activity instanceof PaymentTerminalActivity) {
            ((PaymentTerminalActivity) activity).showReceipt(payment, receiptContent, cardTransactionResponse);
        }
    }

    /**
     * The toast appears only when the flag is false, as in doTransaction; the config screen opens
     * either way, with request code 17.
     */
    public void startTerminalPickingActivity(boolean paymentTerminalSetupNeeded) {
        if (!paymentTerminalSetupNeeded) {
            Toast.makeText(activity, R.string.pleaseSelectTerminal, Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(activity, PaymentTerminalConfigActivity.class);
        activity.startActivityForResult(intent, 17);
    }

}
