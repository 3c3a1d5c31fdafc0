/*
 * Maps terminal reply kinds to two-byte identifiers that IngenicoTerminal compares with the first
 * two bytes of each message using Arrays.equals.
 */
package cc.diffusion.progression.android.activity.payment.ingenico;

public enum TransactionStatus {
    APPROVED(new byte[]{0x30, 0x30}),
    PARTIAL_APPROVED(new byte[]{0x30, 0x31}),
    DECLINED_BY_ACQUIRER(new byte[]{}),
    COMMUNICATION_ERROR(new byte[]{0x31, 0x31}),
    CANCELLED_BY_USER(new byte[]{0x31, 0x32}),
    TIMED_OUT(new byte[]{0x31, 0x33}),
    TRANSACTION_NOT_COMPLETED(new byte[]{0x31, 0x34}),
    BATCH_EMPTY(new byte[]{0x31, 0x35}),
    DECLINED_BY_MERCHANT(new byte[]{0x31, 0x36}),
    INVALID_ECR_PARAMETER(new byte[]{}),
    BATTERY_LOW(new byte[]{}),
    RECEIPT_RESPONSE(new byte[]{0x39, 0x39}),
    TERMINAL_BUSY(new byte[]{});

    private final byte[] bytes;

    TransactionStatus(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the stored array itself, so callers must not change it.
     */
    public byte[] status() {
        return bytes;
    }
}
