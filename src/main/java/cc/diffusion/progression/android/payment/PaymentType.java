/*
 * Lists the three payment types: cash, credit and debit.
 */
package cc.diffusion.progression.android.payment;

public enum PaymentType {

    CASH,

    CREDIT,

    DEBIT,

}
