package cc.diffusion.progression.android.utils.daybreak;

/**
 * Whether a break (AM, lunch, PM) was taken. The REST API and the ccq module config send the
 * status name; the day break model keeps it as a Boolean, null being NOT_APPLICABLE.
 */
public enum BreakStatus {
    YES(true),
    NO(false),
    NOT_APPLICABLE(null);

    public final String name;
    public final Boolean value;

    BreakStatus(Boolean value) {
        this.name = name();
        this.value = value;
    }

    public static BreakStatus fromBoolean(Boolean value) {
        return value == null ? NOT_APPLICABLE : value ? YES : NO;
    }

    /**
     * The name is matched ignoring case; null or an unknown name gives NOT_APPLICABLE.
     */
    public static BreakStatus fromString(String name) {
        for (BreakStatus status : values()) {
            if (status.name.equalsIgnoreCase(name)) {
                return status;
            }
        }
        return NOT_APPLICABLE;
    }
}
