/*
 * Supplies the French and English receipt labels used by the formatter, one method per label. Each
 * method passes a French and an English string to doSwitch, which picks the one matching the
 * constant it is called on. The methods that turn an enum into text return an empty string for
 * null and for any constant they don't list. Callers can therefore append the result without
 * checking for null.
 */
package cc.diffusion.progression.android.activity.payment;

import cc.diffusion.progression.android.activity.payment.ingenico.TransactionStatus;

public enum ReceiptDictionary {

    FR,

    EN;

    /**
     * Returns fr for FR and en for EN. The default branch can't be reached with these two
     * constants and falls back to English.
     */
    private String doSwitch(String fr, String en) {
        switch (this) {
            case FR: {
                return fr;
            }
            case EN: {
                return en;
            }
            default: {
                return en;
            }
        }
    }


    public String tid() {
        // Label for the terminal ID row in the formatter's table.
        return doSwitch("IDT", "TID");
    }

    public String referenceNo() {
        return doSwitch("No de référence", "Reference No");
    }

    public String batchNo() {
        return doSwitch("No LOT", "Batch #");
    }

    public String sequenceNo() {
        return doSwitch("Numéro de séquence", "Sequence Number");
    }

    public String date() {
        return doSwitch("Date", "Date");
    }

    public String hour() {
        return doSwitch("Heure", "Hour");
    }

    public String commandNumber() {
        // Label for the row that shows the receipt's purchase order number.
        return doSwitch("No commande", "PO #");
    }

    public String approvalCode() {
        return doSwitch("CODE APPR", "APPR CODE");
    }

    public String paymentMode() {
        return doSwitch("Mode de paiement", "Payment Mode");
    }

    public String cardEntryMode() {
        return doSwitch("Méthode d'entrée de la carte", "Card Entry Mode");
    }

    public String cardAccountNumber() {
        return doSwitch("Num. de carte", "Card Number");
    }

    public String amount() {
        return doSwitch("Montant", "Amount");
    }

    public String merchantCopy() {
        return doSwitch("Copie commerçante", "Merchant Copy");
    }

    public String receiptLegalNotice() {
        // The formatter prints this only for approved transactions that are not refunds.
        return doSwitch("J'accepte de payer le montant total ci-dessus, conformément aux conditions de l'entente de l'émetteur de la carte (entente du commerçant si justificatif de crédit)", "I agree to pay above total amount according to card issuer agreement (Merchant agreement if credit voucher)");
    }

    public String paymentReceiptHeader() {
        return doSwitch("RELEVÉ DE TRANSACTION", "TRANSACTION RECORD");
    }

    public String demoMode() {
        // Has no line break of its own. The formatter relies on the next block to start a new
        // line.
        return doSwitch("MODE FORMATION", "DEMO MODE");
    }

    public String transactionType(TransactionType transactionType) {

        // Checked before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (transactionType == null) {
            return "";
        }

        // For example, FR with SALE gives "Achat" and EN with VOID gives "Purchase Void". Any type
        // not listed falls to the default and gives "".
        switch (transactionType) {
            case SALE: {
                return doSwitch("Achat", "Sale");
            }
            case PRE_AUTH: {
                return doSwitch("Achat Pré-Autorisé", "Pre-Authorized Sale");
            }
            case PRE_AUTH_COMPLETION: {
                return doSwitch("Achat Pré-Autorisé Complété", "Pre-Auth Completion");
            }
            case REFUND: {
                return doSwitch("Remboursement", "Refund");
            }
            case VOID: {
                return doSwitch("Achat annulé", "Purchase Void");
            }
            case AUTH_ONLY: {
                return doSwitch("Autorisation seulement", "Auth Only Purchase");
            }
            case REPRINT_RECEIPT: {
                return doSwitch("Re-imprimé", "Reprint");
            }
            default: {
                return "";
            }
        }
    }

    public String cardType(PaymentModes paymentMode) {

        // A null card type gives "". The formatter then shows " / " followed by the account type.
        if (paymentMode == null) {
            return "";
        }

        switch (paymentMode) {
            case DEBIT: {
                return doSwitch("Débit", "Debit");
            }
            case VISA: {
                return doSwitch("Visa", "Visa");
            }
            case MASTER_CARD: {
                return doSwitch("MasterCard", "MasterCard");
            }
            case AMEX: {
                return doSwitch("Amex", "Amex");
            }
            default: {
                return "";
            }
        }
    }

    public String accountType(AccountTypes accountType) {

        // With a null account type the formatter's payment mode cell is empty, because it then
        // prints only this result.
        if (accountType == null) {
            return "";
        }

        switch (accountType) {
            case DEFAULT: {
                return doSwitch("Défaut", "Default");
            }
            case SAVINGS: {
                return doSwitch("Épargnes", "Savings");
            }
            case CHEQUING: {
                return doSwitch("Chèques", "Chequing");
            }
            default: {
                return "";
            }
        }
    }

    public String entryMode(CardEntryModes cardEntryMode) {

        // Used for the card entry mode row, which the formatter adds only when the card type is
        // not null.
        if (cardEntryMode == null) {
            return "";
        }

        switch (cardEntryMode) {
            case MAG_STRIPE: {
                return doSwitch("Bande magnétique", "Magnetic Stripe");
            }
            case CHIP: {
                return doSwitch("Insertion (puce)", "Insert (Chip)");
            }
            case TAP: {
                return doSwitch("Tap (sans contact)", "Tap (Contactless)");
            }
            case MANUAL: {
                return doSwitch("Entrée manuelle", "Manual Entry");
            }
            case CHIP_FALLBACK_SWIPE: {
                return doSwitch("Puce repli à bande magnétique", "Chip Fallback to Swipe");
            }
            case CHIP_FALLBACK_MANUAL: {
                return doSwitch("Puce repli à manuelle", "Chip Fallback to Manual");
            }
            case CARD_NOT_PRESENT_MANUAL: {
                return doSwitch("Carte absente manuelle", "Card not Present Manual");
            }
            default: {
                return "";
            }
        }


    }

    public String transactionStatus(TransactionStatus transactionStatus) {

        // The formatter prints this after the ISO code and a dash. For example, EN with APPROVED
        // reads "APPROVED", and FR with CANCELLED_BY_USER reads "Annulé par le client".
        if (transactionStatus == null) {
            return "";
        }

        switch (transactionStatus) {
            case APPROVED: {
                return doSwitch("APPROUVÉ", "APPROVED");
            }
            case DECLINED_BY_ACQUIRER: {
                return doSwitch("Refusé par l'acquéreur", "Declined by Acquirer");
            }
            case DECLINED_BY_MERCHANT: {
                return doSwitch("Refusé par le marchand", "Declined by Merchant");
            }
            case PARTIAL_APPROVED: {
                return doSwitch("Partiellement approuvée", "Partial Approved");
            }
            case CANCELLED_BY_USER: {
                return doSwitch("Annulé par le client", "Cancelled by Client");
            }
            case TRANSACTION_NOT_COMPLETED: {
                return doSwitch("Transaction non complétée", "Transaction not Completed");
            }
            default: {
                return "";
            }
        }
    }
}
