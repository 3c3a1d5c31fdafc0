package cc.diffusion.progression.ws.mobile.task;

/**
 * Who signed a task: the client, the human resource or another person.
 */
public enum TaskSignatureType {
    CLIENT,
    HUMAN_RESOURCE,
    OTHER
}
