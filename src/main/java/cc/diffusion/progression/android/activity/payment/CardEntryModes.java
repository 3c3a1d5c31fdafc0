package cc.diffusion.progression.android.activity.payment;

/**
 * Each entry mode holds one Ingenico byte, 0x30 through 0x36 in declaration order. Use
 * ingenicoByte(), not ordinal(), since reordering constants changes only the ordinal.
 */
public enum CardEntryModes {
    MAG_STRIPE((byte) 0x30),                  // Magnetic stripe
    CHIP((byte) 0x31),                    // ICC (Integrated circuit card)
    TAP((byte) 0x32),        // Contactless
    MANUAL((byte) 0x33),                  // Manual
    CHIP_FALLBACK_SWIPE((byte) 0x34),     // Fall-back to  Mag-stripe i.e. "Swipe"
    CHIP_FALLBACK_MANUAL((byte) 0x35),      // Fall-back to "Manually entered"
    CARD_NOT_PRESENT_MANUAL((byte) 0x36);// Fall-back to "Manually entered" for card not present transaction


    private byte ingenicoByte;

    private CardEntryModes(byte ingenicoByte) {
        this.ingenicoByte = ingenicoByte;
    }

    /**
     * @return the ingenicoByte
     */
    public byte ingenicoByte() {
        return ingenicoByte;
    }


}
