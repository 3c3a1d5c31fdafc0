/*
 * Defines the code tables for a payment terminal's messages and receipts: transaction types,
 * result statuses, card types, card entry modes, account types and message types. Each enum turns
 * a wire value into a constant through a static fromValue lookup, and most of them also carry an
 * Android string resource id for a display label. The lookups differ in how they match and what
 * they do on no match. TransactionType and MessageType return null, TransactionStatus returns
 * UNHANDLED_RESPONSE, and the other three throw UnsupportedOperationException. The enums share no
 * state and need no call order.
 */
package cc.diffusion.progression.android.payment.globalPayment;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.payment.CardTransaction;

import org.apache.commons.validator.GenericValidator;

public class GlobalPayment {
    /**
     * Maps the two-digit transaction type code to a constant and a label resource, for example
     * "03" to REFUND.
     */
    public static enum TransactionType {
        SALE("00", R.string.sale),
        PRE_AUTH("01", R.string.preAuth),
        PRE_AUTH_COMPLETION("02", R.string.preAuthCompletion),
        REFUND("03", R.string.refund),
        VOID("05", R.string.Void),
        AUTH_ONLY("07", R.string.authOnly),
        REPRINT_RECEIPT("22", R.string.reprintReceipt);

        private String value;
        private int labelKey;

        private TransactionType(String value, int labelKey) {
            this.value = value;
            this.labelKey = labelKey;
        }

        public int getLabelKey() {
            return labelKey;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches by exact string equality, so a null or unknown code such as "04" yields null
         * rather than an exception.
         */
        public static TransactionType fromValue(String value) {
            for (final TransactionType transactionType : TransactionType.values()) {
                if (transactionType.value.equals(value)) {
                    return transactionType;
                }
            }
            return null;
        }
    }

    /**
     * Result codes, where the UNHANDLED_RESPONSE code of "-1" serves as the catch-all for any code
     * not listed.
     */
    public static enum TransactionStatus {
        APPROVED("00"),
        PARTIAL_APPROVED("01"),
        DECLINED_BY_ACQUIRER("10"),
        COMMUNICATION_ERROR("11"),
        CANCELLED_BY_USER("12"),
        TIMED_OUT("13"),
        TRANSACTION_NOT_COMPLETED("14"),
        BATCH_EMPTY("15"),
        DECLINED_BY_MERCHANT("16"),
        BATTERY_LOW("31"),
        INVALID_ECR_PARAMETER("30"),
        RECEIPT_RESPONSE("99"),
        TERMINAL_BUSY("95"),
        UNHANDLED_RESPONSE("-1");

        private final String value;

        private TransactionStatus(String value) {
            this.value = value;
        }

        /**
         * Compares each constant's code against the argument, so null or an unknown code falls
         * through to UNHANDLED_RESPONSE instead of null.
         */
        public static TransactionStatus fromValue(String value) {
            for (final TransactionStatus transactionStatus : TransactionStatus.values()) {
                if (transactionStatus.value.equals(value)) {
                    return transactionStatus;
                }
            }
            return TransactionStatus.UNHANDLED_RESPONSE;
        }
    }

    public static enum CardType {
        debit("00", R.string.debit),
        visa("01", R.string.visa),
        master_card("02", R.string.mastercard),
        amex("03", R.string.amex);

        private String value;
        private int labelKey;

        private CardType(String value, int labelKey) {
            this.value = value;
            this.labelKey = labelKey;
        }

        public String getValue() {
            return value;
        }

        public int getLabelKey() {
            return labelKey;
        }

        /**
         * Calls equals on each constant's own value, so a null argument matches nothing and
         * reaches the throw rather than raising a NullPointerException.
         */
        public static CardType fromValue(String value) {
            for (final CardType cat : values()) {
                if (cat.getValue().equals(value)) {
                    return cat;
                }
            }
            throw new UnsupportedOperationException("CardType not supported : " + value);
        }
    } // END CardType

    /**
     * Constants carry no wire code; their declaration order is the code, so reordering or
     * inserting constants changes how received values are read.
     */
    public static enum CardEntryMode {
        MAG_STRIPE(R.string.magneticStripe),
        CHIP(R.string.chip),
        TAP(R.string.tap),
        MANUAL(R.string.manualEntry),
        CHIP_FALLBACK_SWIPE(R.string.fallbackToSwipe),
        CHIP_FALLBACK_MANUAL(R.string.fallbackToManual),
        CARD_NOT_PRESENT_MANUAL(R.string.cardNotPresent);

        private int labelKey;

        private CardEntryMode(int labelKey) {
            this.labelKey = labelKey;
        }

        public int getLabelKey() {
            return labelKey;
        }

        /**
         * Parses the value as an int and compares it with each constant's ordinal: "0" gives
         * MAG_STRIPE and "3" gives MANUAL. A non-numeric value such as "A", or an index past the
         * last constant, throws.
         */
        public static CardEntryMode fromValue(String value) {
            if (GenericValidator.isInt(value)) {
                for (final CardEntryMode cem : values()) {
                    if (cem.ordinal() == Integer.parseInt(value)) {
                        return cem;
                    }
                }
            }
            throw new UnsupportedOperationException("CardEntryMode not supported : " + value);
        }
    } // END CardEntryMode

    /**
     * Decoded by position like CardEntryMode, so "0" is DEFAULT, "1" SAVINGS and "2" CHEQUING.
     */
    public static enum AccountType {
        DEFAULT(R.string.Default),
        SAVINGS(R.string.savings),
        CHEQUING(R.string.chequing);

        private int labelKey;

        private AccountType(int labelKey) {
            this.labelKey = labelKey;
        }

        public int getLabelKey() {
            return labelKey;
        }

        /**
         * isInt guards the parseInt call, so text that is not an integer reaches the
         * UnsupportedOperationException instead of a NumberFormatException.
         */
        public static AccountType fromValue(String value) {
            if (GenericValidator.isInt(value)) {
                for (final AccountType accountType : values()) {
                    if (accountType.ordinal() == Integer.parseInt(value)) {
                        return accountType;
                    }
                }
            }
            throw new UnsupportedOperationException("accountType not supported : " + value);
        }
    } // END AccountType

    /**
     * Message codes; the receipt acknowledgements use three digits ("990", "991"), while the other
     * codes use two.
     */
    public static enum MessageType {
        SALE("00"),
        REFUND("03"),
        SETTLEMENT("20"),
        ACK_RECEIPT("990"),
        NAK_RECEIPT("991");

        private final String value;

        private MessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching ignores case, and any code not listed returns null.
         */
        public static MessageType fromValue(String value) {
            for (final MessageType messageType : values()) {
                if (messageType.value.equalsIgnoreCase(value)) {
                    return messageType;
                }
            }
            return null;
        }

        /**
         * Maps by constant name rather than by code, so it only works for a CardTransaction.Type
         * whose name is also a MessageType name, such as SALE. Any other name makes valueOf throw
         * IllegalArgumentException.
         */
        public static MessageType fromType(CardTransaction.Type transactionType) {
            return MessageType.valueOf(transactionType.name());
        }
    } // END MessageType
}
