/*
 * Builds an HTML payment receipt from a TerminalReceipt. It also uses the company description and
 * address read from the stored profile, and a French or English label set chosen from the
 * customer's language. The constructor must run first, because it reads the profile and picks the
 * dictionary. setReceiptToFormat can then swap in another receipt, but it keeps those values.
 * toHtmlString builds the page from top to bottom: a centred header block, a label table, the
 * amount and status, EMV details, then the legal notice, the endorsement and footer lines and a
 * merchant-copy mark. The private append helpers write into the caller's StringBuilder and read
 * the shared receipt field.
 */
package cc.diffusion.progression.android.activity.payment;

import android.app.Activity;

import cc.diffusion.progression.android.activity.payment.ingenico.TransactionStatus;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import org.apache.commons.validator.GenericValidator;

/**
 * Responsible for formatting a payment receipt in html format.
 */
public class PaymentReceiptFormatter {

    private final String COLON = ":";
    private final String SPACE = "  ";
    /**
     * Two spaces, a colon and two spaces, five characters in all. It fills the middle cell of each
     * table row and the middle column of formatLine.
     */
    private final String LABEL_SPACER = SPACE + COLON + SPACE;
    private final String LINE_FEED = "\n";

    private Activity context;
    private TerminalReceipt receipt;
    private String description;
    /**
     * Taken once from the profile's address config value and may be null, in which case
     * toHtmlString skips the address line.
     */
    private String address;
    /**
     * Chosen once in the constructor from the first receipt's language and never reassigned
     * afterwards.
     */
    private ReceiptDictionary dictionary;

    /**
     * Constructor.
     *
     * @param context Context
     * @param receipt receipt
     */
    public PaymentReceiptFormatter(Activity context, TerminalReceipt receipt) {

        this.context = context;
        this.receipt = receipt;

        // The description and address are read once here, so later profile changes don't reach an
        // existing formatter. getCie() and the address config key are dereferenced directly, so
        // the profile must contain both.
        Profile profile = ProgressionDao.getInstance(context).getProfile(false);
        description = profile.getCie().getDescription();
        address = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.address).getValue();

        // Only the exact codes "en" and "fr" are matched, so "fr-CA" or "FR" falls back to
        // English. Switching on a null String throws a NullPointerException, so the receipt must
        // carry a language.
        switch (receipt.getCustomerLanguage()) {
            case "en": {
                dictionary = ReceiptDictionary.EN;
                break;
            }
            case "fr": {
                dictionary = ReceiptDictionary.FR;
                break;
            }
            default: {
                dictionary = ReceiptDictionary.EN;
                break;
            }
        }

    }

    /**
     * Replaces only the receipt. The description, address and dictionary stay as they were set at
     * construction, so the new receipt is labelled in the original receipt's language even if its
     * own language differs.
     */
    public void setReceiptToFormat(TerminalReceipt receiptToFormat) {
        receipt = receiptToFormat;
    }

    /**
     * Appends headers lines (if required) to a HTML StringBuilder
     *
     * @param sb StringBuilder
     * @return StringBuilder with lines appended
     */
    private StringBuilder appendHeaders(StringBuilder sb) {

        // The block is always framed by a leading and a trailing <br>, so seven blank headers
        // still produce two line breaks.
        sb.append("<br>");
        // Each header is appended without HTML escaping. It is skipped when it is null, empty or
        // only whitespace, which is what isBlankOrNull tests.
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader1())) {
            sb.append(receipt.getReceiptHeader1()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader2())) {
            sb.append(receipt.getReceiptHeader2()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader3())) {
            sb.append(receipt.getReceiptHeader3()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader4())) {
            sb.append(receipt.getReceiptHeader4()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader5())) {
            sb.append(receipt.getReceiptHeader5()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader6())) {
            sb.append(receipt.getReceiptHeader6()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptHeader7())) {
            sb.append(receipt.getReceiptHeader7()).append("<br>");
        }
        sb.append("<br>");

        return sb;

    }

    /**
     * Appends footer lines (if required) to a HTML StringBuilder
     *
     * @param sb StringBuilder
     * @return StringBuilder with lines appended
     */
    private StringBuilder appendFooters(StringBuilder sb) {

        // Same pattern as appendHeaders, applied to the seven footer fields, including the framing
        // <br> on both sides.
        sb.append("<br>");
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter1())) {
            sb.append(receipt.getReceiptFooter1()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter2())) {
            sb.append(receipt.getReceiptFooter2()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter3())) {
            sb.append(receipt.getReceiptFooter3()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter4())) {
            sb.append(receipt.getReceiptFooter4()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter5())) {
            sb.append(receipt.getReceiptFooter5()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter6())) {
            sb.append(receipt.getReceiptFooter6()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getReceiptFooter7())) {
            sb.append(receipt.getReceiptFooter7()).append("<br>");
        }
        sb.append("<br>");

        return sb;

    }

    /**
     * Appends endorsement lines (if required) to a HTML StringBuilder
     *
     * @param sb StringBuilder
     * @return StringBuilder with lines appended
     */
    private StringBuilder appendEndorsementLines(StringBuilder sb) {

        // Unlike the headers and footers, this block has no leading <br>, only a trailing one, and
        // it checks six lines.
        if (!GenericValidator.isBlankOrNull(receipt.getEndorsementLine1())) {
            sb.append(receipt.getEndorsementLine1()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getEndorsementLine2())) {
            sb.append(receipt.getEndorsementLine2()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getEndorsementLine3())) {
            sb.append(receipt.getEndorsementLine3()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getEndorsementLine4())) {
            sb.append(receipt.getEndorsementLine4()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getEndorsementLine5())) {
            sb.append(receipt.getEndorsementLine5()).append("<br>");
        }
        if (!GenericValidator.isBlankOrNull(receipt.getEndorsementLine6())) {
            sb.append(receipt.getEndorsementLine6()).append("<br>");
        }
        sb.append("<br>");

        return sb;

    }

    /**
     * Appends customer endorsement lines (if required) to a HTML StringBuilder
     *
     * @param sb StringBuilder
     * @return Returns true if at least one customer endorsement line has been displayed; false
     * otherwise.
     */
    private boolean appendCustomerEndorsementLines(StringBuilder sb) {

        boolean customerEndorsementLineDisplayed = false;

        // For refunds nothing is appended and false is returned. toHtmlString also skips the
        // merchant endorsement lines for refunds, so a refund receipt shows neither kind. A null
        // transaction type is not a refund and is handled here.
        if (!TransactionType.REFUND.equals(receipt.getTransactionType())) {

            sb.append("<br>");
            if (!GenericValidator.isBlankOrNull(receipt.getCustomerEndorsementLine1())) {
                sb.append(receipt.getCustomerEndorsementLine1()).append("<br>");
                // The flag turns true on any non-blank line. toHtmlString uses it to print either
                // these lines or the merchant endorsement lines, never both. When every line is
                // blank, the two <br> tags are still written and false is returned.
                customerEndorsementLineDisplayed = true;
            }
            if (!GenericValidator.isBlankOrNull(receipt.getCustomerEndorsementLine2())) {
                sb.append(receipt.getCustomerEndorsementLine2()).append("<br>");
                customerEndorsementLineDisplayed = true;
            }
            if (!GenericValidator.isBlankOrNull(receipt.getCustomerEndorsementLine3())) {
                sb.append(receipt.getCustomerEndorsementLine3()).append("<br>");
                customerEndorsementLineDisplayed = true;
            }
            if (!GenericValidator.isBlankOrNull(receipt.getCustomerEndorsementLine4())) {
                sb.append(receipt.getCustomerEndorsementLine4()).append("<br>");
                customerEndorsementLineDisplayed = true;
            }
            if (!GenericValidator.isBlankOrNull(receipt.getCustomerEndorsementLine5())) {
                sb.append(receipt.getCustomerEndorsementLine5()).append("<br>");
                customerEndorsementLineDisplayed = true;
            }
            if (!GenericValidator.isBlankOrNull(receipt.getCustomerEndorsementLine6())) {
                sb.append(receipt.getCustomerEndorsementLine6()).append("<br>");
                customerEndorsementLineDisplayed = true;
            }
            sb.append("<br>");

        }

        return customerEndorsementLineDisplayed;

    }

    private StringBuilder appendTableBodyElement(StringBuilder sb, String name, String value) {

        // Values are appended as they are, so a null value shows as the text "null". Each row has
        // three header cells, which take the left alignment set in the page style.
        sb.append("<tr>")
                .append("<th>").append(name).append("</th>")
                .append("<th>").append(LABEL_SPACER).append("</th>")
                .append("<th>").append(value).append("</th>")
                .append("</tr>");

        return sb;
    }

    /**
     * Builds an HTML version of a receipt
     *
     * @return the formatted receipt
     */
    public String toHtmlString() {

        StringBuilder sb = new StringBuilder("");

        // The outer div centres the inner inline-block div, which shrinks to fit its content. The
        // same pattern is reused for each centred block further down.
        sb.append("<html>")
                .append("<head><style> th { text-align: left; } </style></head>") // Needed for text alignment in tables
                .append("<body>")
                .append("<div style=\"text-align: center\"><div style=\"display: inline-block;\">")
                .append(description).append("<br>");
        if (address != null) {
            sb.append(address).append("<br>");
        }
        // Date and time are printed as the receipt gives them, joined by a space. They are
        // repeated later as separate table rows.
        sb.append(receipt.getTransactionDate()).append(" ").append(receipt.getTransactionTime()).append("<br>");
        appendHeaders(sb);
        // transactionType returns "" for a null or unlisted type, which leaves an empty line
        // before the <br>.
        sb.append(dictionary.paymentReceiptHeader()).append("<br>")
                .append(dictionary.transactionType(receipt.getTransactionType())).append("<br>");

        if (receipt.getDemoMode()) {
            // The demo label has no <br> of its own. Unless the transaction is a refund, the
            // customer endorsement block that follows starts with one.
            sb.append(dictionary.demoMode());
        }

        // Runs inside the centred block before the table. Its result is held until the endorsement
        // decision near the end.
        boolean customerEndorsementLineDisplayed = appendCustomerEndorsementLines(sb);

        sb.append("</div></div>");

        sb.append("<table>");

        // The HRC and CVM labels are fixed and not translated. The reference number and CVM rows
        // appear only when non-blank; the other rows always appear, even with empty or null
        // values.
        appendTableBodyElement(sb, "HRC", receipt.getHostResponseCode());
        appendTableBodyElement(sb, dictionary.tid(), receipt.getTerminalId());
        if (!GenericValidator.isBlankOrNull(receipt.getReferenceNo())) {
            appendTableBodyElement(sb, dictionary.referenceNo(), receipt.getReferenceNo());
        }
        if (!GenericValidator.isBlankOrNull(receipt.getCvmResult())) {
            appendTableBodyElement(sb, "CVM", receipt.getCvmResult());
        }
        appendTableBodyElement(sb, dictionary.batchNo(), receipt.getBatchNo());
        appendTableBodyElement(sb, dictionary.sequenceNo(), receipt.getSequenceNo());
        appendTableBodyElement(sb, dictionary.date(), receipt.getTransactionDate());
        appendTableBodyElement(sb, dictionary.hour(), receipt.getTransactionTime());
        appendTableBodyElement(sb, dictionary.commandNumber(), receipt.getPurchaseOrderNo());
        appendTableBodyElement(sb, dictionary.approvalCode(), receipt.getAuthorizationNo());

        // With a null account type, the cell shows accountType(null), which is "", and the card
        // type is left out. Otherwise it reads, for example, "Visa / Default", or " / Default"
        // when the card type is null.
        if (receipt.getCustomerAccountType() == null) {
            appendTableBodyElement(sb, dictionary.paymentMode(), dictionary.accountType(receipt.getCustomerAccountType()));
        } else {
            appendTableBodyElement(sb, dictionary.paymentMode(), dictionary.cardType(receipt.getCustomerCardType()) + " / " + dictionary.accountType(receipt.getCustomerAccountType()));
        }
        // Entry mode depends on the card type, not the account type. So it can appear even when
        // the payment mode cell is empty.
        if (receipt.getCustomerCardType() != null) {
            appendTableBodyElement(sb, dictionary.cardEntryMode(), dictionary.entryMode(receipt.getCardEntryMode()));
        }

        appendTableBodyElement(sb, dictionary.cardAccountNumber(), receipt.getCustomerAccountNumber());

        // Extra line
        sb.append("<tr style=\"height: 15px\"></tr>");

        // Built inline rather than with appendTableBodyElement so that a dollar sign can prefix
        // the total. For example, a total whose text is 12.50 renders as $12.50.
        sb.append("<tr>")
                .append("<th>").append(dictionary.amount()).append("</th>")
                .append("<th>").append(LABEL_SPACER).append("</th>")
                .append("<th>").append("$").append(receipt.getTotalAmount()).append("</th>")
                .append("</tr>");

        // Closes the first table and prints the ISO code, a dash and the translated status in a
        // centred block. It then opens a second, single-column table for the EMV data.
        sb.append("</table>").append("<div style=\"text-align: center\"><div style=\"display: inline-block;\"> <br>")
                .append(receipt.getIso()).append(" - ")
                .append(dictionary.transactionStatus(receipt.getTransactionStatus())).append("<br>")
                .append("</div></div>").append("<table>");

        // Extra line
        sb.append("<tr style=\"height: 15px\"></tr>");

        // The AID, TVR and TSI prefixes are fixed, untranslated and have no space after the colon.
        sb.append("<tr><th>").append(receipt.getEmvApplicationLabelOrPreferredName()).append("</th></tr>")
                .append("<tr><th>").append("AID:").append(receipt.getaId()).append("</th></tr>")
                .append("<tr><th>").append("TVR:").append(receipt.getTvr()).append("</th></tr>")
                .append("<tr><th>").append("TSI:").append(receipt.getTsi()).append("</th></tr>")
                .append("</table>");

        sb.append("<div style=\"text-align: center\"><div style=\"display: inline-block;\"> <br>");
        // The notice appears only for APPROVED transactions that are not refunds. A
        // PARTIAL_APPROVED sale gets no notice, while an approved receipt with a null type does.
        if (receipt.getTransactionType() != TransactionType.REFUND && receipt.getTransactionStatus() == TransactionStatus.APPROVED) {
            sb.append(dictionary.receiptLegalNotice()).append("<br>");
        }

        // Merchant endorsement lines are shown only when no customer endorsement line was printed
        // and the transaction is not a refund.
        if (!customerEndorsementLineDisplayed && !TransactionType.REFUND.equals(receipt.getTransactionType())) {
            appendEndorsementLines(sb);
        }

        appendFooters(sb);

        // The merchant-copy label always comes last, after the footers, so every page this builds
        // is marked as the merchant copy.
        sb.append(dictionary.merchantCopy());

        sb.append("</div></div></body></html>");

        return sb.toString();

    }

    private String formatLine(String label, String labelSpacer, String value) {
        // Left-aligns the label in 25 characters, the spacer in 5 and the value in 20, then adds
        // the platform line separator. Longer text is not cut. For example, "TID" with
        // LABEL_SPACER gives "TID", 22 spaces, "  :  ", then the value padded to 20.
        return String.format("%1$-" + 25 + "s%2$-" + 5 + "s%3$-" + 20 + "s%n", label, labelSpacer, value);
    }

}
