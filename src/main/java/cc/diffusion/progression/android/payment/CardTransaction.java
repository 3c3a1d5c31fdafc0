package cc.diffusion.progression.android.payment;

import cc.diffusion.progression.ws.mobile.workflow.WorkflowStep;

import java.math.BigDecimal;

/**
 * One request to the payment terminal: a sale or refund for a task's payment, or a settlement of
 * the terminal's batch (all other fields null).
 */
public class CardTransaction {

    /**
     * The names must match GlobalPayment.MessageType, which looks them up by name.
     */
    public enum Type {
        SALE,
        REFUND,
        SETTLEMENT
    }

    private final String paymentUid;
    private final String taskUid;
    private final BigDecimal amount;
    private final String emailTo;
    private final String smsTo;
    private final Type transactionType;
    private final WorkflowStep toStep;
    /** Set by the terminal that runs the transaction; stored as the payment system. */
    private String systemName;

    public CardTransaction(String paymentUid, String taskUid, BigDecimal amount, String emailTo, String smsTo,
                           Type transactionType, WorkflowStep toStep) {
        this.paymentUid = paymentUid;
        this.taskUid = taskUid;
        this.amount = amount;
        this.emailTo = emailTo;
        this.smsTo = smsTo;
        this.transactionType = transactionType;
        this.toStep = toStep;
    }

    public String getPaymentUid() {
        return paymentUid;
    }

    public String getTaskUid() {
        return taskUid;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public String getSmsTo() {
        return smsTo;
    }

    public Type getTransactionType() {
        return transactionType;
    }

    public WorkflowStep getToStep() {
        return toStep;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
