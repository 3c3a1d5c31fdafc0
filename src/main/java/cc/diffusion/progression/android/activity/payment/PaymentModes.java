/*
 * Lists the payment modes. Receipt matching compares a PaymentMode name, ignoring case, with the
 * constant's name(), such as MASTER_CARD, rather than with the lowercase string.
 */
package cc.diffusion.progression.android.activity.payment;

public enum PaymentModes {
    CASH("cash"),
    DEBIT("debit"),
    VISA("visa"),
    MASTER_CARD("master_card"),
    AMEX("amex"),
    CHECK("check");

    private String name;

    private PaymentModes(String name) {
        this.name = name;
    }
}
