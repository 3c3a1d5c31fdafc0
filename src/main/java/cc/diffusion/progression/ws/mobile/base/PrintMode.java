/*
 * Names the two delivery modes, EMAIL and SMS, that a print request can use.
 */
package cc.diffusion.progression.ws.mobile.base;

import java.io.Serializable;

/**
 * The print mode for print request
 * 
 */
public enum PrintMode implements Serializable {
    EMAIL, SMS;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive, so "email" throws IllegalArgumentException.
     */
    public static PrintMode fromValue(String v) {
        return valueOf(v);
    }
}
