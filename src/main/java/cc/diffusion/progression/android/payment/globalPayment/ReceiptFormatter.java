/*
 * Builds the merchant-copy receipt as an HTML string from the terminal's receipt fields, the card
 * transaction and its response. The company description and address come from the stored profile
 * and form the header. toHtmlString then lays out, in order, the terminal header lines, the
 * transaction type, the customer endorsement lines, a label/value table, the response line, the
 * chip data and the endorsement and footer lines. While it runs, it switches the app's resource
 * configuration to the cardholder's language so every resource string is localized to the card,
 * and it restores the previous locale afterwards. Helper methods read numbered receipt fields by
 * building enum names, and they format the date, time and amount fields.
 */
package cc.diffusion.progression.android.payment.globalPayment;

import android.content.res.Configuration;
import android.content.res.Resources;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.ProgressionActivity;
import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.payment.CardTransaction;
import cc.diffusion.progression.android.payment.CardTransactionResponse;
import cc.diffusion.progression.android.payment.TransactionStatus;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.auth.CieConfigKey;
import cc.diffusion.progression.ws.mobile.auth.Profile;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

/**
 * One instance renders one receipt; all inputs are fixed in the constructor.
 */
public class ReceiptFormatter {
    private ProgressionActivity context;
    private GlobalPaymentReceipt receipt;
    private CardTransaction cardTransaction;
    private CardTransactionResponse cardTransactionResponse;

    /**
     * description and address stay null when no profile is stored; toHtmlString then prints an
     * empty description line and skips the address.
     */
    private String description;
    private String address;

    /**
     * Fills the middle column of every label/value row.
     */
    private final String LABEL_SPACER = " : ";

    public ReceiptFormatter(ProgressionActivity context, CardTransaction cardTransaction, CardTransactionResponse cardTransactionResponse, GlobalPaymentReceipt receipt) {
        this.context = context;
        this.receipt = receipt;
        this.cardTransaction = cardTransaction;
        this.cardTransactionResponse = cardTransactionResponse;

        // Passes false to getProfile; the profile is only read here, once, when the object is
        // built.
        final Profile profile = ProgressionDao.getInstance(context).getProfile(false);

        if (profile != null) {
            description = profile.getCie().getDescription();
            address = RecordsUtils.getConfigKey(profile, CieConfigKey._KEY.address).getValue();
        }
    }

    /**
     * Reads the customer language field: "1" selects Canadian French, and any other value selects
     * English. Because a switch on a String dereferences it, a null language field throws a
     * NullPointerException.
     */
    private Locale getLocaleCardLang() {
        final String lang = receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_LANGUAGE);
        switch (lang) {
            case "1":
                return Locale.CANADA_FRENCH;
            default:
                return Locale.ENGLISH;
        }
    }

    /**
     * Throws ParseException when the transaction time field cannot be parsed as HHmmss; the
     * finally block still restores the locale in that case.
     */
    public String toHtmlString() throws ParseException {
        // Save the current Locale and swap it with the one from the card
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final Locale backupLocale = configuration.locale;

        // Updating the shared Resources configuration affects every string lookup made through
        // these resources until the finally block runs, including those made through
        // context.getString.
        configuration.locale = getLocaleCardLang();
        resources.updateConfiguration(configuration, null);

        try {

        final StringBuilder sb = new StringBuilder();

        // Header///////////////////////////////////////////////////////////////////////////////////
        sb.append("<html>");
        sb.append("<head><style> th { text-align: left; } </style></head>");
        sb.append("<body>");
        sb.append("<div style=\"text-align: center\">");
        sb.append("<div style=\"display: inline-block;\">");
        sb.append(StringUtils.defaultString(description));
        sb.append("<br>");

        if (address != null) {
            sb.append(address);
            sb.append("<br>");
        }

        appendHeaders(sb);
        sb.append(resources.getString(R.string.paymentReceiptHeader));
        sb.append("<br>");
        // The transaction type code is looked up through GlobalPayment.TransactionType and printed
        // as its localized label.
        sb.append(context.getString(GlobalPayment.TransactionType.fromValue(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_TYPE)).getLabelKey()));
        sb.append("<br>");

        // The result decides later whether the footer shows the merchant endorsement lines, so it
        // has to be captured here.
        final boolean customerEndorsementLinesHasData = appendCustomerEndorsementLines(sb);
        sb.append("</div>");
        sb.append("</div>");
        sb.append("<table>");
        // Body ////////////////////////////////////////////////////////////////////////////////////

        appendTableBodyElement(sb, "HRC", receipt.get(GlobalPaymentReceipt.DataField.HOST_RESPONSE_CODE), true);
        appendTableBodyElement(sb, resources.getString(R.string.tid), receipt.get(GlobalPaymentReceipt.DataField.TERMINAL_ID), true);
        appendTableBodyElement(sb, resources.getString(R.string.referenceNo), receipt.get(GlobalPaymentReceipt.DataField.REFERENCE_NO), false);
        appendTableBodyElement(sb, "CVM", receipt.get(GlobalPaymentReceipt.DataField.CVM_RESULT), false);
        appendTableBodyElement(sb, resources.getString(R.string.batchNo), receipt.get(GlobalPaymentReceipt.DataField.BATCH_NUMBER), true);
        appendTableBodyElement(sb, resources.getString(R.string.sequenceNumber), receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_SEQUENCE_NO), true);
        appendTableBodyElement(sb, resources.getString(R.string.date), getFormattedTransactionDate(), true);
        appendTableBodyElement(sb, resources.getString(R.string.hour), getFormattedTransactionTime(), true);
        appendTableBodyElement(sb, resources.getString(R.string.commandNumber), receipt.get(GlobalPaymentReceipt.DataField.PURCHASE_ORDER_NO), true);
        appendTableBodyElement(sb, resources.getString(R.string.approvalCode), receipt.get(GlobalPaymentReceipt.DataField.AUTHORIZATION_NO), true);

        final String cardType;
        // A blank card type yields an empty label, and that also suppresses the entry-mode row
        // below.
        if (StringUtils.isNotEmpty(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_TYPE))) {
            cardType = context.getString(GlobalPayment.CardType.fromValue(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_TYPE)).getLabelKey());
        } else {
            cardType = "";
        }

        if (GenericValidator.isBlankOrNull(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_ACCOUNT_TYPE))) {
            appendTableBodyElement(sb, resources.getString(R.string.paymentMode), cardType, true);
        } else {
            // Joins card and account labels with " / ". For example, card type "01" with account
            // type "2" gives the visa label, then " / ", then the chequing label.
            appendTableBodyElement(sb, resources.getString(R.string.paymentMode), cardType + " / " + context.getString(GlobalPayment.AccountType.fromValue(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_ACCOUNT_TYPE)).getLabelKey()), true);
        }

        if (StringUtils.isNotEmpty(cardType)) {
            // fromValue throws if the entry-mode field is not an index into CardEntryMode, so a
            // card type present without a valid entry mode aborts rendering.
            appendTableBodyElement(sb, resources.getString(R.string.cardEntryMode), context.getString(GlobalPayment.CardEntryMode.fromValue(receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_CARD_ENTRY_MODE)).getLabelKey()), true);
        }

        appendTableBodyElement(sb, resources.getString(R.string.cardAccountNumber), receipt.get(GlobalPaymentReceipt.DataField.CUSTOMER_ACCOUNT_NUMBER), true);

        sb.append("<tr style=\"height: 15px\"></tr>");

        // The status compared here is the payment package's TransactionStatus, not the nested
        // GlobalPayment enum, and only an approved response prints the amount row.
        if (cardTransactionResponse.getStatus() == TransactionStatus.APPROVED) {
            sb.append("<tr>");
            sb.append("<th>");
            sb.append(resources.getString(R.string.amount));
            sb.append("</th>");
            sb.append("<th>");
            sb.append(LABEL_SPACER);
            sb.append("</th>");
            sb.append("<th>");
            sb.append("$");
            sb.append(getFormattedTransactionAmount());
            sb.append("</th>");
            sb.append("</tr>");
        }

        sb.append("</table>");
        // Footer //////////////////////////////////////////////////////////////////////////////////

        sb.append("<div style=\"text-align: center\">");
        sb.append("<div style=\"display: inline-block;\"> <br>");
        // The response line reads as ISO code, then localized status label, then host code,
        // separated by " - ".
        sb.append(receipt.get(GlobalPaymentReceipt.DataField.HOST_RESPONSE_ISO_CODE));
        sb.append(" - ");
        sb.append(context.getString(cardTransactionResponse.getStatus().getLabelKey()));
        sb.append(" - ");
        sb.append(receipt.get(GlobalPaymentReceipt.DataField.HOST_RESPONSE_CODE));
        sb.append("<br>");
        sb.append("</div>");
        sb.append("</div>");
        sb.append("<table>");
        sb.append("<tr style=\"height: 15px\"></tr>");
        sb.append("<tr><th>");
        sb.append(receipt.get(GlobalPaymentReceipt.DataField.EMV_APPLICATION_LABEL_OR_PREFERRED_NAME));
        sb.append("</th></tr>");
        sb.append("<tr><th>AID:");
        sb.append(receipt.get(GlobalPaymentReceipt.DataField.AID));
        sb.append("</th></tr>");
        sb.append("<tr><th>TVR:");
        sb.append(receipt.get(GlobalPaymentReceipt.DataField.EMV_TVR));
        sb.append("</th></tr>");
        sb.append("<tr><th>TSI:");
        sb.append(receipt.get(GlobalPaymentReceipt.DataField.EMV_TSI));
        sb.append("</th></tr>");
        sb.append("</table>");
        sb.append("<div style=\"text-align: center\">");
        sb.append("<div style=\"display: inline-block;\"> <br>");

        // The legal notice prints only for an approved transaction that is not a refund.
        if (cardTransaction.getTransactionType() != CardTransaction.Type.REFUND && cardTransactionResponse.getStatus() == TransactionStatus.APPROVED) {
            sb.append(resources.getString(R.string.receiptLegalNotice));
            sb.append("<br>");
        }

        // Merchant endorsement lines replace the customer ones only when the header printed none;
        // a refund shows neither.
        if (!customerEndorsementLinesHasData && cardTransaction.getTransactionType() != CardTransaction.Type.REFUND) {
            appendEndorsementLines(sb);
        }

        appendFooters(sb);

        sb.append(resources.getString(R.string.merchantCopy));
        sb.append("</div>");
        sb.append("</div>");
        sb.append("</body>");
        sb.append("</html>");

        return sb.toString();
        } finally {
            // Restore locale
            configuration.locale = backupLocale;
            resources.updateConfiguration(configuration, null);
        }
    }

    /**
     * Builds each enum name from a counter, so RECEIPT_HEADER1 through RECEIPT_HEADER7 must all
     * exist in DataField, or valueOf throws IllegalArgumentException. Empty or null headers are
     * skipped, and the block is framed by blank lines.
     */
    private void appendHeaders(StringBuilder sb) {
        sb.append("<br>");

        for (int headerCount = 1; headerCount <= 7; ++headerCount) {
            final String header = receipt.get(GlobalPaymentReceipt.DataField.valueOf("RECEIPT_HEADER" + headerCount));
            if (StringUtils.isNotEmpty(header)) {
                sb.append(header);
                sb.append("<br>");
            }
        }

        sb.append("<br>");
    }

    /**
     * Same scheme as the headers, using RECEIPT_FOOTER1 to RECEIPT_FOOTER7.
     */
    private void appendFooters(StringBuilder sb) {
        sb.append("<br>");

        for (int footerCount = 1; footerCount <= 7; ++footerCount) {
            final String footer = receipt.get(GlobalPaymentReceipt.DataField.valueOf("RECEIPT_FOOTER" + footerCount));

            if (StringUtils.isNotEmpty(footer)) {
                sb.append(footer);
                sb.append("<br>");
            }
        }

        sb.append("<br>");
    }

    /**
     * Reads ENDORSEMENT_LINE1 to ENDORSEMENT_LINE6 and prints the non-empty ones, followed by a
     * single trailing break.
     */
    private void appendEndorsementLines(StringBuilder sb) {
        for (int endorsementLineCount = 1; endorsementLineCount <= 6; ++endorsementLineCount) {
            final String endorsement = receipt.get(GlobalPaymentReceipt.DataField.valueOf("ENDORSEMENT_LINE" + endorsementLineCount));

            if (StringUtils.isNotEmpty(endorsement)) {
                sb.append(endorsement);
                sb.append("<br>");
            }
        }

        sb.append("<br>");
    }

    /**
     * Collects lines into a separate builder first, so the surrounding breaks are added only when
     * at least one customer endorsement line is non-empty.
     */
    private boolean appendCustomerEndorsementLines(StringBuilder sb) {
        // No customerEndorsementLines on refund receipt
        if (cardTransaction.getTransactionType() == CardTransaction.Type.REFUND) {
            return false;
        }

        final StringBuilder customerEndorsement = new StringBuilder();
        for (int endorsementLineCount = 1; endorsementLineCount <= 6; ++endorsementLineCount) {
            final String endorsement = receipt.get(GlobalPaymentReceipt.DataField.valueOf("CUSTOMER_ENDORSEMENT_LINE" + endorsementLineCount));

            if (StringUtils.isNotEmpty(endorsement)) {
                customerEndorsement.append(endorsement);
                customerEndorsement.append("<br>");
            }
        }

        if (customerEndorsement.length() > 0) {
            sb.append("<br>");
            sb.append(customerEndorsement.toString());
            sb.append("<br>");
        }

        return customerEndorsement.length() > 0 ? true : false;
    }

    /**
     * Writes a three-cell row: label, spacer, value. When alwaysShow is true and the value is
     * null, StringBuilder appends the text "null".
     */
    private void appendTableBodyElement(StringBuilder sb, String key, String value, boolean alwaysShow) {
        if (alwaysShow || StringUtils.isNotEmpty(value)) {
            sb.append("<tr>");
            sb.append("<th>");
            sb.append(key);
            sb.append("</th>");
            sb.append("<th>");
            sb.append(LABEL_SPACER);
            sb.append("</th>");
            sb.append("<th>");
            sb.append(value);
            sb.append("</th>");
            sb.append("</tr>");
        }
    }

    /**
     * The date field carries no year, so the current year from the device clock is prefixed before
     * parsing with yyyyMMdd. A field that cannot be parsed, including null, falls back to the
     * current date and time.
     */
    private String getFormattedTransactionDate() {
        Date date = null;

        try {
            date = new SimpleDateFormat("yyyyMMdd").parse(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_DATE));
        } catch (ParseException e) {
            date = Calendar.getInstance().getTime();
        }

        return Utils.DATE_FORMAT.format(date);
    }

    private String getFormattedTransactionTime() throws ParseException {
        // A new SimpleDateFormat is created on each call; for example, "143005" parses to 14:30:05
        // before being reformatted with Utils.TIME_FORMAT.
        final DateFormat formatter = new SimpleDateFormat("HHmmss");

        return Utils.TIME_FORMAT.format(formatter.parse(receipt.get(GlobalPaymentReceipt.DataField.TRANSACTION_TIME)));
    }

    private String getFormattedTransactionAmount() {
        // The total amount field is in cents: "123456" divided by 100 gives 1234.56. Division by
        // 100 always terminates, so BigDecimal.divide needs no rounding mode.
        final BigDecimal newBigDecimal = Utils.newBigDecimal(receipt.get(GlobalPaymentReceipt.DataField.TOTAL_AMOUNT)).divide(Utils.newBigDecimal(100));
        // Cloning keeps the grouping-separator change below off the shared Utils.CURRENCY_FORMAT.
        final DecimalFormat amountFormater = (DecimalFormat) Utils.CURRENCY_FORMAT.clone();
        final Locale lang = getLocaleCardLang();
        // getDecimalFormatSymbols returns a copy, so it has to be set back on the format
        final DecimalFormatSymbols symbols = amountFormater.getDecimalFormatSymbols();

        // Canadian French groups thousands with a space, so 1234.56 is written with a space where
        // English writes a comma. The rest of the pattern comes from CURRENCY_FORMAT.
        if (lang.equals(Locale.CANADA_FRENCH)) {
            symbols.setGroupingSeparator(' ');
        } else {
            symbols.setGroupingSeparator(',');
        }
        amountFormater.setDecimalFormatSymbols(symbols);

        return amountFormater.format(newBigDecimal);
    }
}
