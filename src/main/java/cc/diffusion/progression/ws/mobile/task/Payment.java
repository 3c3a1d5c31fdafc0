package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Payment received for a task, with the receipt of the terminal that took it.
 */
public class Payment extends Record {
    protected Date datetime;
    protected BigDecimal amount;
    protected boolean refund;
    protected RecordRef paymentModeRef;
    protected String note;
    protected String paymentSystem;
    protected String transactionNumber;
    protected byte[] paymentReceipt;
    protected String paymentReceiptContentType;
    protected String receiptFilename;
    protected boolean emailReceipt;
    protected String emailTo;
    protected boolean smsReceipt;
    protected String smsTo;

    @Override
    public RecordType getRecordType() {
        return RecordType.PAYMENT;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isRefund() {
        return refund;
    }

    public RecordRef getPaymentModeRef() {
        return paymentModeRef;
    }

    public void setPaymentModeRef(RecordRef paymentModeRef) {
        this.paymentModeRef = paymentModeRef;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public void setPaymentReceipt(byte[] paymentReceipt) {
        this.paymentReceipt = paymentReceipt;
    }

    public String getPaymentReceiptContentType() {
        return paymentReceiptContentType;
    }

    public void setPaymentReceiptContentType(String paymentReceiptContentType) {
        this.paymentReceiptContentType = paymentReceiptContentType;
    }

    public String getReceiptFilename() {
        return receiptFilename;
    }

    public void setReceiptFilename(String receiptFilename) {
        this.receiptFilename = receiptFilename;
    }

    public void setEmailReceipt(boolean emailReceipt) {
        this.emailReceipt = emailReceipt;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    public void setSmsReceipt(boolean smsReceipt) {
        this.smsReceipt = smsReceipt;
    }

    public void setSmsTo(String smsTo) {
        this.smsTo = smsTo;
    }

    /**
     * Orders payments by date, the ones without a date first.
     */
    public int compareToByDate(Payment other) {
        if (datetime == null) {
            return other.getDatetime() == null ? 0 : -1;
        }
        if (other.getDatetime() == null) {
            return 1;
        }
        return datetime.compareTo(other.getDatetime());
    }
}
