package cc.diffusion.progression.android.payment;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Outcome of a CardTransaction as reported by the terminal. Passed between activities in intents.
 */
public class CardTransactionResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TransactionStatus status;
    private BigDecimal effectiveAmount;
    /** Card used; its toString() is the name of the matching payment mode. */
    private Object paymentMode;
    private String transactionNumber;
    private String receiptFilename;
    private String receiptContentType;
    private Exception exception;

    public CardTransactionResponse(TransactionStatus status) {
        this.status = status;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public BigDecimal getEffectiveAmount() {
        return effectiveAmount;
    }

    public void setEffectiveAmount(BigDecimal effectiveAmount) {
        this.effectiveAmount = effectiveAmount;
    }

    public Object getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(Object paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public String getReceiptFilename() {
        return receiptFilename;
    }

    public String getReceiptContentType() {
        return receiptContentType;
    }

    public void setReceipt(String receiptFilename, String receiptContentType) {
        this.receiptFilename = receiptFilename;
        this.receiptContentType = receiptContentType;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
