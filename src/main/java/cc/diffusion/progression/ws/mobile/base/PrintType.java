package cc.diffusion.progression.ws.mobile.base;

/**
 * The print type for a print request
 * 
 */
public enum PrintType {
    DOCUMENT;
    /**
     * Round-trips with fromValue through the constant name; DOCUMENT is the only type.
     */
    public String value() {
        return name();
    }

    public static PrintType fromValue(String v) {
        return valueOf(v);
    }
}
