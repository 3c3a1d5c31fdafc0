package cc.diffusion.progression.ws.mobile.message;

/**
 * Kind of a web service fault. An invalid session ends the session on the device; a request
 * limit asks the device to wait before calling again.
 */
public enum FaultType {
    INVALID_SESSION,
    REQUEST_LIMIT
}
