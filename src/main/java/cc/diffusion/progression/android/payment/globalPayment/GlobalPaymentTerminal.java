package cc.diffusion.progression.android.payment.globalPayment;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.activity.component.ProgressionPreference;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.PaymentTerminal;
import cc.diffusion.progression.android.payment.PaymentTerminalCommunicator;
import cc.diffusion.progression.android.payment.PaymentTerminalManager;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.log4j.Logger;

/**
 * Global Payment terminal on the RFCOMM socket opened by connect.
 * <p>
 * Every message is a frame STX, text (ISO-8859-1), ETX, LRC (XOR of the text bytes and ETX). The
 * receiver answers a frame with ACK, or NAK to have it sent again; HEART_BEAT bytes only show the
 * terminal is alive.
 * <p>
 * Request: the GlobalPayment.MessageType code, then for a sale or refund the field separator, tag
 * "001" and the amount in cents ("00" + FS + "001" + "1250" is a 12.50 sale). Answer: a 2 digit
 * GlobalPayment.TransactionStatus code ending the transaction without receipt, or receipt frames
 * "99" + packet sequence ('0' for the last one) + GlobalPaymentReceipt fields. The last receipt
 * frame is acknowledged with ACK_RECEIPT; the receipt's TRANSACTION_STATUS field is the outcome.
 */
public class GlobalPaymentTerminal extends PaymentTerminalCommunicator implements PaymentTerminal {

    private static final Logger LOG = Logger.getLogger(GlobalPaymentTerminal.class);

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ACK = 0x06;
    private static final int NAK = 0x15;
    private static final int HEART_BEAT = 0x11;
    private static final char LAST_PACKET = '0';
    private static final String AMOUNT_TAG = "001";
    private static final int MAX_SEND = 3;
    /** Longest silence of the terminal, heart beats included, before the transaction times out. */
    private static final long TIMEOUT_MILLIS = 60000;
    private static final long POLL_MILLIS = 20;
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    public GlobalPaymentTerminal(ProgressionActivity activity, PaymentTerminalManager.TerminalPreferences terminalPreferences) {
        super(activity, terminalPreferences);
    }

    /**
     * Runs the exchange on its own thread; the result is handled on the UI thread: a receipt
     * records the payment and shows the receipt, then the callback gets the response.
     */
    @Override
    public void doTransaction(final CardTransaction cardTransaction, final PaymentTerminalManager.TransactionCallback callback) {
        cardTransaction.setSystemName(ADAPTER.GLOBAL_PAYMENT.name());
        activity.showProgressDialog(R.string.terminalActionNeeded);
        Utils.run(new Runnable() {
            public void run() {
                GlobalPaymentReceipt receipt = null;
                GlobalPayment.TransactionStatus status;
                Exception exception = null;
                try {
                    InputStream in = bluetoothSocket.getInputStream();
                    OutputStream out = bluetoothSocket.getOutputStream();
                    send(in, out, request(cardTransaction));
                    StringBuilder fields = new StringBuilder();
                    while (true) {
                        String message = readFrame(in, out);
                        status = GlobalPayment.TransactionStatus.fromValue(message.length() >= 2 ? message.substring(0, 2) : message);
                        if (status != GlobalPayment.TransactionStatus.RECEIPT_RESPONSE) {
                            break;
                        }
                        String packet = message.length() > 2 ? message.substring(2) : String.valueOf(LAST_PACKET);
                        fields.append(packet.substring(1));
                        if (packet.charAt(0) == LAST_PACKET) {
                            send(in, out, GlobalPayment.MessageType.ACK_RECEIPT.getValue());
                            receipt = new GlobalPaymentReceipt(fields.toString());
                            status = GlobalPayment.TransactionStatus.fromValue(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_STATUS));
                            break;
                        }
                    }
                } catch (SocketTimeoutException ex) {
                    LOG.error("Payment terminal timed out", ex);
                    status = GlobalPayment.TransactionStatus.TIMED_OUT;
                } catch (Exception ex) {
                    LOG.error("Payment terminal communication error", ex);
                    status = GlobalPayment.TransactionStatus.COMMUNICATION_ERROR;
                    exception = ex;
                }
                final CardTransactionResponse response = createResponse(cardTransaction, TransactionStatus.valueOf(status.name()), receipt);
                response.setException(exception);
                final GlobalPaymentReceipt finalReceipt = receipt;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onResponse(cardTransaction, response, finalReceipt, callback);
                    }
                });
            }
        });
    }

    private CardTransactionResponse createResponse(CardTransaction cardTransaction, TransactionStatus status, GlobalPaymentReceipt receipt) {
        CardTransactionResponse response = new CardTransactionResponse(status);
        response.setEffectiveAmount(cardTransaction.getAmount());
        if (receipt != null) {
            response.setTransactionNumber(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_SEQUENCE_NO));
            // TOTAL_AMOUNT is in cents.
            String total = receipt.get(GlobalPaymentReceipt.DataField.TOTAL_AMOUNT);
            if (GenericValidator.isLong(total)) {
                response.setEffectiveAmount(new BigDecimal(total).movePointLeft(2));
            }
            try {
                response.setPaymentMode(GlobalPayment.CardType.fromValue(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_TYPE)));
            } catch (UnsupportedOperationException ex) {
                LOG.warn(ex.getMessage());
            }
        }
        return response;
    }

    private void onResponse(CardTransaction cardTransaction, CardTransactionResponse response, GlobalPaymentReceipt receipt,
                            PaymentTerminalManager.TransactionCallback callback) {
        if (cardTransaction.getTransactionType() == CardTransaction.Type.SETTLEMENT) {
            if (response.getStatus() == TransactionStatus.APPROVED || response.getStatus() == TransactionStatus.BATCH_EMPTY) {
                Utils.savePreference(activity, ProgressionPreference.SETTLEMENT_AVAILABLE, "false");
            }
        } else if (receipt != null) {
            PaymentTerminalManager manager = PaymentTerminalManager.getInstance(activity);
            File file = new File(activity.getFilesDir(), "receipts/" + cardTransaction.getPaymentUid() + ".html");
            response.setReceipt(file.getAbsolutePath(), "text/html");
            manager.createPayment(cardTransaction, response);
            try {
                String html = new ReceiptFormatter(activity, cardTransaction, response, receipt).toHtmlString();
                FileUtils.writeStringToFile(file, html, "UTF-8");
                manager.onReceiptGenerated(cardTransaction, response, html);
            } catch (Exception ex) {
                LOG.error("Unable to generate the payment receipt", ex);
                response.setException(ex);
            }
        }
        callback.onTransactionCompleted(cardTransaction, response);
    }

    private static String request(CardTransaction cardTransaction) {
        String request = GlobalPayment.MessageType.fromType(cardTransaction.getTransactionType()).getValue();
        if (cardTransaction.getAmount() != null) {
            request += GlobalPaymentReceipt.FIELD_SEPARATOR + AMOUNT_TAG
                    + cardTransaction.getAmount().movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
        }
        return request;
    }

    /**
     * Sends a frame until the terminal acknowledges it, at most MAX_SEND times.
     */
    private void send(InputStream in, OutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(CHARSET);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int lrc = ETX;
        frame.write(STX);
        for (byte b : data) {
            frame.write(b);
            lrc ^= b & 0xFF;
        }
        frame.write(ETX);
        frame.write(lrc);
        for (int i = 0; i < MAX_SEND; ++i) {
            out.write(frame.toByteArray());
            out.flush();
            int answer;
            while ((answer = readByte(in)) == HEART_BEAT) {
                // still alive
            }
            if (answer == ACK) {
                return;
            }
        }
        throw new IOException("Message refused by the terminal: " + text);
    }

    /**
     * Reads the next frame, skipping bytes outside frames; answers NAK to a frame with a bad LRC.
     */
    private String readFrame(InputStream in, OutputStream out) throws IOException {
        while (true) {
            while (readByte(in) != STX) {
                // heart beat or stray byte
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int lrc = ETX;
            int b;
            while ((b = readByte(in)) != ETX) {
                data.write(b);
                lrc ^= b;
            }
            boolean valid = readByte(in) == lrc;
            out.write(valid ? ACK : NAK);
            out.flush();
            if (valid) {
                return new String(data.toByteArray(), CHARSET);
            }
        }
    }

    private int readByte(InputStream in) throws IOException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (in.available() <= 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new SocketTimeoutException("No answer from the payment terminal");
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
        }
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
