/*
 * Lists the transaction kinds a receipt can carry, each paired with a terminal code of two bytes
 * or none.
 */
package cc.diffusion.progression.android.activity.payment;

public enum TransactionType {
	SALE(new byte[] {0x30, 0x30}),
	PRE_AUTH(new byte[] {0x30, 0x31}),
	PRE_AUTH_COMPLETION(new byte[] {0x30, 0x32}),
	REFUND(new byte[] {0x30, 0x33}),
	FORCE(new byte[] {0x30, 0x34}),
	VOID(new byte[] {0x30, 0x35}),
	CARD_BALANCE_INQUIRY(new byte[] {0x30, 0x36}),
	AUTH_ONLY(new byte[] {0x30, 0x37}),
	/**
	 * An empty code means ingenicoB1 and ingenicoB2 throw ArrayIndexOutOfBoundsException for
	 * SETTLEMENT, AUTO_SETTLEMENT, DETAIL_REPORT and SUMMARY_REPORT, so check the ingenicoBytes()
	 * length first.
	 */
	SETTLEMENT(new byte[] {}),
	AUTO_SETTLEMENT(new byte[] {}),
	REPRINT_RECEIPT(new byte[] {0x32, 0x32}),
	DETAIL_REPORT(new byte[] {}),
	SUMMARY_REPORT(new byte[] {}),
	CLERK_SUMMARY_REPORT(new byte[] {0x33, 0x33}),
	OPEN_PRE_AUTH(new byte[] {0x33, 0x35}),
	;

	private final byte[] ingenicoBytes;

	TransactionType(final byte[] ingenicoBytes) {
		this.ingenicoBytes = ingenicoBytes;
	}

	public byte ingenicoB1() {
		return ingenicoBytes[0];
	}

	public byte ingenicoB2() {
		return ingenicoBytes[1];
	}

	/**
	 * Returns the constant's own array, shared by every caller, so callers must not write to it.
	 */
	public byte[] ingenicoBytes() {
		return ingenicoBytes;
	}
}
