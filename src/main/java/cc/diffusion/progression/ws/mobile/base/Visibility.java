package cc.diffusion.progression.ws.mobile.base;

/**
 * Visibility of a property group or definition. The local database stores the ordinal, so the
 * order of the constants must not change.
 */
public enum Visibility {
    NONE,
    READ,
    READ_WRITE
}
