package cc.diffusion.progression.ws.mobile.task;

/**
 * What the device acknowledges to the server: a record was received, or opened by the user.
 */
public enum AcknowledgeType {
    RECEIVED,
    OPENED
}
