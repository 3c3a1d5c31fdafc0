package cc.diffusion.progression.android.payment;

import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.payment.globalPayment.GlobalPaymentTerminal;

/**
 * A card terminal reached over Bluetooth. Implementations extend PaymentTerminalCommunicator.
 */
public interface PaymentTerminal {

    /**
     * Terminal kinds; the name is stored in the PAYMENT_TERMINAL_ADAPTER preference.
     */
    enum ADAPTER {
        GLOBAL_PAYMENT
    }

    static PaymentTerminal create(ProgressionActivity activity, PaymentTerminalManager.TerminalPreferences terminalPreferences) {
        switch (terminalPreferences.getAdapter()) {
            case GLOBAL_PAYMENT:
                return new GlobalPaymentTerminal(activity, terminalPreferences);
        }
        throw new IllegalArgumentException("Not supported: " + terminalPreferences.getAdapter());
    }

    void connect(PaymentTerminalManager.Callback callback);

    void doTransaction(CardTransaction cardTransaction, PaymentTerminalManager.TransactionCallback callback);

    void disconnect();
}
