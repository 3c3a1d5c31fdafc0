/*
 * Declares the operations a card payment terminal offers the app: connecting and disconnecting,
 * checking pairing and service state, registering a state receiver, running a transaction for an
 * amount and type, and reading back the receipt and payment results.
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.Activity;

import cc.diffusion.progression.ws.mobile.task.Payment;

import java.math.BigDecimal;

public interface PaymentTerminal {

    void connect(String address, Activity context, Runnable postActionHandler);

    void disconnect();

    boolean isBluetoothPaired();

    boolean isServiceConnected();

    void registerStateReceiver(Activity context);

    void releaseStateReceiver(Activity context);

    TerminalReceipt getTerminalReceiptFromTransactionResults();

    /**
     * The amount is a BigDecimal, so no binary rounding is introduced before it reaches the
     * terminal.
     */
    void doTransaction(BigDecimal amount, String address, TransactionType type);

    Payment getPaymentFromTransactionResults();

}
