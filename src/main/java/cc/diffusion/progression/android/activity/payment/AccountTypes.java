/*
 * Gives each account type the one byte that stands for it, read through ingenicoByte().
 */
package cc.diffusion.progression.android.activity.payment;

public enum AccountTypes {
    DEFAULT((byte) 0x30),                  // Terminals Default
    SAVINGS((byte) 0x31),                      // Savings
    CHEQUING((byte) 0x32);                        // Checking

    /**
     * Set only by the constructor, so each constant's byte never changes.
     */
    private byte ingenicoByte;

    private AccountTypes(byte ingenicoByte) {
        this.ingenicoByte = ingenicoByte;
    }

    /**
     * @return the ingenicoByte
     */
    public byte ingenicoByte() {
        return ingenicoByte;
    }
}
