package cc.diffusion.progression.ws.mobile.base;

/**
 * Specifies how the global rebate is expressed
 */
public enum GlobalRebateType {

    /**
     * The rebate represents a percentage
     */
    PERCENT,
    /**
     * The rebate represents a value
     */
    VALUE
    ;

    public String value() {
        return name();
    }

    /**
     * This is the inverse of value(): "VALUE" gives VALUE. Unknown strings throw
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static GlobalRebateType fromValue(String v) {
        return valueOf(v);
    }

}
