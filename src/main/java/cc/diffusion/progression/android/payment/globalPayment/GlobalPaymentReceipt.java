package cc.diffusion.progression.android.payment.globalPayment;

import java.util.HashMap;
import java.util.Map;

/**
 * Receipt data sent by the terminal: fields, each a field separator (0x1C), a 3 digit tag and its
 * text value.
 */
public class GlobalPaymentReceipt {

    public static final char FIELD_SEPARATOR = 0x1C;

    public enum DataField {
        TRANSACTION_TYPE("100"),
        TRANSACTION_STATUS("101"),
        TRANSACTION_DATE("102"),
        TRANSACTION_TIME("103"),
        TOTAL_AMOUNT("109"),
        PURCHASE_ORDER_NO("111"),
        REFERENCE_NO("112"),
        TRANSACTION_SEQUENCE_NO("113"),

        CUSTOMER_CARD_TYPE("300"),
        CUSTOMER_ACCOUNT_NUMBER("302"),
        CUSTOMER_LANGUAGE("303"),
        CUSTOMER_ACCOUNT_TYPE("305"),
        CUSTOMER_CARD_ENTRY_MODE("306"),
        EMV_TVR("309"),
        EMV_TSI("310"),
        EMV_APPLICATION_LABEL_OR_PREFERRED_NAME("311"),
        CVM_RESULT("312"),

        AUTHORIZATION_NO("400"),
        HOST_RESPONSE_CODE("401"),
        HOST_RESPONSE_ISO_CODE("403"),

        BATCH_NUMBER("500"),
        TERMINAL_ID("601"),

        RECEIPT_HEADER1("700"),
        RECEIPT_HEADER2("701"),
        RECEIPT_HEADER3("702"),
        RECEIPT_HEADER4("703"),
        RECEIPT_HEADER5("704"),
        RECEIPT_HEADER6("705"),
        RECEIPT_HEADER7("706"),
        RECEIPT_FOOTER1("707"),
        RECEIPT_FOOTER2("708"),
        RECEIPT_FOOTER3("709"),
        RECEIPT_FOOTER4("710"),
        RECEIPT_FOOTER5("711"),
        RECEIPT_FOOTER6("712"),
        RECEIPT_FOOTER7("713"),
        ENDORSEMENT_LINE1("714"),
        ENDORSEMENT_LINE2("715"),
        ENDORSEMENT_LINE3("716"),
        ENDORSEMENT_LINE4("717"),
        ENDORSEMENT_LINE5("718"),
        ENDORSEMENT_LINE6("719"),
        CUSTOMER_ENDORSEMENT_LINE1("720"),
        CUSTOMER_ENDORSEMENT_LINE2("721"),
        CUSTOMER_ENDORSEMENT_LINE3("722"),
        CUSTOMER_ENDORSEMENT_LINE4("723"),
        CUSTOMER_ENDORSEMENT_LINE5("724"),
        CUSTOMER_ENDORSEMENT_LINE6("725"),

        AID("813");

        private final String tag;

        DataField(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /** Values by tag; a repeated tag keeps its last value. */
    private final Map<String, String> values = new HashMap<>();

    /**
     * Parses the field part of the receipt messages, e.g. "\u001C100" + "00" + "\u001C109" + "1250".
     * Tags not in DataField are kept too but never read.
     */
    public GlobalPaymentReceipt(String fields) {
        for (String field : fields.split(String.valueOf(FIELD_SEPARATOR))) {
            if (field.length() >= 3) {
                values.put(field.substring(0, 3), field.substring(3));
            }
        }
    }

    /**
     * Returns the field's text, or "" when the terminal did not send it.
     */
    public String get(DataField dataField) {
        String value = values.get(dataField.getTag());
        return value != null ? value : "";
    }
}
