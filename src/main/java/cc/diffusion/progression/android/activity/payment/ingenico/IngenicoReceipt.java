/*
 * Parses the raw byte response of an Ingenico payment terminal into the receipt fields inherited
 * from TerminalReceipt. The constructor first splits the bytes into a map from 3-digit tag strings
 * to fixed-size byte buffers, then passes each known tag's buffer to a setter that decodes it.
 * Setters turn ASCII digits into digit strings, text into Latin-1 strings, single code bytes into
 * enum or language values, and amounts into decimal strings. A tag missing from the response gives
 * a null lookup, and every setter then leaves its field as it was.
 */
package cc.diffusion.progression.android.activity.payment.ingenico;

import android.app.Activity;

import cc.diffusion.progression.android.activity.payment.AccountTypes;
import cc.diffusion.progression.android.activity.payment.CardEntryModes;
import cc.diffusion.progression.android.activity.payment.PaymentModes;
import cc.diffusion.progression.android.activity.payment.TerminalReceipt;
import cc.diffusion.progression.android.activity.payment.TransactionType;
import cc.diffusion.progression.android.utils.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * This class represents the data that is returned from Ingenico transactions.
 *
 * Each data field received from the Ingenico is a 3 character data tag followed by
 * its data bytes, terminated by a separator byte (0x1C). The data tags are listed
 * in {@link DataFields}.
 */
public class IngenicoReceipt extends TerminalReceipt {

    /**
     * Ends each field's data; the mapper copies it into the field buffer, and the decoders stop
     * when they reach it.
     */
    private static final byte SEPARATOR = 0x1C;
    /**
     * The byte value of ASCII '0', so subtracting it turns the bytes '0' to '9' into 0 to 9.
     */
    private static final int ASCII_NUMERAL_OFFSET = 48;
    /**
     * Every field starts with this many tag bytes, each an ASCII digit such as '0','0','1'.
     */
    private static final int DATA_TAG_LENGTH = 3;
    /**
     * ASCII '*', kept as-is in the masked account number instead of being turned into a digit.
     */
    private static final byte STAR = 0x2A;

    /**
     * Builds a fully decoded receipt from one terminal response; the activity argument is not read
     * here.
     */
    public IngenicoReceipt(Activity activity, byte[] ingenicoData) {
        // The map has to exist before any field is decoded, because every setter reads its bytes
        // from it by tag.
        HashMap<String, byte[]> dataFields = mapReceiptData(ingenicoData);

        stringifyDataFields(dataFields);
    }

    /**
     * Decodes one field per line, each reading its buffer by tag. The order does not matter
     * because each setter writes only its own fields.
     */
    private void stringifyDataFields(HashMap<String, byte[]> dataFields) {

        // Enum-coded fields come first; each of these setters uses only the first one or two bytes
        // of its buffer.
        setTransactionType(dataFields.get(DataFields.TRANSACTION_TYPE.tag()));
        setTransactionDate(dataFields.get(DataFields.TRANSACTION_DATE.tag()));
        setTransactionTime(dataFields.get(DataFields.TRANSACTION_TIME.tag()));
        // Tip, cashback and surcharge are looked up but their setters have empty bodies, so those
        // bytes are dropped.
        setTipAmount(dataFields.get(DataFields.TIP_AMOUNT.tag()));
        setInvoiceNo(dataFields.get(DataFields.INVOICE_NO.tag()));
        setTransactionStatus(dataFields.get(DataFields.TRANSACTION_STATUS.tag()));
        setCustomerCardType(dataFields.get(DataFields.CUSTOMER_CARD_TYPE.tag()));
        setCashbackAmount(dataFields.get(DataFields.CASH_BACK_AMOUNT.tag()));
        setSurchargeAmount(dataFields.get(DataFields.SURCHARGE_AMOUNT.tag()));
        setDemoMode(dataFields.get(DataFields.DEMO_INDICATOR.tag()));
        setCustomerAccountNumber(dataFields.get(DataFields.CUSTOMER_ACCOUNT_NUMBER.tag()));
        setCardEntryMode(dataFields.get(DataFields.CUSTOMER_CARD_ENTRY_MODE.tag()));
        setCustomerLanguage(dataFields.get(DataFields.CUSTOMER_LANGUAGE.tag()));
        setCustomerAccountType(dataFields.get(DataFields.CUSTOMER_ACCOUNT_TYPE.tag()));
        // Both amounts share one decoder, and the DataFields argument picks which inherited field
        // receives the result.
        setGenericCurrencyAmount(DataFields.TRANSACTION_AMOUNT, dataFields.get(DataFields.TRANSACTION_AMOUNT.tag()));
        setGenericCurrencyAmount(DataFields.TOTAL_AMOUNT, dataFields.get(DataFields.TOTAL_AMOUNT.tag()));

        // These fields are read as ASCII digits up to the separator and stored as digit strings,
        // with no numeric parsing.
        setGenericNumberSequence(DataFields.TERMINAL_ID, dataFields.get(DataFields.TERMINAL_ID.tag()));
        setGenericNumberSequence(DataFields.EMV_AID, dataFields.get(DataFields.EMV_AID.tag()));
        setGenericNumberSequence(DataFields.EMV_TVR, dataFields.get(DataFields.EMV_TVR.tag()));
        setGenericNumberSequence(DataFields.EMV_TSI, dataFields.get(DataFields.EMV_TSI.tag()));
        setGenericNumberSequence(DataFields.HOST_RESPONSE_ISO_CODE, dataFields.get(DataFields.HOST_RESPONSE_ISO_CODE.tag()));
        setGenericNumberSequence(DataFields.BATCH_NUMBER, dataFields.get(DataFields.BATCH_NUMBER.tag()));
        setGenericNumberSequence(DataFields.HOST_RESPONSE_CODE, dataFields.get(DataFields.HOST_RESPONSE_CODE.tag()));
        setGenericNumberSequence(DataFields.AUTHORIZATION_NO, dataFields.get(DataFields.AUTHORIZATION_NO.tag()));
        setGenericNumberSequence(DataFields.PURCHASE_ORDER_NO, dataFields.get(DataFields.PURCHASE_ORDER_NO.tag()));
        setGenericNumberSequence(DataFields.TRANSACTION_SEQUENCE_NO, dataFields.get(DataFields.TRANSACTION_SEQUENCE_NO.tag()));
        setGenericNumberSequence(DataFields.REFERENCE_NO, dataFields.get(DataFields.REFERENCE_NO.tag()));
        setGenericNumberSequence(DataFields.CVM_RESULT, dataFields.get(DataFields.CVM_RESULT.tag()));

        // Header, footer, endorsement and label fields are stored as text, decoded one byte per
        // character.
        setGenericCharSequence(DataFields.EMV_APPLICATION_LABEL_OR_PREFERRED_NAME, dataFields.get(DataFields.EMV_APPLICATION_LABEL_OR_PREFERRED_NAME.tag()));
        setGenericCharSequence(DataFields.ENDORSEMENT_LINE1, dataFields.get(DataFields.ENDORSEMENT_LINE1.tag()));
        setGenericCharSequence(DataFields.ENDORSEMENT_LINE2, dataFields.get(DataFields.ENDORSEMENT_LINE2.tag()));
        setGenericCharSequence(DataFields.ENDORSEMENT_LINE3, dataFields.get(DataFields.ENDORSEMENT_LINE3.tag()));
        setGenericCharSequence(DataFields.ENDORSEMENT_LINE4, dataFields.get(DataFields.ENDORSEMENT_LINE4.tag()));
        setGenericCharSequence(DataFields.ENDORSEMENT_LINE5, dataFields.get(DataFields.ENDORSEMENT_LINE5.tag()));
        setGenericCharSequence(DataFields.ENDORSEMENT_LINE6, dataFields.get(DataFields.ENDORSEMENT_LINE6.tag()));
        setGenericCharSequence(DataFields.CUSTOMER_ENDORSEMENT_LINE1, dataFields.get(DataFields.CUSTOMER_ENDORSEMENT_LINE1.tag()));
        setGenericCharSequence(DataFields.CUSTOMER_ENDORSEMENT_LINE2 , dataFields.get(DataFields.CUSTOMER_ENDORSEMENT_LINE2.tag()));
        setGenericCharSequence(DataFields.CUSTOMER_ENDORSEMENT_LINE3, dataFields.get(DataFields.CUSTOMER_ENDORSEMENT_LINE3.tag()));
        setGenericCharSequence(DataFields.CUSTOMER_ENDORSEMENT_LINE4, dataFields.get(DataFields.CUSTOMER_ENDORSEMENT_LINE4.tag()));
        setGenericCharSequence(DataFields.CUSTOMER_ENDORSEMENT_LINE5, dataFields.get(DataFields.CUSTOMER_ENDORSEMENT_LINE5.tag()));
        setGenericCharSequence(DataFields.CUSTOMER_ENDORSEMENT_LINE6, dataFields.get(DataFields.CUSTOMER_ENDORSEMENT_LINE6.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER1, dataFields.get(DataFields.RECEIPT_FOOTER1.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER2, dataFields.get(DataFields.RECEIPT_FOOTER2.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER3, dataFields.get(DataFields.RECEIPT_FOOTER3.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER4, dataFields.get(DataFields.RECEIPT_FOOTER4.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER5, dataFields.get(DataFields.RECEIPT_FOOTER5.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER6, dataFields.get(DataFields.RECEIPT_FOOTER6.tag()));
        setGenericCharSequence(DataFields.RECEIPT_FOOTER7, dataFields.get(DataFields.RECEIPT_FOOTER7.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER1, dataFields.get(DataFields.RECEIPT_HEADER1.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER2, dataFields.get(DataFields.RECEIPT_HEADER2.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER3, dataFields.get(DataFields.RECEIPT_HEADER3.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER4, dataFields.get(DataFields.RECEIPT_HEADER4.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER5, dataFields.get(DataFields.RECEIPT_HEADER5.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER6, dataFields.get(DataFields.RECEIPT_HEADER6.tag()));
        setGenericCharSequence(DataFields.RECEIPT_HEADER7, dataFields.get(DataFields.RECEIPT_HEADER7.tag()));
    }

    /**
     * Walks the response in order, starting at index 4 after skipping bytes 0 to 3. For each field
     * it skips one byte (the separator left by the previous field), reads a 3-byte tag, then
     * copies bytes up to and including the next separator. An input of 3 bytes or fewer yields an
     * empty map, and a repeated tag keeps only its last buffer, because HashMap.put replaces the
     * old value.
     */
    private HashMap<String, byte[]> mapReceiptData(byte[] ingenicoData) {

        // Capacity only, not a limit: the map grows past 1000 entries if needed.
        HashMap<String, byte[]> dataFields = new HashMap<>(1000);
        // Starts at 3 so that the i++ at the top of the loop places the first tag at index 4, the
        // same step that later skips each separator.
        int i = DATA_TAG_LENGTH;

        // While we haven't reached the end of the data...
        while (i < ingenicoData.length) {

            // i now should be looking at the very first dataTag digit of the data field.
            // Once all 3 dataTag digits have been pulled out of ingenicoData, i should now
            // be looking at the first byte of data within this dataField.
            i++;
            // For example, tag bytes '0','0','1' give 0, 0 and 1 and the tag "001", which is the
            // form DataFields.tag() is matched against.
            String dataTag = "";
            for (int j=0; j < DATA_TAG_LENGTH && i < ingenicoData.length; j++, i++) {
                // Concatenates each byte's value minus 48, so only ASCII digits produce one
                // character per byte.
                dataTag += String.valueOf(ingenicoData[i] - ASCII_NUMERAL_OFFSET);
            }

            // Pull out as many data bytes as we need from the ingenico data beginning at i
            // until there are no data bytes (indicated by seeing the SEPARATOR byte).
            byte[] data = new byte[50];
            // The buffer always holds 50 bytes. The copied separator ends the data, and any unused
            // slots after it stay zero. On a break, i still points at the separator, which the
            // next i++ skips.
            for (int k=0; i < ingenicoData.length && k < data.length; k++, i++) {
                data[k] = ingenicoData[i];
                if (ingenicoData[i] == SEPARATOR) {
                    break;
                }
            }

            // Add the data tag # && its associated data to the dataFields hashmap
            dataFields.put(dataTag, data);
        }

        // Each value is a 50-byte buffer, so decoders must stop at the separator rather than at
        // the array's end.
        return dataFields;
    }

    /**
     * Takes the first two bytes of the field and keeps the first TransactionType whose
     * ingenicoBytes() equal them; if none match, transactionType is left unchanged.
     */
    private void setTransactionType(byte[] transactionTypeData) {
        if (transactionTypeData != null) {
            // copyOfRange returns a new 2-byte array, which Arrays.equals can compare with an
            // enum's 2-byte code.
            byte[] transactionTypeIngenicoBytes = Arrays.copyOfRange(transactionTypeData, 0, 2);
            for (TransactionType tt : TransactionType.values()) {
                if (Arrays.equals(transactionTypeIngenicoBytes, tt.ingenicoBytes())) {
                    transactionType = tt;
                    break;
                }
            }
        }
    }

    /**
     * Same two-byte lookup as the transaction type, against TransactionStatus.status(); if no
     * entry matches, transactionStatus keeps its earlier value.
     */
    private void setTransactionStatus(byte[] transactionStatusData) {
        if (transactionStatusData != null) {
            byte[] transactionStatusIngenicoBytes = Arrays.copyOfRange(transactionStatusData, 0, 2);
            for (TransactionStatus ts : TransactionStatus.values()) {
                if (Arrays.equals(transactionStatusIngenicoBytes, ts.status())) {
                    transactionStatus = ts;
                    break;
                }
            }
        }
    }

    /**
     * Reads six ASCII digits as YYMMDD and formats the date with Utils.DATE_FORMAT; the
     * time-of-day parts of the calendar stay at the moment of parsing.
     */
    private void setTransactionDate(byte[] transactionDateData) {
        if (transactionDateData != null) {
            // Data holds a 2 digit year; the century is taken from the current year
            GregorianCalendar calendar = new GregorianCalendar();
            // The current year supplies the century: its first two characters are joined with the
            // field's two year digits.
            int currentYear = calendar.get(Calendar.YEAR);
            String yearString = String.valueOf(currentYear);
            // substring(0,2) assumes the current year has four digits; for example, "YY" digits
            // '2','4' give the current century followed by "24".
            yearString = yearString.substring(0,2) + byteToDigitString(transactionDateData[0]) + byteToDigitString(transactionDateData[1]);
            String monthString = byteToDigitString(transactionDateData[2]) + byteToDigitString(transactionDateData[3]);
            String dayString =  byteToDigitString(transactionDateData[4]) + byteToDigitString(transactionDateData[5]);
            calendar.set(Calendar.YEAR, Integer.parseInt(yearString));
            // Calendar months start at zero, so month digits "03" are stored as 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(monthString)-1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayString));

            // Only the formatted string is stored; the calendar object is thrown away.
            transactionDate = Utils.DATE_FORMAT.format(calendar.getTime());
        }
    }

    /**
     * Reads six ASCII digits as HHMMSS on a calendar that otherwise holds the current date and
     * milliseconds, then formats it with Utils.TIME_FORMAT.
     */
    private void setTransactionTime(byte[] transactionTimeData) {
        if (transactionTimeData != null) {
            // A fresh calendar starts at the current instant, and only the hour, minute and second
            // fields are replaced.
            GregorianCalendar calendar = new GregorianCalendar();
            String hoursString = byteToDigitString(transactionTimeData[0]) + byteToDigitString(transactionTimeData[1]);
            String minutesString = byteToDigitString(transactionTimeData[2]) + byteToDigitString(transactionTimeData[3]);
            String secondsString = byteToDigitString(transactionTimeData[4]) + byteToDigitString(transactionTimeData[5]);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursString));
            calendar.set(Calendar.MINUTE, Integer.parseInt(minutesString));
            calendar.set(Calendar.SECOND, Integer.parseInt(secondsString));

            // Digits "143005" give hour 14, minute 30 and second 5 before formatting; HOUR_OF_DAY
            // takes the 24-hour value.
            transactionTime = Utils.TIME_FORMAT.format(calendar.getTime());
        }
    }

    /**
     * Only the first byte is used: '0' gives "en", '1' gives "fr" and '2' gives "es". Any other
     * byte leaves customerLanguage unchanged.
     */
    private void setCustomerLanguage(byte[] customerLanguageData) {
        if (customerLanguageData != null) {
            switch(customerLanguageData[0]) {
                case 0x30:
                    customerLanguage = "en";
                    break;
                case 0x31:
                    customerLanguage = "fr";
                    break;
                case 0x32:
                    customerLanguage = "es";
                    break;
            }
        }
    }


    /**
     * Compares the first byte with each AccountTypes.ingenicoByte() in declaration order, and the
     * first match wins; with no match the field is left unchanged.
     */
    private void setCustomerAccountType(byte[] customerAccountTypeData) {
        if (customerAccountTypeData != null) {
            for (AccountTypes at : AccountTypes.values()) {
                if (customerAccountTypeData[0] == at.ingenicoByte()) {
                    customerAccountType = at;
                    break;
                }
            }
        }
    }

    /**
     * Same single-byte, first-match lookup, using CardEntryModes.ingenicoByte().
     */
    private void setCardEntryMode(byte[] cardEntryModeData) {
        if (cardEntryModeData != null) {
            for (CardEntryModes cem : CardEntryModes.values()) {
                if (cardEntryModeData[0] == cem.ingenicoByte()) {
                    cardEntryMode = cem;
                    break;
                }
            }
        }
    }

    /**
     * The card type is taken from the second byte, index 1, not the first: '1' gives Visa, '2'
     * Mastercard, '3' Amex and '0' debit. Other bytes leave customerCardType unchanged.
     */
    private void setCustomerCardType(byte[] customerCardTypeData) {
        if (customerCardTypeData != null) {
            switch(customerCardTypeData[1]) {
                case 0x31:
                    customerCardType = PaymentModes.VISA;
                    break;
                case 0x32:
                    customerCardType = PaymentModes.MASTER_CARD;
                    break;
                case 0x33:
                    customerCardType = PaymentModes.AMEX;
                    break;
                // This is the last case, so reaching the end of the switch works in place of a
                // break.
                case 0x30:
                    customerCardType = PaymentModes.DEBIT;
            }
        }
    }

    /**
     * Reverses the bytes before the separator and then builds the string by prepending each byte,
     * so the digits end up in their received order. A decimal point goes before the last two
     * digits, and short amounts are padded to at least ".NN". Trace: "12345" reverses to "54321",
     * and prepending gives "5", "45", then "3.45" at i == 2, then "23.45" and "123.45".
     */
    private void setGenericCurrencyAmount(DataFields dataField, byte[] amountData) {
        if (amountData != null) {
            // Returned amount data is reversed, remove the reversal
            amountData = getReversedByteArray(amountData);
            String amount = "";
            // Loop until the separator byte is encountered
            for (int i=0; i < amountData.length; i++) {
                // Check if not separator byte (indicating end of data)
                if (amountData[i] != SEPARATOR) {
                    // Index 2 of the reversed array is the third-last received digit, so the point
                    // always lands two places from the right.
                    if (i == 2) {
                        // String needs '.' (decimal point)
                        amount = "." + amount;
                        // Add amountData to the front of amount string
                        amount = byteToDigitString(amountData[i]) + amount;
                    } else {
                        // Add amountData to the front of amount string
                        amount = byteToDigitString(amountData[i]) + amount;
                    }
                } else {
                    // Short amounts need padding zeros and the decimal point, e.g. ".05"
                    while (i < 3) {
                        // With only "5" received, the separator is at i == 1: i = 1 prepends "0"
                        // to make "05", i = 2 prepends "." to make ".05". An empty field starts at
                        // i == 0 and ends as ".00".
                        if (i == 2) {
                            // String needs '.' (decimal point)
                            amount = "." + amount;
                        } else {
                            // Add zero to the front of amount string
                            amount = "0" + amount;
                        }
                        // Bumping i here also moves the outer loop's index, but the break just
                        // after ends that loop anyway.
                        i++;
                    }
                    // End of data bytes
                    break;
                }
            }

            // Only the two amount fields are handled; any other DataFields value computes the
            // string and then drops it.
            switch (dataField) {
                case TRANSACTION_AMOUNT:
                    transactionAmount = amount;
                    break;
                case TOTAL_AMOUNT:
                    totalAmount = amount;
                    break;
            }
        }
    }

    /**
     * Returns a new array holding the bytes before the first separator in reverse order, followed
     * by one separator. For example, '1','2','3',SEP gives '3','2','1',SEP. If no separator is
     * found, stopIndex stays 0 and the result is just the separator.
     */
    private byte[] getReversedByteArray(byte[] unreversed) {
        int stopIndex = 0;
        for (int i=0; i < unreversed.length; i++) {
            if (unreversed[i] == SEPARATOR) {
                stopIndex = i;
                break;
            }
        }

        // The extra slot keeps the separator so that setGenericCurrencyAmount still finds an end
        // marker after reversing.
        byte[] unreverseArray = new byte[stopIndex + 1]; // +1 for separator
        // i starts at the last data byte (stopIndex - 1) and counts down while j fills the new
        // array from the front.
        for (int i=unreverseArray.length - 2, j=0; j < unreverseArray.length - 1; i--, j++) {
            unreverseArray[j] = unreversed[i];
        }
        // stopIndex equals length - 1 here, so this writes the final slot.
        unreverseArray[stopIndex] = SEPARATOR;

        return unreverseArray;
    }

    private void setTipAmount(byte[] tipAmountData) {
        // Tip Amount not used
    }

    private void setCashbackAmount(byte[] cashbackAmountData) {
        // Cashback Amount not used
    }

    private void setSurchargeAmount(byte[] surchargeAmountData) {
        // surchargeAmountData not used
    }

    /**
     * Builds a digit string from every byte up to the first separator, keeping leading zeros
     * ("0042" stays "0042"). Bytes other than ASCII digits turn into other numbers through
     * byteToDigitString.
     */
    private void setInvoiceNo(byte[] invoiceData) {
        if (invoiceData != null) {
            String invoice = "";
            for (byte b : invoiceData) {
                if (b == SEPARATOR) {
                    break;
                }
                invoice += byteToDigitString(b);
            }
            invoiceNo = invoice;
        }
    }

    /**
     * Only the first byte matters: '1' turns demo mode on, and any other byte present turns it
     * off.
     */
    private void setDemoMode(byte[] demoModeData) {
        if (demoModeData != null) {
            demoMode = (demoModeData[0] == 0x31);
        }
    }

    /**
     * Digits are converted one byte at a time and '*' is copied as-is, so a masked number keeps
     * both its mask and its digit positions.
     */
    private void setCustomerAccountNumber(byte[] customerAccountNumberData) {
        if (customerAccountNumberData != null) {
            String customerAccountNumberString = "";
            for (byte b : customerAccountNumberData) {
                if (b == SEPARATOR) {
                    break;
                }
                if (b == STAR) {
                    customerAccountNumberString += "*";
                } else {
                    customerAccountNumberString += byteToDigitString(b);
                }
            }

            customerAccountNumber = customerAccountNumberString;
        }
    }

    /**
     * Reads bytes up to a separator or a zero byte as text. The zero check also stops at the
     * zero-filled tail of the 50-byte buffer when no separator was copied.
     */
    private void setGenericCharSequence(DataFields dataField, byte[] charsData) {
        if (charsData != null) {
            String word = "";
            for (byte b : charsData) {
                if (b == SEPARATOR || b == 0) {
                    break;
                }
                // Bytes are signed, so each is masked to 0-255 and read as a Latin-1 char, which
                // keeps accented letters above 0x7F.
                word += (char)(b & 0xFF);
            }

            // The same decoder serves all text fields; this switch alone decides which inherited
            // field receives the string, so a new text tag needs both a call above and a case
            // here.
            switch (dataField) {
                case ENDORSEMENT_LINE1:
                    endorsementLine1 = word;
                    break;
                case ENDORSEMENT_LINE2:
                    endorsementLine2 = word;
                    break;
                case ENDORSEMENT_LINE3:
                    endorsementLine3 = word;
                    break;
                case ENDORSEMENT_LINE4:
                    endorsementLine4 = word;
                    break;
                case ENDORSEMENT_LINE5:
                    endorsementLine5 = word;
                    break;
                case ENDORSEMENT_LINE6:
                    endorsementLine6 = word;
                    break;
                case CUSTOMER_ENDORSEMENT_LINE1:
                    customerEndorsementLine1 = word;
                    break;
                case CUSTOMER_ENDORSEMENT_LINE2:
                    customerEndorsementLine2 = word;
                    break;
                case CUSTOMER_ENDORSEMENT_LINE3:
                    customerEndorsementLine3 = word;
                    break;
                case CUSTOMER_ENDORSEMENT_LINE4:
                    customerEndorsementLine4 = word;
                    break;
                case CUSTOMER_ENDORSEMENT_LINE5:
                    customerEndorsementLine5 = word;
                    break;
                case CUSTOMER_ENDORSEMENT_LINE6:
                    customerEndorsementLine6 = word;
                    break;
                case RECEIPT_FOOTER1:
                    receiptFooter1 = word;
                    break;
                case RECEIPT_FOOTER2:
                    receiptFooter2 = word;
                    break;
                case RECEIPT_FOOTER3:
                    receiptFooter3 = word;
                    break;
                case RECEIPT_FOOTER4:
                    receiptFooter4 = word;
                    break;
                case RECEIPT_FOOTER5:
                    receiptFooter5 = word;
                    break;
                case RECEIPT_FOOTER6:
                    receiptFooter6 = word;
                    break;
                case RECEIPT_FOOTER7:
                    receiptFooter7 = word;
                    break;
                case RECEIPT_HEADER1:
                    receiptHeader1 = word;
                    break;
                case RECEIPT_HEADER2:
                    receiptHeader2 = word;
                    break;
                case RECEIPT_HEADER3:
                    receiptHeader3 = word;
                    break;
                case RECEIPT_HEADER4:
                    receiptHeader4 = word;
                    break;
                case RECEIPT_HEADER5:
                    receiptHeader5 = word;
                    break;
                case RECEIPT_HEADER6:
                    receiptHeader6 = word;
                    break;
                case RECEIPT_HEADER7:
                    receiptHeader7 = word;
                    break;
                case EMV_APPLICATION_LABEL_OR_PREFERRED_NAME:
                    emvApplicationLabelOrPreferredName = word;
                    break;
            }
        }
    }

    /**
     * Converts every byte before the separator with byteToDigitString, so the result keeps leading
     * zeros and is never parsed as a number.
     */
    private void setGenericNumberSequence(DataFields dataField, byte[] numberSequenceData) {
        if (numberSequenceData != null) {
            String numberSequence = "";
            for (byte b : numberSequenceData) {
                if (b == SEPARATOR) {
                    break;
                }
                // String concatenation inside the loop builds a new string for each byte, which is
                // acceptable given fields of at most 50 bytes.
                numberSequence += byteToDigitString(b);
            }

            // A DataFields value with no case here is decoded and then dropped without any error.
            switch (dataField) {
                case TERMINAL_ID:
                    terminalId = numberSequence;
                    break;
                case EMV_AID:
                    aId = numberSequence;
                    break;
                case EMV_TVR:
                    tvr = numberSequence;
                    break;
                case EMV_TSI:
                    tsi = numberSequence;
                    break;
                case BATCH_NUMBER:
                    batchNo = numberSequence;
                    break;
                case HOST_RESPONSE_ISO_CODE:
                    iso = numberSequence;
                    break;
                case HOST_RESPONSE_CODE:
                    hostResponseCode = numberSequence;
                    break;
                case AUTHORIZATION_NO:
                    authorizationNo = numberSequence;
                    break;
                case PURCHASE_ORDER_NO:
                    purchaseOrderNo = numberSequence;
                    break;
                case TRANSACTION_SEQUENCE_NO:
                    sequenceNo = numberSequence;
                    break;
                case REFERENCE_NO:
                    referenceNo = numberSequence;
                    break;
                case CVM_RESULT:
                    cvmResult = numberSequence;
                    break;
            }
        }
    }

    /**
     * Includes only the type, date and time; fields that were never set print as "null".
     */
    @Override
    public String toString() {
        return "Transaction Type: " + transactionType
                + ", Transaction Date: " + transactionDate
                + ", Transaction Time: " + transactionTime;
    }

    /**
     * Returns the byte's value minus 48 as a string. Bytes '0' to '9' give "0" to "9"; any other
     * byte gives a different number, for example a space (32) gives "-16".
     */
    private String byteToDigitString(byte b) {
        return String.valueOf(b - ASCII_NUMERAL_OFFSET);
    }

}
