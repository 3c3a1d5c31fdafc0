package cc.diffusion.progression.android.service;

/**
 * How synchronized records are applied: FULL replaces every local record of the type, QUICK only
 * merges the records received.
 */
public enum SyncMode {
    FULL,
    QUICK
}
